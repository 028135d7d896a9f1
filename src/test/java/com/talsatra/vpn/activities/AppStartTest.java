/*
 * Checks the first-run flow. With no contract confirmation stored, MainActivity finishes itself
 * and opens ContractActivity. Confirming there stores the isContractConfirmed preference and leads
 * back to MainActivity, whose profile list starts empty. A profile saved before the next launch
 * then shows in both the adapter data and the rendered row.
 */
package com.talsatra.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatra.vpn.R;
import com.talsatra.vpn.TestSupport;
import com.talsatra.vpn.models.entities.VPNProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void contractIsConfirmedOnceThenProfilesShow() throws Exception {
        // Nothing has been confirmed yet, so this first MainActivity is expected to finish at once
        // and start the contract screen, which startNext fetches.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        ContractActivity contract = TestSupport.startNext(first);

        contract.findViewById(R.id.btnConfirm).performClick();
        // The confirm click must have written the flag to the default shared preferences; false is
        // the default, so a missing key fails the check.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(contract).getBoolean("isContractConfirmed", false));
        MainActivity confirmed = TestSupport.startNext(contract);
        // No profile has been saved yet, so the list adapter must hold zero rows.
        assertEquals(0, ((ListView) confirmed.findViewById(R.id.listview_profiles)).getAdapter().getCount());

        TestSupport.saveProfile("Office", "alice", "secret", TestSupport.OVPN);
        // A new MainActivity is built because the running one was set up before the profile
        // existed; only this new one is checked for the saved row.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView listView = next.findViewById(R.id.listview_profiles);
        // The adapter item and the row view's title are checked separately, so a row that is bound
        // but wrongly rendered still fails.
        assertEquals("Office", ((VPNProfile) listView.getAdapter().getItem(0)).profileName);
        TextView title = TestSupport.row(next, 0).findViewById(R.id.txt_profile_title);
        assertEquals("Office", title.getText().toString());
    }
}
