package com.tencent.mmkv;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for MMKV (served, but its native library loads only on a device): a key-value store per
 * id, kept for the life of the process.
 */
public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;
    private static final Map<String, MMKV> stores = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();

    /** The store of that id. */
    public static synchronized MMKV mmkvWithID(String id, int mode) {
        // The mode is ignored, so each process keeps its own store; MMKV shares MULTI_PROCESS_MODE
        // stores across processes.
        return stores.computeIfAbsent(id, key -> new MMKV());
    }

    public synchronized void clearAll() {
        values.clear();
    }

    /** Puts a value. */
    public synchronized boolean encode(String key, String value) {
        values.put(key, value);
        return true;
    }

    public synchronized String decodeString(String key) {
        return values.get(key);
    }
}
