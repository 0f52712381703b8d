// Stand-in for the Firebase class of this name, used so the app runs without the real SDK.
package com.google.firebase;

import android.content.Context;

public class SecurityToken {
    public static void h(Context context) {
    }
}
