/*
 * Runs Google Sign-In through one shared instance whose client also requests the email.
 * Construction checks for a last signed-in account. showSignInDialog signs out any held account,
 * resets the person fields and launches the sign-in activity. The hosting activity must pass the
 * result to onActivityResult, which extracts the account and fills name, email and photo URL.
 */
package com.obberen.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class SignInUtilsGoogle
{
	private final String TAG = "SignInUtilsGoogle";

	/**
	 * Passed to startActivityForResult; the hosting activity has to match it to route the result
	 * to onActivityResult.
	 */
	public static final int C_REQUESTCODE_SIGN_IN_GOOGLE = 1001;

	public String personName;
	public String personEmail;
	public String personPhotoURL;
	public boolean personHasPhotoURL;

	private boolean isSignedIn;
	private GoogleSignInClient mGoogleSignInClient;
	private GoogleSignInAccount account;

///////////////////////
	SignInUtilsGoogle(Context context)
	{
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();

		mGoogleSignInClient = GoogleSignIn.getClient(context, gso);

		// A remembered account marks the user signed in, but the person fields stay null until a
		// new sign-in result is handled.
		account = GoogleSignIn.getLastSignedInAccount(context);
		if( account == null)
		{
			Log.i(TAG, "SignInUtilsGoogle: initially not logged in.");
		}
		else
		{
			Log.i(TAG, "SignInUtilsGoogle: initially logged in.");
			isSignedIn = true;
		}
	}

///////////////
	public static SignInUtilsGoogle getInstance(Context context)
	{
		if(single_instance == null)
		{
			single_instance = new SignInUtilsGoogle(context);
		}
		return single_instance;
	}
	private static SignInUtilsGoogle single_instance;
/////////////////////////////////////////////


	public boolean getIsSignedIn()
	{
		return isSignedIn;
	}



	/**
	 * Signing out and resetting state before launching means a cancelled or failed sign-in leaves
	 * the user signed out with empty person fields.
	 */
	public void showSignInDialog(Activity activity)
	{
		if( account != null)
			mGoogleSignInClient.signOut();

		isSignedIn = false;
		personName = ""; personEmail = ""; personPhotoURL = "";

		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		activity.startActivityForResult(signInIntent, C_REQUESTCODE_SIGN_IN_GOOGLE);
	}

	public void onActivityResult(Intent data)
	{
		Log.i(TAG, "onActivityResult");
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
		handleSignInResult(task);
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask)
	{
		try
		{
			// getResult throws ApiException when sign-in failed or was cancelled; only success
			// reaches readAccountData.
			account = completedTask.getResult(ApiException.class);
			readAccountData();
		}
		catch (ApiException e)
		{
			// The ApiException status code indicates the detailed failure reason.
			// Please refer to the GoogleSignInStatusCodes class reference for more information.
			Log.e(TAG, "handleSignInResult: " + e.getStatusCode());
			account = null;
		}
	}

	private void readAccountData()
	{
		if( account == null) return;

		isSignedIn = true;
		personName = account.getDisplayName();
		personEmail = account.getEmail();
		personEmail = personEmail.toLowerCase();
		personPhotoURL = null;
		if( account.getPhotoUrl() != null) personPhotoURL = account.getPhotoUrl().toString();
		// personHasPhotoURL is false both when the account has no photo URI and when that URI
		// yields an empty string.
		personHasPhotoURL = ! ( personPhotoURL == null || personPhotoURL.isEmpty());

		Log.i(TAG, "personName=" + personName);
		Log.i(TAG, "personEmail=" + personEmail);
		Log.i(TAG, "personPhoto=" + personPhotoURL);
	}
}
