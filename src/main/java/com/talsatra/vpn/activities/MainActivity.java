/*
 * Launcher screen. It sends an unconfirmed user to ContractActivity; otherwise it lists profiles
 * from ProfilesManager through ProfilesAdapter and reloads them on every resume. Each row's edit,
 * delete and switch views carry the row position as their tag, which the handlers use to index
 * profiles. Turning a switch on connects at once, or first opens RequireConnectionParamsPopup for
 * missing values, whose result feeds connect. Its VPN state and log listeners are added in
 * onCreate and removed in onDestroy; state changes refresh the rows on the UI thread and log items
 * are stored through VPNLogManager.
 */
package com.talsatra.vpn.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.talsatra.vpn.R;
import com.talsatra.vpn.activities.popup.RequireConnectionParamsPopup;
import com.talsatra.vpn.adapters.ProfilesAdapter;
import com.talsatra.vpn.manager.FileImportManager;
import com.talsatra.vpn.manager.ProfilesManager;
import com.talsatra.vpn.manager.VPNLogManager;
import com.talsatra.vpn.manager.VPNManager;
import com.talsatra.vpn.models.entities.VPNLog;
import com.talsatra.vpn.models.entities.VPNProfile;
import com.talsatra.vpn.utility.StringUtil;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Date;

/**
 * The launcher. Until the contract is confirmed it hands over to ContractActivity; afterwards it
 * lists the saved profiles, each with a switch that connects it.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, VpnStatus.StateListener, VpnStatus.LogListener {

    private static final int REQUEST_CONNECTION_PARAMS = 1;

    ListView listView;
    Button btnAddProfile;
    Button btnLogs;

    /**
     * One list object is shared with the adapter. reloadProfiles refills it in place, so the
     * adapter always sees the current contents.
     */
    ArrayList<VPNProfile> profiles = new ArrayList<>();
    ProfilesAdapter profilesAdapter;
    /**
     * The profile whose switch was turned on last. It must survive until the popup returns,
     * because onActivityResult and connect read it.
     */
    VPNProfile selectedProfile;

    //region LIFE CYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag defaults to false, so a fresh install shows the contract first. finish drops
        // the launcher, and returning early leaves profilesAdapter null, which onResume and
        // onDestroy check for.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isContractConfirmed", false)) {
            startActivity(new Intent(this, ContractActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The app folder is prepared before any profile file is read or copied.
        FileImportManager.getInstance(this).prepareFolder();

        this.btnAddProfile = findViewById(R.id.btnAddProfile);
        this.btnAddProfile.setOnClickListener(this);
        this.btnLogs = findViewById(R.id.btnLogs);
        this.btnLogs.setOnClickListener(this);

        this.listView = findViewById(R.id.listview_profiles);
        // This activity is the switch listener for every row, and the two fields below handle edit
        // and delete.
        this.profilesAdapter = new ProfilesAdapter(this, profiles, editBtnOnClick, deleteBtnOnClick, this, null);
        this.listView.setAdapter(profilesAdapter);

        // The two receivers and two listeners added here are removed in the same order in
        // onDestroy.
        VPNManager.getInstance(this).registerStatusReceiver(this);
        VPNManager.getInstance(this).registerTrafficReceiver(this);
        VpnStatus.addStateListener(this);
        VpnStatus.addLogListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (profilesAdapter != null) {
            // Reloading on each resume brings in profiles added, edited or renamed in
            // AddProfileActivity.
            reloadProfiles();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing was registered when the contract screen took over in onCreate.
        if (profilesAdapter == null) {
            return;
        }
        VpnStatus.removeStateListener(this);
        VpnStatus.removeLogListener(this);
        VPNManager.getInstance(this).unregisterStatusReceiver(this);
        VPNManager.getInstance(this).unregisterTrafficReceiver(this);
    }
    //endregion

    void reloadProfiles() {
        profiles.clear();
        profiles.addAll(ProfilesManager.getInstance(this).getAll());
        profilesAdapter.notifyDataSetChanged();
    }

    //region ACTIONS
    @Override
    public void onClick(View view) {
        if (view == btnAddProfile) {
            startActivity(new Intent(this, AddProfileActivity.class));
        } else if (view == btnLogs) {
            startActivity(new Intent(this, LogsActivity.class));
        }
    }

    /**
     * The edit button's tag is its row position. The profile's name goes in the intent so
     * AddProfileActivity can load it with getByName.
     */
    private View.OnClickListener editBtnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MainActivity.this, AddProfileActivity.class);
            intent.putExtra("profileName", profiles.get((int) view.getTag()).profileName);
            startActivity(intent);
        }
    };

    private View.OnClickListener deleteBtnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The profile is captured when the button is pressed, so confirming deletes the row
            // that was tapped.
            final VPNProfile profile = profiles.get((int) view.getTag());
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel does nothing beyond closing the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ProfilesManager.getInstance(MainActivity.this).deleteProfile(profile);
                        reloadProfiles();
                    }
                }
            };

            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getResources().getString(R.string.profiles_screen_delete_alert_message))
                    .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.cancel), dialogClickListener)
                    .show();
        }
    };

    /**
     * Switching a row on connects its profile, after asking for whatever the profile lacks;
     * switching it off disconnects.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Turning any switch off disconnects without checking which profile is connected.
        if (!isChecked) {
            VPNManager.getInstance(this).disconnect();
            return;
        }

        selectedProfile = profiles.get((int) compoundButton.getTag());
        profilesAdapter.setSelectedProfile(selectedProfile);

        // The names listed here are the values the popup must ask for, and "twofactor" is added
        // when the profile uses a code. For example, a profile saved with an empty username would
        // list "username".
        ArrayList<String> requiredParams = selectedProfile.getRequiredParams();
        if (selectedProfile.isTwoFactorExist(this)) {
            requiredParams.add("twofactor");
        }

        // When nothing is missing, the stored credentials are used with an empty code.
        if (requiredParams.isEmpty()) {
            connect(selectedProfile.username, selectedProfile.password, "");
        } else {
            Intent intent = new Intent(this, RequireConnectionParamsPopup.class);
            // The popup sends the same list back under "params", so onActivityResult knows which
            // values it supplied.
            intent.putExtra("params", requiredParams);
            startActivityForResult(intent, REQUEST_CONNECTION_PARAMS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refreshed list draws the switch off again because no connection was started.
        if (requestCode != REQUEST_CONNECTION_PARAMS) {
            return;
        }
        // Cancelled: refreshing the list turns the switch back off.
        if (resultCode != RESULT_OK) {
            profilesAdapter.notifyDataSetChanged();
            return;
        }

        // A value comes from the popup only if its name is in params; the rest fall back to the
        // saved profile. For example, ["password","twofactor"] uses the stored username with the
        // typed password and code.
        ArrayList<String> params = data.getStringArrayListExtra("params");
        String username = params.contains("username") ? data.getStringExtra("username") : selectedProfile.username;
        String password = params.contains("password") ? data.getStringExtra("password") : selectedProfile.password;
        String twoFactorCode = params.contains("twofactor") ? data.getStringExtra("twofactor") : "";
        connect(username, password, twoFactorCode);
    }

    /**
     * Stores the connection date, then connects with the given credentials, which are kept for
     * this connection only. A two-factor code goes with the password as a static-challenge
     * response.
     */
    void connect(String username, String password, String twoFactorCode) {
        // The date is saved before username and password are overwritten on the object below, so
        // the typed values and the SCRV1 string never reach the database.
        selectedProfile.lastConnectionDate = new Date();
        ProfilesManager.getInstance(this).updateProfile(selectedProfile);

        selectedProfile.username = username;
        // For example, password "pw" and code "123456" become "SCRV1:" followed by each value in
        // Base64, joined by a colon.
        selectedProfile.password = twoFactorCode.isEmpty() ? password
                : "SCRV1:" + StringUtil.convertBase64(password) + ":" + StringUtil.convertBase64(twoFactorCode);

        VPNManager.getInstance(this).connect(selectedProfile, twoFactorCode);
        // The status screen opens at once, without waiting for the connection result.
        startActivity(new Intent(this, ConnectionStatusActivity.class));
    }
    //endregion

    //region VPN STATUS
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        // The refresh is posted to the UI thread because the adapter must be notified there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                profilesAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void newLog(VpnStatus.LogItem logItem) {
        // Each library log item is copied into a VPNLog, with its level as an int and its time,
        // and stored.
        VPNLog log = new VPNLog();
        log.level = logItem.getLogLevel().getInt();
        log.message = logItem.getString();
        log.setDate(logItem.getLogtime());
        VPNLogManager.getInstance(this).addLog(log);
    }
    //endregion
}
