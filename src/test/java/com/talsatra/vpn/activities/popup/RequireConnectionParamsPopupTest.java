/*
 * Checks RequireConnectionParamsPopup, which shows only the inputs named in its "params" extra and
 * stays open while an asked field is empty. Once every field is filled, it finishes with
 * RESULT_OK, returning each value under its param name together with the params list itself.
 */
package com.talsatra.vpn.activities.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talsatra.vpn.R;
import com.talsatra.vpn.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RequireConnectionParamsPopupTest {

    @Test
    public void warnsOfTheFirstEmptyFieldThenReturnsTheValues() {
        Intent intent = new Intent().putExtra("params", new ArrayList<>(Arrays.asList("username", "password")));
        RequireConnectionParamsPopup popup = Robolectric.buildActivity(RequireConnectionParamsPopup.class, intent).setup().get();
        // "twofactor" is not in params, so its input layout is hidden.
        assertEquals(View.GONE, popup.findViewById(R.id.textInputLayoutTwoFactor).getVisibility());

        ((TextView) popup.findViewById(R.id.textInputEditTextUsername)).setText("alice");
        // With the username filled and the password empty, the click shows a snackbar naming the
        // password and the popup does not finish.
        popup.findViewById(R.id.btnConnect).performClick();
        assertEquals("Password is required.", TestSupport.snackbarText(popup));
        assertFalse(popup.isFinishing());

        ((TextView) popup.findViewById(R.id.textInputEditTextPassword)).setText("secret");
        popup.findViewById(R.id.btnConnect).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        Intent result = shadowOf(popup).getResultIntent();
        assertEquals("alice", result.getStringExtra("username"));
        assertEquals("secret", result.getStringExtra("password"));
        // The params list is echoed back so the caller knows which extras in the result to read.
        assertEquals(Arrays.asList("username", "password"), result.getStringArrayListExtra("params"));
    }
}
