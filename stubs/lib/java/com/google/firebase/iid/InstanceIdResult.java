/*
 * Stand-in for Firebase's InstanceIdResult (see FirebaseInstanceId): holds the token.
 */
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
