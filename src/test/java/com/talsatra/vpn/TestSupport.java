/*
 * Helpers for the Robolectric tests. newProcess, called before each test, resets the app and
 * library singletons. The rest start MainActivity past the contract gate, bind the VPN service,
 * write sample files, save profiles straight to the database and read views. Tests move between
 * screens with start and startNext, which build each activity from the intent that the previous
 * one recorded.
 */
package com.talsatra.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatra.vpn.activities.MainActivity;
import com.talsatra.vpn.db.DBManager;
import com.talsatra.vpn.manager.FileImportManager;
import com.talsatra.vpn.manager.ProfilesManager;
import com.talsatra.vpn.manager.VPNLogManager;
import com.talsatra.vpn.manager.VPNManager;
import com.talsatra.vpn.models.entities.VPNProfile;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The host's part in the tests.
 */
public final class TestSupport {

    /**
     * A minimal client config with auth-user-pass that passes the file checks. Tests add lines to
     * it, such as a cipher, to trigger warnings.
     */
    public static final String OVPN = "client\nremote vpn.example.test 1194\nauth-user-pass\n";
    /**
     * PEM-framed certificate text written for every .crt in the tests.
     */
    public static final String CRT = "-----BEGIN CERTIFICATE-----\nMIIBtest\n-----END CERTIFICATE-----\n";

    /**
     * Each test gets a new application and main looper from Robolectric, while the app and the
     * library keep their state in statics: those are made anew here, as a new process would.
     */
    public static void newProcess() throws Exception {
        // Each manager gets a fresh instance from its private no-argument constructor in place of
        // the one a previous test left.
        for (Class<?> type : new Class<?>[]{VPNLogManager.class, VPNManager.class}) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            setStatic(type, "instance", constructor.newInstance());
        }
        // A null DBManager makes the next getInstance build its database on this test's
        // application context.
        setStatic(DBManager.class, "instance", null);
        setStatic(VpnStatus.class, "mLastLevel", ConnectionStatus.LEVEL_NOTCONNECTED);
        // Clearing the listener lists drops activities registered by earlier tests, so they no
        // longer receive state or log calls.
        for (String listeners : new String[]{"stateListeners", "byteCountListeners", "logListeners"}) {
            Field field = VpnStatus.class.getDeclaredField(listeners);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * What the system does for the app's bindService: hands it the service's binder.
     */
    public static void bindVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        OpenVPNService service = Robolectric.setupService(OpenVPNService.class);
        // From now on, when the app binds OpenVPNService, Robolectric hands it this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), service.onBind(null));
    }

    public static ActivityController<MainActivity> startMain() {
        // commit writes the flag synchronously, so onCreate already sees the contract as
        // confirmed. setup runs the activity through create, start and resume.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isContractConfirmed", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static File writeFile(String name, String text) throws IOException {
        // Files go in the cache folder, outside the app folder, like files picked from elsewhere.
        return write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), text);
    }

    private static File write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /**
     * Saves a profile whose files are already in the app folder, as the add-profile screen leaves
     * them.
     */
    public static VPNProfile saveProfile(String name, String username, String password, String ovpn) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        FileImportManager fileImportManager = FileImportManager.getInstance(app);
        // The folder must exist before the two files below are written into it.
        fileImportManager.prepareFolder();
        VPNProfile profile = new VPNProfile();
        profile.profileName = name;
        profile.username = username;
        profile.password = password;
        // Stored names take the form "1|<name>.ovpn". For "Office" that is "1|Office.ovpn", which
        // getFileFromFilename maps to a file in the app folder.
        profile.ovpnFilename = "1|" + name + ".ovpn";
        profile.crtFilename = "1|" + name + ".crt";
        write(fileImportManager.getFileFromFilename(profile.ovpnFilename), ovpn);
        write(fileImportManager.getFileFromFilename(profile.crtFilename), CRT);
        ProfilesManager.getInstance(app).addProfile(profile);
        return profile;
    }

    /**
     * Starts the activity that the given one asked for last, as the system would.
     */
    public static <T extends Activity> T startNext(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity takes the recorded intent off the queue, so each started activity
        // is built only once.
        return start(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's explicit component, so an intent must name its target
        // class.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static View row(Activity activity, int position) {
        ListView listView = activity.findViewById(R.id.listview_profiles);
        // populateItems lays out the rows so that getChildAt can return them.
        shadowOf(listView).populateItems();
        return listView.getChildAt(position);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String snackbarText(Activity activity) {
        // Idling the main looper lets a pending snackbar appear first. The result is null when
        // none is shown.
        shadowOf(activity.getMainLooper()).idle();
        TextView textView = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return textView == null ? null : textView.getText().toString();
    }
}
