package com.talsatra.vpn.activities;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.talsatra.vpn.R;

/**
 * The base of every screen.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shows the message at the bottom of the screen, in red when it is a warning.
     */
    public void showSnackBar(String message, int duration, boolean isWarning) {
        View view = findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(view, message, duration);
        if (isWarning) {
            snackbar.setBackgroundTint(getResources().getColor(R.color.red));
        }
        snackbar.show();
    }
}
