package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's DatabaseError. The in-process tree refuses no reader,
 * so ValueEventListener.onCancelled is never called and none is made.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
