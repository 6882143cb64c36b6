// Stand-in for the Firebase Realtime Database, which no registry serves: the error handed to
// onCancelled. The in-memory tree never refuses a read, so nothing creates one. Not the real client.
package com.google.firebase.database;

/**
 * Has no getMessage or toException here, unlike Firebase.
 */
public class DatabaseError {
}
