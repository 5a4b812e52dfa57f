/*
 * Stand-in for Firebase Authentication's sign-in result, which no registry here serves: it carries
 * the user that FirebaseAuth's stand-in signed in.
 */
package com.google.firebase.auth;

public interface AuthResult {

    /**
     * Only getUser here, while Firebase also offers getCredential and getAdditionalUserInfo.
     */
    FirebaseUser getUser();
}
