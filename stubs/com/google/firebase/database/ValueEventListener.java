// Stand-in for Firebase Realtime Database's ValueEventListener (not served by the registry).
package com.google.firebase.database;

/**
 * Receives the value at a location.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
