/*
 * Shows the state of the VPN connection and lets the user disconnect. onCreate binds the views,
 * fills them from VPNManager's current state, and registers for VpnStatus state and byte-count
 * callbacks and a local "connectionState" broadcast; onDestroy removes each of these. While
 * connected, timerTask refreshes the profile, server, date, duration and IPv4 fields from
 * VPNManager once a second on a main-thread handler, and updateByteCount fills the throughput
 * fields. State callbacks start or stop that refresh and switch the button and spinner, and
 * authFail reports wrong credentials if an attempt is still unconnected 20 seconds after the
 * screen opened.
 */
package com.talsatra.vpn.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsatra.vpn.R;
import com.talsatra.vpn.manager.VPNManager;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * VpnStatus calls back on the VPN's own thread, so each callback that touches views goes through
 * runOnUiThread.
 */
public class ConnectionStatusActivity extends BaseActivity implements VpnStatus.StateListener, VpnStatus.ByteCountListener {

    private static final String TAG = "ConnectionStatusActivity";

    /**
     * Created in registerConnectionStateReceiver; onDestroy passes this same instance to
     * unregister.
     */
    BroadcastReceiver connectionStateReceiver;

    ProgressBar progressBar;
    TextView tvStateText;
    TextView tvProfileName;
    TextView tvServerAddress;
    TextView tvIpAddress;
    TextView tvConnectionDate;
    TextView tvBytesIn;
    TextView tvBytesOut;
    TextView tvConnectionDuration;
    Button btnDisconnect;

    /**
     * The no-argument Handler binds to the thread that constructs the activity, which is the main
     * thread, so timerTask may set view text directly.
     */
    Handler mHandler = new Handler();
    Handler mHideProgressHandler = new Handler();
    /**
     * Carries only authFail, which onDestroy cancels so the check cannot run once the screen is
     * gone.
     */
    Handler mAuthFailedHandler = new Handler();

    /**
     * True while a timerTask chain is scheduled; read and written only inside the synchronized
     * startTimer and stopTimer.
     */
    boolean isTimerActive = false;

    //region LIFE CYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_connection_status);



        // Views are bound before any listener is registered, because every callback below writes
        // to these fields.
        this.progressBar = findViewById(R.id.pBar);
        this.tvStateText = findViewById(R.id.tvStateText);
        this.tvProfileName = findViewById(R.id.tvProfileName);
        this.tvServerAddress = findViewById(R.id.tvServerAddress);
        this.tvIpAddress = findViewById(R.id.tvIpAddress);
        this.tvConnectionDate  = findViewById(R.id.tvConnectionDate);
        this.tvBytesIn = findViewById(R.id.tvBytesIn);
        this.tvBytesOut = findViewById(R.id.tvBytesOut);
        this.tvConnectionDuration = findViewById(R.id.tvConnectionDuration);
        this.btnDisconnect = findViewById(R.id.disconnect_btn);



        manageToolbar();

        registerConnectionStateReceiver();

        // The first display follows VPNManager's current state. When connected, the refresh starts
        // at once and the button is usable. Otherwise the button is dimmed and disabled and the
        // fields show placeholders until a LEVEL_CONNECTED callback arrives.
        if (VPNManager.getInstance(this).isConnected()) {
            progressBar.setVisibility(View.GONE);
            startTimer();
            this.btnDisconnect.setAlpha(1);
            this.btnDisconnect.setEnabled(true);
            this.updateStateText(true);
        } else {
            this.updateStateText(false);

            this.btnDisconnect.setAlpha(0.5f);
            this.btnDisconnect.setEnabled(false);

            this.tvProfileName.setText("-");
            this.tvServerAddress.setText("-");
            this.tvIpAddress.setText("-");
            this.tvConnectionDate.setText("-");
            this.tvBytesIn.setText("");
            this.tvBytesOut.setText("");
            this.tvConnectionDuration.setText("-");
        }

        // No attempt is in progress in these two states, so the spinner goes away at once instead
        // of waiting for the 4 s timeout.
        if (VPNManager.getInstance(this).lastStatus == ConnectionStatus.UNKNOWN_LEVEL ||
                VPNManager.getInstance(this).lastStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
            progressBar.setVisibility(View.GONE);
        }

        this.btnDisconnect.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDisconnectClick();
            }
        });

        // Both registrations are undone in onDestroy; otherwise VpnStatus would keep a reference
        // to this activity and call into it after it is destroyed.
        VpnStatus.addStateListener(ConnectionStatusActivity.this);
        VpnStatus.addByteCountListener(ConnectionStatusActivity.this);

        // The spinner is hidden after 4 s at the latest. If a connection attempt is still in
        // progress and not connected after 20 s, authFail disconnects and reports wrong credentials.
        mHideProgressHandler.postDelayed(hideProgress, 4000);
        mAuthFailedHandler.postDelayed(authFail, 20000);

    }



    /**
     * Switches only the status label, between the connected title in green and the disconnected
     * title in red; callers set the button and spinner themselves.
     */
    public void updateStateText(boolean isConnected) {
        if (isConnected) {
            this.tvStateText.setText(getResources().getString(R.string.profiles_screen_connected_state_title));
            this.tvStateText.setTextColor(getResources().getColor(R.color.green));
        } else {
            this.tvStateText.setText(getResources().getString(R.string.profiles_screen_disconnected_state_title));
            this.tvStateText.setTextColor(getResources().getColor(R.color.red));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in manageToolbar closes this screen.
        if (item.getItemId() == android.R.id.home){
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels authFail and the refresh chain and drops every listener and the receiver, so
        // nothing calls into the activity after it is destroyed.
        mAuthFailedHandler.removeCallbacks(authFail);
        mHandler.removeCallbacks(timerTask);
        VpnStatus.removeStateListener(ConnectionStatusActivity.this);
        VpnStatus.removeByteCountListener(ConnectionStatusActivity.this);
        this.unregisterConnectionStateReceiver();
        this.stopTimer();
    }
    //endregion
    private Runnable authFail = new Runnable() {
        @Override
        public void run() {
            // Runs a single time and is not reposted; a VPN that is connected or was never started
            // leaves the screen as it is.
            ConnectionStatus lastStatus = VPNManager.getInstance(ConnectionStatusActivity.this).lastStatus;
            if (!VPNManager.getInstance(ConnectionStatusActivity.this).isConnected() &&
                    lastStatus != ConnectionStatus.UNKNOWN_LEVEL && lastStatus != ConnectionStatus.LEVEL_NOTCONNECTED) {
                VPNManager.getInstance(ConnectionStatusActivity.this).disconnect();
                showAuthFailedAlert();
            }

        }
    };


    //region TIMER
    private Runnable timerTask = new Runnable() {
        // Re-reads every field from VPNManager on each run rather than caching, then reposts
        // itself 1 s later. The chain goes on until stopTimer or onDestroy removes the pending
        // post.
        @Override
        public void run() {

            tvServerAddress.setText(VPNManager.getInstance(ConnectionStatusActivity.this).getLastConnectedProfileServerAddress());
            tvProfileName.setText(VPNManager.getInstance(ConnectionStatusActivity.this).getLastConnectedProfileName());
            tvConnectionDate.setText(VPNManager.getInstance(ConnectionStatusActivity.this).getConnectedDateFormatted());
            tvConnectionDuration.setText(VPNManager.getInstance(ConnectionStatusActivity.this).getDurationFormatted());
            tvIpAddress.setText(VPNManager.getInstance(ConnectionStatusActivity.this).getIPv4());
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Hides the spinner even when no state callback has done so within 4 s.
     */
    private Runnable hideProgress = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.GONE);

        }
    };

    /**
     * Stopping first keeps a single timerTask chain. A LEVEL_CONNECTED update calls this twice,
     * once from the VPN's callback thread, and without the stop the refresh would run twice per
     * second; start and stop are synchronized so the two calls cannot interleave.
     */
    synchronized void startTimer() {
        if (isTimerActive) {
            stopTimer();
        }
        isTimerActive = true;
        mHandler.post(timerTask);
    }

    /**
     * Removing the pending post ends the chain, because timerTask only reposts itself while it
     * runs.
     */
    synchronized void stopTimer() {
        isTimerActive = false;
        mHandler.removeCallbacks(timerTask);
    }
    //endregion

    void clearContent() {
        tvServerAddress.setText("-");
        tvConnectionDate.setText("-");
        tvConnectionDuration.setText("-");
        tvIpAddress.setText("-");
        tvBytesOut.setText("-");
        tvBytesIn.setText("-");
    }



    //region TOOLBAR MANAGE
    void manageToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The default title is cleared; up navigation is handled in onOptionsItemSelected.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //endregion

    //region ACTIONS
    void onDisconnectClick() {
        // The refresh stops before the disconnect, and then the screen closes; onDestroy repeats
        // the rest of the cleanup.
        this.stopTimer();
        VPNManager.getInstance(ConnectionStatusActivity.this).disconnect();
        finish();
    }

    void showAuthFailedAlert() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK is offered, and it closes the screen; dismissing the dialog some other
                // way leaves the screen open.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ConnectionStatusActivity.this.finish();
                        break;
                }
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.profiles_screen_wrong_username_pass_error_message))
                .setPositiveButton(getResources().getString(R.string.ok), dialogClickListener)
                .show();
    }

    void registerConnectionStateReceiver() {
        this.connectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleState(context, intent);
            }
        };
        // Listens only for the local action "connectionState" and forwards each broadcast to
        // handleState. getInstance returns the app-wide LocalBroadcastManager, so unregister
        // reaches the same manager.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.connectionStateReceiver, new IntentFilter("connectionState"));
    }
    
    void unregisterConnectionStateReceiver(){
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.connectionStateReceiver);
    }
    //endregion


    //region CONNECTION STATE CHANGE
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {


        Log.d(TAG, state);
        Log.d(TAG, logmessage);
        Log.d(TAG, String.valueOf(level));

        // LEVEL_CONNECTED records the connection time, then starts the refresh on the callback
        // thread and again on the main thread. startTimer stops any running chain first, so only
        // one chain remains. Levels other than the three handled here change nothing on screen.
        if (level == ConnectionStatus.LEVEL_CONNECTED) {

            VPNManager.getInstance(ConnectionStatusActivity.this).updateConnectionTime();
            this.startTimer();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStateText(true);
                    progressBar.setVisibility(View.GONE);
                    btnDisconnect.setAlpha(1);
                    btnDisconnect.setEnabled(true);
                    startTimer();
                }
            });

        } else if(level == ConnectionStatus.LEVEL_AUTH_FAILED) {
            // Shows the wrong-credentials dialog at once instead of waiting for authFail.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAuthFailedAlert();
                }
            });
        } else if (level == ConnectionStatus.LEVEL_NONETWORK) {
            // Losing the network puts the screen back into a waiting state: the spinner shows, the
            // button is disabled, the refresh stops and the fields reset to "-".
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStateText(false);
                    progressBar.setVisibility(View.VISIBLE);
                    btnDisconnect.setAlpha(0.5f);
                    btnDisconnect.setEnabled(false);
                    stopTimer();
                    clearContent();
                }
            });
        }

    }

    @Override
    public void setConnectedVPN(String s) {

    }

    private void handleState(Context context, Intent intent) {
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {

        // in and out are running totals and are only logged; the display uses the per-update
        // differences.
        Log.d(TAG, "BYTES IN : " + in);
        Log.d(TAG, "BYTES OUT : " + out);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // This scales what came since the last update, diffIn/diffOut. For example,
                // diffIn = 10000 gives 78.0 and shows "78 Kbit/s", and diffIn = 1001 gives 7.8078,
                // which DOWN truncates to "7.8 Kbit/s".
                double kbit_in = diffIn * 0.0078;
                double kbit_out = diffOut * 0.0078;

                // Pattern "0.##" keeps at most two decimals and drops trailing zeros, so 78.0
                // prints as "78".
                DecimalFormat decimalFormat = new DecimalFormat("0.##");
                decimalFormat.setRoundingMode(RoundingMode.DOWN);

                String kbits_in_string = decimalFormat.format(kbit_in);
                String kbits_out_string = decimalFormat.format(kbit_out);

                kbits_in_string += " Kbit/s";
                kbits_out_string += " Kbit/s";

                // Text is set only while connected, so counts that arrive after a disconnect leave
                // the fields as they are.
                if (VPNManager.getInstance(ConnectionStatusActivity.this).isConnected()) {
                    tvBytesIn.setText(kbits_in_string);
                    tvBytesOut.setText(kbits_out_string);
                }
            }
        });

    }
    //endregion
}
