package app.retry;

import kotlin.Pair;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts failed attempts per key together with the time of the latest one, for retry backoff.
 */
public class RetryBackoffTracker {

  public final ConcurrentHashMap<String, Pair<Integer, Long>> attemptsByKey = new ConcurrentHashMap<>();

  /**
   * Synchronized so two concurrent failures cannot both read the same entry and lose an increment;
   * each call also moves the timestamp to now.
   */
  public final synchronized void recordAttempt(String key) {
    Pair<Integer, Long> entry = attemptsByKey.get(key);

    if (entry == null) {
      attemptsByKey.put(key, new Pair<>(1, System.currentTimeMillis()));
      return;
    }
    attemptsByKey.put(key, new Pair<>(entry.getFirst() + 1, System.currentTimeMillis()));
  }

  public final synchronized void reset(String key) {
    attemptsByKey.remove(key);
  }
}
