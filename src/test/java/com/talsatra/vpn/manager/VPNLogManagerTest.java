/*
 * Checks that VPNLogManager stores added logs only after the main looper runs, keeps them in the
 * order they were added, and drops old entries once, when its first instance is created. The rows
 * inserted directly into the DAO show the cut-off: eight days old is removed, one day old is kept,
 * and a 30-day-old row added after that first instance survives.
 */
package com.talsatra.vpn.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talsatra.vpn.TestSupport;
import com.talsatra.vpn.db.DBManager;
import com.talsatra.vpn.models.entities.VPNLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VPNLogManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * Builds an entry with only a message and a date, which is all that pruning and ordering look
     * at here.
     */
    private static VPNLog log(String message, long date) {
        VPNLog log = new VPNLog();
        log.message = message;
        log.setDate(date);
        return log;
    }

    @Test
    public void storesQueuedLogsInOrderAndPrunesOldOnes() {
        long now = System.currentTimeMillis();
        long day = 24 * 60 * 60 * 1000L;
        // These rows go straight into the DAO before any VPNLogManager instance exists, so the
        // first getInstance below sees them when it prunes.
        DBManager.getInstance(context).getDatabase().vpnLogDao().insert(log("last week", now - 8 * day));
        DBManager.getInstance(context).getDatabase().vpnLogDao().insert(log("yesterday", now - day));

        VPNLogManager manager = VPNLogManager.getInstance(context);
        manager.addLog(log("first", now));
        manager.addLog(log("second", now));
        // Only "yesterday" is stored at this point: "last week" was pruned and the two added logs
        // are still queued.
        assertEquals(1, manager.getAll().size());

        // 100 ms of looper time is enough for the queued logs to be written.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        List<VPNLog> logs = manager.getAll();
        assertEquals(3, logs.size());
        assertEquals("yesterday", logs.get(0).message);
        assertEquals("first", logs.get(1).message);
        assertEquals("second", logs.get(2).message);
        // Increasing uids show the two queued logs became separate rows, written in the order they
        // were added.
        assertTrue(logs.get(1).uid < logs.get(2).uid);

        // Only the first getInstance prunes.
        DBManager.getInstance(context).getDatabase().vpnLogDao().insert(log("older", now - 30 * day));
        // The 30-day-old row is still counted, so the total is the three stored rows plus this
        // one.
        assertEquals(4, VPNLogManager.getInstance(context).getAll().size());

        // deleteAll takes effect at once; the count is read without idling the looper.
        manager.deleteAll();
        assertEquals(0, manager.getAll().size());
    }
}
