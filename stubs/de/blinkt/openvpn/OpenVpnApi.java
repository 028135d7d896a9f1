/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn), which no package registry
 * serves. It opens no tunnel; it holds only what this app calls.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.StringReader;

public class OpenVpnApi {

    /**
     * Parses the config and goes through the states of a connection: connecting at once, then
     * connected a second later, as a server's reply would come. A config that does not parse is
     * logged and reported as not connected.
     */
    public static void startVpn(final Context context, String inlineConfig, String sCountry, String userName, String pw) throws RemoteException {
        ConfigParser configParser = new ConfigParser();
        VpnProfile profile;
        try {
            configParser.parseConfig(new StringReader(inlineConfig));
            profile = configParser.convertProfile();
        } catch (IOException | ConfigParser.ConfigParseError e) {
            VpnStatus.logError("config error: " + e.getMessage());
            VpnStatus.updateStateString(context, "DISCONNECTED", e.getMessage(), ConnectionStatus.LEVEL_NOTCONNECTED);
            return;
        }
        profile.mName = sCountry;
        ProfileManager.getInstance(context).addProfile(profile);
        ProfileManager.setConnectedVpnProfile(context, profile);

        VpnStatus.logInfo("connecting to " + profile.mServerName + ":" + profile.mConnections[0].mServerPort);
        VpnStatus.updateStateString(context, "WAIT", "", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A VPN stopped in the meantime stays stopped.
                if (VpnStatus.isVPNActive()) {
                    VpnStatus.updateStateString(context, "CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
                }
            }
        }, 1000);
    }
}
