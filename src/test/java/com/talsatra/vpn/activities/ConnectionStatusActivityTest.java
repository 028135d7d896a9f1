/*
 * Drives ConnectionStatusActivity without a real connection. VPNManager's lastStatus is set before
 * the activity is built, then byte counts and state strings are pushed through VpnStatus. One test
 * checks the rate labels and the reset of every detail on a lost network. The other checks the
 * timeout that turns a connection still waiting for the server into the wrong-credentials alert.
 */
package com.talsatra.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.talsatra.vpn.R;
import com.talsatra.vpn.TestSupport;
import com.talsatra.vpn.manager.VPNManager;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void showsByteCountsWhileConnectedAndClearsOnLostNetwork() {
        // Setting lastStatus before setup makes the screen start in the connected state, which is
        // why disconnect is enabled.
        VPNManager.getInstance(app).lastStatus = ConnectionStatus.LEVEL_CONNECTED;
        ConnectionStatusActivity status = Robolectric.buildActivity(ConnectionStatusActivity.class).setup().get();
        assertTrue(status.findViewById(R.id.disconnect_btn).isEnabled());

        // Each update shows what came since the last one, not the running totals.
        VpnStatus.updateByteCount(10000, 1001);
        // Going from totals 10000/1001 to 20000/2002 gives deltas of 10000 and 1001 bytes. 10000 ×
        // 8 = 80000 bits, and 80000 / 1024 = 78.1, shown as "78 Kbit/s". 1001 × 8 = 8008 bits, and
        // 8008 / 1024 = 7.8, shown as "7.8 Kbit/s".
        VpnStatus.updateByteCount(20000, 2002);
        assertEquals("78 Kbit/s", TestSupport.text(status, R.id.tvBytesIn));
        assertEquals("7.8 Kbit/s", TestSupport.text(status, R.id.tvBytesOut));

        VpnStatus.updateStateString(app, "NONETWORK", "", ConnectionStatus.LEVEL_NONETWORK);
        // The state change reaches the views through the main looper, so it must be drained before
        // the checks.
        ShadowLooper.idleMainLooper();
        // On a lost network, disconnect is disabled and the progress bar is shown. The state title
        // reads disconnected, and each detail field, including the byte rates set above, falls
        // back to "-".
        assertFalse(status.findViewById(R.id.disconnect_btn).isEnabled());
        assertEquals(View.VISIBLE, status.findViewById(R.id.pBar).getVisibility());
        assertEquals(app.getString(R.string.profiles_screen_disconnected_state_title), TestSupport.text(status, R.id.tvStateText));
        for (int id : new int[]{R.id.tvServerAddress, R.id.tvConnectionDate, R.id.tvConnectionDuration, R.id.tvIpAddress, R.id.tvBytesIn, R.id.tvBytesOut}) {
            assertEquals("-", TestSupport.text(status, id));
        }
    }

    @Test
    public void aConnectionStillWaitingAfter20SecondsEndsInTheCredentialsAlert() {
        // Starting in the waiting-for-reply state arms the screen's timeout as soon as the
        // activity is set up.
        VPNManager.getInstance(app).lastStatus = ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
        Robolectric.buildActivity(ConnectionStatusActivity.class).setup();
        // Advancing 19 s and then 1 s more pins the timeout to the twentieth second: no dialog yet
        // at 19, the alert at 20.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // android.R.id.message is the message text view of a standard AlertDialog.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.profiles_screen_wrong_username_pass_error_message), message.getText().toString());
    }
}
