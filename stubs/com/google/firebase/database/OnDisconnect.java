// In-process stand-in for Firebase's Realtime Database SDK. The tree lives in the app's own
// process, so no connection ever drops: the removal is only recorded, never carried out.
package com.google.firebase.database;

import java.util.List;

public class OnDisconnect {

    private final FirebaseDatabase database;
    private final List<String> path;

    OnDisconnect(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public void removeValue() {
        database.removedOnDisconnect.add(path);
    }
}
