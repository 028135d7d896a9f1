/*
 * Lists the VPN log entries held by VPNLogManager and lets the user share them as a text file or
 * delete them all. reloadLogs fetches the full list, toggles the empty-state view and both toolbar
 * buttons, and passes the list to LogsAdapter through reloadTable, which scrolls to the last row.
 * onCreate shows the list once; then timerTask repeats reloadLogs every second on a main-thread
 * handler until onDestroy cancels it.
 */
package com.talsatra.vpn.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.talsatra.vpn.R;
import com.talsatra.vpn.adapters.LogsAdapter;
import com.talsatra.vpn.manager.FileImportManager;
import com.talsatra.vpn.manager.VPNLogManager;
import com.talsatra.vpn.models.entities.VPNLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

// region LIFE CYCLE
public class LogsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LogsActivity";

    /**
     * Replaced whole by each reloadLogs call; also read by downloadButtonAction when writing the
     * export.
     */
    List<VPNLog> logs;


    ListView listView;
    ImageButton btnDownload;
    ImageButton btnDelete;
    private RelativeLayout emptyStateLayout;

    /**
     * Formats each entry's timestamp for the exported file: day, abbreviated month name in the
     * device locale, year and 24-hour time.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());

    LogsAdapter logsAdapter;

    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        this.manageToolbar();

        this.emptyStateLayout = findViewById(R.id.emptyStateLayout);

        //manage toolbar buttons
        this.btnDownload = findViewById(R.id.btn_download_logs);
        this.btnDownload.setOnClickListener(this);
        this.btnDelete = findViewById(R.id.btn_delete_logs);
        this.btnDelete.setOnClickListener(this);

        // Runs before listView and logsAdapter exist. reloadTable and scrollMyListViewToBottom
        // skip their work while these are null, and the adapter built next receives the list
        // directly.
        this.reloadLogs();


        // setup table view
        this.listView = findViewById(R.id.listview_logs);
        logsAdapter = new LogsAdapter(this,logs);
        this.listView.setAdapter(logsAdapter);
        this.scrollMyListViewToBottom();

        // Lines that arrive while the screen is shown appear within a second.
        mHandler.post(timerTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.mHandler.removeCallbacks(timerTask);
    }

    //endregion

    // region TOOL-BAR
    void manageToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region CLICK ACTIONS
    @Override
    public void onClick(View view) {

        if (view == this.btnDownload) {
            downloadButtonAction();
        } else if (view == this.btnDelete) {
            deleteButtonAction();
        }
    }
    //endregion

    //region TABLE VIEW
    void reloadLogs() {
        logs = VPNLogManager.getInstance(this).getAll();
        // Null and empty are treated alike: the empty state shows and both buttons are dimmed and
        // disabled, so download and delete only run with a non-empty list.
        if (logs == null || logs.size() == 0) {
            this.emptyStateLayout.setVisibility(View.VISIBLE);

            this.btnDelete.setAlpha(0.5f);
            this.btnDelete.setEnabled(false);


            this.btnDownload.setAlpha(0.5f);
            this.btnDownload.setEnabled(false);


        } else {
            this.emptyStateLayout.setVisibility(View.GONE);

            this.btnDelete.setAlpha(1f);
            this.btnDelete.setEnabled(true);

            this.btnDownload.setAlpha(1f);
            this.btnDownload.setEnabled(true);
        }
        reloadTable();
    }

    void reloadTable() {

        if (logsAdapter != null) {
            logsAdapter.setLogs(logs);
            Log.d(TAG,"logsAdapter.notifyDataSetChanged RELOADED");
        }

        // Scrolls only when there is a row. Because timerTask calls this every second, the list
        // jumps back to the newest entry each second while logs exist.
        if (logs != null && logs.size() > 0) {
            scrollMyListViewToBottom();
        }
    }

    private void scrollMyListViewToBottom() {
        if (listView == null) {
            return;
        }
        // Posted to the ListView so the selection is applied after the new data has been laid out.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                listView.setSelection(logsAdapter.getCount() - 1);
            }
        });
    }


    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {

            reloadLogs();

            // Reposting at the end keeps one reload per second; onDestroy removes the pending post
            // to stop the chain.
            mHandler.postDelayed(this, 1000);
        }
    };

    //endregion


    //region BUTTONS ACTIONS
    private void downloadButtonAction() {
        // create file
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ FileImportManager.FOLDER_NAME + "/TalsatraVPN_Logs.txt");
        // The file sits in FileImportManager.FOLDER_NAME under external storage, and FileWriter
        // overwrites it on every export. Each entry is written as VPNLog.getString returns it with
        // dateFormatter. After an IOException, nothing is shared.
        try {
            BufferedWriter output = new BufferedWriter(new FileWriter(file));
             for(VPNLog l : logs) {
                 output.write(l.getString(dateFormatter));
             }
             output.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // share file
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        // The authority must match a FileProvider declared for this app, and the file must lie
        // under one of its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri data = FileProvider.getUriForFile(LogsActivity.this,"com.talsatra.vpn.provider", file);

        shareIntent.putExtra(Intent.EXTRA_STREAM, data);
        // The chooser lists the apps that accept a text stream.
        startActivity(Intent.createChooser(shareIntent, "TalsatraVPN Logs"));
    }


    private void deleteButtonAction() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // After the delete, reloadLogs shows the empty state and disables both
                        // buttons; Cancel changes nothing.
                        VPNLogManager.getInstance(LogsActivity.this).deleteAll();
                        LogsActivity.this.reloadLogs();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.reports_screen_logs_delete_alert_message))
                .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.cancel), dialogClickListener)
                .show();
    }




    //endregion
}
