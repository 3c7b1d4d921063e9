package org.apache.solr.search;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.solr.offheap.NativeObj;
import org.apache.solr.offheap.NativeTracker;

/**
 * Holds at most maxSize entries and evicts the least recently used first. A native value is handed
 * off when it is put, so it outlives the thread that made it, and disposed when it is evicted,
 * replaced or the cache is closed; a reading thread tracks it for itself.
 */
public class LRUCache<K,V> implements SolrCache<K,V> {

  private final Map<K,V> map;
  private State state = State.CREATED;

  public LRUCache(final int maxSize) {
    // In access order (true), get moves an entry to the end, so the eldest entry is the least
    // recently used. With maxSize 16, the 17th distinct key evicts it.
    this.map = new LinkedHashMap<K,V>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
        if (size() > maxSize) {
          // The evicted native value is disposed. removeEldestEntry runs inside put, under the
          // lock.
          release(eldest.getValue());
          return true;
        }
        return false;
      }
    };
  }

  @Override
  public synchronized V get(K key) {
    // Tracking happens under the lock, so an eviction cannot dispose the value between the lookup
    // and the track.
    V value = map.get(key);
    // A native value whose count already reached 0 is on its way out and cannot be used.
    if (value instanceof NativeObj && !NativeTracker.track((NativeObj) value, false)) {
      return null;
    }
    return value;
  }

  @Override
  public synchronized void put(K key, V value) {
    if (value instanceof NativeObj) {
      NativeTracker.handoff((NativeObj) value);
    }
    // map.put gives null for a new key, which release ignores.
    release(map.put(key, value));
  }

  @Override
  public synchronized void setState(State state) {
    this.state = state;
  }

  @Override
  public synchronized State getState() {
    return state;
  }

  @Override
  public synchronized void close() {
    for (V value : map.values()) {
      release(value);
    }
    map.clear();
  }

  private static void release(Object value) {
    if (value instanceof NativeObj) {
      NativeTracker.dispose((NativeObj) value);
    }
  }
}
