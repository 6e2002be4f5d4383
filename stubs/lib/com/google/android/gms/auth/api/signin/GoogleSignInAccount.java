// Stand-in for Google sign-in's GoogleSignInAccount: the display name, email and photo URL the chooser answered.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String displayName, email, photoUrl;

    GoogleSignInAccount(String displayName, String email, String photoUrl) {
        this.displayName = displayName; this.email = email; this.photoUrl = photoUrl;
    }

    public String getDisplayName() { return displayName; }

    public String getEmail() { return email; }

    public Uri getPhotoUrl() { return photoUrl == null || photoUrl.isEmpty() ? null : Uri.parse(photoUrl); }
}
