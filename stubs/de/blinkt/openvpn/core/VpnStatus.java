/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn), which no package registry
 * serves. It opens no tunnel; it holds only what this app calls.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the VPN's state, traffic and log lines to their listeners.
 */
public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    public enum LogLevel {
        INFO(2),
        ERROR(-2),
        WARNING(1),
        VERBOSE(3),
        DEBUG(4);

        private final int mValue;

        LogLevel(int value) {
            mValue = value;
        }

        public int getInt() {
            return mValue;
        }

        public static LogLevel getEnumByValue(int value) {
            for (LogLevel level : values()) {
                if (level.mValue == value) {
                    return level;
                }
            }
            return null;
        }
    }

    public static class LogItem {
        private final LogLevel mLevel;
        private final String mMessage;
        private final long mLogtime = System.currentTimeMillis();

        LogItem(LogLevel level, String message) {
            mLevel = level;
            mMessage = message;
        }

        public LogLevel getLogLevel() {
            return mLevel;
        }

        public String getString() {
            return mMessage;
        }

        public long getLogtime() {
            return mLogtime;
        }
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();

    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long mLastIn;
    private static long mLastOut;

    public static void addStateListener(StateListener listener) {
        // This stub only appends the listener. The library's version skips a listener that is
        // already registered and replays the last known state to the new one right away.
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    /**
     * Connecting or connected.
     */
    public static boolean isVPNActive() {
        return mLastLevel == ConnectionStatus.LEVEL_CONNECTED
                || mLastLevel == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || mLastLevel == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
    }

    /**
     * Tells the state listeners, and broadcasts the level's name as "status" and the state word
     * as "detailstatus".
     */
    public static void updateStateString(Context context, String state, String message, ConnectionStatus level) {
        mLastLevel = level;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, 0, level, null);
        }
        Intent intent = new Intent("de.blinkt.openvpn.VPN_STATUS");
        intent.putExtra("status", level.name());
        intent.putExtra("detailstatus", state);
        context.sendBroadcast(intent);
    }

    /**
     * Called with the running totals; listeners also get what came since the last call.
     */
    public static void updateByteCount(long in, long out) {
        long diffIn = in - mLastIn;
        long diffOut = out - mLastOut;
        mLastIn = in;
        mLastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static void logInfo(String message) {
        newLogItem(LogLevel.INFO, message);
    }

    public static void logError(String message) {
        newLogItem(LogLevel.ERROR, message);
    }

    private static void newLogItem(LogLevel level, String message) {
        // The item goes only to the listeners registered now and is not kept anywhere. The library
        // also stores log items in a buffer, so listeners added later can read earlier lines.
        LogItem item = new LogItem(level, message);
        for (LogListener listener : logListeners) {
            listener.newLog(item);
        }
    }
}
