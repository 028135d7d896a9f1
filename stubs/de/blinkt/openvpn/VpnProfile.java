/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn), which no package registry
 * serves. It opens no tunnel; it holds only what this app calls.
 */
package de.blinkt.openvpn;

import de.blinkt.openvpn.core.Connection;

/**
 * A parsed OpenVPN configuration.
 */
public class VpnProfile {
    public String mName;
    public String mServerName;
    public Connection[] mConnections = new Connection[0];

    public VpnProfile(String name) {
        mName = name;
    }
}
