package com.talsatra.vpn.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talsatra.vpn.db.DBManager;
import com.talsatra.vpn.models.entities.VPNLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A VPN log manager class for managing vpn logs
 *
 * @category Manager
 */
public class VPNLogManager {
    /**
     * The instance is created eagerly, which starts the flush timer as soon as the class is
     * loaded.
     */
    private static volatile  VPNLogManager instance = new VPNLogManager();
    DBManager dbManager;
    Context mContext;
    List<VPNLog> waitingForSaveLogs = new ArrayList<>();


    private static final String TAG = "VPNLogManager";
    Handler mHandler;
    boolean isOldLogsCleared = false;


    /**
     * The task reschedules itself every 10 ms on the main looper and writes at most one queued log
     * per tick. That caps saving at about 100 logs per second, and each insert runs on the main
     * thread.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            timerAction();
            mHandler.postDelayed(timerTask, 10);
        }
    };


    private VPNLogManager() {
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(timerTask);



    }

    /**
     * Get class instance
     *
     * @return VPNLogManager
     */
    public static VPNLogManager getInstance(Context context)  {
        // Each call replaces the context and DBManager. Old-log pruning happens only on the first
        // call.
        instance.mContext=context;
        instance.dbManager = DBManager.getInstance(context);
        //delete old logs
        instance.deleteOldLogs();
        return instance;
    }

    /**
     * Get all logs
     *
     * @return List<VPNLog>
     */
    public List<VPNLog> getAll()
    {

        return instance.dbManager.getDatabase().vpnLogDao().getAll();
    }

    /**
     * Delete all logs
     */
    public void deleteAll()
    {
        instance.dbManager.getDatabase().vpnLogDao().deleteAll();
    }

    /**
     * remove timer for vpn logs
     */
    public void destroy()
    {
        // After this the timer stays stopped, because nothing shown reposts it. Logs still queued
        // are not saved.
        if (mHandler != null) {
            mHandler.removeCallbacks(timerTask);
            mHandler = null;
        }
    }

    /**
     * Add new vpn logs
     */
    public void addLog(VPNLog log)
    {
        Log.e(TAG,log.message);
        waitingForSaveLogs.add(log);
    }

    /**
     * Timer callback method to flush saved logs to db
     */
    private void timerAction()
    {
        if (waitingForSaveLogs.size() > 0) {
            // The queue is FIFO. The head is removed only after insert returns, so a throwing
            // insert leaves it at the front.
            VPNLog log = waitingForSaveLogs.get(0);
            insert(log);
            waitingForSaveLogs.remove(0);

        }
    }

    /**
     * Insert vpn log to db
     */
    private void insert(VPNLog log)
    {
        instance.dbManager.getDatabase().vpnLogDao().insert(log);
    }

    /**
     * Delete vpn log from db
     */
    public void deleteLog(VPNLog log)
    {
        instance.dbManager.getDatabase().vpnLogDao().delete(log);
    }

    /**
     * Delete old vpn logs which older than 7 days
     */
    private void deleteOldLogs()
    {
        if (instance.isOldLogsCleared)
            return;

        // The flag is set before the delete runs, so a failing delete is not retried in this
        // process.
        instance.isOldLogsCleared = true;
        Calendar calendar = Calendar.getInstance();
        // The cutoff is now minus 7 days, in milliseconds via getTime. Logs dated strictly before
        // it are deleted.
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        Date date = calendar.getTime();

        instance.dbManager.getDatabase().vpnLogDao().delete(date.getTime());
    }
}
