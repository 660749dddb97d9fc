package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Persistent key/value state of the bundle registry. update runs read-modify-write as one step
 * under a process-wide lock and commits before returning, so concurrent registries never lose a
 * write.
 */
final class BundleRegistryStore {
    private static final String PREFS = "dirichlet_bundle_registry";
    private static final Object LOCK = new Object();

    interface Function<T> {
        T apply(State state);
    }

    private final SharedPreferences prefs;

    BundleRegistryStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The fallback answers when the state cannot be read. */
    <T> T read(Function<T> function, T fallback) {
        synchronized (LOCK) {
            try {
                return function.apply(new State(prefs.getAll()));
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }

    /** Changes are committed only when the function returns; a failed commit gives the fallback. */
    <T> T update(Function<T> function, T fallback) {
        synchronized (LOCK) {
            try {
                State state = new State(prefs.getAll());
                T result = function.apply(state);
                if (state.changed.isEmpty()) {
                    return result;
                }
                SharedPreferences.Editor editor = prefs.edit();
                for (Map.Entry<String, Object> entry : state.changed.entrySet()) {
                    Object value = entry.getValue();
                    if (value == null) {
                        editor.remove(entry.getKey());
                    } else if (value instanceof Long) {
                        editor.putLong(entry.getKey(), (Long) value);
                    } else {
                        @SuppressWarnings("unchecked")
                        Set<String> set = (Set<String>) value;
                        editor.putStringSet(entry.getKey(), set);
                    }
                }
                return editor.commit() ? result : fallback;
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }

    void clearForTests() {
        synchronized (LOCK) {
            prefs.edit().clear().commit();
        }
    }

    /** A view of the stored values plus the changes made through it. */
    static final class State {
        private final Map<String, ?> stored;
        private final Map<String, Object> changed = new HashMap<>();

        private State(Map<String, ?> stored) {
            this.stored = stored;
        }

        private Object value(String key) {
            return changed.containsKey(key) ? changed.get(key) : stored.get(key);
        }

        long getLong(String key, long fallback) {
            Object value = value(key);
            return value instanceof Long ? (Long) value : fallback;
        }

        void putLong(String key, long value) {
            changed.put(key, value);
        }

        void remove(String key) {
            changed.put(key, null);
        }

        /** Never null; a copy the caller may change. */
        @SuppressWarnings("unchecked")
        Set<String> getStringSet(String key) {
            Object value = value(key);
            return value instanceof Set ? new HashSet<>((Set<String>) value) : new HashSet<>();
        }

        void putStringSet(String key, Set<String> values) {
            changed.put(key, new HashSet<>(values));
        }
    }
}
