// Stand-in for Cloud Firestore (FirebaseFirestore): with no database server here, the default app's instance keeps
// the documents it is given in memory, so they can be read back with get(collection, id).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private final Map<String, Map<String, Object>> documents = new HashMap<>();

    public FirebaseFirestore() {
    }

    /** The default app's Firestore. */
    public static FirebaseFirestore getInstance() {
        return FirebaseApp.getInstance().get(FirebaseFirestore.class);
    }

    /** The collection at the path. */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** A copy of the document's data, or null when there is no such document. */
    public synchronized Map<String, Object> get(String collectionPath, String documentId) {
        Map<String, Object> data = documents.get(collectionPath + "/" + documentId);
        return data == null ? null : new HashMap<>(data);
    }

    synchronized void set(String documentPath, Map<String, ?> data) {
        documents.put(documentPath, new HashMap<>(data));
    }
}
