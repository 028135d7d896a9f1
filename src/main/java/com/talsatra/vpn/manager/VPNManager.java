/*
 * Starts and stops an OpenVPN connection through the de.blinkt.openvpn library from one shared
 * instance, and reports its state to activities. connect binds to OpenVPNService so that
 * disconnect can later reach its management interface. It then reads the profile's config,
 * registers a parsed copy with ProfileManager and starts the VPN from the config text plus a CA
 * block. Status broadcasts update lastStatus, which isVPNActive and isConnected read, and
 * byte-count callbacks go to handleTraffic. connectionTime, set by updateConnectionTime, feeds the
 * duration and date strings. connect, disconnect and the last-profile lookups use the context
 * stored by getInstance, so getInstance has to be called first.
 */
package com.talsatra.vpn.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.talsatra.vpn.models.entities.VPNProfile;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VPNManager {

    private static final String TAG = "VPNManager";

    /**
     * Created eagerly. Each getInstance call overwrites mContext, so later methods use the context
     * of the most recent caller.
     */
    private volatile static VPNManager instance = new VPNManager();
    /**
     * Set only through mConnection once the bind in connect completes. It is null before that and
     * after the service disconnects; disconnect then skips stopping the tunnel.
     */
    private OpenVPNService vpnService;

    Context mContext;

    private OpenVPNThread vpnThread = new OpenVPNThread();

    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    public static final String TRAFFIC_ACTION = "traffic_action";

    /**
     * Changed only by handleStatus, so it stays UNKNOWN_LEVEL until a registered status receiver
     * gets its first broadcast.
     */
    public ConnectionStatus lastStatus = ConnectionStatus.UNKNOWN_LEVEL;

    /**
     * Epoch milliseconds that getDurationFormatted and getConnectedDateFormatted measure from. It
     * starts at construction time and is reset by updateConnectionTime.
     */
    long connectionTime = Calendar.getInstance().getTimeInMillis();

    private BroadcastReceiver statusBroadcastReceiver;
    private VpnStatus.ByteCountListener trafficListener;

    /**
     * A 24-hour time followed by day.month.year, in the device's default locale.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss - dd.MM.yyyy", Locale.getDefault());

    private VPNManager(){

    }

    public static VPNManager getInstance(Context context){

        instance.mContext = context;
        return instance;

    }

    public void connect(VPNProfile profile, String unused){
        Intent intent = new Intent(instance.mContext, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // Binds first so mConnection can capture the service that disconnect uses. The bind is
        // requested even when the config check below returns early.
        instance.mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        String connectionStr = profile.getConnectionString(instance.mContext);

        // A null here means getConnectionString hit an IO error reading the profile file; nothing
        // is registered or started in that case.
        if(connectionStr == null || connectionStr.isEmpty()) return;

        // The CA certificate is appended only to the config handed to the VPN API
        String config = connectionStr + "\n" + profile.getCert(instance.mContext);
        // The parsed copy is only registered with ProfileManager. If prepareProfile returns null,
        // registration is skipped, but the VPN is still started from config below.
        VpnProfile vpnProfile = prepareProfile(connectionStr);

        if(vpnProfile != null){
            // Naming the library profile after profileName lets getLastConnectedProfileName lead
            // back to the stored VPNProfile in updateConnectionTime.
            vpnProfile.mName = profile.profileName;
            ProfileManager.getInstance(instance.mContext).addProfile(vpnProfile);
        }

        try {
            // startVpn receives the raw config text with the CA block appended, not the parsed
            // VpnProfile.
            OpenVpnApi.startVpn(instance.mContext, config, profile.profileName, profile.username, profile.password);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void disconnect(){
        try {
            // Marks the stored connected profile as disconnected before stopping. This runs even
            // when the service is not bound.
            ProfileManager.setConntectedVpnProfileDisconnected(instance.mContext);
            // Both checks are needed: the service is null until bound, and it may have no
            // management interface when no VPN process is running.
            if (instance.vpnService != null && instance.vpnService.getManagement() != null)
                instance.vpnService.getManagement().stopVPN(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Base64-decodes content and parses it with ConfigParser into a library VpnProfile. Returns
     * null if decoding throws or parsing raises an IO or config parse error.
     */
    private VpnProfile prepareProfile(String content){
        InputStream inputStream = null;
        VpnProfile vpnProfile = null;

        try {
            inputStream= new ByteArrayInputStream(Base64.decode(content, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

        ConfigParser configParser = new ConfigParser();

        Reader inReader = new InputStreamReader(inputStream);

        try {
            configParser.parseConfig(inReader);
            vpnProfile = configParser.convertProfile();

        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();

            return null;
        }

        return vpnProfile;
    }

    /**
     * The cast to LocalBinder relies on OpenVPNService running in this process and returning its
     * local binder from onBind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            vpnService = binder.getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            vpnService = null;
        }

    };

    /**
     * The receiver is kept in the shared instance so that unregisterStatusReceiver can remove it.
     * It should be called on the same activity.
     */
    public void registerStatusReceiver(final Activity activity){

        instance.statusBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleStatus(context, intent);
            }
        };
        activity.registerReceiver(instance.statusBroadcastReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    /**
     * Does nothing if no receiver is held. Clearing the field makes a repeated call harmless.
     */
    public void unregisterStatusReceiver(Activity activity){
        if(instance.statusBroadcastReceiver != null){
            activity.unregisterReceiver(instance.statusBroadcastReceiver);
            instance.statusBroadcastReceiver = null;
        }
    }

    /**
     * Reads the status and detailstatus extras without null checks. status must be the exact name
     * of a ConnectionStatus constant, or valueOf throws.
     */
    private void handleStatus(Context context, Intent intent){
        Log.d(TAG, intent.getStringExtra("status"));
        ConnectionStatus status = ConnectionStatus.valueOf(intent.getStringExtra("status"));

        instance.lastStatus = status;

        // On NOPROCESS it waits one second and disconnects only if the library still reports no
        // active VPN, so a process that comes back within that second is left alone. The sleep
        // blocks the thread delivering the broadcast.
        if(intent.getStringExtra("detailstatus").equals("NOPROCESS")){
            try {
                TimeUnit.SECONDS.sleep(1);

                if(!VpnStatus.isVPNActive()){
                    disconnect();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The listener captures the activity to get Resources for formatting, so
     * unregisterTrafficReceiver must be called to drop it.
     */
    public void registerTrafficReceiver(final Activity activity){
        instance.trafficListener = new VpnStatus.ByteCountListener() {
            @Override
            public void updateByteCount(long in, long out, long diffIn, long diffOut) {
                handleTraffic(in, out, activity.getResources());
            }
        };

        VpnStatus.addByteCountListener(instance.trafficListener);
    }

    public void unregisterTrafficReceiver(Activity activity){
        if(instance.trafficListener != null){
            VpnStatus.removeByteCountListener(instance.trafficListener);
            instance.trafficListener = null;
        }
    }

    /**
     * Turns the byte totals into readable strings using the resources of the activity that
     * registered the listener.
     */
    private void handleTraffic(long up, long down, Resources resources){

        String upH = OpenVPNService.humanReadableByteCount(up, true, resources);
        String downH = OpenVPNService.humanReadableByteCount(down, true, resources);

    }

    /**
     * True if the last broadcast said connected or the library itself reports an active VPN, so it
     * can be true before any broadcast arrives.
     */
    public boolean isVPNActive(){
        return instance.lastStatus == ConnectionStatus.LEVEL_CONNECTED || VpnStatus.isVPNActive();
    }

    /**
     * Depends only on broadcasts: false until a registered receiver has seen LEVEL_CONNECTED.
     */
    public boolean isConnected(){
        return instance.lastStatus == ConnectionStatus.LEVEL_CONNECTED;
    }

    /**
     * Returns the name ProfileManager recorded for the last connected profile, or null if there is
     * none. connect sets that name to VPNProfile.profileName.
     */
    public String getLastConnectedProfileName(){
        VpnProfile vpnProfile = ProfileManager.getLastConnectedProfile(instance.mContext);

        if(vpnProfile != null){
            if(vpnProfile.mConnections != null){
                for (Connection conn : vpnProfile.mConnections) {
                }
            }
            return vpnProfile.mName;
        }

        return null;
    }

    /**
     * Prefers the first connection entry's server name and falls back to the profile-level field
     * when there are no entries. Returns null when no profile was recorded.
     */
    public String getLastConnectedProfileServerAddress(){
        VpnProfile vpnProfile = ProfileManager.getLastConnectedProfile(instance.mContext);

        if(vpnProfile != null){
            if(vpnProfile.mConnections != null && vpnProfile.mConnections.length > 0){
                return vpnProfile.mConnections[0].mServerName;
            }
            return vpnProfile.mServerName;
        }

        return null;
    }

    public String getIPv4(){
        return OpenVPNService.getIpv4();
    }

    /**
     * Example: a difference of 3,725,000 ms gives sec = 3725 % 60 = 5, min = 62 % 60 = 2 and hour
     * = 1, so the result is "01:02:05". Hours wrap at 24, so whole days are dropped.
     */
    public String getDurationFormatted(){
        long diff  = Calendar.getInstance().getTimeInMillis() - connectionTime;

        int sec = (int) (diff / 1000) % 60 ;
        int min = (int) (diff / (60 * 1000) % 60);
        int hour = (int) (diff / (60 * 60 * 1000) % 24);

        String secStr = convertTwoDigit(sec);
        String minStr = convertTwoDigit(min);
        String hourStr = convertTwoDigit(hour);

        return hourStr + ":" + minStr + ":" + secStr;
    }

    public String getConnectedDateFormatted(){
        return dateFormatter.format(connectionTime);
    }

    /**
     * Pads single digits with a leading zero, so 7 becomes "07" and 42 stays "42".
     */
    public String convertTwoDigit(int val){
        return val < 10 ? "0" + val : "" + val;
    }

    /**
     * When a VPN is active, takes the start time from the stored profile with the last connected
     * name, found through ProfilesManager. If any lookup step fails, it falls back to the current
     * time.
     */
    public void updateConnectionTime(){
        if(isVPNActive()){
            String lastConnectedVPN = getLastConnectedProfileName();
            if (lastConnectedVPN != null && !lastConnectedVPN.isEmpty()) {
                VPNProfile profile = ProfilesManager.getInstance(instance.mContext).getByName(lastConnectedVPN);
                if (profile != null && profile.lastConnectionDate != null) {
                    connectionTime = profile.lastConnectionDate.getTime();
                    return;
                }
            }
        }

        connectionTime = Calendar.getInstance().getTimeInMillis();
    }

}
