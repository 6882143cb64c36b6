// Stand-in for the Firebase Realtime Database, which no registry serves: a reference to one path
// of the in-process tree kept by FirebaseDatabase. Not the real client.
package com.google.firebase.database;

import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** The reference at a path below this one; the path may hold slashes. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    /** Calls the listener on the main thread now and after each change of the value here. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    /** Stops calling the listener. */
    public void removeEventListener(ValueEventListener listener) {
        // Drops the listener from every path, where Firebase drops only its registration at this
        // reference's location.
        database.removeListener(listener);
    }

    /** Writes each value at its (slash) path below this one; other children stay. */
    public void updateChildren(Map<String, Object> update) {
        database.update(path, update);
    }
}
