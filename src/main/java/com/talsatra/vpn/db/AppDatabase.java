/*
 * Room database with VPNLog and VPNProfile tables at schema version 1, storing Date fields through
 * DateConverter. Room generates the profile DAO from its abstract method, while the log DAO is
 * built from VPNLogDao_Impl bound to this database.
 */
package com.talsatra.vpn.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.talsatra.vpn.db.dao.ProfileDao;
import com.talsatra.vpn.db.dao.VPNLogDao;
import com.talsatra.vpn.db.dao.VPNLogDao_Impl;
import com.talsatra.vpn.models.entities.VPNLog;
import com.talsatra.vpn.models.entities.VPNProfile;
import com.talsatra.vpn.models.entities.converter.DateConverter;

@Database(entities = {VPNLog.class, VPNProfile.class}, version = 1, exportSchema = false)
@TypeConverters(DateConverter.class)
public abstract class AppDatabase extends RoomDatabase {

    public abstract ProfileDao profileDao();

    public VPNLogDao vpnLogDao() {
        return new VPNLogDao_Impl(this);
    }
}
