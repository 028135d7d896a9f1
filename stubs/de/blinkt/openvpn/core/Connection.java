/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn), which no package registry
 * serves. It opens no tunnel; it holds only what this app calls.
 */
package de.blinkt.openvpn.core;

/**
 * One server of a profile, from a "remote host [port]" line.
 */
public class Connection {
    public String mServerName;
    public String mServerPort = "1194";
}
