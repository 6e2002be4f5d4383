/*
 * Runs the welcome screen: Google sign-in, loading or picking an avatar, entering a display name,
 * then registering the account on the web server or fetching its profile, and finally opening
 * MainActivity. The button handler continueToNextPage acts on loginStep. In step 1 it shows the
 * sign-in dialog. onActivityResult then leads through an animation and a background download to
 * onPersonPhotoLoadResult, which moves to step 2. In step 2, continue starts a check task that
 * chains into an insert task or a profile task; either one sets step 3 and calls
 * continueToNextPage again to log in and leave. Quotes run on a timed chain gated by
 * minQuoteNumAllowed, and the back button cancels whichever server task is held in
 * runtime_current_task.
 */
package com.obberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obberen.classes.AccountManager;
import com.obberen.classes.Consts;
import com.obberen.classes.Log;
import com.obberen.classes.RotatedBitmap;
import com.obberen.classes.ServerResponse;
import com.obberen.classes.ServerResponseAsyncTask;
import com.obberen.classes.SignInUtilsGoogle;
import com.obberen.classes.Utils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WelcomeActivity extends AppCompatActivity {
	/**
	 *  contains {true} while this activity is functioning (after onCreate).
	 */
	static boolean runtime_is_Created;
	
	private final String TAG = "WelcomeActivity";
	
	/////////////////////////////////////////////////////////////////////////////
	//                              MANAGE SIGN IN
	/////////////////////////////////////////////////////////////////////////////
	
	private SignInUtilsGoogle signInUtilsGoogle;
	
	// view elements 
	private ImageView imgAccountIcon;
	private TextInputLayout editPersonNameLayout;
	private TextInputEditText editPersonName;
	private TextView btnContinue;
	
	/**
	 * Trimmed name captured when continue is pressed in step 2; it is sent by the insert task,
	 * passed to logInAs and put into the welcome-back message.
	 */
	private String finalPersonName;
	
	/**
	 * loginStep only moves forward: step 2 is set in onPersonPhotoLoadResult, and step 3 is set by
	 * either server task on success.
	 */
	private enum LoginStep {
		LOGIN_STEP_1_NOT_YET_LOGGED_IN,
		LOGIN_STEP_2_LOGGED_IN_GOOGLE,
		LOGIN_STEP_3_REGISTERED_OK_WEBSERVER; // user name + e-mail + icon are set. Account found on webserver.
	}
	private LoginStep loginStep=LoginStep.LOGIN_STEP_1_NOT_YET_LOGGED_IN;
	
	/**
	 * Starts from personHasPhotoURL and becomes true once a manual camera or gallery avatar
	 * arrives; continue in step 2 refuses to proceed while it is false.
	 */
	private boolean isUserIconAvailable;
	/**
	 * Set to false only by getMyProfileFromWebServer; it picks the welcome toast text and is
	 * passed to MainActivity as an extra.
	 */
	private boolean isBrandNewUser = true; // State of the account on the webserver - used to determine if this is a new account or not
	
	private TextView quote; 
	/**
	 * Degrees of tilt: a shown quote rotates from this angle down to 0, and a hidden one rotates
	 * from 0 up to it.
	 */
	private final int C_QUOTE_ANGLE = 5;
	/**
	 * showQuote skips any number below this. Continue raises it to 3, so a pending showQuote(2) is
	 * dropped and only quote 3 can still appear; back raises it to 10000, which stops every quote.
	 */
	private int minQuoteNumAllowed = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"================= onCreate ==================");
		
		WelcomeActivity.runtime_is_Created = true; 
		setContentView(R.layout.activity_welcome);
		
		imgAccountIcon = findViewById(R.id.accountIcon);
		editPersonNameLayout = findViewById(R.id.editPersonNameLayout);
		editPersonName = findViewById(R.id.editPersonName);
		btnContinue = findViewById(R.id.btnContinue);
		
		// block the "editPersonName" before sign in
		editPersonNameLayout.setVisibility(View.INVISIBLE);
		
		// Processing overlay starts hidden; it is shown only while a server task runs.
		setProcessingVisibility(false);
		
		// The real icon stays hidden until internal_onAccountSelected; until then accountIconTmp
		// stands in, and its click forwards to continue.
		findViewById(R.id.accountIcon).setVisibility(View.INVISIBLE);
		
		// add events
		findViewById(R.id.accountIcon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onIconClick();
			}
		});
		findViewById(R.id.accountIconTmp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// during before-selection phase, simulate btnContinue click.
				btnContinue.callOnClick();
			}
		});
		
		// Changing the icon is offered only after onPersonPhotoLoadResult reports a usable result.
		View btnChangeIcon = findViewById(R.id.btnChangeIcon);
		btnChangeIcon.setVisibility(View.INVISIBLE);
		btnChangeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeIconDialog();
			}
		});
		
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continueToNextPage();
			}
		});
		
		// Re-evaluates the continue button on each edit; processContinueEnabled ignores edits
		// outside step 2.
		editPersonName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// check if can press continue or not
				processContinueEnabled();
			}
		});
		
		
		
		quote = findViewById(R.id.quote);
		quote.setVisibility(View.GONE);
		
		// Starts the quote chain: quote 1 appears after 1000 ms, starts hiding 3000 ms later, and
		// quote 2 follows 1200 ms after that.
		Utils.utl_runOnMainThread(this, 1000, new Runnable() {
			public void run() {
				showQuote(1);
			}
		});
	}
	
	private void showQuote(int numQuote) {
		if (minQuoteNumAllowed>numQuote) {
			Log.i(TAG,"showQuote: "+numQuote+" -> skip !");
			return; // skip
		}
		Log.i(TAG,"showQuote: "+numQuote);
		
		quote.clearAnimation();
		
		int idQuote;
		// 3 selects quote 3, 1 selects quote 1, and any other number selects quote 2.
		if (numQuote==3)
			idQuote = R.string.welcome_quote_3;
		else
		if (numQuote==1)
			idQuote = R.string.welcome_quote_1;
		else
			idQuote = R.string.welcome_quote_2;
		quote.setText(getString(idQuote));
		
		
		RotateAnimation rotate;
		// Pivot is the left edge; the pivot Y is the bottom for quotes 1 and 2 and the top for
		// quote 3, so quote 3 swings the other way.
		rotate = new RotateAnimation(C_QUOTE_ANGLE, 0, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, numQuote==3?0.0f:1.0f);
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
	    AnimationSet animation = new AnimationSet(true);
	    animation.setInterpolator(new DecelerateInterpolator()); 
	    animation.setDuration(400);
	    animation.addAnimation(rotate);
	    animation.addAnimation(alpha);
	    // Keeps the faded-in, unrotated end state after the 400 ms animation finishes.
	    animation.setFillAfter(true);
	    quote.setVisibility(View.VISIBLE);
	    quote.startAnimation(animation);

	    // hide the phrase after a given delay
	    if (numQuote==1) {
	    	Utils.utl_runOnMainThread(this, 3000, new Runnable() {
	    		public void run() {
	    			// Drops the filled show animation before the hide animation starts from the
	    			// resting position.
	    			quote.clearAnimation();
	    			hideBeforeNextPhrase();
	    		}
	    	});
	    }
	}
	
	private void hideBeforeNextPhrase () {
		// Mirror of the show animation: it tilts to C_QUOTE_ANGLE around the bottom-left corner
		// while fading out, and fill-after keeps it invisible until the next start.
		RotateAnimation rotateHide = new RotateAnimation(0, C_QUOTE_ANGLE, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
	    AnimationSet animation = new AnimationSet(true);
	    animation.setInterpolator(new AccelerateInterpolator()); 
	    animation.setDuration(400);
	    animation.addAnimation(rotateHide);
	    animation.addAnimation(alpha);
	    animation.setFillAfter(true);
	    quote.startAnimation(animation);
	    
	    // next phrase after a given delay
	    Utils.utl_runOnMainThread(this, 1200, new Runnable() {
	    	public void run() {
	    		showQuote(2);
	    	}
	    });
	}
	
	/**
	 * Hide keyboard on outside click
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The keyboard is hidden only when no view consumed the touch, so taps on fields and
		// buttons keep it open.
		boolean result = super.dispatchTouchEvent(ev);
		if(!result)
			Utils.hideKeyboardIfAny(this);
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG,"================= onDestroy ==================");
		WelcomeActivity.runtime_is_Created = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG,"onActivityResult: resultCode ("+resultCode+") for requestCode ("+requestCode+")");
		
		// Cancelled or failed results are ignored for every request code, including sign-in, which
		// leaves loginStep at step 1.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		if (requestCode == Utils.C_REQUESTCODE_REQUEST_IMAGE_CAPTURE) { // image from camera
			// A null bitmap means processing failed, and the current avatar is kept.
			RotatedBitmap bitmap = Utils.processBitmapFromCamera(data);
			if (bitmap!=null) onAvatarManuallyChanged(bitmap);
		}
		else 
		if (requestCode == Utils.C_REQUESTCODE_REQUEST_IMAGE_GALLERY) { // image from gallery
			RotatedBitmap bitmap = Utils.processBitmapFromGallery(this, data);
			if (bitmap!=null) onAvatarManuallyChanged(bitmap);
		}
		else
		if (requestCode == SignInUtilsGoogle.C_REQUESTCODE_SIGN_IN_GOOGLE) { // Google sign in
			// signInUtilsGoogle was assigned in continueToNextPage step 1, just before the sign-in
			// dialog was shown.
			signInUtilsGoogle.onActivityResult(data);
			if (signInUtilsGoogle.getIsSignedIn()) {
				onAccountSelected();
			}
		}
		else {
			Log.e(TAG,"onActivityResult: Unknown code = "+requestCode);
		}
	}
	
	private void onAvatarManuallyChanged(RotatedBitmap bitmap) {
		// A manual photo satisfies the icon requirement even when the Google account has no photo
		// URL.
		isUserIconAvailable = true; // ok - user has icon
		Bitmap bmRes = Utils.resizeBitmapAndSaveAsMyIcon(this, bitmap);
		// Passing false means a null resize result is handled as a load failure rather than as a
		// missing photo.
		onPersonPhotoLoadResult(false, bmRes);
	}

	/**
	 * In step 3 a click on the icon does nothing.
	 */
	private void onIconClick() {
		Log.i(TAG,"onIconClick");
		if (loginStep==LoginStep.LOGIN_STEP_1_NOT_YET_LOGGED_IN) {
			// during before-selection phase, simulate "continue" click.
			btnContinue.callOnClick();
		}
		else
		if (loginStep==LoginStep.LOGIN_STEP_2_LOGGED_IN_GOOGLE) {
			// when in "change name" phase, simulate "change icon" click
			findViewById(R.id.btnChangeIcon).callOnClick();
		}
	}
	
	private void changeIconDialog() {
		Log.i(TAG,"changeIconDialog");
		Utils.hideKeyboardIfAny(this);
		View dialogContent = getLayoutInflater().inflate(R.layout.dialog_change_icon, null);
		
		// The dialog is created before the listeners so each button can dismiss it; the chosen
		// image comes back through onActivityResult.
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogContent).create();
		
		dialogContent.findViewById(R.id.btnImportCamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.getImageFromCamera(WelcomeActivity.this);
				dialog.dismiss();
			}
		});
		
		dialogContent.findViewById(R.id.btnImportGallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.getImageFromGallery(WelcomeActivity.this);
				dialog.dismiss();
			}
		});
		
		dialog.setTitle(R.string.change_icon_description);
		dialog.show();
	}

	/**
	 * called when account is selected
	 */
	private void onAccountSelected() {
		// go on animation
		findViewById(R.id.accountIconTmp).animate()
		.setInterpolator(new DecelerateInterpolator())
		.translationYBy(Utils.convertDpToPx(this, -30))
		.setDuration(600)
		.withEndAction(new Runnable() {
			@Override
			public void run() {
				// Runs after accountIconTmp has slid up 30 dp over 600 ms.
				internal_onAccountSelected();
			}
		});
	}
	
	/**
	 * continues onAccountSelected() once the animation has ended
	 */
	private void internal_onAccountSelected() {
		try {
			findViewById(R.id.accountIconTmp).setVisibility(View.INVISIBLE);
			quote.setBackgroundResource(R.drawable.quote3);
			findViewById(R.id.accountIcon).setVisibility(View.VISIBLE);
			
			// This triggers afterTextChanged, but processContinueEnabled ignores it because
			// loginStep is still step 1.
			editPersonName.setText(signInUtilsGoogle.personName);
			// Default only; onAvatarManuallyChanged can later set it to true.
			isUserIconAvailable = signInUtilsGoogle.personHasPhotoURL; // default
			
			// load icon
			new ExecutorImp().execute(new Runnable() {
				@Override
				public void run() {
					tryLoadGoogleAvatar();
				}
			});
			
		} catch (Exception e) {
			Log.e(TAG,e);
		}
	}
	

	private void tryLoadGoogleAvatar() {
		Log.i(TAG,"async tryLoadGoogleAvatar() ...");

		// With no photo URL, step 2 is still reached with a warning, but continue keeps refusing
		// until a manual icon is chosen, since isUserIconAvailable is false.
		if (!signInUtilsGoogle.personHasPhotoURL) {
			Log.i(TAG,"no person URL -> skip");
			runOnUiThread(new Runnable() {
				public void run() {
					onPersonPhotoLoadResult(true, null);
				}
			});
			return;
		}
		
		Bitmap bitmap = null;
		Bitmap tryRes = null;
		try {
			// try-with-resources closes the stream; decodeStream yields null for data it cannot
			// decode.
			try (InputStream in = new URL(signInUtilsGoogle.personPhotoURL).openConnection().getInputStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			}

			tryRes = Utils.resizeBitmapAndSaveAsMyIcon(this, new RotatedBitmap(bitmap,0));
			
		} catch (Exception e) {
			// If the download itself failed, bitmap is still null here, and the result path shows
			// the no-internet toast.
			Log.e(TAG,e);
			// fall back to the downloaded bitmap, if any
			tryRes = bitmap;
		}
		
		final Bitmap bitmapFinal = tryRes;
		// This method runs on a worker thread, so the UI update is posted to the main thread.
		runOnUiThread(new Runnable() {
			public void run() {
				onPersonPhotoLoadResult(false, bitmapFinal);
			}
		});
	}

	/**
	 * Handles three outcomes: no photo URL (warn, but proceed), null bitmap (fail, stay), or a
	 * bitmap (show it and queue quote 3).
	 */
	private void onPersonPhotoLoadResult(boolean noCustomPhotoUri,Bitmap bitmap) {
		boolean loadOk = false;
		
		if (noCustomPhotoUri) {
			// display message
			Toast.makeText(this, R.string.welcome_user_without_icon_warning, Toast.LENGTH_LONG).show();
			// enable continue to next page
			loadOk = true;
		} else
		if (bitmap==null) {
			// loginStep stays unchanged, so after a failed Google photo a later continue in step 1
			// opens sign-in again.
			loadOk = false;
			// display message
			Toast.makeText(this, R.string.webserver_no_internet, Toast.LENGTH_LONG).show();
		}
		else {
			loadOk = true;
			
			imgAccountIcon.setImageBitmap(bitmap);

			// quote 3
			Utils.utl_runOnMainThread(this, 500, new Runnable() {
				public void run() {
					showQuote(3);
				}
			});
		}
		
		// Repeats harmlessly when a manual avatar arrives while already in step 2.
		if (loadOk) {
			findViewById(R.id.btnChangeIcon).setVisibility(View.VISIBLE); // allow change custom icon
			
			// unblock the "editPersonName"
			editPersonName.setEnabled(true);
			editPersonNameLayout.setVisibility(View.VISIBLE);
			loginStep = LoginStep.LOGIN_STEP_2_LOGGED_IN_GOOGLE;
			btnContinue.setText(getString(R.string.welcome_go));
			// Applies the button rule now, because the prefilled name was set while the step was
			// still 1.
			processContinueEnabled();
		}
	}
	
	
	private void continueToNextPage() {
		// Arguments matter only in step 3; in earlier steps they are ignored.
		continueToNextPage("",0,"");
	}
	
	private void continueToNextPage(String accountGUID,int accountId,String account_customJSON) {
		Log.i(TAG,"continueToNextPage");
		quote.clearAnimation();
		quote.setVisibility(View.GONE);
		// Cancels the remaining quotes 1 and 2 of the chain.
		minQuoteNumAllowed = 3;
		
		if (loginStep==LoginStep.LOGIN_STEP_1_NOT_YET_LOGGED_IN) {
			signInUtilsGoogle = SignInUtilsGoogle.getInstance(getApplicationContext());
			signInUtilsGoogle.showSignInDialog(this);
		}
		else
		if (loginStep==LoginStep.LOGIN_STEP_2_LOGGED_IN_GOOGLE) {
			if (editPersonName.getText()==null) return; // check
			// An icon is required before registering; the name itself is kept non-empty by
			// processContinueEnabled disabling the button.
			if (!isUserIconAvailable) {
				Toast.makeText(this, R.string.welcome_user_without_icon_warning, Toast.LENGTH_LONG).show();
				return;
			}
			finalPersonName = editPersonName.getText().toString().trim();
			signInUtilsGoogle.personName = finalPersonName;
			
			// try to update server status
			tryRegisterOnServer();
		}
		else
		if (loginStep==LoginStep.LOGIN_STEP_3_REGISTERED_OK_WEBSERVER) {
			// goto next page !
			AccountManager mngAcc = AccountManager.getInitializedInstance();
			// account_customJSON is non-empty only on the get-profile path; the insert path passes
			// "".
			mngAcc.logInAs(accountGUID,accountId,finalPersonName, signInUtilsGoogle.personEmail);
			if (!account_customJSON.isEmpty()) mngAcc.ingestFullProfile(account_customJSON);
			gotoMainActivity();
		}
	}
	
	private void gotoMainActivity() {
		// A new user gets the registration message; a returning user gets the welcome-back message
		// with "%1%" replaced by the name.
		String msg = getString(isBrandNewUser
				? R.string.welcome_registration_success
				: R.string.welcome_registration_welcome_back );
		
		// welcome msg
		Log.makeToast(this, isBrandNewUser
				? msg
				: msg.replace("%1%", finalPersonName), true);
		
		// go to main activity
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("isBrandNewUser",isBrandNewUser);
		// Starts MainActivity with the new-task and clear-top flags, and finish() removes this
		// screen so back does not return to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// start & exit!
		startActivity(intent);
		finish();
	}

	private void processContinueEnabled() {
		// Only step 2 controls the button's enabled state; in other steps it keeps its current
		// state.
		if (loginStep!=LoginStep.LOGIN_STEP_2_LOGGED_IN_GOOGLE) return;
		String userName = editPersonName.getText()!=null ? editPersonName.getText().toString().trim() : "";
		// Example: "  " trims to "", which disables continue, while " Ann " trims to "Ann", which
		// enables it.
		btnContinue.setEnabled(!userName.isEmpty());
	}
	
	////////////////////////////////////////////////////////////////////////////
//	....................... manage BACK button pressed .........................
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onBackPressed() {
		Log.i(TAG,"================= onBackPressed ==================");
		// Prevents any further quote from appearing, whatever the outcome of this back press.
		minQuoteNumAllowed = 10000;
		
		boolean terminated = false;
		
		// handle running web server tasks
		if (runtime_current_task==null) {
			Log.i(TAG,"no ongoing task...ok");
		}
		else {
			try {
				// An unfinished task is cancelled and the back press is consumed; a second back
				// press, with no task left, leaves normally.
				if (!runtime_current_task.isCancelled() && !runtime_current_task.isFullyCompleted()) {
					Log.i(TAG,"trying to cancel ongoing task...");
					runtime_current_task.cancelIfRunning();
					runtime_current_task = null;
					terminated = true;
					setProcessingVisibility(false);
				}
				else {
					Log.i(TAG,"no ongoing task...ok");
				}
			} catch (Exception e) {
				Log.e(TAG, e);
			}
		}
		
		// Without a running task the default back behaviour applies.
		if (!terminated) super.onBackPressed(); // back only cancels the ongoing task, if any
	}
	
	///////////////////////////////////////////////////////////////////////////
	//                manage registration + GUID on server!                  //
	///////////////////////////////////////////////////////////////////////////
	
	// Web server task
	private ServerResponseAsyncTask runtime_current_task = null; 
	
	private void tryRegisterOnServer() {
		setProcessingVisibility(true);

		// check whether the account already exists on the server
		runtime_current_task = new ManageAccountCheckTask();
		// The check task's result picks the next task, each of which replaces runtime_current_task
		// so back can cancel it.
		runtime_current_task.execute();
	}
	
	
	/**
	 * Posts act=chk with the email. An exact "[N];" leads to insert, an exact "[Y];" leads to
	 * profile fetch, and anything else shows a communication error.
	 */
	private class ManageAccountCheckTask extends ServerResponseAsyncTask {
		@Override
		protected void doInBackground() {
			String email = signInUtilsGoogle.personEmail;
			String post = 
					"act=chk"+
					"&platf="+Consts.C_PLATFORM_ID.toString()+
					"&email="+ServerResponse.util_UrlEncode(email);
			serverResponse.requestServerResult_POST(Consts.getURL_ManageAccount(), post);
		}
		
		@Override
		protected void onPostExecute() {
			if (serverResponse.isSuccess) {
				if (serverResponse.response.contentEquals("[N];")  ) {
					insertAccountToWebServer();
				}
				else
				if (serverResponse.response.contentEquals("[Y];") ) {
					getMyProfileFromWebServer();
				}
				else {
					displayServerCommunicationError(ServerResponse.string_webserver_error_comm);
				}
			} else {
				displayServerCommunicationError(serverResponse.errorMsg);
			}
		}
	}
	
	/**
	 * Hides the overlay and shows an error toast; loginStep stays at step 2, so continue can retry
	 * the whole sequence.
	 */
	private void displayServerCommunicationError(String message) {
		setProcessingVisibility(false);
		Log.makeToastError(this, message);
	}
	
	private void setProcessingVisibility(boolean isProcessing) {
		if (isProcessing) {
			findViewById(R.id.contProcessing).setVisibility(View.VISIBLE);
			findViewById(R.id.viewOverlay).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.contProcessing).setVisibility(View.GONE);
			findViewById(R.id.viewOverlay).setVisibility(View.GONE); // cancel processing
		}
	}
	
	private void insertAccountToWebServer() {
		runtime_current_task = new InsertAccountToWebServerTask();
		runtime_current_task.execute();
	}
	
	private class InsertAccountToWebServerTask extends ServerResponseAsyncTask {
		@Override
		protected void doInBackground() {
			// version
			String versionName;
			try {
				// If the package info is not found, "none" is sent as the app version.
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG,e);
				versionName = "none";
			}
			
			// get icon data
			String path = getFilesDir().getAbsolutePath() + "/" + Consts.C_MY_AVATAR_FILENAME;
			// The saved avatar file is read and sent as base64, URL-encoded, in icon_data.
			String encodedIcon = Utils.getBase64FromPath(path);
			
			String post =
					"act=ins"+
					"&uname="+ServerResponse.util_UrlEncode(finalPersonName)+
					"&email="+ServerResponse.util_UrlEncode(signInUtilsGoogle.personEmail)+					
					"&platf="+Consts.C_PLATFORM_ID.toString()+
					"&appver="+ServerResponse.util_UrlEncode(versionName)+
					"&icon_data="+ServerResponse.util_UrlEncode(encodedIcon);
			
			serverResponse.requestServerResult_POST(Consts.getURL_ManageAccount(), post);
		}
		
		@Override
		protected void onPostExecute() {
			// The expected reply looks like "[SUCCESS=<guid>; id=<id>];".
			if (serverResponse.isSuccess && serverResponse.response.startsWith("[SUCCESS=")) {
				// succefully updated (or created) account
				String accountGUID=null;
				String accountId=null;
				// Lazy groups stop at the first "; id=" and at "];": for example "[SUCCESS=abc;
				// id=42];" gives guid "abc" and id "42".
				Matcher m = Pattern.compile("SUCCESS=(.+?); id=(.+?)];").matcher(serverResponse.response);
			    if (m.find()) {accountGUID = m.group(1); accountId = m.group(2);}
				
				if (accountGUID==null || accountGUID.isEmpty() ||
					accountId==null || accountId.isEmpty() ) 						
							displayServerCommunicationError(ServerResponse.string_webserver_error_comm);
				else {
					// ok manage
					Log.w(TAG,"obtained GUID, ID = "+accountId);
					loginStep = LoginStep.LOGIN_STEP_3_REGISTERED_OK_WEBSERVER;
					// The id must be decimal digits, because Integer.parseInt throws
					// NumberFormatException on anything else.
					continueToNextPage(accountGUID,Integer.parseInt(accountId),"");
				}
			} else {
				displayServerCommunicationError(serverResponse.errorMsg);
			}
		}
	}
	
	private void getMyProfileFromWebServer() {
		// The user is marked as returning before the request, because the check answered "[Y];".
		isBrandNewUser = false; // external state
		runtime_current_task = new GetMyProfileFromWebServerTask();
		runtime_current_task.execute();
	}
	
	private class GetMyProfileFromWebServerTask extends ServerResponseAsyncTask {
		@Override
		protected void doInBackground() {
			String post =
					"act=get"+
					"&platf="+Consts.C_PLATFORM_ID.toString()+
					"&email="+ServerResponse.util_UrlEncode(signInUtilsGoogle.personEmail);		
			serverResponse.requestServerResult_POST(Consts.getURL_ManageAccount(), post);
		}
		
		@Override
		protected void onPostExecute() {
			if (serverResponse.isSuccess && serverResponse.response.startsWith("[SUCCESS=")) {
				// succefully found account
				String accountGUID=null;
				String accountId=null;
				Matcher m = Pattern.compile("SUCCESS=(.+?); id=(.+?)];").matcher(serverResponse.response);
			    if (m.find()) {accountGUID = m.group(1); accountId = m.group(2);}
				
				if (accountGUID==null || accountGUID.isEmpty() ||
					accountId==null || accountId.isEmpty() ) 						
							displayServerCommunicationError(ServerResponse.string_webserver_error_comm);
				else {
					// ok manage
					Log.w(TAG,"obtained GUID, ID = "+accountId);
					loginStep = LoginStep.LOGIN_STEP_3_REGISTERED_OK_WEBSERVER;

					// parse custom account profile (enclosed JSON)
					String childJSON = "";
					{
						final String KEY = "];";
						// The profile JSON is everything after the first "];". For example
						// "[SUCCESS=abc; id=42];{...}" gives "{...}"; with nothing after it, the
						// result is "" and ingestFullProfile is skipped.
						int indexJSONStart = serverResponse.response.indexOf(KEY)+KEY.length();
						childJSON = serverResponse.response.substring(indexJSONStart);
					}
					
					continueToNextPage(accountGUID,Integer.parseInt(accountId),childJSON);
				}
			} else {
				displayServerCommunicationError(serverResponse.errorMsg);
			}
		}
	}
	
	
	/**
	 * Each execute starts its own new thread; there is no pooling or queueing.
	 */
	private static class ExecutorImp implements Executor {
		@Override
		public void execute(Runnable command) {
			new Thread(command).start();
		}
	}
	
}
