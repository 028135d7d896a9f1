/*
 * Robolectric tests for adding, refusing, editing and deleting profiles, and for InfoPopup. Each
 * test resets static state with newProcess, presses real buttons, and answers the file chooser
 * through pick with a file or content Uri. It then checks stored profiles through ProfilesManager
 * and views and snackbars through TestSupport. PickedFiles is a content provider, registered in
 * one test, that serves files under content: Uris with the _data column FileUtils reads.
 */
package com.talsatra.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatra.vpn.R;
import com.talsatra.vpn.TestSupport;
import com.talsatra.vpn.activities.popup.InfoPopup;
import com.talsatra.vpn.manager.FileImportManager;
import com.talsatra.vpn.manager.ProfilesManager;
import com.talsatra.vpn.models.entities.VPNProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddProfileTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * The system picker's provider: serves each file under its path, with the _data column.
     */
    public static class PickedFiles extends ContentProvider {
        static final String AUTHORITY = "com.talsatra.vpn.test.picked";

        /**
         * The Uri path is the file's absolute path, which query and openFile read back through
         * uri.getPath().
         */
        static Uri uri(File file) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getPath()).build();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has one row whose _data is the path, whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Files are opened read-only, which is enough for copying them.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Clicks the select button and hands the picker's result back, as the host would.
     */
    private static void pick(Activity screen, int selectButton, Uri picked) {
        // The click records the chooser intent instead of showing it. receiveResult then hands
        // RESULT_OK with the Uri to onActivityResult under the request code of that intent.
        screen.findViewById(selectButton).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static void pick(Activity screen, int selectButton, File file) {
        // A file: Uri, for which FileUtils returns the path without asking a provider.
        pick(screen, selectButton, Uri.fromFile(file));
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    @Test
    public void addsAProfileFromItsFiles() throws Exception {
        // Starts at the launcher and reaches the form through the add button, as a user would.
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        main.findViewById(R.id.btnAddProfile).performClick();
        AddProfileActivity add = TestSupport.startNext(main);

        type(add, R.id.textInputEditTextProfileName, "Office");
        // The provider is registered only in this test; the other tests pick through file: Uris.
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        pick(add, R.id.btnSelectOvpn, PickedFiles.uri(TestSupport.writeFile("office.ovpn", TestSupport.OVPN)));
        pick(add, R.id.btnSelectCrt, PickedFiles.uri(TestSupport.writeFile("ca.crt", TestSupport.CRT)));
        // The label shows the picked file's own name, not the stored name.
        assertEquals("office.ovpn", TestSupport.text(add, R.id.tvOvpnFilename));
        add.findViewById(R.id.btnSave).performClick();
        assertTrue(add.isFinishing());

        // Pausing and resuming runs onResume, which reloads the list from the database.
        controller.pause().resume();
        assertEquals("Office", ((VPNProfile) ((ListView) main.findViewById(R.id.listview_profiles)).getAdapter().getItem(0)).profileName);
        VPNProfile saved = ProfilesManager.getInstance(main).getByName("Office");
        FileImportManager files = FileImportManager.getInstance(main);
        assertTrue(files.getFileFromFilename(saved.ovpnFilename).exists());
        assertTrue(files.getFileFromFilename(saved.crtFilename).exists());
        // An empty username field is saved as an empty string, not null.
        assertEquals("", saved.username);
    }

    @Test
    public void refusesWrongFilesNamesAndEmptyFields() throws Exception {
        // "Office" already exists, so the last save in this test fails the duplicate check.
        TestSupport.saveProfile("Office", "alice", "secret", TestSupport.OVPN);
        AddProfileActivity add = Robolectric.buildActivity(AddProfileActivity.class).setup().get();

        // A .txt file is refused for the .ovpn slot.
        pick(add, R.id.btnSelectOvpn, TestSupport.writeFile("office.txt", TestSupport.OVPN));
        assertEquals(add.getString(R.string.add_profile_screen_invalid_file_warning_message), TestSupport.snackbarText(add));
        // The extension passes but the cipher line does not. The label stays empty because a
        // refused file is never copied.
        pick(add, R.id.btnSelectOvpn, TestSupport.writeFile("camellia.ovpn", TestSupport.OVPN + "cipher CAMELLIA-128-CBC\n"));
        assertEquals("The cipher CAMELLIA-128-CBC is not supported.", TestSupport.snackbarText(add));
        assertEquals("", TestSupport.text(add, R.id.tvOvpnFilename));

        // Required fields are reported in order: name first, then .ovpn, then .crt.
        add.findViewById(R.id.btnSave).performClick();
        assertEquals("Profile name is required.", TestSupport.snackbarText(add));
        type(add, R.id.textInputEditTextProfileName, "Office");
        pick(add, R.id.btnSelectOvpn, TestSupport.writeFile("office.ovpn", TestSupport.OVPN));
        add.findViewById(R.id.btnSave).performClick();
        assertEquals("Certificate file (.crt) is required.", TestSupport.snackbarText(add));
        pick(add, R.id.btnSelectCrt, TestSupport.writeFile("ca.crt", TestSupport.CRT));
        add.findViewById(R.id.btnSave).performClick();
        assertEquals(add.getString(R.string.add_profile_screen_profile_exists_warning_message), TestSupport.snackbarText(add));

        // After every refusal the form stays open and only the profile saved at the start exists.
        assertFalse(add.isFinishing());
        assertEquals(1, ProfilesManager.getInstance(add).getAll().size());
    }

    @Test
    public void editsAndDeletesFromTheRows() throws Exception {
        TestSupport.saveProfile("Office", "alice", "secret", TestSupport.OVPN);
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        // The uid is kept so the test can show that editing updates the same row instead of adding
        // one.
        int savedUid = ProfilesManager.getInstance(main).getByName("Office").uid;

        TestSupport.row(main, 0).findViewById(R.id.btn_profile_edit).performClick();
        AddProfileActivity edit = TestSupport.startNext(main);
        // The stored "1|Office.ovpn" is shown as "Office.ovpn".
        assertEquals("Office.ovpn", TestSupport.text(edit, R.id.tvOvpnFilename));
        type(edit, R.id.textInputEditTextProfileName, "Branch");
        edit.findViewById(R.id.btnSave).performClick();
        List<VPNProfile> profiles = ProfilesManager.getInstance(main).getAll();
        assertEquals(1, profiles.size());
        assertEquals("Branch", profiles.get(0).profileName);
        assertEquals(savedUid, profiles.get(0).uid);

        controller.pause().resume();
        TestSupport.row(main, 0).findViewById(R.id.btn_profile_delete).performClick();
        // button2 is the dialog's negative (Cancel) button, so the profile stays.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        // Idling runs the queued dialog click before the count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ProfilesManager.getInstance(main).getAll().size());
        TestSupport.row(main, 0).findViewById(R.id.btn_profile_delete).performClick();
        // button1 is the positive button, which deletes the profile and reloads the list.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ProfilesManager.getInstance(main).getAll().size());
        assertEquals(0, ((ListView) main.findViewById(R.id.listview_profiles)).getAdapter().getCount());
    }

    @Test
    public void infoPopupShowsTheTextOfItsType() {
        // Each type must show its own help text, and OK must close the popup.
        for (String type : new String[]{"crt", "ovpn"}) {
            InfoPopup popup = Robolectric.buildActivity(InfoPopup.class, new Intent().putExtra("type", type)).setup().get();
            int text = type.equals("crt") ? R.string.add_profile_screen_cert_file_info_text : R.string.add_profile_screen_ovpn_file_info_text;
            assertEquals(popup.getString(text), TestSupport.text(popup, R.id.tvInfoText));
            popup.findViewById(R.id.btnOK).performClick();
            assertTrue(popup.isFinishing());
        }
    }
}
