// Stand-in for the Firebase Realtime Database, which no registry serves: an in-process tree of
// values kept in memory, with the members that the app calls. Not the real client.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The database: one tree of values (maps of children, leaves of String, Boolean, Long or Double)
 * and the value listeners registered on its paths. Listeners run on the main thread.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Map<String, Object> root = new HashMap<>();
    private final List<Object[]> listeners = new ArrayList<>();

    /**
     * Needs no FirebaseApp here, unlike Firebase, which throws when the default app is not
     * initialised.
     */
    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Registers the listener at the path and calls it at once with the current value. */
    synchronized void addListener(String path, ValueEventListener listener) {
        listeners.add(new Object[]{path, listener});
        post(listener, valueAt(path));
    }

    synchronized void removeListener(ValueEventListener listener) {
        listeners.removeIf(entry -> entry[1] == listener);
    }

    /**
     * Writes each value at its path below base (null removes it), then calls every listener
     * whose value changed, once.
     */
    synchronized void update(String base, Map<String, Object> values) {
        List<Object> before = new ArrayList<>();
        for (Object[] entry : listeners) {
            before.add(valueAt((String) entry[0]));
        }
        // Paths are written in the map's iteration order even when one lies under another, an
        // update that Firebase rejects.
        for (Map.Entry<String, Object> value : values.entrySet()) {
            write(join(base, value.getKey()), normalize(value.getValue()));
        }
        for (int i = 0; i < before.size(); i++) {
            String path = (String) listeners.get(i)[0];
            Object after = valueAt(path);
            if (!Objects.equals(before.get(i), after)) {
                post((ValueEventListener) listeners.get(i)[1], after);
            }
        }
    }

    private void post(final ValueEventListener listener, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void write(String path, Object value) {
        String[] keys = path.split("/");
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new HashMap<String, Object>();
                node.put(keys[i], child);
            }
            parents.add(node);
            node = (Map<String, Object>) child;
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
            // Firebase keeps no empty nodes.
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(keys[i]);
                node = parents.get(i);
            }
        } else {
            node.put(keys[keys.length - 1], value);
        }
    }

    /** A copy of the value at the path, or null. */
    private Object valueAt(String path) {
        return normalize(DataSnapshot.childOf(root, path));
    }

    static String join(String base, String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return base.isEmpty() ? trimmed : base + "/" + trimmed;
    }

    /** Deep copy with whole numbers as Long and other numbers as Double, as Firebase returns them. */
    static Object normalize(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    copy.put(String.valueOf(entry.getKey()), child);
                }
            }
            return copy.isEmpty() ? null : copy;
        }
        return value;
    }
}
