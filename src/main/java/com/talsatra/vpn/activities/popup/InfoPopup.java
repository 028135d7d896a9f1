/*
 * Shows a one-button info dialog whose text depends on the "type" intent extra. The value "crt"
 * selects the certificate-file help text and any other value selects the profile-file help text.
 * Pressing OK closes the activity.
 */
package com.talsatra.vpn.activities.popup;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talsatra.vpn.R;
import com.talsatra.vpn.activities.BaseActivity;

public class InfoPopup extends BaseActivity implements View.OnClickListener {
    TextView tvInfoText;
    Button btnOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_popup);

        tvInfoText = findViewById(R.id.tvInfoText);

        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);

        // The caller must supply "type". If it is missing, getStringExtra returns null and the
        // equals call below throws.
        String infoType = getIntent().getStringExtra("type");
        if (infoType.equals("crt")) {
            tvInfoText.setText(getResources().getString(R.string.add_profile_screen_cert_file_info_text));
        } else {
            tvInfoText.setText(getResources().getString(R.string.add_profile_screen_ovpn_file_info_text));
        }
    }

    @Override
    public void onClick(View view) {
        if ( view == btnOK )
            finish();
    }
}
