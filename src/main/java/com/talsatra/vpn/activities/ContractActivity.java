/*
 * Shows the contract PDF from the app's assets; when the user confirms, it stores that choice in
 * the default shared preferences and starts MainActivity as a fresh task.
 */
package com.talsatra.vpn.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.talsatra.vpn.R;
import com.github.barteksc.pdfviewer.PDFView;

import java.util.Locale;

public class ContractActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ContractActivity";
    Button btnConfirm;
    PDFView pdfView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract);

        this.pdfView = findViewById(R.id.pdfView);
        this.btnConfirm = findViewById(R.id.btnConfirm);
        this.btnConfirm.setOnClickListener(this);

         // CHECK LOCALE FOR CONTRACT
        String pdfFileName = "berqnetvpn_contract_";
         // The device's country, not its language, picks the file: country code TR loads the file
         // ending in tr.pdf, and every other code loads the one ending in en.pdf.
         Locale current_locale = Locale.getDefault();
         String countryCode = current_locale.getCountry();
         if (countryCode.equals("TR")) {
             pdfFileName += "tr.pdf";
         } else {
             pdfFileName += "en.pdf";
         }

        this.pdfView.fromAsset(pdfFileName).load();

    }

    @Override
    public void onClick(View v) {

        if (v == this.btnConfirm) {
            this.confirmButtonAction();
        }

    }

    // region ACTIONS

    void confirmButtonAction() {

        // commit writes synchronously, so isContractConfirmed is saved before MainActivity starts.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(ContractActivity.this).edit();
        prefs.putBoolean("isContractConfirmed", true);
        prefs.commit();

        Intent intent = new Intent(ContractActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes this activity and everything below it, so pressing back
        // in MainActivity does not return to the contract.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ContractActivity.this.startActivity(intent);


    }


    // endregion
}
