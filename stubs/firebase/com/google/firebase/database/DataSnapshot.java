// Stand-in for the Firebase Realtime Database, which no registry serves: an unchanging copy of
// the value at one path of the in-process tree. Not the real client.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The snapshot at a path below this one; its value is null when nothing is there. */
    public DataSnapshot child(String path) {
        return new DataSnapshot(childOf(value, path));
    }

    public boolean hasChild(String path) {
        return childOf(value, path) != null;
    }

    /** A Map of the children, a String, Boolean, Long or Double, or null. */
    public Object getValue() {
        // Children keyed 0, 1, 2 stay a Map here, where Firebase returns such an array-like node
        // as a List.
        return value;
    }

    static Object childOf(Object node, String path) {
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }
}
