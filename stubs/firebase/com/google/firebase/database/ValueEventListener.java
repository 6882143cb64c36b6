// Stand-in for the Firebase Realtime Database, which no registry serves: the callback of a value
// listener. Not the real client.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {

    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
