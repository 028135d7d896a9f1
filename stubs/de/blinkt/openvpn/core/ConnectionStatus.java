/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn), which no package registry
 * serves. It opens no tunnel; it holds only what this app calls.
 */
package de.blinkt.openvpn.core;

/**
 * The connection levels a VPN goes through.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    UNKNOWN_LEVEL
}
