// Stand-in for Firebase's FirebaseApp: there is no Firebase project to start, so nothing is set up.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        // Always null, where the real method gives an app instance.
        return null;
    }
}
