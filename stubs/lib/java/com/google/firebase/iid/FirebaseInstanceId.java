/*
 * Stand-in for Firebase's FirebaseInstanceId: Google's servers hand out no token here, so the
 * token is a random one made once per install and kept in the app's preferences.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        Application app = ActivityThread.currentApplication();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
        String token;
        synchronized (this) {
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
