/*
 * Asks for whichever of username, password and two-factor code the caller lists in the "params"
 * string-list extra, and hides the other fields. Connect checks each listed field and, if all are
 * filled, returns RESULT_OK with all three values plus the original list. Cancel finishes without
 * setting a result, so the caller receives Android's default canceled result.
 */
package com.talsatra.vpn.activities.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talsatra.vpn.R;
import com.talsatra.vpn.activities.BaseActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class RequireConnectionParamsPopup extends BaseActivity implements View.OnClickListener {
    TextInputLayout textInputLayoutUsername;
    TextInputEditText textInputEditTextUsername;
    TextInputLayout textInputLayoutPassword;
    TextInputEditText textInputEditTextPassword;
    TextInputLayout textInputLayoutTwoFactor;
    TextInputEditText textInputEditTextTwoFactor;
    Button btnCancel;
    Button btnConnect;

    /**
     * Field keys from the caller. Visibility, validation and the result all test this list, so
     * keys must be exactly "username", "password" or "twofactor".
     */
    ArrayList<String> requiredParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_window_connection);

        textInputLayoutUsername = findViewById(R.id.textInputLayoutUsername);
        textInputEditTextUsername = findViewById(R.id.textInputEditTextUsername);
        textInputLayoutPassword = findViewById(R.id.textInputLayoutPassword);
        textInputEditTextPassword = findViewById(R.id.textInputEditTextPassword);
        textInputLayoutTwoFactor = findViewById(R.id.textInputLayoutTwoFactor);
        textInputEditTextTwoFactor = findViewById(R.id.textInputEditTextTwoFactor);

        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnConnect = findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(this);

        // This extra must be present, because a null list would make the contains calls throw.
        // GONE also removes the hidden fields from the layout, so they take no space.
        requiredParams = getIntent().getStringArrayListExtra("params");
        if ( !requiredParams.contains("username") ) {
            textInputLayoutUsername.setVisibility(View.GONE);
        }
        if ( !requiredParams.contains("password") ) {
            textInputLayoutPassword.setVisibility(View.GONE);
        }
        if ( !requiredParams.contains("twofactor") ) {
            textInputLayoutTwoFactor.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if ( view == btnCancel ) {
            finish();
        } else if ( view == btnConnect ) {
            connectButtonAction();
        }
    }

    /**
     * Checks the fields in the order username, password, two-factor and stops at the first
     * required one left empty. It shows a snackbar with that field's hint inserted into the
     * warning string. For example, with params ["password"] and an empty password, the username
     * check is skipped, the password warning appears and the activity stays open.
     */
    void connectButtonAction() {
        String username = textInputEditTextUsername.getText().toString();
        if ( requiredParams.contains("username") && username.isEmpty() ) {
            showSnackBar( getString(R.string.add_profile_screen_required_warning_message, textInputEditTextUsername.getHint().toString()), Snackbar.LENGTH_LONG, true);
            return;
        }

        String password = textInputEditTextPassword.getText().toString();
        if ( requiredParams.contains("password") && password.isEmpty() ) {
            showSnackBar( getString(R.string.add_profile_screen_required_warning_message, textInputEditTextPassword.getHint().toString()), Snackbar.LENGTH_LONG, true);
            return;
        }

        String twoFactorCode = textInputEditTextTwoFactor.getText().toString();
        if ( requiredParams.contains("twofactor") && twoFactorCode.isEmpty() ) {
            showSnackBar( getString(R.string.add_profile_screen_required_warning_message, textInputEditTextTwoFactor.getHint().toString()), Snackbar.LENGTH_LONG, true);
            return;
        }

        // Fields that were not required are still returned, normally as empty strings because
        // their hidden inputs were never filled. The caller can read "params" to tell which values
        // matter.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("username", username);
        returnIntent.putExtra("password", password);
        returnIntent.putExtra("twofactor", twoFactorCode);
        returnIntent.putExtra("params", requiredParams);

        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }
}
