package com.talsatra.vpn.manager;

import android.content.Context;

import com.talsatra.vpn.db.DBManager;
import com.talsatra.vpn.models.entities.VPNProfile;

import java.util.List;

/**
 * A profile manager class to manage profile operations
 *
 * @category Manager
 */
public class ProfilesManager {
    /**
     * There is a single eager instance. getInstance replaces both the context and the DBManager on
     * every call.
     */
    private static volatile ProfilesManager instance = new ProfilesManager();
    DBManager dbManager;
    Context mContext;

    private ProfilesManager() {

    }

    /**
     * Get class instance
     *
     * @return ProfilesManager
     */
    public static ProfilesManager getInstance(Context context)  {

        instance.mContext=context;
        instance.dbManager = DBManager.getInstance(context);
        return instance;

    }

    /**
     * Get list of all profiles
     *
     * @return List<VPNProfile>
     */
    public List<VPNProfile> getAll()
    {
        // Each method forwards straight to profileDao with no caching, so results reflect the
        // database at call time.
        return instance.dbManager.getDatabase().profileDao().getAll();
    }

    /**
     * Get profile by name
     * @return VPNProfile
     */
    public VPNProfile getByName(String name)
    {
        return instance.dbManager.getDatabase().profileDao().getByName(name);
    }


    /**
     * Check profile is exists or not
     *
     * @return boolean
     */
    public boolean isExist(String name)
    {
        return instance.dbManager.getDatabase().profileDao().isExist(name);
    }


    /**
     * Add new profile
     */
    public void addProfile(VPNProfile profile)
    {
        instance.dbManager.getDatabase().profileDao().insert(profile);
    }

    /**
     * Update profile
     */
    public void updateProfile(VPNProfile profile)
    {
        instance.dbManager.getDatabase().profileDao().update(profile);
    }

    /**
     * Delete profile
     */
    public void deleteProfile(VPNProfile profile)
    {
        // Removes by the entity passed in. deleteById below removes by id alone.
        instance.dbManager.getDatabase().profileDao().delete(profile);
    }
    /**
     * Delete profile by id
     */
    public void deleteById(int id)
    {
        instance.dbManager.getDatabase().profileDao().deleteById(id);
    }
}
