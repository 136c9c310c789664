/*
 * Keeps two caches in static ConcurrentHashMaps inside this process. One holds string entries with
 * an expiry time. The other holds object entries that never expire. Putting null removes the key
 * from either map.
 */
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存：共享缓存（字符串，可设过期秒数）与本地缓存（对象）
 */
public class CacheHelper {

    /** 默认过期时间：1天 */
    private static final int DEFAULT_TIMEOUT = 24 * 60 * 60;

    /**
     * Each entry stores its expiry as an absolute time in milliseconds.
     */
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private static final Map<String, Object> LOCAL_CACHE = new ConcurrentHashMap<>();

    private CacheHelper() {
    }

    private static class Entry {
        private final String value;
        private final long expireAt;

        Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    public static String get(String key) {
        Entry entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        // An expired entry is removed only when it is read, so a key that is never read again
        // stays in memory.
        if (entry.expireAt < System.currentTimeMillis()) {
            CACHE.remove(key);
            return null;
        }
        return entry.value;
    }

    public static void put(String key, String value) {
        put(key, value, DEFAULT_TIMEOUT);
    }

    /**
     * @param timeout 过期秒数
     */
    public static void put(String key, String value, int timeout) {
        if (value == null) {
            CACHE.remove(key);
            return;
        }
        // The timeout is multiplied as a long. The default of 86400 seconds adds 86,400,000 ms to
        // the current time without int overflow.
        CACHE.put(key, new Entry(value, System.currentTimeMillis() + timeout * 1000L));
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    public static Object getLocalCache(String key) {
        return LOCAL_CACHE.get(key);
    }

    public static void putLocalCache(String key, Object value) {
        if (value == null) {
            LOCAL_CACHE.remove(key);
        } else {
            LOCAL_CACHE.put(key, value);
        }
    }
}
