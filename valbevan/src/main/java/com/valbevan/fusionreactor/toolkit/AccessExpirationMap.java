package com.valbevan.fusionreactor.toolkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A concurrent cache whose entries are dropped once they have not been read or written for ten
 * minutes, so keys such as classes of undeployed applications are not kept for ever.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class AccessExpirationMap<K, V> {

    private static final long EXPIRY_NANOS = TimeUnit.MINUTES.toNanos(10);

    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    public static <K, V> AccessExpirationMap<K, V> create() {
        return new AccessExpirationMap<>();
    }

    /**
     * @return the value, or null when absent or expired
     */
    public V get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        entry.accessed = System.nanoTime();
        return entry.value;
    }

    public void put(K key, V value) {
        long now = System.nanoTime();
        entries.values().removeIf(entry -> now - entry.accessed > EXPIRY_NANOS);
        Entry<V> entry = new Entry<>(value);
        entry.accessed = now;
        entries.put(key, entry);
    }

    private static final class Entry<V> {
        final V value;
        volatile long accessed;

        Entry(V value) {
            this.value = value;
        }
    }
}
