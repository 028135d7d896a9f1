/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn), which no package registry
 * serves. It opens no tunnel; it holds only what this app calls.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the profiles handed to it, by name, and the one last connected.
 */
public class ProfileManager {

    private static ProfileManager instance;
    private static VpnProfile mLastConnectedVpn;

    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.mName, profile);
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        mLastConnectedVpn = profile;
    }

    public static VpnProfile getLastConnectedProfile(Context context) {
        return mLastConnectedVpn;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        mLastConnectedVpn = null;
    }
}
