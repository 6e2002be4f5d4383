/*
 * Runs the main map screen. onCreate only wires views and listeners; the real setup happens in
 * init, which onMapReady calls once the map exists. init loads contacts into the drawer list and
 * the quick-contact bar, restores any ongoing sharing, and starts a server polling loop whose
 * callback redraws online status, markers and distance rulers. Static fields (self, the created
 * and started flags, pending ping sender, scroll-to email, selected contact id) let other code
 * reach the live instance or leave requests for it to act on later. clearMeBeforeClosure, run on
 * back or destroy, resets those statics and releases what init created.
 */
package com.obberen;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberen.classes.AccountManager;
import com.obberen.classes.ChooseSharingModeBottomSheetDialog;
import com.obberen.classes.ConfirmActionProcessDialog;
import com.obberen.classes.Consts;
import com.obberen.classes.Contact;
import com.obberen.classes.ContactExtraAttributes;
import com.obberen.classes.ContactsAdapter;
import com.obberen.classes.DialogMassiveInvite;
import com.obberen.classes.INotifyOnEvent;
import com.obberen.classes.LayerChooser;
import com.obberen.classes.Log;
import com.obberen.classes.MapHelper;
import com.obberen.classes.OrderDeliveryManager;
import com.obberen.classes.ParameterisedRunnable;
import com.obberen.classes.PermissionUtils;
import com.obberen.classes.ServerResponse;
import com.obberen.classes.ServerResponseAsyncTask;
import com.obberen.classes.Settings;
import com.obberen.classes.Track;
import com.obberen.classes.Utils;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own listener for drawer events, map readiness, main-menu selection, the sharing-mode
 * bottom sheet and AccountManager event notifications. Each of those callbacks therefore works on
 * this single instance's views and runtime fields.
 */
public class MainActivity
        extends AppCompatActivity
        implements
        DrawerLayout.DrawerListener,
        OnMapReadyCallback,
        NavigationView.OnNavigationItemSelectedListener,
        ChooseSharingModeBottomSheetDialog.BottomSheetListener,
        INotifyOnEvent
{
    /**
     * Id of the contact chosen on the quick-contact bar or by a marker tap; -1 means the user's
     * own tab. It decides marker z-order, which tab is highlighted and whether the ping button
     * shows. clearStaticFields resets it to -1.
     */
    public static int runtime_currentSelectedContactId = -1;

    /**
     * Set to the live instance in onCreate and nulled in clearMeBeforeClosure. Static callers
     * reach the screen through it. init and the news callback compare it with the current instance
     * to tell whether this instance has already been closed.
     */
    public static MainActivity self;
    /**
     * True from onCreate until clearMeBeforeClosure. News requests, event notifications and onStop
     * check it so they do not act on a closed screen. Being static, its value is shared across
     * instances.
     */
    static boolean runtime_is_Created;
    /**
     * True between onStart and onStop, and also cleared on closure. While it is false, news
     * requests are postponed to onStart, and event notifications move the map to the reported
     * location.
     */
    private static boolean runtime_is_Started;
    /**
     * Never set true in this class. When it is true at onStart, acceptUpdatedProfile refreshes the
     * menu header and the own tab, then resets it.
     */
    static boolean runtime_isMyProfileUpdated;
    /**
     * Whether distance rulers are shown. showHideRulers flips it. rePopulateQuickContacts reads
     * it, so rebuilt tabs keep the current ruler visibility.
     */
    public static boolean runtime_isShowRulers;

    /**
     * Email to scroll to after the next news response has been ingested, so the map uses the
     * contact's fresh coordinate. Cleared after that scroll and on sign-out.
     */
    static String runtime_hereAmI_scrollToContactEmail;

    private AccountManager accountManager;
    private DrawerLayout drawerLayout;
    private NavigationView navigationViewMain;
    private NavigationView navigationViewContacts;
    private ContactsAdapter contactsAdapter;
    /**
     * Created together with the activity but usable only after onMapReady hands it the map. Most
     * map calls below rely on that having happened.
     */
    private MapHelper mapHelper = new MapHelper(this);
    /**
     * Set partway through init, after the menus are built. While it is false, onStart returns
     * early and clearMeBeforeClosure skips the handler, receiver and manager cleanup, because init
     * is what creates those.
     */
    private boolean isInited;
    /**
     * Remembers that a start-sharing attempt was interrupted by a permission request or a GPS
     * prompt. onPermissionGranted and the GPS settings result can then call startStopSharing again
     * without another tap. It is cleared when all checks pass, on denial, on GPS cancel and in
     * onStop.
     */
    private boolean runtime_isUserWantsToStartSharing;
    /**
     * Set when the bottom sheet sends the user to preferences. The next onStart refreshes the
     * sheet's values once and clears the flag.
     */
    private boolean runtime_isChooseSharingModeAwaitsSettingsChange;
    private ChooseSharingModeBottomSheetDialog runtime_bottomSheetDialog;
    private LayerChooser layerChooser;
    /**
     * True while an OfflineUploadLocationOnce task is in flight, so a second upload is not started
     * on top of it.
     */
    private boolean runtime_isUploadingOnceFirstLocationFromGPS;
    /**
     * Starts true and is cleared only by a successful one-shot upload. Later location updates
     * therefore keep retrying until the server replies with the OK marker.
     */
    private boolean runtime_isUploadOnceFirstLocationFromGPS = true;
    /**
     * Recomputed by every online-status redraw. The news callback uses it to choose the shorter or
     * longer polling interval.
     */
    private boolean runtime_lastKnown_isSomeContactOnline;
    /**
     * Height of the bottom container without rulers, cached on the first ruler toggle. A value of
     * 0 means it has not been measured yet.
     */
    private int bottom_container_base_height;
    private OrderDeliveryManager orderDeliveryManager;

    //region // ============================== incoming intent ==============================
    private String runtime_incoming_intent_action;
    /**
     * The last intent's action and extras are kept here and consumed by processPendingIntentIfAny.
     * That method nulls both, so each intent is handled once.
     */
    private Bundle runtime_incoming_intent_extras;

    /**
     * Sender of a ping waiting to be answered. Its name fills the banner text; init checks the
     * email to decide whether to show the banner; doSignOut clears both.
     */
    static String runtime_pendingPingRequest_fromName;
    static String runtime_pendingPingRequest_fromEmail;
    //endregion

    //region // ======= permissions =======
    private PermissionUtils permissionUtils = new PermissionUtils(this);
    /**
     * Layout params given to the contacts navigation view in onCreate, with gravity START. When
     * the two views are swapped, the contacts view opens from the same edge as the main menu.
     */
    private DrawerLayout.LayoutParams drawerLayoutParams = new DrawerLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    //endregion

    // ================================================================================================
    // ============== static code
    // ================================================================================================
    //region // ============== static code
    static boolean runtime_started_directly = true;
    //endregion



    // ================================================================================================
    // ============== CONSTS
    // ================================================================================================
    // ============== CONSTS

    public static final int REQUEST_CHECK_GPS_SETTINGS = 2;
    /**
     * Request code for the contact-picker result handled in onActivityResult. Its value differs
     * from REQUEST_CHECK_GPS_SETTINGS, so the two results are never confused.
     */
    private final int REQUEST_PICK_CONTACT= 1;
    /**
     * Intent action that processPendingIntentIfAny treats as a push message. Such an intent
     * carries key_message_type and sender extras.
     */
    static final String ACTION_FCM_MESSAGE = "ACTION_FCM_MESSAGE";

    private static final String TAG = "MainActivity";








    //region // ======================== ACTIVITY LIFECYCLE ========================

    // ========================
    // onCreate
    // ========================
    //region // ======================== onCreate

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only views, listeners and first-run visibility are set up here. Contacts, sharing state
        // and news polling start in init, which needs the map from onMapReady.
        super.onCreate(savedInstanceState);

        runtime_is_Created = true;
        MainActivity.self = this;
        BootActivity.setLogDir(getApplicationContext());

        // init intent
        Intent myIntent = getIntent();
        // The launch intent is stored rather than processed. It is handled at the end of init,
        // once the map and contacts exist.
        runtime_incoming_intent_action = myIntent.getAction();
        runtime_incoming_intent_extras = myIntent.getExtras();
        if(runtime_incoming_intent_action == null)
            Log.i(TAG, "================= onCreate ==================");
        else
            Log.i(TAG, "================= onCreate ================== (intent action: " + runtime_incoming_intent_action + ")");

        // setup app dirs and check significant error if any
        if(runtime_started_directly)
        {
            Log.w(TAG, "activity started directly");
            // This initialisation runs before setContentView, so app directories and settings
            // exist before any view code reads them.
            BootActivity.initApp(getApplicationContext());
        }


        setContentView(R.layout.activity_main);

        // get AccountManager instance
        accountManager = AccountManager.getInitializedInstance();

        //region // ======== block control for background actions, if progress is ongoing
        findViewById(R.id.overlayConsumeClicks).setVisibility(View.GONE);
        //endregion

        //region // ======== navigation drawer & navigation view
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationViewMain = findViewById(R.id.nav_view_main);
        navigationViewContacts = findViewById(R.id.nav_view_contacts);
        drawerLayoutParams.gravity = Gravity.START;
        // The layout holds both navigation views as START drawers. DrawerLayout allows one drawer
        // per edge, so the contacts view is detached here and only the main menu is attached until
        // the contacts button swaps them.
        drawerLayout.removeView(navigationViewContacts);
        navigationViewContacts.setLayoutParams(drawerLayoutParams);

        drawerLayout.addDrawerListener(this);
        navigationViewMain.setNavigationItemSelectedListener(this);

        // hide NEW_VERSION menu item if no new version
        navigationViewMain.getMenu().findItem(R.id.menu_item_new_version).setVisible(false);
        //endregion

        //region // ======== prepare init UI state

        showBubble(false);

        // update my UI
        setViewHeightDP(R.id.my_track_stats, 1);
        // Both status panels start collapsed to 1 dp. sharingStartedShowControls expands one of
        // them to wrap content, and internal_StopSharing collapses both again.
        setViewHeightDP(R.id.sharing_location_starting, 1);

        // disable most layout animations
        ((ViewGroup)findViewById(R.id.root)).getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup)findViewById(R.id.root)).getLayoutTransition().disableTransitionType(LayoutTransition.APPEARING);
        ((ViewGroup)findViewById(R.id.root)).getLayoutTransition().disableTransitionType(LayoutTransition.DISAPPEARING);

        //endregion

        //region // ======== set handlers / listeners
        findViewById(R.id.pending_ping_request).setVisibility(View.GONE);

        // The test button is hidden but still wired. Its handler flips the pending-ping banner
        // through test().
        findViewById(R.id.button_test).setVisibility(View.GONE);
        findViewById(R.id.button_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                test();
            }
        });

        findViewById(R.id.btn_show_main_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(navigationViewMain);
            }
        });

        // The layer chooser is created on first tap and then reused. Because the instance
        // persists, onBackPressed and ping handling can ask it whether it is visible and hide it.
        findViewById(R.id.btn_show_layers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(layerChooser == null)
                    layerChooser = new LayerChooser();

                layerChooser.showLayerChooser(MainActivity.this, mapHelper);
            }
        });

        // Magic actions and pending orders start hidden. showHideMagicButtons reveals the first
        // and displayDeliveryMode the second.
        findViewById(R.id.container_magic_actions).setVisibility(View.GONE);
        findViewById(R.id.container_pending_orders).setVisibility(View.GONE);

        // Kept in a final local so the notification bubble's handler can reuse this button's
        // click.
        final View btnShowContacts = findViewById(R.id.btn_show_contacts);
        btnShowContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // swap drawers
                drawerLayout.removeView(navigationViewMain);
                // The main menu is detached before the contacts view is attached, so only one
                // START drawer is ever attached. onDrawerClosed reverses the swap.
                drawerLayout.addView(navigationViewContacts);
                // A 10 ms delay lets the drawer swap settle before openDrawer runs on the newly
                // attached view.
                Utils.utl_runOnMainThread(MainActivity.this, 10, new Runnable() {
                    @Override
                    public void run() {
                        // wait a bit for the drawer swap before opening
                        showDrawerContacts();
                    }
                });
            }
        });
        // Tapping the news bubble follows exactly the contacts-button path, including the drawer
        // swap and hiding the bubble.
        findViewById(R.id.notification_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // simulate clicking on contact book button
                btnShowContacts.callOnClick();
            }
        });
        //endregion

        //region // ======== additional inits

        // init it hidden, to keep visible blue background only
        findViewById(R.id.dialog_initial_instructions).setVisibility(View.GONE);

        // if sharing is ongoing - show app with active Stop sharing button
        if(ShareLocationService.runtime_isSharingOngoing) {
            // If the sharing service is already running, the button starts in its stop state here.
            // init restores the rest of the sharing UI later.
            setStartStopImage(true);
        }

        //endregion

        //region // ======= check required permissions
        permissionUtils.checkPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        // onStart later compares PermissionUtils' last known grant state with a fresh check of
        // these same two permissions, to detect grants made in system settings.
        permissionUtils.checkPermissionGranted(Manifest.permission.READ_CONTACTS);
        //endregion

        //region // ======= some extra hint instructions for brand new or not yet shown user
        Settings settings = Settings.getInitializedInstance();
        // isBrandNewUser comes from the launch intent. Together with the never-shown setting it
        // decides whether the hint walkthrough runs in init.
        runtime_isBrandNewUser = myIntent.getBooleanExtra("isBrandNewUser", false);
        if(runtime_isBrandNewUser || settings.preferences_isUsageHintsNeverShown) {
            Log.w(TAG, "SHOW USAGE HINTS !");

            // just make related buttons invisible yet - step by step they will shown
            findViewById(R.id.btn_show_layers).setVisibility(View.INVISIBLE);
            // Menu and layers buttons are made INVISIBLE, which keeps their space in the layout,
            // while the magic button is GONE. showHideInstructions makes all three visible and
            // slides them in.
            findViewById(R.id.btn_show_main_menu).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_magic).setVisibility(View.GONE);
        }
        //endregion

        // setup map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later on the main thread. onMapReady then hands the map to
        // mapHelper and runs init.
        mapFragment.getMapAsync(this);
    }

    /**
     * MATCH_PARENT (-1) and WRAP_CONTENT (-2) are passed through unchanged. Any other value is
     * treated as dp and converted to pixels, so a call with 1 means 1 dp, not a layout constant.
     */
    private void setViewHeightDP(int viewResID, int heightDP) {
        View view = findViewById(viewResID);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(heightDP != ViewGroup.LayoutParams.MATCH_PARENT && heightDP != ViewGroup.LayoutParams.WRAP_CONTENT)
            heightDP = Utils.convertDpToPx(this, heightDP);
        params.height = heightDP;
        view.setLayoutParams(params);
    }


    /**
     * Remembers the banner state for the hidden test button. Each test() call flips it and shows
     * or hides the pending-ping banner to match.
     */
    private boolean test_isPendingPingRequestShown = false;
    private void test() {
        test_isPendingPingRequestShown = !test_isPendingPingRequestShown;
        showHidePendingPingRequest(test_isPendingPingRequestShown);
    }
    //endregion

    //region // ======================== onNewIntent
    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent for the running screen replaces any stored one and is processed
        // immediately, without waiting for init.
        super.onNewIntent(intent);

        // init intent
        runtime_incoming_intent_action = intent.getAction();
        runtime_incoming_intent_extras = intent.getExtras();
        if(runtime_incoming_intent_action == null)
            Log.i(TAG, "================= onNewIntent ==================");
        else
            Log.i(TAG, "================= onNewIntent ================== (intent action: " + runtime_incoming_intent_action + ")");

        processPendingIntentIfAny();
    }
    //endregion

    // ========================
    // onStart
    // ========================
    //region // ======================== onStart
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "================= onStart ==================");

        runtime_is_Started = true;

        // The first onStart runs before onMapReady has called init, so none of the restore logic
        // below may run yet. Later onStarts, for example after returning from preferences, apply
        // pending changes.
        if(!isInited)
            return;

        //region // ================= restore UI in case we return from settings with changed some value

        Settings settings = Settings.getInitializedInstance();

        // rebuild avatars if their style was changed
        if(settings.runtime_pending_change_rebuild_all_avatars) {
            // Each pending-change flag is cleared before the change is applied, so it is applied
            // only once. Avatar style changes redraw the own marker, contact markers, quick tabs,
            // the header icon and the drawer rows.
            settings.runtime_pending_change_rebuild_all_avatars = false;

            // re-populate UI with new values
            mapHelper.repositionMyMarker(true);
            redrawContactsOnlineStatusAndLocation();
            rePopulateQuickContacts();
            // re-style menu header icon
            final View header = navigationViewMain.getHeaderView(0);
            final RoundedImageView accountIcon = header.findViewById(R.id.accountIcon);
            // A radius of 100000 is far larger than any icon, so the rounded image becomes a
            // circle. Otherwise a 7 dp corner is used, matching the square avatar style.
            if(settings.runtime_preferences_contact_avatar_circle)
                accountIcon.setCornerRadius(100000);
            else
                accountIcon.setCornerRadius(Utils.convertDpToPx(this, 7));

            // rebuild adapter
            contactsAdapter.notifyItemRangeChanged(0, 10000);
        }

        if(settings.runtime_pending_change_sharing_update_interval_minutes) {
            settings.runtime_pending_change_sharing_update_interval_minutes = false;
            // When the update interval changed in preferences, the running sharing service is told
            // to reschedule.
            rescheduleOngoingSharing();
        }
        //endregion

        //region // ================= check if some permission was granted - just return from settings
        String[] permissionsToCheck = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS};
        // For each permission, a change from not granted to granted, such as one made in system
        // settings, triggers the same follow-up as a grant from the dialog.
        for(String permission : permissionsToCheck) {

            // check if permission is now NEWLY granted
            boolean lastKnownGranted = permissionUtils.getPermissionLastKnownGranted(permission);
            boolean currentlyGranted = permissionUtils.checkPermissionGranted(permission);

            if(!lastKnownGranted && currentlyGranted) {
                Log.i(TAG, "permission NOW became granted!");
                onPermissionGranted(permission);
            }
        }
        //endregion

        //region // ================= re-init Choose Sharing Mode Dialog if awaiting returning from settings with changes
        if(runtime_isChooseSharingModeAwaitsSettingsChange && runtime_bottomSheetDialog != null) {
            // Cleared before refreshing, so the sheet is refreshed once per return from
            // preferences.
            runtime_isChooseSharingModeAwaitsSettingsChange = false;

            // refresh bottomSheetDialog values
            runtime_bottomSheetDialog.setCurrentValues();
        }
        //endregion

        // resume refresh location if paused
        mapHelper.enableRefreshingCurrentLocation(true);

        //region // ================= apply updated profile if any
        if(runtime_isMyProfileUpdated)
            acceptUpdatedProfile();
        //endregion


        if(runtime_isForce_GetLatestNews_onStart) {
            // A news request that found the screen stopped left this flag. It is consumed here and
            // the request is replayed now that the UI is visible. This call also restarts the
            // polling loop if it stopped for that reason.
            runtime_isForce_GetLatestNews_onStart = false;
            Log.i(TAG, "onStart() -> need to GetLatestNews now !");
            getLatestNewsFromServer(false, GetLatestNewsRequestImportance.IMPORTANCE_2_POSTPONE_TILL_UI_STARTED);
        }
    }
    //endregion


    // ========================
    // onResume
    // ========================
    //region // ======================== onResume
    @Override
    public void onResume()  {
        super.onResume();
        Log.i(TAG, "================= onResume ==================");
    }
    //endregion


    // ========================
    // onPause
    // ========================
    //region // ======================== onPause
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "================= onPause ==================");
    }
    //endregion


    // ========================
    // onStop
    // ========================
    //region // ======================== onStop
    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "================= onStop ==================");

        // Cleared so getLatestNewsFromServer postpones requests while the screen is hidden instead
        // of updating invisible views.
        runtime_is_Started = false;

        // forget pending wish to start sharing when leaving the screen
        runtime_isUserWantsToStartSharing = false;

        // on main activity stopped - just disable refresh my location
        if(runtime_is_Created)
            mapHelper.enableRefreshingCurrentLocation(false);
    }
    //endregion


    // =============================================================================================
    // ===================================== INIT BLOCK ===================================
    // =============================================================================================
    //region // INIT BLOCK

    public void init() {

        Log.i(TAG, "================= init ==================");

        // check maybe back was pressed before even init was called !
        if(self == null) {
            // clearMeBeforeClosure nulls self. If back was pressed before the map arrived,
            // onMapReady's call to init is therefore a no-op and nothing is registered.
            Log.i(TAG, "back pressed even before inited -> skip init()");
            return;
        }

        Settings settings = Settings.getInitializedInstance();

        //region // ========== prepare MAIN MENU
        // set main menu - account name & email
        final View header = navigationViewMain.getHeaderView(0);
        TextView textViewAccountName = header.findViewById(R.id.accountName);
        textViewAccountName.setText(accountManager.getAccountName());
        TextView textViewAccountEmail = header.findViewById(R.id.accountEmail);
        textViewAccountEmail.setText(accountManager.getAccountEmail());

        // set cached icon if any
        final Bitmap bitmap = Utils.getBitmapFromLocalFile(this, Consts.C_MY_AVATAR_FILENAME);
        RoundedImageView accountIcon = header.findViewById(R.id.accountIcon);
        if(settings.runtime_preferences_contact_avatar_circle)
            accountIcon.setCornerRadius(100000);
        // The header avatar comes from the local file named by C_MY_AVATAR_FILENAME. The circle
        // style is applied before the bitmap is set.
        accountIcon.setImageBitmap(bitmap);

        // get alternative color palette value
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.color_palette_alt, typedValue, true);
        // The theme attribute is resolved and coerced to a string, which is stored on
        // AccountManager for use outside this method.
        accountManager.colorPaletteAlt = typedValue.coerceToString().toString();
        //endregion

        //region // ========== prepare CONTACTS MENU

        final View headerContacts = navigationViewContacts.getHeaderView(0);

        RecyclerView recyclerViewContacts = headerContacts.findViewById(R.id.recyclerViewContacts);

        // re-read contact list from storage
        accountManager.readContactsList();

        // convert list to sectioned list
        ArrayList<Object> sectionedContactsList = accountManager.getSectionedContacts();
        // The adapter takes the sectioned list AccountManager builds after re-reading stored
        // contacts. Later changes reach it through contactsAdapter.fullRebuild rather than a new
        // adapter.
        contactsAdapter = new ContactsAdapter(sectionedContactsList);
        recyclerViewContacts.setAdapter(contactsAdapter);
        recyclerViewContacts.setLayoutManager(new LinearLayoutManager(this));
        // Every row's action icon calls back here with the clicked view.
        // contactImgActionClickListener reads the Contact from that view's tag to choose a popup
        // by contact type.
        contactsAdapter.setImgActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactImgActionClickListener(v);
            }
        });


        // populate quickContacts
        rePopulateQuickContacts();

        // add invite button handler
        headerContacts.findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInviteDialog();
            }
        });

        // add mass invite button handler
        headerContacts.findViewById(R.id.btnMassInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMassiveInvite(false);
            }
        });
        //endregion

        isInited = true;

        //region // ======================== Process all stages of Ongoing current sharing (if any)
        if(ShareLocationService.runtime_isSharingOngoing) {

            // process TRACK mode
            if (ShareLocationService.runtime_sharingMode == ShareLocationService.SharingMode.TRACK) {

                // get latest point if any
                Track ongoingTrack = accountManager.getMyOngoingTrack();
                // In TRACK mode the stored track is redrawn in full, and the temporary line starts
                // at its last point. The line to the live marker therefore continues where the
                // recorded track ends, and the stats panel is refreshed without resetting.
                LatLng latLng = ongoingTrack.getLastPoint();

                // draw ongoing TRACK if any
                ongoingTrack.fullRebuildOnMap();

                // set start point of the temporary line
                mapHelper.setTemporaryLineStart(latLng);
                mapHelper.updateMyOngoingTrackStats(false);
            }
            // process TAIL mode
            else if (ShareLocationService.runtime_sharingMode == ShareLocationService.SharingMode.TAIL) {

                // TAIL mode only redraws the stored tail. There is no temporary line or stats
                // panel to restore here.
                Track ongoingTrack = accountManager.getMyOngoingTrack();

                // draw ongoing TAIL if any
                ongoingTrack.fullRebuildOnMap();
            }

            // show proper buttons
            sharingStartedShowControls();
        }
        //endregion

        //region // ======================== Show proper Order Delivery mode state
        displayDeliveryMode();
        //endregion


        accountManager.setNotifyOnEventListener(this);

        // show instructions as appropriate
        if(runtime_isBrandNewUser) {
            // Brand-new users and users who never saw the hints get the walkthrough. Its close
            // handler continues with an invitation check or mass invite. Only the never-shown path
            // redraws contact status right away; the brand-new path waits for later steps.
            showInstructionsDelayed();
        }
        else if(settings.preferences_isUsageHintsNeverShown) {
            showInstructionsDelayed();
            redrawContactsOnlineStatusAndLocation();
        }
        else {
            //region // ======================== CLEAN UP - if sharing is NOT running but settings say it is running
            if (settings.preferences_sharing_isPendingStop // handle planned stop of sharing even if ShareLocationService.runtime_isSharingOngoing
                    || (settings.preferences_sharing_isOngoing && !ShareLocationService.runtime_isSharingOngoing)) {
                // A sharing flag left in settings while the service is not running, or a scheduled
                // stop, is reported to AccountManager before the first news request. Otherwise
                // contacts would go on seeing this user as sharing.
                Log.w(TAG, "Cleaning up hanging flag ACCOUNTS.is_currently_sharing = 1 !");
                accountManager.informSharingStopped();
            }
            //endregion

            redrawContactsOnlineStatusAndLocation();


            // Passes isSilent true only while no sharing is ongoing. The news callback posts the
            // next run, so this call is what starts the polling loop.
            getLatestNewsFromServer(
                    !ShareLocationService.runtime_isSharingOngoing, // silent request only if not sharing
                    GetLatestNewsRequestImportance.IMPORTANCE_2_POSTPONE_TILL_UI_STARTED);
        }

        // make sure to re-register FCM service
        MyFirebaseMessagingService.initMe(this);



        //region // ======================== assign main listeners

        findViewById(R.id.btn_start_stop_sharing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStopSharing();
            }
        });

        //region  LISTENERS - log screen on / off

        receiver_screen_state_changed = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Log.i(TAG, "=============== SCREEN ON =================");
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.i(TAG, "=============== SCREEN OFF! ===============");
                }
            }
        };
        // Registered here and unregistered in clearMeBeforeClosure only when isInited is set.
        // Registration and cleanup are therefore paired per initialised instance.
        IntentFilter filter_screen_state_changed = new IntentFilter();
        filter_screen_state_changed.addAction(Intent.ACTION_SCREEN_ON);
        filter_screen_state_changed.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver_screen_state_changed, filter_screen_state_changed);
        //endregion

        //region // local WIDGETS
        findViewById(R.id.btn_action_ping_holder).setVisibility(View.GONE);

        // The magic button toggles the small actions container. Map touches reuse this click to
        // close it.
        findViewById(R.id.btn_magic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideMagicButtons();
            }
        });

        // The ping button and its holder open the same dialog, so taps anywhere on the holder
        // count. The postcard and ruler pairs below follow the same pattern.
        findViewById(R.id.btn_action_ping).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPingSelectedContactDialog();
            }
        });
        findViewById(R.id.btn_action_ping_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPingSelectedContactDialog();
            }
        });

        findViewById(R.id.btn_postcard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPostcardScreen();
            }
        });
        findViewById(R.id.btn_postcard_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPostcardScreen();
            }
        });

        findViewById(R.id.btn_ruler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideRulers();
            }
        });
        findViewById(R.id.btn_ruler_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideRulers();
            }
        });


        //endregion

        findViewById(R.id.pending_ping_request).setOnClickListener(new View.OnClickListener() {
            // Tapping the banner runs the normal start path, with all its checks.
            // internal_StartSharing hides the banner once sharing actually starts.
            @Override
            public void onClick(View v) {
                // accept the ping request by starting sharing
                startStopSharing();
            }
        });

        // check if pending ping request received while we had no Sharing - so now it's a good time to show the popup
        if(runtime_pendingPingRequest_fromEmail != null && !ShareLocationService.runtime_isSharingOngoing) {
            // A ping recorded before init is shown after a 750 ms delay, and only when no sharing
            // is running. If sharing were already on, the request would already be answered.
            Utils.utl_runOnMainThread(this, 750, new Runnable() {
                @Override
                public void run() {
                    showHidePendingPingRequest(true);
                }
            });
        }
        //endregion

        //region // ======================== log battery optimization state
        String packageName = getPackageName();
        PowerManager powerManager = getSystemService(PowerManager.class);
        // Only logged here. startStopSharing is where a missing battery-optimisation exemption
        // stops sharing from starting.
        boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
        if(isIgnoringBatteryOptimizations) {
            Log.w(TAG, "isIgnoringBatteryOptimizations = true");
        }
        else {
            Log.w(TAG,  "isIgnoringBatteryOptimizations = false");
        }
        //endregion

        //region // ======================== logging some debug info
        Log.w(TAG, "device info: " + Build.MANUFACTURER + " / " + Build.MODEL + " / " + Build.DEVICE + " / " + Build.PRODUCT);
        //endregion

        // process intent if any pending
        processPendingIntentIfAny();
    }
    //endregion

    //region ORDER DELIVERY
    private boolean runtime_isDeliveryMode_popup_prepared;

    /**
     * The pending-orders container shows only when public sharing is enabled and its mode is
     * "delivery", compared case-insensitively. The OrderDeliveryManager is created on the first
     * call whatever the mode and kept for the activity's life; later calls only update visibility.
     */
    public void displayDeliveryMode() {

        Settings settings = Settings.getInitializedInstance();

        //region // ======================== bring up UI on menu if public mode delivery enabled
        boolean isDeliveryMode = settings.preferences_publicSharing_isEnabled
                && settings.preferences_publicSharing_mode.equalsIgnoreCase("delivery");
        View pendingOrdersContainer = findViewById(R.id.container_pending_orders);

        // prepare ORDER DELIVERY manager once
        if(!runtime_isDeliveryMode_popup_prepared) {
            // Set before creating the manager, so repeated calls after settings changes never
            // create a second one.
            runtime_isDeliveryMode_popup_prepared = true;

            orderDeliveryManager = new OrderDeliveryManager(this);
        }

        pendingOrdersContainer.setVisibility(isDeliveryMode ? View.VISIBLE : View.GONE);
        //endregion
    }
    //endregion

    //region // ======================== show controls for ongoing sharing
    public void sharingStartedShowControls() {
        // Expands the status panel that matches runtime_sharingMode. internal_StartSharing stores
        // the mode before calling this, and init calls it when sharing was already running.
        Settings settings = Settings.getInitializedInstance();

        int viewToIncrease;
        // Public text appears only when public sharing is enabled and its mode is "public". A
        // delivery-mode setup therefore shows the plain sharing text.
        boolean isPublicModeEnabled = settings.preferences_publicSharing_isEnabled
            && settings.preferences_publicSharing_mode.equalsIgnoreCase("public");

        // show Stop Sharing button for TRACK recording mode ON
        if (ShareLocationService.runtime_sharingMode == ShareLocationService.SharingMode.TRACK) {

            viewToIncrease = R.id.my_track_stats;

            // display PUBLIC SHARING message if needed
            TextView txtMyTrackStatsPublicMode = findViewById(R.id.my_track_stats_public_mode);
            txtMyTrackStatsPublicMode.setVisibility(isPublicModeEnabled ? View.VISIBLE : View.GONE);
        }
        // show Stop Sharing button for other modes
        else {

            viewToIncrease = R.id.sharing_location_starting;

            //region // ======== if PUBLIC SHARING ON - display complete text, otherwise - default text
            TextView txtSharingLocationStarting = findViewById(R.id.sharing_location_starting_text);
            // In public mode the ongoing text gets a second line in bold white, built as HTML.
            // Otherwise only the standard string resource is set.
            if(isPublicModeEnabled) {
                // PUBLIC - set double text
                String textPublicEnabled = "<b>" + Utils.html_encloseInColor(getString(R.string.sharing_location_ongoing_mode_public), "#ffffff") + "</b>";
                txtSharingLocationStarting.setText(Html.fromHtml(getString(R.string.sharing_location_ongoing) + "<br>" + textPublicEnabled));
            }
            else {
                // NOT PUBLIC - set standard text
                txtSharingLocationStarting.setText(R.string.sharing_location_ongoing);
            }
            //endregion
        }

        // WRAP_CONTENT passes through setViewHeightDP unchanged and replaces the collapsed 1 dp
        // height, which reveals the panel.
        setViewHeightDP(viewToIncrease, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    //endregion

    //region // ======================== initial ONE TIME show on FIRST RUN OF INSTRUCTIONS

    private BroadcastReceiver receiver_screen_state_changed;
    private boolean runtime_isBrandNewUser;

    /**
     * Fills the hint text, then schedules the walkthrough to appear after 1.5 s. The never-shown
     * setting is saved straight away, so the hints are not shown again even if the user leaves
     * before closing them.
     */
    private void showInstructionsDelayed() {
        Log.i(TAG, "showInstructionsDelayed");

        // just prepare data
        TextView txtHints =  findViewById(R.id.dialog_initial_instructions).findViewById(R.id.txt_hints);
        // Placeholders in the resource become HTML: @x@ becomes an arrow symbol, @@text@@ becomes
        // underlined, @text@ becomes bold, and line breaks become HTML breaks. The @@ rule runs
        // before the @ rule; otherwise double markers would be eaten by the bold rule. Line breaks
        // are converted last, so each pattern, whose dot stops at line breaks, matches within one
        // line.
        txtHints.setText(Html.fromHtml(getString(R.string.welcome_instructions_body)
                .replace("@x@",  "<font color='#00ff00'><b>[►]</b></font>")
                .replaceAll("@@(.+)@@",  "<u>$1</u>")
                .replaceAll("@(.+)@",  "<b>$1</b>")
                .replace("\n", "<br>")
        ));

        // init close button
        findViewById(R.id.dialog_initial_instructions).findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideInstructions(false);
            }
        });

        // show with a delay
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showHideInstructions(true);
                    }
                });
            }
        }, 1500);

        // mark that hints are shown - they will never be shown again
        Settings settings = Settings.getInitializedInstance();
        // The in-memory flag and the stored isUsageHintsNeverShown key are both set false. The
        // next launch then takes the normal branch of init.
        settings.preferences_isUsageHintsNeverShown = false;
        SharedPreferences.Editor editor = settings.getSharedPreferencesEditor();
        editor.putBoolean("isUsageHintsNeverShown", false);
        editor.apply();
    }
    private void showHideInstructions(boolean isShow) {

        if(isShow) {
            // Showing plays the notification sound and raises the click-consuming overlay. The map
            // and buttons underneath therefore ignore taps until the user presses OK.
            MediaPlayer mp = MediaPlayer.create(this, R.raw.notification);
            mp.start();

            findViewById(R.id.dialog_initial_instructions).setVisibility(View.VISIBLE);
            findViewById(R.id.overlayConsumeClicks).setVisibility(View.VISIBLE);
        }
        else {
            // define effect
            int slideOffsetPx = Utils.convertDpToPx(this, 50);
            // Two animation sets slide in from 50 dp away while fading in. The main-menu and magic
            // buttons use the left set and the layers button the right set. fillAfter keeps the
            // end state drawn.
            TranslateAnimation animLeftTranslate = new TranslateAnimation(-slideOffsetPx, 0, 0, 0);
            AlphaAnimation animLeftAlpha = new AlphaAnimation(0, 1);
            AnimationSet animSetLeft = new AnimationSet(true);
            animSetLeft.setInterpolator(new DecelerateInterpolator());
            animSetLeft.setDuration(500);
            animSetLeft.addAnimation(animLeftTranslate);
            animSetLeft.addAnimation(animLeftAlpha);
            animSetLeft.setFillAfter(true);

            TranslateAnimation animRightTranslate = new TranslateAnimation(slideOffsetPx, 0, 0, 0);
            AlphaAnimation animRightAlpha = new AlphaAnimation(0, 1);
            AnimationSet animSetRight = new AnimationSet(true);
            animSetRight.setInterpolator(new DecelerateInterpolator());
            animSetRight.setDuration(500);
            animSetRight.addAnimation(animRightTranslate);
            animSetRight.addAnimation(animRightAlpha);
            animSetRight.setFillAfter(true);

            // immediately make visible controls hidden so far
            findViewById(R.id.btn_show_main_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_show_layers).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_magic).setVisibility(View.VISIBLE);

            // run effect
            findViewById(R.id.btn_show_main_menu).startAnimation(animSetLeft);
            findViewById(R.id.btn_show_layers).startAnimation(animSetRight);
            findViewById(R.id.btn_magic).startAnimation(animSetLeft);

            // shrink opening instructions
            findViewById(R.id.dialog_initial_instructions).animate()
                    .scaleX(0.9f).scaleY(0.9f)
                    .alpha(0.0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(500)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "instructions closed");
                            // The instructions and overlay are hidden only after the 500 ms shrink
                            // ends. Alpha is reset so a later show starts opaque.
                            findViewById(R.id.dialog_initial_instructions).setVisibility(View.GONE);
                            findViewById(R.id.overlayConsumeClicks).setVisibility(View.GONE);

                            // set initial alpha back again (for next run)
                            findViewById(R.id.dialog_initial_instructions).setAlpha(1.0f);

                            // A brand-new user goes on to check for invitations waiting at
                            // registration. A returning user who never saw hints goes to mass
                            // invite in hint mode. Both paths end in first-run actions such as
                            // showing the user on the map.
                            if(runtime_isBrandNewUser)
                                checkIncomingInvitationOnRegistration();
                            else
                                openMassiveInvite(true);
                        }
                    });
        }
    }
    //endregion

    //endregion


    //region // ============== on change settings - just send intent

    private void rescheduleOngoingSharing() {
        // this reschedules the sharing service
        Log.i(TAG, "rescheduleOngoingSharing");
        // Tells the running sharing service, through an intent action, to reschedule after the
        // update interval changed.
        Intent intent = new Intent(this, ShareLocationService.class);
        intent.setAction(ShareLocationService.ACTION_RESCHEDULE_FOREGROUND_SERVICE);
        startService(intent);
    }
    //endregion


    //region // ============== incoming external message PING / HEREAMI
    // intentAction = 'ACTION_FCM_MESSAGE', extras.keySet() = [key_from_email, key_from_name, key_message_body, key_message_type]
    private void processPendingIntentIfAny() {
        // Only ACTION_FCM_MESSAGE is acted on, dispatched by key_message_type. A ping request
        // starts sharing, and a sharing-started notice scrolls to the sender. Both stored fields
        // are nulled afterwards whatever the action was, so a repeated onStart or init never
        // handles the same intent twice.
        Log.i(TAG,"processPendingIntentIfAny:");
        if(runtime_incoming_intent_action == null)
            return;

        //region // ============= log incoming extras
        if(runtime_incoming_intent_extras != null && runtime_incoming_intent_extras.keySet() != null)
            for (String key : runtime_incoming_intent_extras.keySet()) {
                Log.i(TAG, "==== intent / Key: " + key + ", Value: " + runtime_incoming_intent_extras.get(key));
            }
        //endregion

        if(runtime_incoming_intent_action.contentEquals(ACTION_FCM_MESSAGE)) {
            // The type is matched case-insensitively. A null or unknown type falls through, and
            // the intent is simply discarded.
            String msg_type = runtime_incoming_intent_extras.getString("key_message_type");

            if(msg_type != null && msg_type.equalsIgnoreCase("LOCATION_PING_REQUEST"))
                processIncomingIntent_LocationPingRequest();

            else if(msg_type != null && msg_type.equalsIgnoreCase("SHARING_STARTED_AFTER_PING"))
                processIncomingIntent_HereAmI();
        }

        // process intent only once, then reset
        runtime_incoming_intent_action = null;
        runtime_incoming_intent_extras = null;
    }

    private void processIncomingIntent_LocationPingRequest() {
        Log.i(TAG, "processIncomingIntent_LocationPingRequest (from: " + runtime_incoming_intent_extras.getString("key_from_email") + ")");

        // A ping request acts only while not sharing. An open drawer or layer chooser is closed
        // first, then the normal start path runs with its contact, permission, GPS and battery
        // checks.
        if (!ShareLocationService.runtime_isSharingOngoing ) {

            //region // ======================= close opened menu / layers if any
            if(drawerLayout.isDrawerOpen(GravityCompat.START))
                drawerLayout.closeDrawer(GravityCompat.START);

            if(layerChooser != null)
                layerChooser.hideLayerChooser();
            //endregion

            // just start a sharing
            startStopSharing();
        }
    }

    private void processIncomingIntent_HereAmI() {
        // Scrolling now covers an onNewIntent delivery where contacts are already loaded. Storing
        // the email makes the news callback scroll again with the fresher coordinate.
        String email = runtime_incoming_intent_extras.getString("key_from_email");
        // explicitly ask to scroll (in case that called from onNewIntent !)
        scrollToContactEmail(email);

        // scroll again after latest news are received
        runtime_hereAmI_scrollToContactEmail = email;
    }

    /**
     * Returns without scrolling when the email matches no contact or the contact has no usable
     * extra attributes. Otherwise the map animates to the last known coordinate.
     */
    private void scrollToContactEmail(String email) {
        Log.w(TAG, "scrollToContactEmail: " + email);
        Contact contact = accountManager.getContactByEmail(email);
        if(contact == null)
            return;

        ContactExtraAttributes extra = contact.getExtraAttributes();

        if(extra != null && !extra.isEmpty()) {
            mapHelper.scrollToLocation(extra.last_known_coord_latLng, true);
        }
    }

    /**
     * The banner work is posted with runOnUiThread, so this method may be called from any thread.
     * When the screen is not alive, init shows the banner later from the stored sender email.
     */
    static void static_displayPendingPingRequest_notSharing() {
        // check if activity is still active
        if(runtime_is_Created && MainActivity.self != null) {
            Log.i(TAG, "static_displayPendingPingRequest_notSharing() - app is running -> show popup");
            MainActivity.self.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    self.showHidePendingPingRequest(true);
                }
            });
        }
        else {
            Log.i(TAG, "static_displayPendingPingRequest_notSharing() - app is NOT running - ok");
            // popup will show up when the activity is initialised
        }
    }

    /**
     * Slides the banner by 5 dp and fades it over 500 ms. Hiding an already GONE banner returns
     * early, so no fade-out plays on a view the user cannot see. The sender name is set on every
     * show or hide.
     */
    private void showHidePendingPingRequest(boolean isShow) {
        Log.i(TAG, "showHidePendingPingRequest - " + (isShow ? "show" : "hide"));

        final View view = findViewById(R.id.pending_ping_request);
        if(view.getVisibility() == View.GONE && !isShow) {
            Log.i(TAG, "showHidePendingPingRequest - already hidden - skip");
            return;
        }

        ((TextView)view.findViewById(R.id.ping_sender)).setText(runtime_pendingPingRequest_fromName);

        int offsetInPx = Utils.convertDpToPx(this, 5);
        AlphaAnimation animAlpha;
        TranslateAnimation animTranslate;
        if(isShow) {
            animAlpha = new AlphaAnimation(0, 1);
            animTranslate = new TranslateAnimation(0, 0, -offsetInPx, 0);
        }
        else {
            animAlpha = new AlphaAnimation(1, 0);
            animTranslate = new TranslateAnimation(0, 0, 0, -offsetInPx);
        }
        AnimationSet animSet = new AnimationSet(true);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(500);
        animSet.addAnimation(animAlpha);
        animSet.addAnimation(animTranslate);
        animSet.setFillAfter(true);

        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // fillAfter keeps the end frame drawn. Clearing the animation and then setting
                // GONE after a hide removes the banner from layout, so it no longer catches taps.
                view.clearAnimation();

                // with clearAnimation - the view STILL will return INVISIBLE - so we must manually reset visibility here !
                if(!isShow)
                    view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if(isShow) {
            // Made visible before the animation starts; otherwise the show animation would play on
            // a GONE view and nothing would appear.
            view.setVisibility(View.VISIBLE);
        }
        view.startAnimation(animSet);
    }

    //endregion

    //region // ============== menu items cb

    private void showPreferences() {
        Log.i(TAG, "showPreferences");

        Intent intent = new Intent(this, PreferencesActivity.class);
        startActivity(intent);
    }

    /**
     * Stopping goes through a confirmation. Only OK calls internal_StopSharing; Cancel leaves the
     * service running.
     */
    private void showStopSharingDialog() {
        Log.i(TAG, "showStopSharingDialog");

        //region // ================= prepare dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        internal_StopSharing();
                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        null)
                .setMessage(R.string.confirmation_stop_sharing);
        //endregion

        AlertDialog dialog = builder.show();

        //region // ================= change dialog button styles
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // AlertDialog creates its buttons only when it is shown, so the bold style must be applied
        // after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        //endregion
    }

    /**
     * Order matters: the service is told to stop, AccountManager records the stop, then the UI is
     * reset. The temporary line is removed, the start image restored and both panels collapsed.
     * The own tab is marked offline at once instead of waiting for the next news response.
     */
    private void internal_StopSharing() {

        //region // ================= request to stop the foreground service
        Intent intent = new Intent(this, ShareLocationService.class);
        intent.setAction(ShareLocationService.ACTION_STOP_FOREGROUND_SERVICE);
        startService(intent);
        //endregion

        //region // ================= inform that sharing is stopped
        accountManager.informSharingStopped();
        //endregion

        //region // ================= update UI back
        // clear temporary line between last point and current position
        mapHelper.setTemporaryLineStart(null);

        setStartStopImage(false);
        // just compress dialogs
        setViewHeightDP(R.id.sharing_location_starting, 1);
        setViewHeightDP(R.id.my_track_stats, 1);

        // disable sharing on MyQuickContacts instantly
        View myQuickContact = findViewById(R.id.container_quick_contacts).findViewWithTag(-1);
        // Tag -1 marks the user's own quick-contact tab, which rePopulateQuickContacts creates
        // first.
        applyQuicktabStatus(myQuickContact, false, false, Contact.OnlineStatus.OFFLINE);
        //endregion
    }

    /**
     * Swaps the button image and sets its tint. Integer.toHexString of a colour whose alpha byte
     * is ff gives eight digits; for example 0xff00bb00 becomes ff00bb00, so parseColor receives
     * #ff00bb00 in #AARRGGBB form.
     */
    private void setStartStopImage(boolean isStopBecomesActive) {
        ImageView imgBtnStartStop = findViewById(R.id.btn_start_stop_sharing);
        imgBtnStartStop.setImageResource(isStopBecomesActive ? R.drawable.stop_sharing : R.drawable.start_sharing);
        int color = isStopBecomesActive ? 0xffff4444 : 0xff00bb00;
        imgBtnStartStop.setImageTintList(ColorStateList.valueOf(Color.parseColor("#" + Integer.toHexString(color))));
    }

    /**
     * For TRACK and TAIL, any previous track is reset before the service starts, so the first new
     * point begins a fresh line. TRACK also resets its stats panel.
     */
    private void internal_StartSharing(ShareLocationService.SharingMode sharingMode) {

        // update start/stop button to the stop PICTURE
        setStartStopImage(true);
        showHidePendingPingRequest(false);

        //region // ================= init TRACK for TRACK and TAIL modes
        if(sharingMode == ShareLocationService.SharingMode.TRACK) {

            // be sure to clean up previous tracks if any
            accountManager.initMyTrack();

            mapHelper.updateMyOngoingTrackStats(true);
        }
        else if(sharingMode == ShareLocationService.SharingMode.TAIL) {

            // be sure to clean up previous tracks if any
            accountManager.initMyTrack();
        }
        //endregion

        Intent intent = new Intent(this, ShareLocationService.class);
        intent.setAction(ShareLocationService.ACTION_START_FOREGROUND_SERVICE);
        // The mode is stored on the service's static field before sharingStartedShowControls runs,
        // because that method reads it to choose which panel to expand.
        ShareLocationService.runtime_sharingMode = sharingMode;

        sharingStartedShowControls();

        // From API 26 a service meant to run in the foreground is started with
        // startForegroundService; older versions use startService.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);


        // show my status online until first update comes in
        View myQuickContact = findViewById(R.id.container_quick_contacts).findViewWithTag(-1);
        // The own tab shows online at once. rePopulateQuickContacts derives it from the service
        // flag the next time the tabs are rebuilt.
        applyQuicktabStatus(myQuickContact, false, false, Contact.OnlineStatus.ONLINE);
    }

    /**
     * The bottom sheet reports the mode the user picked, and sharing starts with it.
     */
    @Override
    public void onBottomSheetButtonClicked(ShareLocationService.SharingMode sharingMode) {
        internal_StartSharing(sharingMode);
    }
    @Override
    public void onWantChangeSettingsButtonClicked() {
        // The flag makes the next onStart refresh the open sheet with the changed settings.
        runtime_isChooseSharingModeAwaitsSettingsChange = true;
        showPreferences();
    }

    /**
     * Stopping goes through a confirmation. Starting checks, in order: at least one contact,
     * fine-location permission, GPS enabled, and a battery-optimisation exemption. Each failed
     * check shows its own prompt and returns. The wish flag is set before the permission and GPS
     * checks so their callbacks can retry, and cleared once all checks pass; then the sharing-mode
     * sheet opens.
     */
    private void startStopSharing()
    {
        // enable automatic transitions further
        ((ViewGroup)findViewById(R.id.root)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        if (ShareLocationService.runtime_isSharingOngoing) { // stopping of sharing
            showStopSharingDialog();
        }
        else { // start sharing

            // check if sharing is possible
            if(accountManager.getContactsCount() == 0) {
                // With no contacts, the dialog offers the invite dialog instead. The wish flag is
                // not set, so no later callback restarts sharing.
                showNoContactsYetDialog();
                return;
            }

            runtime_isUserWantsToStartSharing = true;

            //region // ================= if permission is denied
            if(!permissionUtils.checkPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionUtils.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, false);
                return;
            }
            //endregion

            //region // ================= ask the user to enable GPS if it is disabled
            if (!mapHelper.isGpsEnabled(MainActivity.this)) {
                mapHelper.showGpsEnableDialog(MainActivity.this);
                return;
            }
            //endregion

            String packageName = getPackageName();

            //region // ==================== check white list for app and make sharing only if white listed !
            PowerManager powerManager = getSystemService(PowerManager.class);
            boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);

            // Without the exemption, the system request screen opens and sharing does not start on
            // this call.
            if(!isIgnoringBatteryOptimizations) {
                Log.w(TAG,  "isIgnoringBatteryOptimizations = false -> ask to set !");
                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
                return;
            }

            runtime_isUserWantsToStartSharing = false;

            // restore last known location
            // it will slide later when will be populated with actual value
            mapHelper.scrollToMyLastLocation(true);

            // request additional scrollTo my current location
            mapHelper.requestOnceScrollToMyLocationWhenObtained();
            //endregion

            runtime_bottomSheetDialog = new ChooseSharingModeBottomSheetDialog();
            // A new sheet is created for each start, and kept in runtime_bottomSheetDialog so
            // onStart can refresh it after preferences.
            runtime_bottomSheetDialog.show(getSupportFragmentManager(), "tag_1");
        }
    }
    //endregion

    //region // ================== NO CONTACTS YET DIALOG ==================
    private void showNoContactsYetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_no_contacts_yet);
        builder.setPositiveButton(R.string.invite_more_contacts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showInviteDialog();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // The positive button is styled after show(), when it exists.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }
    //endregion

    //region // ========================  show me on map ========================
    private void showMeOnMap() {
        // With the permission, the GPS prompt appears if GPS is off, but the map still scrolls to
        // the last known location. Without it, only the permission request is made, and
        // onPermissionGranted continues later.
        if(permissionUtils.checkPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if( !mapHelper.isGpsEnabled(MainActivity.this))
                mapHelper.showGpsEnableDialog(MainActivity.this);

            mapHelper.scrollToMyLastLocation(true);
        }
        else
            permissionUtils.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, false);

    }
    //endregion

    //region // ======================== markers z-index


    private void bringToFrontMainMarker() {
        // A selection of -1 (own tab) gives the user's marker the main z-index. Otherwise the
        // selected contact's marker gets it, and the user and every other activated contact get
        // the contact z-index, so the selected marker draws on top.
        mapHelper.setMyMarkerZIndex(runtime_currentSelectedContactId == -1 ?
                Consts.ZIndexOnMap.MAIN_MARKER.getValue() : Consts.ZIndexOnMap.CONTACT_MARKER.getValue() );

        for (Contact contact : accountManager.getContacts()) {
            if (contact.getType() != Contact.C_CONTACT_TYPE_CONTACT)
                continue;

            contact.setMarkerZIndex(contact.getId() == runtime_currentSelectedContactId ?
                    Consts.ZIndexOnMap.MAIN_MARKER.getValue() : Consts.ZIndexOnMap.CONTACT_MARKER.getValue() );
        }
    }

    //endregion


    //region // ================== GET LATEST NEWS ==============================
    enum GetLatestNewsRequestImportance {
        /**
         * The single level tells getLatestNewsFromServer to record the request for onStart when
         * the screen is stopped, rather than drop it.
         */
        IMPORTANCE_2_POSTPONE_TILL_UI_STARTED  // in case Activity is not started at a moment - request is postponed till onStart()
    }
    /**
     * True from the start of a request until its callback runs. A second request started meanwhile
     * is skipped entirely, so at most one request is in flight.
     */
    private boolean runtime_isCheckingNewsOngoing;
    private boolean runtime_isForce_GetLatestNews_onStart;

    /**
     * Guards run in order: no request for a closed screen, none while one is in flight, and a
     * stopped screen only records a postponement. The callback ingests the response, then shows
     * the forced-update dialog or posts the next poll, and finally runs the stored scroll and
     * order actions.
     */
    synchronized void getLatestNewsFromServer(boolean isSilent, final GetLatestNewsRequestImportance importance) {

        if(!runtime_is_Created) {
            // do not start any request in the already destroyed activity
            return;
        }

        if(runtime_isCheckingNewsOngoing) {
            Log.w(TAG, "getLatestNewsFromServer - still ongoing - full skip !");
            return;
        }

        //region // ======================== if activity is stopped - no need in processing as UI is not visible
        if(!runtime_is_Started) {
            if(importance == GetLatestNewsRequestImportance.IMPORTANCE_2_POSTPONE_TILL_UI_STARTED) {
                Log.i(TAG, "getLatestNewsFromServer - activity stopped - postponed to refresh with onStart() !");
                runtime_isForce_GetLatestNews_onStart = true;
            }
            return;
        }
        //endregion

        runtime_isCheckingNewsOngoing = true;
        // A request that actually starts also satisfies any earlier postponement, so onStart will
        // not send a duplicate.
        runtime_isForce_GetLatestNews_onStart = false; // clear any postponed tasks

        Log.i(TAG, "getLatestNewsFromServer...");

        ParameterisedRunnable callBack = new ParameterisedRunnable(this) {
            @Override
            public void processResults(boolean isSuccess, String serverResponseText) {
                // On failure or after closure nothing is ingested, but the rest of the callback
                // still runs, so polling continues when the instance is still current.
                if(isSuccess && runtime_is_Created) {
                    ingestLatestNewsFromServer(serverResponseText);
                }

                // A forced update shows a blocking dialog and posts no next run, which ends the
                // polling loop.
                if(accountManager.isNewAppVersion_Forced()) {
                    showNeedUpdateDialog();
                }
                else {
                    // notify that new version is available
                    if(accountManager.runtime_isNewVersionAvailable)
                        notifyNewAppVersionAvailable();

                    int intervalMsec;
                    // With some contact online, the delay is C_CHECK_NEW_INTERVAL1_sec × 1000 ms;
                    // otherwise C_CHECK_NEW_INTERVAL2_sec × 1000 ms. The online flag was just
                    // refreshed by the redraw during ingestion, so the choice reflects this
                    // response.
                    if(runtime_lastKnown_isSomeContactOnline)
                        intervalMsec = Consts.C_CHECK_NEW_INTERVAL1_sec * 1000; // check more often while some contact is online
                    else
                        intervalMsec = Consts.C_CHECK_NEW_INTERVAL2_sec * 1000; // check rarely if no contacts online

                    Log.i(TAG, "getLatestNewsFromServer - schedule next check in " + intervalMsec / 1000 + " seconds");

                    // Each completed request posts one more run. clearMeBeforeClosure removes the
                    // pending runnable when the activity closes, and an activity cleared while
                    // this request ran posts none.
                    if(self == MainActivity.this)
                        handler_autoCheckLatestNews.postDelayed(runnable_autoCheckLatestNews, intervalMsec);
                }

                // close progress
                runtime_isCheckingNewsOngoing = false;

                //region // ======================== DELAYED ADDITIONAL ACTIONS !
                // scroll to contact as it was requested from any previous time
                if(runtime_hereAmI_scrollToContactEmail != null) {
                    // The scroll runs after ingestion so it uses the coordinate from this
                    // response, then the request is dropped.
                    Log.i(TAG, "getLatestNewsFromServer -> scroll to email requested");
                    scrollToContactEmail(runtime_hereAmI_scrollToContactEmail);
                    runtime_hereAmI_scrollToContactEmail = null;
                }

                // A manager cleared with its activity while this request ran has no views left.
                if(MainActivity.this.orderDeliveryManager != null && self == MainActivity.this)
                    MainActivity.this.orderDeliveryManager.showRemainingOrders();
                //endregion
            }
        };

        // AccountManager sends the request and later calls callBack.processResults with its
        // success flag and text.
        accountManager.getLatestNewsFromServer(isSilent, callBack);
    }

    // handle delayed runs
    private Handler handler_autoCheckLatestNews = new Handler(Looper.getMainLooper());
    /**
     * Each run starts another request. The handler is bound to the main looper, so runs happen on
     * the UI thread, and clearMeBeforeClosure removes any pending run.
     */
    private Runnable runnable_autoCheckLatestNews = new Runnable() {
        @Override
        public void run() {
            getLatestNewsFromServer(false, GetLatestNewsRequestImportance.IMPORTANCE_2_POSTPONE_TILL_UI_STARTED);
        }
    };



    //region INGEST LATEST NEWS FROM SERVER
    private void ingestLatestNewsFromServer(String input) {

        // AccountManager returns true when the contact list changed; only then are the lists
        // rebuilt and the bubble shown. Status, markers and rulers are redrawn after every
        // ingested response.
        if(accountManager.ingestLatestNewsFromServer(input)) {
            notifyMyContactsListChangedBubble(true); // show notification bubble only here
        }

        redrawContactsOnlineStatusAndLocation();

        rebuildRulersFromContactsToMe();
    }
    //endregion

    //endregion

    //region // contactImgActionClickListener


    private void contactImgActionClickListener(View v) {
        // The Contact comes from the clicked view's tag. Its type picks the accept/decline popup,
        // the confirmed-contact menu or the outgoing-invitation dialog; any other type does
        // nothing.
        final Contact contact = (Contact)v.getTag();
        Log.i(TAG, "contactImgActionClickListener: " + contact.getEmail());

        // CONTACT MENU ITEM: AWAITING ME MENU
        ///////////////////////////////////////

        //region // show accept/decline menu for "Awaiting Me" contact
        if (contact.getType() == Contact.C_CONTACT_TYPE_AWAITING_ME) {

            PopupMenu popup = new PopupMenu(this, v, Gravity.START);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_contact_awaiting_me, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.item_contact_awaiting_me_accept) {
                        // accept confirmation
                        showDialogIncomingInvitationAction(contact, true);
                        return true;
                    } else if (item.getItemId() == R.id.item_contact_awaiting_me_decline) {
                        // decline confirmation
                        showDialogIncomingInvitationAction(contact, false);
                        return true;
                    }

                    return false;
                }
            });

            MenuItem item;
            item = popup.getMenu().getItem(0);
            // Titles are recoloured by position 0 and 1, so the item order in the menu resource
            // decides which colour each action gets. The click handler itself matches by id.
            item.setTitle(Html.fromHtml("<font color='#289628'>"+item.getTitle()+"</font>"));
            item = popup.getMenu().getItem(1);
            item.setTitle(Html.fromHtml("<font color='#ff5050'>"+item.getTitle()+"</font>"));

            popup.show();
        }
        //endregion

        // CONTACT MENU ITEM: CONFIRMED ACTIVATED CONTACT
        /////////////////////////////////////////////////
        //region // context menu for sharing mode & removal confirmed and activated contact
        else if (contact.getType() == Contact.C_CONTACT_TYPE_CONTACT) {
            showMenuForConfirmedContact(v, contact);
        }
        //endregion

        // CONTACT MENU ITEM: MY OUTGOING INVITATION
        //////////////////////////////////////////
        else if (contact.getType() == Contact.C_CONTACT_TYPE_MY_AWAITING)
            showDialogOutgoingInvitationAction(contact);
    }

    /**
     * The first item's caption follows the current state: sharing on shows the turn-off text,
     * sharing off shows the turn-on text. The second item is recoloured by position.
     */
    private void showMenuForConfirmedContact(View v, Contact contact) {
        PopupMenu popup = new PopupMenu(this, v, Gravity.START);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_contact_confirmed, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.item_contact_confirmed_switch_sharing) {
                    // SWITCH SHARING
                    showDialogContactSwitchSharing(contact);
                    return true;
                } else if (item.getItemId() == R.id.item_contact_confirmed_remove) {
                    // REMOVE CONTACT CONFIRMED
                    showDialogContactRemove(contact);
                    return true;
                }
                return false;
            }
        });

        // initialise menu captions
        int captionStringID = contact.getSharingEnabled() ?
                R.string.item_contact_confirmed_sharing_off :
                R.string.item_contact_confirmed_sharing_on;
        popup.getMenu().getItem(0).setTitle(getString(captionStringID));
        MenuItem item = popup.getMenu().getItem(1);
        item.setTitle(Html.fromHtml("<font color='#ff5050'>"+item.getTitle()+"</font>"));


        popup.show();
    }

    //region // REMOVE CONTACT CONFIRMED
    private void showDialogContactRemove(final Contact contact) {
        // Bracketed text in the string is coloured by the lazy bracket regex before the
        // placeholders are filled, so brackets inside a name or email stay plain. For example, a
        // resource reading "Remove [%1%]?" shows the contact's name coloured.
        Log.i(TAG, "showDialogContactRemove - " + contact.getEmail());

        //region // ======================= prepare dialog

        // prep texts + [red] tags
        String txt = getString(R.string.item_contact_confirmed_remove_confirm)
                .replaceAll("\\[(.+?)]", "<font color=#ff5050>$1</font>")
                .replace("%1%", contact.getName())
                .replace("%2%", contact.getEmail());

        ConfirmActionProcessDialog dialogWithProcess = new ConfirmActionProcessDialog(this, txt);

        //endregion

        ParameterisedRunnable callBack = new ParameterisedRunnable(this) {
            @Override
            public void processResults(boolean isSuccess, String serverResponseText) {
                // A refused request leaves the contact as it is.
                if (!isSuccess)
                    return;

                // Only after the server accepts is the contact removed from the map, from
                // AccountManager and from both lists.
                contact.cleanup_from_UI(true);
                accountManager.removeContact(contact, true);
                contactsAdapter.fullRebuild();
                rePopulateQuickContacts();
            }
        };

        // make actual request and set all params
        String url = Consts.getURL_ManageInvitation();
        // The email is URL-encoded so characters such as + or & do not break the form body.
        String params = "act=remove_contact&email=" + ServerResponse.util_UrlEncode(contact.getEmail());

        dialogWithProcess.setParams(url, params, callBack);
    }
    //endregion

    //region // SWITCH SHARING CONTACT CONFIRMED
    private void showDialogContactSwitchSharing(final Contact contact) {
        Log.i(TAG, "showDialogContactSwitchSharing - " + contact.getEmail());

        //region // ======================= prepare dialog
        final boolean isEnable = !contact.getSharingEnabled();

        // The requested state is the opposite of the current one. It is applied locally and the
        // list saved only after the server accepts, so a refusal leaves the local state unchanged.
        String txt = getString(isEnable ? R.string.item_contact_confirmed_sharing_on_confirm : R.string.item_contact_confirmed_sharing_off_confirm)
                .replace("%1%", contact.getName());

        ConfirmActionProcessDialog dialogWithProcess = new ConfirmActionProcessDialog(this, txt);
        //endregion

        ParameterisedRunnable callBack = new ParameterisedRunnable(this) {
            @Override
            public void processResults(boolean isSuccess, String serverResponseText) {
                if (!isSuccess)
                    return;

                contact.setSharingEnabled(isEnable);
                contactsAdapter.fullRebuild();
                rePopulateQuickContacts();
                accountManager.saveContactsList();
            }
        };

        // make actual request and set all params
        String url = Consts.getURL_LocationSharing();
        String params = "act=switch_sharing&value=" + (isEnable ? "on" : "off") + "&"
                + "email=" + ServerResponse.util_UrlEncode(contact.getEmail());

        dialogWithProcess.setParams(url, params, callBack);
    }
    //endregion

    //region // ACCEPT / DECLINE INCOMING INVITATION
    private void showDialogIncomingInvitationAction(final Contact contact, final boolean isAccept) {
        // Placeholders are filled before the bracket rule here, so the bracketed part, with any
        // name or email placed inside it, takes the accept or decline colour.
        Log.i(TAG, "showDialogIncomingInvitationAction - " + contact.getEmail());

        // prep texts + colored [tags]
        String txt = getString(isAccept ? R.string.confirmation_incoming_invitation_accept : R.string.confirmation_incoming_invitation_decline)
                .replace("%1%", contact.getName())
                .replace("%2%", contact.getEmail())
                .replaceAll("\\[(.+?)]", "<font color='" + (isAccept ? "#289628" : "#ff5050") + "'>$1</font>");

        ConfirmActionProcessDialog dialogWithProcess = new ConfirmActionProcessDialog(this, txt);

        ParameterisedRunnable callBack = new ParameterisedRunnable(this) {
            @Override
            public void processResults(boolean isSuccess, String serverResponseText) {
                // A refused answer carries no contact data, and the invitation stays.
                if (!isSuccess)
                    return;

                // Accepting replaces the local awaiting entry with the contact data parsed from
                // the server response; declining only removes it. Accepting also rebuilds the tabs
                // and fetches news to load the new contact's location.
                if(isAccept) {
                    // replace awaiting contact with the confirmed one received from server
                    accountManager.removeContact(contact, false);
                    accountManager.ingestSingleContactData(serverResponseText);
                }
                else {
                    accountManager.removeContact(contact, true);
                }

                contactsAdapter.fullRebuild();

                if(isAccept) {
                    rePopulateQuickContacts();
                    getLatestNewsFromServer(false, GetLatestNewsRequestImportance.IMPORTANCE_2_POSTPONE_TILL_UI_STARTED);
                }
            }
        };

        // make actual request and set all params
        String url = Consts.getURL_ManageInvitation();
        String params = "act=" + (isAccept ? "accept_incoming" : "reject_incoming") + "&"
                + "email=" + ServerResponse.util_UrlEncode(contact.getEmail());

        dialogWithProcess.setParams(url, params, callBack);
    }
    //endregion

    //region // CANCEL MY OUTGOING INVITATION
    private void showDialogOutgoingInvitationAction(final Contact contact) {
        Log.i(TAG, "showDialogOutgoingInvitationAction - " + contact.getEmail());

        // declined invitation is simply removed locally
        if(contact.getDeclined()) {
            // A declined outgoing invitation is removed locally at once, with no confirmation and
            // no server request.
            accountManager.removeContact(contact, true);
            contactsAdapter.fullRebuild();
            Log.i(TAG, "showDialogOutgoingInvitationAction - no need to contact server for declined invitation");
            return;
        }

        String txt = getString(R.string.confirmation_delete_my_invitation).replace("%1%", contact.getEmail());

        ConfirmActionProcessDialog dialogWithProcess = new ConfirmActionProcessDialog(this, txt);

        ParameterisedRunnable callBack = new ParameterisedRunnable(this) {
            @Override
            public void processResults(boolean isSuccess, String serverResponseText) {
                if (!isSuccess)
                    return;

                accountManager.removeContact(contact, true);
                contactsAdapter.fullRebuild();
            }
        };

        // make actual request and set all params
        String url = Consts.getURL_ManageInvitation();
        String params = "act=cancel_outgoing&email=" + ServerResponse.util_UrlEncode(contact.getEmail());

        dialogWithProcess.setParams(url, params, callBack);
    }
    //endregion

    //region // MAIN MENU
    ///////////////
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Handle navigation view item clicks here.
        switch (item.getItemId())
        {
            case R.id.menu_item_profile:
                showMyProfile();
                break;
            case R.id.menu_item_contact_us:
                Utils.emailUs(this);
                break;
            case R.id.menu_item_contacts:
                drawerLayout.closeDrawers();
                // Drawers close first. After 500 ms the contacts button is clicked, so its drawer
                // swap runs with the menu already closed.
                Utils.utl_runOnMainThread(this, 500, new Runnable() {
                    @Override
                    public void run() {
                        // simulate clicking on contact book button
                        findViewById(R.id.btn_show_contacts).performClick();
                    }
                });
                break;
            case R.id.menu_item_settings:
                showPreferences();
                break;
            case R.id.menu_item_signout:
                showSignOutDialog();
                break;
            case R.id.menu_item_new_version:
            // Both items open the app-market link that Utils builds for this app.
            case R.id.menu_item_app_review:
                String appmarket_link = Utils.getAppMarketLink(this);
                Utils.startActivity(this, new Intent(Intent.ACTION_VIEW, Uri.parse(appmarket_link)));
                break;
            case R.id.menu_item_public_sharing:
                gotoPublicSharingScreen();
                break;
            case R.id.menu_item_web_ui:
                openWebUI();
                break;
            case R.id.menu_item_privacy_policy:
                Utils.openUrl(this, "https://app-vendor.example/privacy_policy.html");
                break;
        }

        return true;
    }
    //endregion

    private void gotoPublicSharingScreen() {
        Log.i(TAG, "gotoPublicSharingScreen");
        Intent intent = new Intent(this, PublicSharingActivity.class);
        startActivity(intent);
    }
    /**
     * The hint text taken from the layout gets bold markers and line breaks converted to HTML. The
     * dialog then offers to open or share the web map address.
     */
    private void openWebUI() {
        Log.i(TAG, "show Web UI hints");

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_web_ui_hints, null);
        TextView txt = dialogLayout.findViewById(R.id.text1);

        txt.setText(Html.fromHtml(txt.getText().toString()
                .replaceAll("@(.+)@", "<b>$1</b>")
                .replace("\n", "<br>")));

        //region // ================= prepare dialog
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogLayout).create();
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.open), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.openUrl(MainActivity.this, "https://app-vendor.example/map");
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.share), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.shareSimpleText(MainActivity.this, "https://app-vendor.example/map");
            }
        });
        //endregion

        dialog.show();

        //region // ================= change dialog button styles
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        //endregion
    }



    private void showSignOutDialog() {
        Log.i(TAG, "showSignOutDialog");

        // While sharing runs, choosing sign-out opens the stop dialog instead, so the user has to
        // stop sharing before signing out.
        if (ShareLocationService.runtime_isSharingOngoing) {
            showStopSharingDialog();
            return;
        }

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_sign_out, null);
        TextView txt = dialogLayout.findViewById(R.id.txtMessage);
        String text = txt.getText().toString();
        text = text.replaceAll("@(.+)@", "<b>$1</b>").replace("\n", "<br>");
        txt.setText(Html.fromHtml(text));

        //region // ================= prepare dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.menu_main_sign_out));
        builder.setView(dialogLayout);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doSignOut();
            }
        });
        //endregion

        AlertDialog dialog = builder.create();
        dialog.show();

        //region // ================= change dialog button styles
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        //endregion
    }

    /**
     * Clears the account, the static selection and ruler state, pending orders and the pending
     * ping and scroll requests. It then opens the welcome screen with CLEAR_TOP and NEW_TASK and
     * finishes this screen.
     */
    private void doSignOut() {

        accountManager.signOut();
        clearStaticFields();
        OrderDeliveryManager.clearPendingListOnSignOut(this);

        //region // ================== reset pending PING and scroll requests
        runtime_pendingPingRequest_fromName = null;
        runtime_pendingPingRequest_fromEmail = null;
        runtime_hereAmI_scrollToContactEmail = null;
        //endregion

        //region // ======================= re-show WelcomeActivity
        Intent intent = new Intent(this, WelcomeActivity.class);
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        intent.addFlags(flags);
        //endregion

        startActivity(intent);
        finish();
    }

    private void showMyProfile() {
        Log.i(TAG, "showMyProfile");

        Intent intent = new Intent(this, MyProfileActivity.class);
        startActivity(intent);
    }

    private void acceptUpdatedProfile() {
        runtime_isMyProfileUpdated = false;

        // apply just modified data
        final View header = navigationViewMain.getHeaderView(0);
        ((TextView) header.findViewById(R.id.accountName)).setText(accountManager.getAccountName());

        // set cached icon
        RoundedImageView accountIcon = header.findViewById(R.id.accountIcon);
        Bitmap bitmap = Utils.getBitmapFromLocalFile(this, Consts.C_MY_AVATAR_FILENAME);
        accountIcon.setImageBitmap(bitmap);

        // set self quick-contact icon from MY ICON CACHE
        LinearLayout container_quickContacts = findViewById(R.id.container_quick_contacts);
        // Tag -1 finds the own tab, which exists once init has populated the quick contacts. The
        // same cached bitmap is reused for header and tab.
        View myQuickContact = container_quickContacts.findViewWithTag(-1);
        RoundedImageView myAvatarImageView = myQuickContact.findViewById(R.id.imgIcon);
        myAvatarImageView.setImageBitmap(bitmap);

        mapHelper.repositionMyMarker(true);

    }

    /**
     * Toggles by current visibility, where GONE means show. Showing slides up 5 dp into place
     * while fading in over 400 ms; hiding does the reverse and sets GONE when it ends, as the
     * banner does.
     */
    private void showHideMagicButtons() {
        View container = findViewById(R.id.container_magic_actions);

        boolean isShow;
        if(container.getVisibility() == View.GONE)
            isShow = true;
        else
            isShow = false;


        int offsetInPx = Utils.convertDpToPx(this, 5);
        AlphaAnimation animAlpha;
        TranslateAnimation animTranslate;
        if(isShow) {
            animAlpha = new AlphaAnimation(0, 1);
            animTranslate = new TranslateAnimation(0, 0, offsetInPx, 0);
        }
        else {
            animAlpha = new AlphaAnimation(1, 0);
            animTranslate = new TranslateAnimation(0, 0, 0, offsetInPx);
        }
        AnimationSet animSet = new AnimationSet(true);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(400);
        animSet.addAnimation(animAlpha);
        animSet.addAnimation(animTranslate);
        animSet.setFillAfter(true);

        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                container.clearAnimation();

                // with clearAnimation - the view STILL will return INVISIBLE - so we must manually reset visibility here !
                if(!isShow)
                    container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if(isShow) {
            container.setVisibility(View.VISIBLE);
        }
        container.startAnimation(animSet);
    }

    /**
     * Needs a contact selected through the tabs or a marker. With -1 or an unknown id, no dialog
     * is shown.
     */
    private void showPingSelectedContactDialog() {
        Log.i(TAG, "showPingSelectedContactDialog: id = " + runtime_currentSelectedContactId);

        Contact contact = accountManager.getContactByID(runtime_currentSelectedContactId);
        if(contact == null)
            return;

        String txt = getString(R.string.contact_action_ping_descr).replace("%1%", contact.getName());

        ConfirmActionProcessDialog dialogWithProcess = new ConfirmActionProcessDialog(this, R.string.contact_action_ping, txt, R.string.send);

        // prepare result
        ParameterisedRunnable callBack = new ParameterisedRunnable(this) {
            @Override
            public void processResults(boolean isSuccess, String serverResponseText) {
                // Success needs no further handling here. Of the failures, only a response exactly
                // equal to the upgrade marker gets a specific error toast.
                if (isSuccess)
                    return;

                //region // ============ handle msg_ping_recipient_needs_to_upgrade error response
                if(serverResponseText.equalsIgnoreCase("[MSG=msg_ping_recipient_needs_to_upgrade];")) {
                    String errorMessage = getString(R.string.msg_ping_recipient_needs_to_upgrade);
                    Log.makeToastError(MainActivity.this, errorMessage);
                    return;
                }
                //endregion
            }
        };

        // make actual request and set all params
        String url = Consts.getURL_LocationSharing();
        String params = "act=ping&email=" + ServerResponse.util_UrlEncode(contact.getEmail());

        dialogWithProcess.setParams(url, params, callBack);
    }

    //endregion

    //region // ======================== POSTCARD ========================

    private void gotoPostcardScreen() {
        Log.i(TAG, "gotoPostcardScreen");

        ((ViewGroup)findViewById(R.id.root)).getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);

        // CHANGING transitions are turned off again before leaving this screen; startStopSharing
        // is what turns them on.
        Intent intent = new Intent(this, PostcardActivity.class);

        // pass current map type directly
        intent.putExtra("mapType", mapHelper.getMap().getMapType());

        startActivity(intent);
    }

    //endregion



    // ======================== sharing rulers ========================

    private void showHideRulers() {
        // Flips the ruler flag and tints the button with the theme's main colour while rulers are
        // on; a null tint list restores the default.
        runtime_isShowRulers = !runtime_isShowRulers;

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.color_palette_main, typedValue, true);
        String color_palette_main = typedValue.coerceToString().toString();
        ((ImageView)findViewById(R.id.btn_ruler)).setImageTintList(
                runtime_isShowRulers ? ColorStateList.valueOf(Color.parseColor(color_palette_main)) : null);

        //region // MAP PREP RULER HEIGHT
        View bottom_container = findViewById(R.id.bottom_container);
        // Measured once, on the first toggle, while rulers are still hidden. Later toggles add 15
        // dp to this base; for example a 120 px base plus a 45 px increase gives 165 px with
        // rulers.
        if(bottom_container_base_height == 0)
            bottom_container_base_height = bottom_container.getHeight();
        int bottomPx = bottom_container_base_height;
        int rulerSizeIncreasePx = Utils.convertDpToPx(this, 15);
        if(runtime_isShowRulers)
            bottomPx += rulerSizeIncreasePx;
        //endregion

        // rebuild rules
        if(runtime_isShowRulers)
            rebuildRulersFromContactsToMe();

        // resize bottom container to fit the rulers
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bottom_container.getLayoutParams();
        // The container is resized to fit the ruler row, and the map's bottom padding grows by the
        // same amount so its controls stay visible.
        params.height = bottomPx;
        bottom_container.setLayoutParams(params);

        // shift map controls and attribution above the rulers
        mapHelper.getMap().setPadding(0, 0, 0, !runtime_isShowRulers ? 0 : rulerSizeIncreasePx);

        //region REMAP QUICK CONTACTS

        LinearLayout container_quickContacts = findViewById(R.id.container_quick_contacts);

        // MY OWN RULER
        View rulerMySelfContact = container_quickContacts.findViewWithTag(-1);
        // The own tab's ruler is always blank; it only follows visibility so the tab row stays
        // aligned.
        if(rulerMySelfContact != null) {
            TextView txtRuler = rulerMySelfContact.findViewById(R.id.txtRuler);
            txtRuler.setVisibility(runtime_isShowRulers ? View.VISIBLE : View.GONE);
        }


        // rulers for all activated contacts
        for (Contact contact : accountManager.getContacts()) {
            if (contact.getType() != Contact.C_CONTACT_TYPE_CONTACT)
                continue;

            View rulerContact = container_quickContacts.findViewWithTag(contact.getId());
            if (rulerContact == null)
                continue;
            rulerContact.findViewById(R.id.txtRuler).setVisibility(runtime_isShowRulers ? View.VISIBLE : View.GONE);

            // when hiding rulers - redraw them to remove from map
            if(!runtime_isShowRulers) {
                contact.redrawRulerToMe(mapHelper.getMap());
            }
        }

        // Invite button
        View btnInvite = container_quickContacts.findViewWithTag(-2);
        // Tag -2 is the invite tab, present only while at most one activated contact exists, hence
        // the null check.
        if(btnInvite != null) {
            TextView txtRuler = btnInvite.findViewById(R.id.txtRuler);
            txtRuler.setVisibility(runtime_isShowRulers ? View.VISIBLE : View.GONE);
        }

        //endregion
    }


    /**
     * Ignored after closure. TRACK points update the drawn track, the temporary line and the
     * stats. TAIL points update the tail and the temporary line. Plain location changes draw
     * nothing. If the screen was stopped, the map is also moved to the reported location.
     */
    @Override
    public void processEventNotification(INotifyOnEvent.EventType eventType, Location location) {
        Log.i(TAG, "processEventNotification (" + eventType.toString() + ")");
        if(!runtime_is_Created)
            return;

        // reposition to the latest location if the event came while activity was stopped
        boolean needRepositionToMyCurrentLocation = !runtime_is_Started;

        if(eventType == INotifyOnEvent.EventType.SHARING_MY_LOCATION_CHANGED) {
            // nothing to visualise here
        }
        else if(eventType == INotifyOnEvent.EventType.SHARING_MY_TRACK_NEW_POINT_ADDED) {

            Track ongoingTrack = accountManager.getMyOngoingTrack();

            // visualize latest recorded point of the track
            ongoingTrack.visualizeLatestRecordedPoint_Track();

            // temporary line connecting the last recorded point with the moving marker
            mapHelper.setTemporaryLineStart(ongoingTrack.getLastPoint());

            // only redraw with metric params
            mapHelper.updateMyOngoingTrackStats(false);
        }
        else if(eventType == INotifyOnEvent.EventType.SHARING_MY_TAIL_NEW_POINT_ADDED) {

            Track ongoingTrack = accountManager.getMyOngoingTrack();

            // visualize latest recorded point of the tail
            ongoingTrack.visualizeLatestRecordedPoint_Tail();

            mapHelper.setTemporaryLineStart(ongoingTrack.getLastPoint());
        }

        if(needRepositionToMyCurrentLocation) {
            Log.i(TAG, "processEventNotification: reposition to latest location");

            mapHelper.onMyLocationChange(location);
            mapHelper.scrollToMyLastLocation(false);
        }

    }


    // ================================================================================================
    // ========= DRAWER
    // ================================================================================================

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // When the contacts view is the attached drawer, closing it detaches that view and
        // re-attaches the main menu, restoring the state from onCreate.
        Log.i(TAG, "onDrawerClosed");

        // close DRAWER CONTACTS and restore MAIN MENU
        if(navigationViewContacts.getParent() == drawerLayout) {

            // exit back to main menu
            Log.i(TAG, "restore main drawer");
            drawerLayout.removeView(navigationViewContacts);
            drawerLayout.addView(navigationViewMain);
            return;
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    private void showDrawerContacts() {

        // Opening the contacts drawer hides the bubble and the rotating icon, since the user is
        // now looking at the list.
        showBubble(false);

        drawerLayout.openDrawer(navigationViewContacts);
    }

    // ================================================================================================
    // ============= MAP ========================= MAP ====================== MAP ======== MAP ========
    // ================================================================================================

    // Called once the map is ready: set up map related UI and continue init.
    //region // ======================================================================================
    @Override
    public void onMapReady(GoogleMap map) {
        // A null map stops here, so init never runs and the screen stays uninitialised.
        Log.i(TAG, "onMapReady");

        if(map == null) {
            Log.e(TAG, "onMapReady - map is NULL !");
            return;
        }

        //region // = GOOGLE_MAPS_API: move watermark to the bottom-end corner
        String googleLogoDrawableTagName = "GoogleWatermark";
        View mapView = findViewById(R.id.map);
        View googleLogoView  = mapView.findViewWithTag(googleLogoDrawableTagName);
        if(googleLogoView != null) {
            RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) googleLogoView.getLayoutParams();
            //Let's clear alignment
            logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
            logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            //Rebind logo to end bottom corner
            logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            //Set logo margins
            logoLayoutParams.bottomMargin = Utils.convertDpToPx(this, 3);
            logoLayoutParams.setMarginEnd(Utils.convertDpToPx(this, 5));
            googleLogoView.setLayoutParams(logoLayoutParams);
        }
        //endregion

        //region // ========== scale view ==================

        MapScaleView mapScaleView = findViewById(R.id.scaleView);
        mapScaleView.metersOnly();

        //endregion

        mapHelper.setMap(map, mapScaleView);
        // init runs only after setMap, so tracks, markers and rulers drawn during init have a map
        // to draw on.
        init();

        //region // ================== update scale view on camera change
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // The scale is refreshed when the camera stops, using zoom and the centre
                // latitude, because metres per pixel vary with latitude.
                CameraPosition position = map.getCameraPosition();
                mapScaleView.update(position.zoom, position.target.latitude);
            }
        });
        //endregion

        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // close popup menus when map was scrolled or zoomed
                hideMagicPopupOnMapTouch();
            }
        });

        // close popup / menu when user clicks on empty area on map
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                hideMagicPopupOnMapTouch();
            }
        });
    }

    /**
     * Closes the magic actions by clicking the magic button, reusing its toggle animation. Does
     * nothing while they are already hidden.
     */
    private void hideMagicPopupOnMapTouch() {
        if(findViewById(R.id.container_magic_actions).getVisibility() == View.GONE)
            return;

        findViewById(R.id.btn_magic).performClick();
    }

    //endregion


    // ============= PERMISSIONS ========================= PERMISSIONS ====================== PERMISSIONS ============
    //region // =============  PERMISSIONS

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only results for C_PERMISSION_REQUEST are handled. Any other code is logged and ignored.
        if (requestCode != Consts.C_PERMISSION_REQUEST) {
            // The early return leaves the start-sharing wish untouched for other request codes.
            Log.e(TAG, "onRequestPermissionsResult / unknown requestCode = " + requestCode);
            return;
        }

        // callback provide name of granted permission immediately when granted
        boolean hasAllPermissions;
        if (permissions == null || permissions.length == 0) {
            Log.e(TAG, "onRequestPermissionsResult: permissions array is EMPTY !");
            hasAllPermissions = false;
        } else {
            // The runnable passed to PermissionUtils follows up only on the first permission in
            // the array.
            hasAllPermissions = permissionUtils.onRequestPermissionsResult(new Runnable() {
                @Override
                public void run() {
                    onPermissionGranted(permissions[0]);
                }
            }, requestCode, permissions, grantResults);
        }

        // A denial or an empty result drops the pending start-sharing wish, so a later grant does
        // not start sharing unexpectedly.
        if(!hasAllPermissions) {
            // cancel user wants to start sharing !
            runtime_isUserWantsToStartSharing = false;
        }
    }

    /**
     * Dispatches by permission name, compared case-insensitively. Unknown names are only logged.
     */
    private void onPermissionGranted(String permission) {
        Log.i(TAG, "onPermissionGranted: " + permission);
        if(permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {

            // start refreshing location now that it is allowed
            mapHelper.enableRefreshingCurrentLocation(true);

            // check if GPS enabled
            if( mapHelper.isGpsEnabled(MainActivity.this))
            {
                // With GPS on, the map scrolls once to the next location and an interrupted start
                // resumes. With GPS off, the enable dialog is shown and resumption waits for its
                // result in onActivityResult.
                mapHelper.requestOnceScrollToMyLocationWhenObtained();

                // for convenience also start sharing mode automatically
                if(runtime_isUserWantsToStartSharing) {
                    startStopSharing();
                }
            }
            else {
                mapHelper.showGpsEnableDialog(MainActivity.this);
            }
        }
        else if(permission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {
            // READ_CONTACTS only matters to an open mass-invite dialog, which is told to continue.
            if(runtime_dialogMassiveInvite != null)
                runtime_dialogMassiveInvite.onPermissionGranted();
        }
        else
            Log.e(TAG, "onPermissionGranted / unknown permission = " + permission);
    }
    //endregion

    private DialogMassiveInvite runtime_dialogMassiveInvite;


    // CHECK INCOMING INVITATION
    // =========================
    //region // CHECK INCOMING INVITATION

    public void checkIncomingInvitationOnRegistration() {
        // Runs CheckIncomingInvitationOnRegistrationTask, whose onPostExecute decides whether
        // first-run continues with received contacts or with mass invite.
        new CheckIncomingInvitationOnRegistrationTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        //region // ======================== GPS settings dialog cancelled
        if(requestCode == REQUEST_CHECK_GPS_SETTINGS && resultCode != Activity.RESULT_OK) {
            // cancel user wants to start sharing !
            runtime_isUserWantsToStartSharing = false;
        }
        //endregion
        else if(requestCode == REQUEST_CHECK_GPS_SETTINGS && resultCode == Activity.RESULT_OK){
            // GPS was enabled through the settings dialog, so the map scrolls once to the next
            // location and an interrupted start resumes.
            mapHelper.requestOnceScrollToMyLocationWhenObtained();

            // for convenience also start sharing mode automatically
            if(runtime_isUserWantsToStartSharing) {
                startStopSharing();
            }
        }
        else if(requestCode == REQUEST_PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            // The picker returns an email row. Its address fills the edit text that
            // openPhoneContactsBook remembered, if that field is still set.
            Uri contactUri = data.getData();
            if(contactUri == null)
                return;

            // We only need the EMAIL column, because there will be only one row in the result
            String[] projection = {ContactsContract.CommonDataKinds.Email.DATA};

            // Perform the query on the contact to get the EMAIL column
            Cursor cursor = getContentResolver()
                    .query(contactUri, projection, null, null, null);


            // moveToFirst returns false when there is no row, in which case nothing is filled.
            if(cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                String email = cursor.getString(column);
                if(runtime_invite_pick_person_by_email_editText != null)
                    runtime_invite_pick_person_by_email_editText.setText(email);
            }

            // Close the cursor, with or without a row
            if(cursor != null)
                cursor.close();
        }
    }

    //endregion


    // ======================== new app version ========================
    //region // APP - check for new version (if any)

    private void notifyNewAppVersionAvailable() {
        // Shown once: the flag is reset so later polls do not repeat it. The hidden menu item is
        // made visible, restyled with the theme's main colour and announced with a toast.
        Log.i(TAG, "notifyNewAppVersionAvailable");

        // show notification only once
        accountManager.runtime_isNewVersionAvailable = false;

        MenuItem menuItem = navigationViewMain.getMenu().findItem(R.id.menu_item_new_version);
        // change text style
        String s = "<b>"+menuItem.getTitle().toString()+"<b>";
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.color_palette_main, typedValue, true);
        String color_palette_main = typedValue.coerceToString().toString();
        menuItem.setTitle(Html.fromHtml(Utils.html_encloseInColor(s, color_palette_main)));
        menuItem.setVisible(true);

        Log.makeToast(this, R.string.ic_new_version, true);
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch. Its update button opens the
     * store page, and the sound plays once the dialog is up.
     */
    private void showNeedUpdateDialog() {
        Log.i(TAG, "showNeedUpdateDialog");

        final MediaPlayer mp = MediaPlayer.create(this, R.raw.notification);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_update_version, null);

        //region // ================= prepare dialog
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        //endregion
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        //region // ================= change dialog button styles
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        //endregion

        mp.start();
        view.findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openAppstorePage(MainActivity.this);
            }
        });
    }
    //endregion


    //region // ================  MASS INVITE ================
    private void openMassiveInvite(final boolean isFromUsageHints) {
        Log.i(TAG, "openMassiveInvite");

        // From the hints path the continuation finishes first-run setup; from the invite button it
        // only rebuilds the contact list.
        final Runnable final_continueInitJob = isFromUsageHints ?
                new Runnable() { @Override public void run() { continueInitAfterReturnFromMassInvite(); } } :
                new Runnable() { @Override public void run() { Log.i(TAG, "Rebuild contacts after return from Mass Invite"); contactsAdapter.fullRebuild();  } };


        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Retry is offered only when the user opened mass invite, not in the hints
                        // flow.
                        boolean canAllowRetry = !isFromUsageHints;

                        // create a new instance of the dialog
                        runtime_dialogMassiveInvite = new DialogMassiveInvite(MainActivity.this, permissionUtils, canAllowRetry, final_continueInitJob);
                    }
                });
            }

        }, isFromUsageHints ? 300 : 0);

    }

    /**
     * Rebinds the invite button to the single-invite dialog. After 500 ms it shows the user on the
     * map, rebuilds the contacts and fetches news.
     */
    private void continueInitAfterReturnFromMassInvite() {
        Log.i(TAG, "continueInitAfterReturnFromMassInvite: continue init now !");

        //region // make contacts "invite" button open the invite dialog
        navigationViewContacts.getHeaderView(0).findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInviteDialog();
            }
        });
        //endregion

        //region // continue with a short delay
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        showMeOnMap();

                        contactsAdapter.fullRebuild();

                        getLatestNewsFromServer(false,
                                GetLatestNewsRequestImportance.IMPORTANCE_2_POSTPONE_TILL_UI_STARTED);

                    }
                });
            }

        }, 500);
        //endregion

    }
    //endregion


    //region // ======================== INVITE ========================

    //region // ======================== MANUALLY BY EMAIL (DIALOG WITH TEXTS + SEND BUTTON) ========================
    private TextInputEditText runtime_invite_pick_person_by_email_editText;

    private void showInviteDialog() {
        Log.i(TAG, "showInviteDialog");

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_invite, null);
        // The overlay blocks the fields while a send is running. It stays hidden until
        // trySendInvitation raises it.
        View viewOverlay = dialogView.findViewById(R.id.viewOverlay);
        viewOverlay.setVisibility(View.GONE);

        //region // ================= prepare dialog
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        dialog.setTitle(R.string.invite_header);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        //endregion
        dialog.show();

        //region // ================= change dialog button styles
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        //endregion

        // open and process contact choosing
        dialogView.findViewById(R.id.btn_open_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit text is looked up on the dialog at tap time and handed to the picker
                // path, which remembers it for onActivityResult.
                TextInputEditText textInputEditText = dialog.findViewById(R.id.edtInvitationTo);
                openPhoneContactsBook(textInputEditText);
            }
        });

        // MANUAL INVITATION BY EMAIL
        dialogView.findViewById(R.id.btnSendInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // dialog closes after the invitation is processed
                trySendInvitation(dialog);
            }
        });

        // INVITATION BY OTHER MEANS
        dialogView.findViewById(R.id.btnSendInviteOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accountManager.trySendInvitationMessage(MainActivity.this);
            }
        });
    }

    //region // pick email from contacts
    private void openPhoneContactsBook(TextInputEditText editText) {

        // A disabled field, as during a send, blocks the picker. Without an app that resolves
        // ACTION_PICK for emails, nothing happens.
        if(!editText.isEnabled())
            return;

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);

        // Check for a Contacts app to avoid a crash when opening
        if (intent.resolveActivity(getPackageManager()) != null) {
            runtime_invite_pick_person_by_email_editText = editText;
            startActivityForResult(intent, REQUEST_PICK_CONTACT);
        }
    }
    //endregion

    private void trySendInvitation(final AlertDialog dialog) {

        // Validation order: a null text returns silently; an empty trimmed value, the user's own
        // address compared case-insensitively, and a value failing Utils.isEmailLike each show a
        // toast and return.
        TextInputEditText textInputEditText = dialog.findViewById(R.id.edtInvitationTo);
        if(textInputEditText.getText() == null)
            return;

        // Trimming means an entry padded with spaces is checked and sent without them.
        final String invitationTo = textInputEditText.getText().toString().trim();
        if(invitationTo.isEmpty()) {
            Toast.makeText(this, R.string.invite_send_empty_email, Toast.LENGTH_SHORT).show();
            return;
        }

        if(invitationTo.equalsIgnoreCase(accountManager.getAccountEmail())) {
            Toast.makeText(this, R.string.invitation_cant_invite_yourself, Toast.LENGTH_SHORT).show();
            return;
        }

        if(!Utils.isEmailLike(invitationTo)) {
            Toast.makeText(this, R.string.invitation_wrong_email, Toast.LENGTH_SHORT).show();
            return;
        }

        //region // ======================== START PROCESS !!!

        dialog.setCancelable(false);
        // The dialog becomes non-cancelable and its inputs disabled until processInviteResult
        // restores them, so only one invitation is sent at a time.
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.btnSendInvite).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.btnSendInviteOther).setEnabled(false);
        dialog.findViewById(R.id.edtInvitationHolder).setEnabled(false);

        dialog.findViewById(R.id.viewOverlay).setVisibility(View.VISIBLE);
        ImageView openContacts = dialog.findViewById(R.id.btn_open_contacts);
        openContacts.setClickable(false);
        openContacts.setColorFilter(Color.parseColor("#ffbbbbbb"));
        //endregion

        // prepare done callback
        ParameterisedRunnable onDoneCallBack = new ParameterisedRunnable(this) {
            @Override
            public void processResults(boolean isSuccess, String serverResponseText) {
                processInviteResult(isSuccess, invitationTo, serverResponseText, dialog);
            }
        };

        ServerResponseAsyncTask asyncTask = accountManager.tryProcessInvitation(invitationTo, onDoneCallBack);
        asyncTask.execute();
    }


    /**
     * Always restores cancelability and the inputs. Success shows a toast and closes the dialog;
     * failure shows the server text and keeps the dialog open so the address can be corrected.
     */
    private void processInviteResult(boolean isSuccess, String invitationTo, String serverResponseText, AlertDialog dialog) {

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        if(isSuccess) {
            // An exact ACCEPTED_AWAITING reply, compared case-insensitively, gets the new-contact
            // toast and a list rebuild without the bubble. Any other success text adds a local
            // awaiting entry for the address.
            if(serverResponseText.equalsIgnoreCase("[ACCEPTED_AWAITING];")) {
                Toast.makeText(this, R.string.new_contact_added, Toast.LENGTH_LONG).show();
                notifyMyContactsListChangedBubble(false);
            }
            else {
                Toast.makeText(this, R.string.invite_send_success, Toast.LENGTH_LONG).show();
                addAwaitingContact(invitationTo);
            }

            dialog.cancel();
        }
        else {
            Toast.makeText(this, serverResponseText, Toast.LENGTH_SHORT).show();
        }

        dialog.findViewById(R.id.viewOverlay).setVisibility(View.GONE);
        dialog.findViewById(R.id.btnSendInvite).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.btnSendInviteOther).setEnabled(true);
        dialog.findViewById(R.id.edtInvitationHolder).setEnabled(true);

        ImageView openContacts = dialog.findViewById(R.id.btn_open_contacts);
        openContacts.setColorFilter(null);
        openContacts.setClickable(true);
    }
    //endregion
    //endregion


    //region // ========================= CHECK ANY INVITATIONS ON LAUNCH ========================
    private class CheckIncomingInvitationOnRegistrationTask extends ServerResponseAsyncTask {
        @Override
        protected void doInBackground() {

            String params = "act=accept_on_signin&"
                    + "platf=" + Consts.C_PLATFORM_ID.toString() + "&"
                    + "guid=" + ServerResponse.util_UrlEncode(accountManager.getAccountGUID());

            serverResponse.requestServerResult_POST(Consts.getURL_ManageInvitation(), params);
        }

        @Override
        protected void onPostExecute() {
            // now are in UI thread !

            if(serverResponse.isSuccess && serverResponse.response.startsWith("[GOT];")) {

                // The GOT marker with its semicolon is six characters, so substring(6) keeps only
                // the contact blocks.
                String mainContent = serverResponse.response.substring(6);

                //region // SPLIT mainContent to multiple contact entries
                final Pattern tagEntry = Pattern.compile("\\[contact];(.+?icon_data_end)", Pattern.DOTALL); // Pattern.DOTALL - '.' also matches line breaks

                // Each match runs lazily from the contact marker to the first icon_data_end, which
                // is included, and crosses line breaks thanks to DOTALL. For example, two blocks
                // in a row give two groups rather than one.
                Matcher matcherTags = tagEntry.matcher(mainContent);

                while (matcherTags.find())
                {
                    String contactData = matcherTags.group(1);
                    if(contactData == null)
                        continue;

                    accountManager.ingestSingleContactData(contactData);
                }
                //endregion

                notifyMyContactsListChangedBubble(true); // show notification bubble only here


                // invite button now opens mass invite
                Button btnInviteContacts = navigationViewContacts.getHeaderView(0).findViewById(R.id.btnInvite);
                btnInviteContacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openMassiveInvite(false);
                    }
                });

                showMeOnMap();

                // update just accepted contacts location immediately after sign-up
                getLatestNewsFromServer(false,
                        GetLatestNewsRequestImportance.IMPORTANCE_2_POSTPONE_TILL_UI_STARTED);
            }
            else {
                // ignore any errors
                Log.i(TAG, "ignore any errors / no IncomingInvitation");

                openMassiveInvite(true);
            }
        }
    }
    //endregion

    //region // ================= onDestroy ====================================== onDestroy =================
    @Override
    protected void onDestroy() {
        Log.i(TAG, "================= onDestroy ==================");

        // runtime_is_Created is still true only if the back-press path did not already clean up,
        // so cleanup runs once.
        if(runtime_is_Created) {
            Log.w(TAG, "onDestroy: app is not cleared before destroy - let's do it now !");
            clearMeBeforeClosure();
        }

        super.onDestroy();
    }
    //endregion

    //region // ================= onBackPressed ====================================== onBackPressed =================
    @Override
    public void onBackPressed() {
        // Back closes, in order, the layer chooser and then an open drawer. It is ignored while
        // the hints show. Only otherwise does it clean up and leave the screen.
        Log.i(TAG, "================= onBackPressed ==================");

        //region // ================= close map layers menu - if opened
        if(layerChooser != null && layerChooser.isVisible()) {
            layerChooser.hideLayerChooser();
        }
        //endregion
        else if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            //region // ================= ignore back pressing if initial instructions are shown
            if(findViewById(R.id.dialog_initial_instructions).getVisibility() == View.VISIBLE) {
                Log.w(TAG, "onBackPressed / ignore back when initial instructions are shown !");
                return;
            }
            //endregion


            clearMeBeforeClosure();

            super.onBackPressed();
        }
    }

    /**
     * Static flags and self are reset first, so late callbacks such as news results or the static
     * ping display treat the screen as gone. Resources created by init are released only if init
     * ran.
     */
    private void clearMeBeforeClosure() {
        Log.i(TAG, "FULL clear before closure! ========= <<<<<<<<<");
        runtime_is_Created = false;
        runtime_is_Started = false;
        self = null;

        clearStaticFields();

        // additional clear if ever started
        if(isInited) {
            // stop checking fresh news
            handler_autoCheckLatestNews.removeCallbacks(runnable_autoCheckLatestNews);

            // store cached data
            accountManager.saveContactsList();

            accountManager.cleanUpOnMainActivityExit();
            mapHelper.cleanUpOnMainActivityExit();
            // Unregistering only when isInited is set mirrors registration in init; an instance
            // that never finished init never registered the receiver.
            unregisterReceiver(receiver_screen_state_changed);

            if(orderDeliveryManager != null)
                orderDeliveryManager.cleanUpOnMainActivityExit();
        }
    }

    /**
     * Shared by closure and sign-out. Only these three statics are reset; pending ping and scroll
     * requests survive closure.
     */
    private void clearStaticFields() {
        runtime_isMyProfileUpdated = false;
        runtime_isShowRulers = false;
        runtime_currentSelectedContactId = -1;
    }
    //endregion



    //region // ================== SHOW NOTIFICATION THAT CONTACTS ARE UPDATED =====================

    private void notifyMyContactsListChangedBubble(boolean isShowBubble) {
        // fully rebuild lists NOW and animate
        contactsAdapter.fullRebuild();
        // The drawer list and the tabs are rebuilt before the bubble, so a bubble tap opens an
        // up-to-date list.
        rePopulateQuickContacts();
        showBubble(isShowBubble);
    }

    /**
     * Showing plays a sound and flies in the text only when AccountManager holds a notification
     * text; the rotating contacts icon is shown either way. Hiding clears both views and their
     * animations.
     */
    private void showBubble(boolean isShow) {

        View notificationBubble = findViewById(R.id.notification_holder);

        if(isShow) {

            if(accountManager.runtime_ingestLatestNewsFromServer_notificationToShow != null) {

                // A new player is created for each notification, and its completion listener frees
                // it once the sound ends.
                MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.notification);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();   // one sound each: its player is freed once it ends
                    }
                });
                mp.start();

                ((TextView) findViewById(R.id.txtNotification)).setText(Html.fromHtml(accountManager.runtime_ingestLatestNewsFromServer_notificationToShow));

                //region // FLY bubble notification in
                notificationBubble.setVisibility(View.VISIBLE);
                AlphaAnimation animAlpha = new AlphaAnimation(0, 1);
                // The bubble rises 40 px while fading in over 1 s, and fillAfter keeps it at its
                // final position.
                TranslateAnimation animTranslate = new TranslateAnimation(0, 0, 40, 0);
                AnimationSet animSet = new AnimationSet(true);
                animSet.setInterpolator(new DecelerateInterpolator());
                animSet.setDuration(1000);
                animSet.addAnimation(animAlpha);
                animSet.addAnimation(animTranslate);
                animSet.setFillAfter(true);
                notificationBubble.startAnimation(animSet);
                //endregion
            }

            //region // ROTATE display notification instantly
            View imgNewContactBubble = findViewById(R.id.imgNewContactBubble); // iconContacts
            imgNewContactBubble.setVisibility(View.VISIBLE);
            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);

            imgNewContactBubble.startAnimation(rotation);
            //endregion
        }
        else {
            // hide all together
            notificationBubble.setVisibility(View.GONE);
            notificationBubble.clearAnimation();

            View imgNewContactBubble = findViewById(R.id.imgNewContactBubble); // iconContacts
            imgNewContactBubble.setVisibility(View.GONE);
            imgNewContactBubble.clearAnimation();
        }
    }


    //endregion



    // ================================================================================================
    // ============= WORKING WITH QUICK CONTACTS TABS ============= WORKING WITH QUICK CONTACTS TABS
    // ================================================================================================
    //region // WORKING WITH QUICK CONTACTS TABS
    private void rePopulateQuickContacts() {
        // Rebuilds the bar from scratch: the own tab tagged -1, one tab per activated contact
        // tagged with its id, then an invite tab tagged -2 while at most one activated contact
        // exists. Other methods find tabs with findViewWithTag, which compares the boxed ints by
        // value.
        Settings settings = Settings.getInitializedInstance();

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout container_quickContacts = findViewById(R.id.container_quick_contacts);
        container_quickContacts.removeAllViews();

        //region // ======== add YOURSELF first
        View view;
        RoundedImageView imgIcon;
        TextView txtName;
        TextView txtRuler;
        view = inflater.inflate(R.layout.quick_contact_tab, container_quickContacts, false);
        view.setTag(-1); // put initial invalid tag - it will indicate YOURSELF tab
        imgIcon = view.findViewById(R.id.imgIcon);
        txtName = view.findViewById(R.id.txtName);
        txtRuler = view.findViewById(R.id.txtRuler);
        txtRuler.setText("");
        txtRuler.setVisibility(runtime_isShowRulers ? View.VISIBLE : View.GONE);

        // The circle style hides the square status mark and rounds the icon; the square style
        // hides the circle mark. applyQuicktabStatus tints both marks, so only the visible one
        // shows.
        if(settings.runtime_preferences_contact_avatar_circle) {
            imgIcon.setCornerRadius(100000);
            view.findViewById(R.id.onlineStatusSquare).setVisibility(View.GONE);
        }
        else
            view.findViewById(R.id.onlineStatusCircle).setVisibility(View.GONE);

        imgIcon.setImageBitmap(Utils.getBitmapFromLocalFile(this, Consts.C_MY_AVATAR_FILENAME));
        txtName.setText(getString(R.string.myself));
        // The own tab shows online exactly while the service reports that sharing is running.
        applyQuicktabStatus(view, false, false, ShareLocationService.runtime_isSharingOngoing ?
                Contact.OnlineStatus.ONLINE : Contact.OnlineStatus.OFFLINE);

        container_quickContacts.addView(view);

        // select myself and show me on map
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectContact(-1);
                showMeOnMap();
            }
        });
        //endregion

        //region // ======== Then add other existing contacts
        for (Contact contact : accountManager.getContacts()) {
            if (contact.getType() != Contact.C_CONTACT_TYPE_CONTACT)
                continue;

            view = inflater.inflate(R.layout.quick_contact_tab, container_quickContacts, false);
            view.setTag(contact.getId());
            imgIcon = view.findViewById(R.id.imgIcon);
            txtName = view.findViewById(R.id.txtName);
            txtRuler = view.findViewById(R.id.txtRuler);
            // Ruler text is computed for each tab even when rulers are hidden, so toggling them on
            // shows a value at once.
            setQuickContactRulerText(contact, txtRuler);

            txtRuler.setVisibility(runtime_isShowRulers ? View.VISIBLE : View.GONE);

            if (settings.runtime_preferences_contact_avatar_circle) {
                view.findViewById(R.id.onlineStatusSquare).setVisibility(View.GONE);
                imgIcon.setCornerRadius(100000);
            }
            else
                view.findViewById(R.id.onlineStatusCircle).setVisibility(View.GONE);

            imgIcon.setImageBitmap(contact.getIconBitmap());
            txtName.setText(contact.getShortName());

            applyContactQuicktabStatus(contact, view);

            container_quickContacts.addView(view);

            // add onclick for show contacts
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processClickedOnQuickContactTab(v.getTag());
                }
            });
        }
        //endregion

        //region // ======== Then add INVITE icon - only while there is at most one activated contact
        if (accountManager.getContactsCount(Contact.C_CONTACT_TYPE_CONTACT) <= 1) {

            view = inflater.inflate(R.layout.quick_contact_tab_invite, container_quickContacts, false);
            view.setTag(-2); // put initial invalid tag - it will indicate INVITE tab
            if(settings.runtime_preferences_contact_avatar_circle)
                ((RoundedImageView)view.findViewById(R.id.imgIcon)).setCornerRadius(100000);

            txtRuler = view.findViewById(R.id.txtRuler);
            txtRuler.setText("");
            txtRuler.setVisibility(runtime_isShowRulers ? View.VISIBLE : View.GONE);

            container_quickContacts.addView(view);

            // add onclick for show contacts
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processClickedOnQuickContactTab(v.getTag());
                }
            });
        }
        //endregion

        // select proper tab according current selection
        contactQuickTabHighlightSelected();

        // ruler button is shown as soon as there is at least one activated contact
        boolean hasActivatedContacts = accountManager.getContactsCount(Contact.C_CONTACT_TYPE_CONTACT) > 0;
        // For example, with 0 activated contacts the ruler button is hidden and the invite tab
        // shows; with 2, the ruler button shows and there is no invite tab.
        findViewById(R.id.btn_ruler_holder).setVisibility(hasActivatedContacts ? View.VISIBLE : View.GONE);
    }

    /**
     * With no activated contacts, no tab is highlighted, not even the own tab. Otherwise exactly
     * the tab whose tag equals the selection gets the pressed background.
     */
    private void contactQuickTabHighlightSelected() {

        int contactsCount = accountManager.getContactsCount(Contact.C_CONTACT_TYPE_CONTACT);
        LinearLayout container_quickContacts = findViewById(R.id.container_quick_contacts);

        //region Process YOURSELF tab highlight
        View view = container_quickContacts.findViewWithTag(-1);
        if (contactsCount > 0 && runtime_currentSelectedContactId == -1)
            view.setBackgroundResource(R.drawable.contact_img_action_pressed);
        else
            view.setBackgroundResource(R.drawable.contact_img_action_selector);
        //endregion

        //region PROCESS all the rest highlight
        for (Contact contact : accountManager.getContacts()) {
            if (contact.getType() != Contact.C_CONTACT_TYPE_CONTACT)
                continue;

            int tag = contact.getId();
            view = container_quickContacts.findViewWithTag(tag);
            if (view == null)
                continue;

            if (contactsCount > 0 && runtime_currentSelectedContactId == tag)
                view.setBackgroundResource(R.drawable.contact_img_action_pressed);
            else
                view.setBackgroundResource(R.drawable.contact_img_action_selector);
        }
        //endregion
    }


    /**
     * Shows "-" unless both the user's last known location and the contact's coordinate exist.
     * Under 1000 m it shows whole metres, under 100 km one decimal in km, and otherwise whole km,
     * with the unit strings appended. For example, 850 m gives 850, 12345 m gives 12.3 and 150000
     * m gives 150. String.format uses the default locale, so the decimal separator may be a comma.
     */
    private void setQuickContactRulerText(Contact contact, TextView txtRuler)
    {
        String txt = "-"; // default to display
        if (MapHelper.lastKnownLocation != null) {
            ContactExtraAttributes attributes = contact.getExtraAttributes();
            if(attributes != null && attributes.last_known_coord_latLng != null) {
                float[] results = new float[1];
                Location.distanceBetween(
                        MapHelper.lastKnownLocation.latitude,
                        MapHelper.lastKnownLocation.longitude,
                        attributes.last_known_coord_latLng.latitude,
                        attributes.last_known_coord_latLng.longitude,
                        results);

                int distanceM = (int)results[0]; // meters
                int distanceKM = distanceM/1000; // kilometers
                String kmPost = getString(R.string.update_interval_distance_km);
                String mPost = getString(R.string.update_interval_distance_m);
                if(distanceM < 1000)
                    txt = distanceM + " " + mPost;
                else if(distanceKM < 100) {
                    float distanceFloat = (float)distanceM / (float)1000;
                    txt = String.format("%.1f", distanceFloat) + " " + kmPost;
                }
                else
                    txt = distanceKM + " " + kmPost;
            }
        }

        txtRuler.setText(txt);
    }
    /**
     * Non-integer tags are ignored. The invite tag opens the invite dialog. A contact tag scrolls
     * to the contact's last coordinate and selects it.
     */
    private void processClickedOnQuickContactTab(Object tag) {

        if(!(tag instanceof Integer))
            return;

        int tagContactID = (Integer)tag;

        //region // ======== when clicking on INVITE tab
        if(tagContactID == -2) {
            // open invite dialog
            showInviteDialog();

            return;
        }
        //endregion

        //region // ======== when clicking on regular CONTACT
        Contact contact = accountManager.getContactByID(tagContactID);
        if(contact == null)
            return;

        // scroll to contact location
        ContactExtraAttributes contactExtraAttributes = contact.getExtraAttributes();
        // When the coordinate is missing, a toast explains why the map did not move, but the
        // contact is still selected.
        if(contactExtraAttributes == null
                || contactExtraAttributes.isEmpty()
                || contactExtraAttributes.last_known_coord_latLng == null) {
            Toast.makeText(this, R.string.contact_yet_no_last_location, Toast.LENGTH_SHORT).show();
        }
        else {
            mapHelper.scrollToLocation(contactExtraAttributes.last_known_coord_latLng, true);
        }

        // highlight selected contact
        selectContact(tagContactID);

        //endregion
    }


    //endregion

    //region // contact selection
    private void selectContact(int tag) {
        // Selecting updates marker z-order, tab highlight and the ping button together, so all
        // three always follow the same id.
        runtime_currentSelectedContactId = tag;

        // re-highlight
        bringToFrontMainMarker();
        contactQuickTabHighlightSelected();

        // ping button only for a selected contact
        findViewById(R.id.btn_action_ping_holder).setVisibility(
                runtime_currentSelectedContactId == -1 ? View.GONE : View.VISIBLE);
    }

    /**
     * Marker taps share the tab selection path, so both routes keep the same state.
     */
    public void notifyOnMarkerClick(int contactID) {
        selectContact(contactID);
    }
    //endregion

    //region // DRAW RULERS ON MAP TO ME

    public void notifyOnMyLocationChange(Location location) {
        // Every location update refreshes ruler texts and lines. While not sharing, and until a
        // one-shot upload succeeds, an update with accuracy below
        // C_ONCE_SHARE_LOCATION_MIN_ACCURACY is uploaded once.
        rebuildRulersFromContactsToMe();

        if(runtime_isUploadOnceFirstLocationFromGPS
                && !ShareLocationService.runtime_isSharingOngoing
                && location.getAccuracy() < Consts.C_ONCE_SHARE_LOCATION_MIN_ACCURACY) {

            // upload current location once while not sharing
            offlineUploadLocationOnce(location);
        }
    }

    /**
     * Does nothing while rulers are off. Contacts without a tab get neither a text nor a line.
     */
    private synchronized void rebuildRulersFromContactsToMe() {
        if(!runtime_isShowRulers)
            return;

        LinearLayout container_quickContacts = findViewById(R.id.container_quick_contacts);
        for (Contact contact : accountManager.getContacts()) {

            //region // ======= only activated contacts
            if (contact.getType() != Contact.C_CONTACT_TYPE_CONTACT)
                continue;
            //endregion

            //region // ======= ignore contacts that were NOT shown in ToolBar
            View view = container_quickContacts.findViewWithTag(contact.getId());
            if(view == null)
                continue;
            //endregion

            setQuickContactRulerText(contact, view.findViewById(R.id.txtRuler));

            contact.redrawRulerToMe(mapHelper.getMap());
        }
    }
    //endregion


    private void redrawContactsOnlineStatusAndLocation() {

        // The online flag is reset before the loop and set by any online contact, which drives the
        // next polling interval.
        LinearLayout container_quickContacts = findViewById(R.id.container_quick_contacts);
        runtime_lastKnown_isSomeContactOnline = false;

        for (Contact contact : accountManager.getContacts()) {

            // apply QUICK CONTACT style (yes/no sharing etc.)
            if (contact.getType() != Contact.C_CONTACT_TYPE_CONTACT)
                continue;

            int tag = contact.getId();
            Contact.OnlineStatus status = contact.getOnlineStatus();

            View view = container_quickContacts.findViewWithTag(tag);
            // A contact without a tab is skipped entirely, so its marker is not repositioned
            // either.
            if(view == null) {
                Log.w(TAG, "redrawOnlineStatusAndLocation / can't find quickContact for id = " + tag);
                continue;
            }

            applyContactQuicktabStatus(contact, view);
            contact.repositionOnMap(this, mapHelper.getMap());

            if(status == Contact.OnlineStatus.ONLINE)
                runtime_lastKnown_isSomeContactOnline = true;
        }
    }

    private void applyContactQuicktabStatus(Contact contact, View view)
    {
        ContactExtraAttributes attributes = contact.getExtraAttributes();
        // Missing or empty extra attributes count as having no location, which greys the status
        // mark.
        boolean isNoLocation = attributes == null || attributes.isEmpty();

        Contact.OnlineStatus onlineStatus = contact.getOnlineStatus();

        applyQuicktabStatus(view, isNoLocation, !contact.getSharingEnabled(), onlineStatus);
    }

    private void applyQuicktabStatus(View view, boolean isNoLocation, boolean isRemoteSharingPaused, Contact.OnlineStatus onlineStatus)
    {
        TextView txtName = view.findViewById(R.id.txtName);
        txtName.setEnabled(!isRemoteSharingPaused);

        // No location or an UNKNOWN status takes priority over online and offline, so such a tab
        // is grey even if its last status was online.
        String statusColor = (isNoLocation || onlineStatus == Contact.OnlineStatus.UNKNOWN
                ? Consts.CONTACT_COLOR_DISABLED // gray
                : (onlineStatus == Contact.OnlineStatus.ONLINE
                        ? Consts.CONTACT_COLOR_ONLINE // green
                        : Consts.CONTACT_COLOR_OFFLINE)); // red
        view.findViewById(R.id.onlineStatusSquare).setForegroundTintList(ColorStateList.valueOf(Color.parseColor(statusColor)));
        view.findViewById(R.id.onlineStatusCircle).setForegroundTintList(ColorStateList.valueOf(Color.parseColor(statusColor)));
    }
    //endregion

    private void addAwaitingContact(String email) {
        // replace existing contact with the same email if any
        Contact contact = accountManager.getContactByEmail(email);
        if(contact != null)
            accountManager.removeContact(contact, false);

        accountManager.addAwaitingContact(email);
        contactsAdapter.fullRebuild();
    }

    //region // ======================== upload location once while not sharing ========================

    public void offlineUploadLocationOnce(Location location) {
        // Skipped while an upload is in flight; the in-flight flag is set before the task starts.
        if(runtime_isUploadingOnceFirstLocationFromGPS) {
            Log.w(TAG, "offlineUploadLocationOnce: still processing - skip");
            return;
        }
        Log.i(TAG, "offlineUploadLocationOnce: accuracy = " + location.getAccuracy());

        runtime_isUploadingOnceFirstLocationFromGPS = true;
        OfflineUploadLocationOnce oTask = new OfflineUploadLocationOnce();
        // The location is flattened into key=value pairs separated by semicolons, for example
        // lat=52.1; lng=4.3; accuracy=12.0. The local time and the time zone offset come first,
        // and SimpleDateFormat uses the default time zone.
        oTask.location = "date=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "; " +
                "timezone_offset=" + Utils.getTimeZoneOffset() + "; " +
                "lat=" + location.getLatitude() + "; " +
                "lng=" + location.getLongitude() + "; " +
                "accuracy=" + location.getAccuracy() + ";" ;

        // ============================ EXECUTE ================================
        oTask.execute();
    }

    /**
     * Posts the flattened location, the battery percentage and the GUID. Only a reply starting
     * with the OK marker ends the one-shot mode; the in-flight flag is cleared in every case, so a
     * later update can retry.
     */
    private class OfflineUploadLocationOnce extends ServerResponseAsyncTask {
        private String location;

        @Override
        protected void doInBackground() {
            BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
            // BATTERY_PROPERTY_CAPACITY gives the remaining charge as a percentage, sent as an
            // integer.
            int batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

            String params = "act=once&"
                    + "location=" + ServerResponse.util_UrlEncode(location) + "&"
                    + "battery=" + batteryLevel + "&"
                    + "guid=" + ServerResponse.util_UrlEncode(accountManager.getAccountGUID());

            serverResponse.requestServerResult_POST(Consts.getURL_LocationSharing(), params);
        }

        @Override
        protected void onPostExecute() {
            if(serverResponse.isSuccess && serverResponse.response.startsWith("[OK];")) {
                runtime_isUploadOnceFirstLocationFromGPS = false;
                Log.i(TAG, "OfflineUploadLocationOnce - DONE");
            }

            // allow next attempt (if upload is still needed)
            runtime_isUploadingOnceFirstLocationFromGPS = false;
        }
    }

    //endregion

}
