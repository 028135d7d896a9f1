/*
 * Form screen that creates a VPN profile, or edits one loaded by name in onCreate. Each select
 * button opens the system content chooser. onActivityResult checks the picked file through
 * FileImportManager, copies it, and keeps the stored name that copyFile returns in ovpnFilename or
 * crtFilename, while the label shows the picked file's display name. The save button reads those
 * two fields, not the labels, to decide whether a file was chosen. It refuses a duplicate name
 * only when creating, copies the form into the profile, inserts or updates it through
 * ProfilesManager, and finishes.
 */
package com.talsatra.vpn.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.talsatra.vpn.R;
import com.talsatra.vpn.activities.popup.InfoPopup;
import com.talsatra.vpn.manager.FileImportManager;
import com.talsatra.vpn.manager.ProfilesManager;
import com.talsatra.vpn.models.entities.VPNProfile;

/**
 * Adds a profile, or edits the one whose name comes as the "profileName" extra. The .ovpn and .crt
 * files are copied into the app folder when picked.
 */
public class AddProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The request code tells onActivityResult which picker returned; any code other than
     * REQUEST_CRT_FILE is handled as the .ovpn pick.
     */
    private static final int REQUEST_OVPN_FILE = 1;
    private static final int REQUEST_CRT_FILE = 2;

    TextInputEditText textInputEditTextProfileName;
    TextInputEditText textInputEditTextUsername;
    TextInputEditText textInputEditTextPassword;
    TextView tvOvpnFilename;
    TextView tvCrtFilename;
    Button btnSelectOvpn;
    Button btnSelectCrt;
    Button btnOvpnInfo;
    Button btnCrtInfo;
    Button btnSave;

    /**
     * The profile being edited, or null for a new one.
     */
    VPNProfile profile;
    /**
     * Stored names as returned by FileImportManager.copyFile, or the edited profile's own names.
     * They stay null until a file is picked, and saveButtonAction treats null as missing.
     */
    String ovpnFilename;
    String crtFilename;

    //region LIFE CYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_profile);

        manageToolbar();

        textInputEditTextProfileName = findViewById(R.id.textInputEditTextProfileName);
        textInputEditTextUsername = findViewById(R.id.textInputEditTextUsername);
        textInputEditTextPassword = findViewById(R.id.textInputEditTextPassword);
        tvOvpnFilename = findViewById(R.id.tvOvpnFilename);
        tvCrtFilename = findViewById(R.id.tvCrtFilename);

        btnSelectOvpn = findViewById(R.id.btnSelectOvpn);
        btnSelectOvpn.setOnClickListener(this);
        btnSelectCrt = findViewById(R.id.btnSelectCrt);
        btnSelectCrt.setOnClickListener(this);
        btnOvpnInfo = findViewById(R.id.btnOvpnInfo);
        btnOvpnInfo.setOnClickListener(this);
        btnCrtInfo = findViewById(R.id.btnCrtInfo);
        btnCrtInfo.setOnClickListener(this);
        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        // MainActivity's edit button passes this extra and its add button does not, so a null name
        // means a new profile.
        String profileName = getIntent().getStringExtra("profileName");
        if (profileName != null) {
            profile = ProfilesManager.getInstance(this).getByName(profileName);
            textInputEditTextProfileName.setText(profile.profileName);
            textInputEditTextUsername.setText(profile.username);
            textInputEditTextPassword.setText(profile.password);
            // Keeping the stored names lets an edit be saved without picking the files again.
            ovpnFilename = profile.ovpnFilename;
            crtFilename = profile.crtFilename;
            // When editing, the labels show the profile's formatted names, for example
            // "Office.ovpn" for a stored "1|Office.ovpn".
            tvOvpnFilename.setText(profile.getOvpnFilenameFormatted());
            tvCrtFilename.setText(profile.getCrtFilenameFormatted());
        }
    }
    //endregion

    //region TOOLBAR MANAGE
    void manageToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow this enables arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going up closes the form without saving anything.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region ACTIONS
    @Override
    public void onClick(View view) {
        // The clicked view is compared by identity against the stored buttons, so each button
        // reaches its own action.
        if (view == btnSelectOvpn) {
            selectFile(REQUEST_OVPN_FILE);
        } else if (view == btnSelectCrt) {
            selectFile(REQUEST_CRT_FILE);
        } else if (view == btnOvpnInfo) {
            // InfoPopup picks its help text from the "type" extra, which is either "ovpn" or
            // "crt".
            startActivity(new Intent(this, InfoPopup.class).putExtra("type", "ovpn"));
        } else if (view == btnCrtInfo) {
            startActivity(new Intent(this, InfoPopup.class).putExtra("type", "crt"));
        } else if (view == btnSave) {
            saveButtonAction();
        }
    }

    void selectFile(int requestCode) {
        // The chooser accepts any type, so every file check happens afterwards in
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, requestCode);
    }

    /**
     * Checks the picked file and copies it into the app folder, keeping the copy's name.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result keeps whatever file was chosen before.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        boolean cert = requestCode == REQUEST_CRT_FILE;
        FileImportManager fileImportManager = FileImportManager.getInstance(this);

        // The same check covers both kinds, told apart by cert. For example, a .txt file picked
        // for the .ovpn slot is refused here.
        if (!fileImportManager.isValid(uri, cert)) {
            showSnackBar(getString(R.string.add_profile_screen_invalid_file_warning_message), Snackbar.LENGTH_LONG, true);
            return;
        }
        if (!cert) {
            // This returns the name of an unsupported cipher, or an empty string when there is
            // none. For example, a line "cipher CAMELLIA-128-CBC" gives the warning "The cipher
            // CAMELLIA-128-CBC is not supported."
            String invalidEncryption = fileImportManager.isEncryptionValid(uri);
            if (!invalidEncryption.isEmpty()) {
                showSnackBar(getString(R.string.add_profile_screen_unsupported_cipher_warning_message, invalidEncryption), Snackbar.LENGTH_LONG, true);
                return;
            }
        }

        // The copy is made only after every check has passed, so a refused file leaves both the
        // field and its label as they were.
        String filename = fileImportManager.copyFile(uri);
        if (cert) {
            crtFilename = filename;
            // The label shows the picker's display name (for example "office.ovpn"), not the
            // stored name that is saved.
            tvCrtFilename.setText(fileImportManager.getFilename(uri));
        } else {
            ovpnFilename = filename;
            tvOvpnFilename.setText(fileImportManager.getFilename(uri));
        }
    }

    /**
     * The profile name and both files are required; username and password may stay empty and are
     * asked for when connecting.
     */
    void saveButtonAction() {
        String profileName = textInputEditTextProfileName.getText().toString();
        if (profileName.isEmpty()) {
            showRequiredWarning(textInputEditTextProfileName.getHint());
            return;
        }
        // The checks run in order: name, then .ovpn, then .crt. Only the first missing item is
        // reported, using its hint as the field name, for example "Profile name is required."
        if (ovpnFilename == null) {
            showRequiredWarning(tvOvpnFilename.getHint());
            return;
        }
        if (crtFilename == null) {
            showRequiredWarning(tvCrtFilename.getHint());
            return;
        }

        boolean isNew = profile == null;
        // Only new profiles are checked for a clash, so an edited profile that keeps its own name
        // is accepted.
        if (isNew && ProfilesManager.getInstance(this).isExist(profileName)) {
            showSnackBar(getString(R.string.add_profile_screen_profile_exists_warning_message), Snackbar.LENGTH_LONG, true);
            return;
        }
        if (isNew) {
            profile = new VPNProfile();
        }
        profile.profileName = profileName;
        profile.username = textInputEditTextUsername.getText().toString();
        profile.password = textInputEditTextPassword.getText().toString();
        profile.ovpnFilename = ovpnFilename;
        profile.crtFilename = crtFilename;

        // An update keeps the loaded profile's uid, so renaming changes the same row instead of
        // adding one.
        if (isNew) {
            ProfilesManager.getInstance(this).addProfile(profile);
        } else {
            ProfilesManager.getInstance(this).updateProfile(profile);
        }
        // Back in MainActivity, onResume reloads the list, so the saved profile shows up there.
        finish();
    }

    /**
     * The field's hint serves as its name in the "required" message.
     */
    void showRequiredWarning(CharSequence fieldName) {
        showSnackBar(getString(R.string.add_profile_screen_required_warning_message, fieldName.toString()), Snackbar.LENGTH_LONG, true);
    }
    //endregion
}
