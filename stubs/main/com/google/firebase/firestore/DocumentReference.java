// Stand-in for Cloud Firestore's document reference (DocumentReference): writes go to the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** Writes the data as the whole document, replacing what was there. */
    public Task<Void> set(Map<String, ?> data) {
        firestore.set(path, data);
        return Tasks.forResult(null);
    }
}
