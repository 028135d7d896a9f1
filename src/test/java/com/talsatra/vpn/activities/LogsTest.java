/*
 * Covers LogsActivity, opened through MainActivity's logs button. Lines logged through VpnStatus
 * appear in its list while it is open. Exporting writes them to TalsatraVPN_Logs.txt in
 * FileImportManager.FOLDER_NAME on external storage and offers the file through a share chooser.
 * Deleting after confirmation empties the list. The empty-state layout and the download and delete
 * buttons change together, which assertEmpty checks as one rule.
 */
package com.talsatra.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatra.vpn.R;
import com.talsatra.vpn.TestSupport;
import com.talsatra.vpn.manager.FileImportManager;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * Opens the logs screen the way a user would, through the button on MainActivity, and returns
     * the LogsActivity it started.
     */
    private static LogsActivity openLogs() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        main.findViewById(R.id.btnLogs).performClick();
        return TestSupport.startNext(main);
    }

    /**
     * Empty means the empty-state layout is visible and both buttons are disabled; non-empty means
     * the layout is gone and both are enabled.
     */
    private static void assertEmpty(Activity logs, boolean empty) {
        assertEquals(empty ? View.VISIBLE : View.GONE, logs.findViewById(R.id.emptyStateLayout).getVisibility());
        assertEquals(!empty, logs.findViewById(R.id.btn_download_logs).isEnabled());
        assertEquals(!empty, logs.findViewById(R.id.btn_delete_logs).isEnabled());
    }

    @Test
    public void aLoggedLineShowsWhileTheScreenIsOpen() throws Exception {
        LogsActivity logs = openLogs();
        assertEmpty(logs, true);

        VpnStatus.logInfo("connecting to vpn.example.test:1194");
        // The logged line reaches the list only after the main looper runs, so it is idled before
        // the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEmpty(logs, false);
        ListView listView = logs.findViewById(R.id.listview_logs);
        String row = ((TextView) listView.getAdapter().getView(0, null, listView)).getText().toString();
        // A row reads as two-digit day, month word, four-digit year, time, the level label and the
        // message; the leading and trailing ".*" allow any text around that.
        assertTrue(row, row.matches(".*\\d\\d \\S+ \\d{4} \\d\\d:\\d\\d:\\d\\d \\[INFO] connecting to vpn.example.test:1194.*"));
    }

    @Test
    public void exportsSharesAndDeletesTheLogs() throws Exception {
        LogsActivity logs = openLogs();
        VpnStatus.logInfo("connecting to vpn.example.test:1194");
        VpnStatus.logError("config error: no remote line");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        File folder = new File(Environment.getExternalStorageDirectory(), FileImportManager.FOLDER_NAME);
        // Deleting the export folder, which must exist and be empty to be removed, makes the file
        // write fail; the download click must then start no share intent.
        assertTrue(folder.delete());
        logs.findViewById(R.id.btn_download_logs).performClick();
        assertNull("nothing is shared when the file cannot be written", shadowOf(logs).getNextStartedActivity());

        // prepareFolder creates the folder again, so the second export can write the file.
        FileImportManager.getInstance(logs).prepareFolder();
        logs.findViewById(R.id.btn_download_logs).performClick();
        File file = new File(Environment.getExternalStorageDirectory(), FileImportManager.FOLDER_NAME + "/TalsatraVPN_Logs.txt");
        String text = new String(Files.readAllBytes(file.toPath()));
        // Entries are written oldest first, each followed by a blank line, so two entries give
        // exactly two "\n\n"-terminated blocks.
        assertTrue(text, text.matches("\\d\\d \\S+ \\d{4} \\d\\d:\\d\\d:\\d\\d \\[INFO] connecting to vpn.example.test:1194\n\n"
                + "\\d\\d \\S+ \\d{4} \\d\\d:\\d\\d:\\d\\d \\[ERROR] config error: no remote line\n\n"));
        Intent chooser = shadowOf(logs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT. The file goes out as a content URI
        // under the app's provider authority rather than as a file path.
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.talsatra.vpn.provider/talsatraVPN/TalsatraVPN_Logs.txt", stream.toString());

        logs.findViewById(R.id.btn_delete_logs).performClick();
        // button1 is the positive button of the delete-confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEmpty(logs, true);
    }
}
