/*
 * Stand-in for Firebase Authentication's user, which no registry here serves: the user that
 * FirebaseAuth's stand-in signed in, known by its uid.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
