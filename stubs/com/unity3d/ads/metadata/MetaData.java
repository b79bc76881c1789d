/*
 * Keeps values in memory only; the context is ignored.
 */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (see UnityAds) for the SDK's metadata: values set are kept, and what was committed can
 * be read back.
 */
public class MetaData {

    private final Map<String, Object> pending = new HashMap<>();
    private final Map<String, Object> committed = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        pending.put(key, value);
    }

    public void commit() {
        committed.putAll(pending);
    }

    public Object get(String key) {
        return committed.get(key);
    }
}
