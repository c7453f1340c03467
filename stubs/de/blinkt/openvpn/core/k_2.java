package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ics-openvpn's VPN status (the library is not served): the current level, told to
 * every listener.
 */
public class k_2 {
    public enum c_2 {
        LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_START, LEVEL_AUTH_FAILED, LEVEL_WAITING_FOR_USER_INPUT, UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String message, int resId, c_2 level);
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile c_2 level = c_2.LEVEL_NOTCONNECTED;

    public static void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** Sets the state and tells the listeners. */
    public static void H(String state, String message, int resId, c_2 newLevel) {
        level = newLevel;
        for (StateListener listener : listeners) {
            listener.updateState(state, message, resId, newLevel);
        }
    }

    /** Logs an error. */
    public static void n(int resId) {
        Log.e("OpenVPN", "error, message id " + resId);
    }

    /** Connected. */
    public static boolean i() {
        return level == c_2.LEVEL_CONNECTED;
    }

    /** Starting or connecting. */
    public static boolean h() {
        return level == c_2.LEVEL_START || level == c_2.LEVEL_CONNECTING_SERVER_REPLIED || level == c_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
    }

    /** Paused. */
    public static boolean k() {
        return level == c_2.LEVEL_VPNPAUSED;
    }

    /** Waiting for user input. */
    public static boolean j() {
        return level == c_2.LEVEL_WAITING_FOR_USER_INPUT;
    }

    /** An attempt left unfinished: neither not connected nor connected. */
    public static boolean l() {
        return level != c_2.LEVEL_NOTCONNECTED && level != c_2.LEVEL_CONNECTED;
    }
}
