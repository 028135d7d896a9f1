/*
 * Exercises connecting from the profile list in MainActivity. Toggling a row's switch either opens
 * ConnectionStatusActivity at once, or first opens RequireConnectionParamsPopup listing in its
 * "params" extra what the profile lacks. The test feeds the popup's answer back into MainActivity
 * by hand. The main looper is advanced explicitly because OpenVpnApi.startVpn reports the
 * connecting state at once and posts the connected state one second later. A config with no remote
 * line never reaches that post and ends as not connected.
 */
package com.talsatra.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.talsatra.vpn.R;
import com.talsatra.vpn.TestSupport;
import com.talsatra.vpn.activities.popup.RequireConnectionParamsPopup;
import com.talsatra.vpn.manager.ProfilesManager;
import com.talsatra.vpn.manager.VPNManager;
import com.talsatra.vpn.utility.StringUtil;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.bindVpnService();
    }

    /**
     * Returns the switch of the list row at the given position; the tests use it both to start a
     * connection and to read the enabled state of other rows.
     */
    private static Switch profileSwitch(Activity main, int position) {
        return TestSupport.row(main, position).findViewById(R.id.profile_switch);
    }

    @Test
    public void connectsACompleteProfileAndDisconnects() throws Exception {
        // Two profiles are saved so the test can check that the second row's switch is disabled
        // while the first is connected; Office is expected at position 0.
        TestSupport.saveProfile("Office", "alice", "secret", TestSupport.OVPN);
        TestSupport.saveProfile("Home", "bob", "secret", TestSupport.OVPN);
        MainActivity main = TestSupport.startMain().get();

        profileSwitch(main, 0).performClick();
        ConnectionStatusActivity status = TestSupport.startNext(main);
        // Advances one second so that startVpn's delayed post moves the state from waiting for the
        // server to connected.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(main.getString(R.string.profiles_screen_connected_state_title), TestSupport.text(status, R.id.tvStateText));
        assertEquals("Office", TestSupport.text(status, R.id.tvProfileName));
        assertEquals("vpn.example.test", TestSupport.text(status, R.id.tvServerAddress));
        assertNotEquals("-", TestSupport.text(status, R.id.tvConnectionDate));
        String duration = TestSupport.text(status, R.id.tvConnectionDuration);
        Thread.sleep(1000); // the duration is read from the wall clock
        // Runs the queued UI work after the real sleep, so the duration label has had a chance to
        // change from the value read before.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotEquals(duration, TestSupport.text(status, R.id.tvConnectionDuration));
        // A successful connect must store the connection time on the saved profile, not only on
        // screen.
        assertTrue(ProfilesManager.getInstance(main).getByName("Office").lastConnectionDate != null);

        View officeRow = TestSupport.row(main, 0);
        // While Office is connected, its edit and delete buttons are disabled and its own switch
        // stays usable to disconnect. The switch of every other row, here Home, is disabled.
        assertFalse(officeRow.findViewById(R.id.btn_profile_edit).isEnabled());
        assertFalse(officeRow.findViewById(R.id.btn_profile_delete).isEnabled());
        assertTrue(profileSwitch(main, 0).isEnabled());
        assertFalse(profileSwitch(main, 1).isEnabled());

        // Disconnect finishes the status screen. After the looper drains its pending posts, both
        // the library's VpnStatus and VPNManager must report not connected.
        status.findViewById(R.id.disconnect_btn).performClick();
        assertTrue(status.isFinishing());
        ShadowLooper.idleMainLooper();
        assertFalse(VpnStatus.isVPNActive());
        assertFalse(VPNManager.getInstance(main).isConnected());
    }

    @Test
    public void asksForWhatTheProfileLacks() throws Exception {
        // The username is present and only the password is empty, so the popup must ask for
        // exactly one param, "password".
        TestSupport.saveProfile("NoPassword", "alice", "", TestSupport.OVPN);
        // Appending a static-challenge line makes the profile need a second-factor code; its
        // password "pw" is present, so only "twofactor" is asked for.
        TestSupport.saveProfile("Challenge", "bob", "pw", TestSupport.OVPN + "static-challenge \"Code\" 1\n");
        MainActivity main = TestSupport.startMain().get();

        profileSwitch(main, 0).performClick();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList("password"), ask.getStringArrayListExtra("params"));
        // Cancelling the popup must leave the switch unchecked and start no other screen, so no
        // connection is attempted.
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertFalse(profileSwitch(main, 0).isChecked());
        assertNull(shadowOf(main).getNextStartedActivity());

        profileSwitch(main, 0).performClick();
        RequireConnectionParamsPopup popup = TestSupport.startNext(main);
        ((TextView) popup.findViewById(R.id.textInputEditTextPassword)).setText("typed");
        popup.findViewById(R.id.btnConnect).performClick();
        // The popup's result is handed to MainActivity's result handling by hand, using the code
        // and intent the popup set when it finished.
        shadowOf(main).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertEquals(ConnectionStatusActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The typed password is used only for this connection attempt. The stored profile keeps
        // its empty password, so the popup would ask again next time.
        assertEquals("typed", main.selectedProfile.password);
        assertEquals("", ProfilesManager.getInstance(main).getByName("NoPassword").password);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(VPNManager.getInstance(main).isConnected());
        // Disconnects and drains the looper so the challenge profile below starts from a
        // not-connected state.
        VPNManager.getInstance(main).disconnect();
        ShadowLooper.idleMainLooper();

        profileSwitch(main, 1).performClick();
        Intent challenge = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList("twofactor"), challenge.getStringArrayListExtra("params"));
        // Builds the result the popup would return, echoing the params list next to the value
        // keyed by the param name.
        Intent code = new Intent().putExtra("params", challenge.getStringArrayListExtra("params")).putExtra("twofactor", "123456");
        shadowOf(main).receiveResult(challenge, Activity.RESULT_OK, code);
        // With a static challenge, the password sent becomes "SCRV1:", then the Base64 of the
        // stored password, a colon, and the Base64 of the code; for example "pw" and "123456" are
        // joined as SCRV1:<b64 pw>:<b64 123456>.
        assertEquals("SCRV1:" + StringUtil.convertBase64("pw") + ":" + StringUtil.convertBase64("123456"), main.selectedProfile.password);
        // Checked before any looper idle, so startVpn must be called directly while the result is
        // handled, not posted for later.
        assertTrue(VpnStatus.isVPNActive());
    }

    @Test
    public void aConfigThatDoesNotParseShowsNotConnectedWithNoCredentialsAlert() throws Exception {
        // "client\n" has no remote line, so ConfigParser.convertProfile throws "no remote line".
        // startVpn then logs the error, reports LEVEL_NOTCONNECTED and returns without posting the
        // connected state.
        TestSupport.saveProfile("Broken", "alice", "secret", "client\n");
        MainActivity main = TestSupport.startMain().get();

        profileSwitch(main, 0).performClick();
        ConnectionStatusActivity status = TestSupport.startNext(main);
        // Twenty seconds is the delay after which a connection still waiting shows the credentials
        // alert. No dialog may appear, because the state here is not connected rather than
        // waiting.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.profiles_screen_disconnected_state_title), TestSupport.text(status, R.id.tvStateText));
    }
}
