/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn), which no package registry
 * serves. It opens no tunnel, so there is no OpenVPN process for this thread to run.
 */
package de.blinkt.openvpn.core;

public class OpenVPNThread {
}
