/*
 * Room access to the vpn_profiles table: listing by ascending uid, finding or checking a profile
 * by its exact profileName, and inserting, updating and deleting by entity or by uid.
 */
package com.talsatra.vpn.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.talsatra.vpn.models.entities.VPNProfile;

import java.util.List;

@Dao
public interface ProfileDao {

    @Query("SELECT * FROM vpn_profiles ORDER BY uid ASC")
    List<VPNProfile> getAll();

    /**
     * Returns the first matching row, or null when no row has that name.
     */
    @Query("SELECT * FROM vpn_profiles WHERE profileName = :name LIMIT 1")
    VPNProfile getByName(String name);

    @Query("SELECT EXISTS(SELECT 1 FROM vpn_profiles WHERE profileName = :name)")
    boolean isExist(String name);

    @Insert
    void insert(VPNProfile profile);

    @Update
    void update(VPNProfile profile);

    @Delete
    void delete(VPNProfile profile);

    @Query("DELETE FROM vpn_profiles WHERE uid = :id")
    void deleteById(int id);
}
