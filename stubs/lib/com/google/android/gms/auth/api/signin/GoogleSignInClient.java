// Stand-in for Google sign-in's GoogleSignInClient: the sign-in Intent asks for an account chooser (none is here;
// see GoogleSignIn for the result it must answer); signOut forgets the last account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_ACCOUNT_CHOOSER = "com.google.android.gms.auth.ACCOUNT_CHOOSER";

    GoogleSignInClient() {}

    public Intent getSignInIntent() {
        return new Intent(ACTION_ACCOUNT_CHOOSER);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }
}
