// Stand-in for Google sign-in's GoogleSignIn: no account chooser is here. Whoever answers the sign-in Intent (the host,
// a test) returns a result Intent with the String extras "displayName", "email" and "photoUrl"; a missing Intent or
// email is a failed Task (ApiException, SIGN_IN_REQUIRED). The last account is kept per process until signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "no account chosen")));
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra("displayName"), email, data.getStringExtra("photoUrl"));
        return Tasks.forResult(lastAccount);
    }
}
