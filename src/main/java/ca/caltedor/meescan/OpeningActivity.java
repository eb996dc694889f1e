/*
 * Runs the opening screen: an intro animation, then a launch sequence that asks for camera,
 * Bluetooth and location permissions, may activate by location, and shows either the welcome panel
 * or the scan panel that loads the library profile. Work is chained through callbacks.
 * StartupCallback, BranchStatusCallback and ScanResultCallback write to this activity's
 * package-private views, and permission answers come back through onRequestPermissionsResult to
 * the stored callback of each kind. Two flags hold it together: loadPending lets runLaunchSequence
 * run once per arming, and awaitingPermission stops onRestart from reloading while a permission
 * request, activation or scan is still open.
 */
package ca.caltedor.meescan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class OpeningActivity extends AppCompatActivity {
    /*
     *  Views
     */
    
    private View rootView;
    
    private ImageView splashLogo;
    
    private TextView titleText;
    
    private ImageView movingLogo;
    
    private View infoPanel;
    
    private View scanPanel;
    
    /**
     * Fields below without private are read and written by the callback classes in this package as
     * well as here.
     */
    ProgressBar statusProgress;
    
    TextView statusText;
    
    TextView statusSubText;
    
    ProgressBar secondaryBar;
    
    TextView footerText;
    
    TextView footerSubText;
    
    RelativeLayout overlayLayout;
    
    ProgressBar scanProgress;
    
    TextView messageText;
    
    TextView feedbackLabel;
    
    Button retryButton;
    
    Button startActivationButton;
    
    private TextView activationText;
    
    private ProgressBar activationProgress;
    
    /*
     *  Permission request codes and the callbacks waiting for each result
     */
    
    private final int locationRequestCode = 1;
    
    private final int cameraRequestCode = 2;
    
    private final int bluetoothRequestCode = 3;
    
    /**
     * Each field keeps only the latest callback for its permission. A second request of the same
     * kind before the first answer replaces it, and onRequestPermissionsResult calls whichever one
     * is stored.
     */
    private ResultCallback locationCallback;
    
    private ResultCallback cameraCallback;

    private ResultCallback bluetoothCallback;

    /*
     *  Member fields
     */
    
    final Context context = this;
    
    private final int stateLoading = 1;
    
    private final int stateReady = 2;
    
    private final int stateError = 3;
    
    private final int stateOffline = 4;

    /**
     * Set once the intro has finished or been skipped; the first global layout starts the intro
     * only while this is false.
     */
    private boolean animationDone = false;

    /**
     * Gate for runLaunchSequence, which clears it on entry. Every path that wants a reload sets it
     * to true first: onRestart, retry, test mode, login history and a failed profile load. It
     * starts true so that the end of the intro can trigger the first run.
     */
    boolean loadPending = true;
    
    private boolean layoutReady = false;
    
    /**
     * Chosen in onCreate: false when restoring saved state or when the launch intent asks for no
     * animation.
     */
    private boolean animateIntro = false;
    
    /**
     * Set by onDestroy; the asynchronous callbacks check it before touching views.
     */
    boolean destroyed = false;
    
    /**
     * True while a system permission prompt, location activation or beacon scan is pending.
     * onRestart skips the reload while it is set, and onRequestPermissionsResult clears it before
     * calling the stored callback.
     */
    boolean awaitingPermission = false;
    
    // Patron info from app links
    
    String patronCode = null;
    
    /**
     * These four come from the launch link in onCreate and stay here until the library profile
     * loads. StartupCallback then copies them into AppState on success or wipes them on failure.
     */
    String patronPin = null;
    
    Boolean patronSso = false;
    
    String patronDisplayCode = null;
    
    // Test mode activation

    private long lastTapTime = 0;
    /**
     * Tap counter for test mode; a tap counts on only when it follows the previous one within
     * TAP_WINDOW_MS.
     */
    private int tapCount = 0;
    private Toast tapToast = null;
    
    private final long TAP_WINDOW_MS = 1000L;
    /**
     * Seven quick taps switch on test mode; from the fourth tap on, a toast counts down the taps
     * still needed.
     */
    private final long TEST_MODE_TAPS = 7L;
    private final long TEST_MODE_HINT_TAPS = 4L;

    // Feedback
    
    Button secondaryButton;
    
    ImageButton feedbackButton;
    
    // Help
    
    ImageButton helpButton;
    
    // Intent
    
    private Intent launchIntent;
    
    /**
     * Opens the activation screen, posted to the handler so it starts after the current click
     * handling returns. onActivityResult acts only on request code 4, not on this code 1.
     */
    private void startActivation() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, ActivateActivity.class);
                startActivityForResult(intent, 1);
            }
        });
    }
    
    /**
     * Shows the splash and moves the logo to the top-left corner at 0.75 scale, either at once or
     * through an animation, then starts the launch sequence through restartLoad. Both paths end in
     * the same visual state.
     */
    private void showIntroAnimation() {
        if (!animateIntro) {
            // Instantly show them in place
            splashLogo.setAlpha(1);
            splashLogo.setVisibility(View.VISIBLE);
            
            titleText.setVisibility(View.INVISIBLE);
            
            // Same end state as the animated path: logo at the origin, pivoted at its own top-left
            // corner, scaled to 0.75.
            movingLogo.setX(0);
            movingLogo.setY(0);
            
            movingLogo.setPivotX(0);
            movingLogo.setPivotY(0);
            
            movingLogo.setScaleX(0.75f);
            movingLogo.setScaleY(0.75f);
            
            movingLogo.setVisibility(View.VISIBLE);
            
            animationDone = true;
            restartLoad();
        }
        else {
            // Splash screen: add fadein and fadeout animation
            Animation fadeInOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_out);
            
            // The splash fades in and out over 4000 ms, overriding the duration set in the
            // resource.
            fadeInOut.setDuration(4000);
            
            splashLogo.startAnimation(fadeInOut);
            splashLogo.setVisibility(View.VISIBLE);
            
            // Title: add fade in animation. Set the visibility before starting, for fade in animation.
            
            Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            // The title starts fading in after 1000 ms and is fully shown at 1500 ms.
            fadeIn.setStartOffset(1000);
            fadeIn.setDuration(500);
            titleText.startAnimation(fadeIn);
            titleText.setVisibility(View.VISIBLE);
        
            // Moving logo: add fade in, scale, and translate animations
        
            AnimationSet animSet = new AnimationSet(true);
            animSet.setFillBefore(true); // Animate in place before start
            animSet.setFillAfter(true); // Keep animate in place after end
            
            // Because the set shares its interpolator, this one applies to all three child
            // animations.
            animSet.setInterpolator(getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);
            
            // The fadeIn variable is reused here. The logo fades in from 0 to 500 ms, before the
            // scale and the move begin at 1000 ms.
            fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(500);
            animSet.addAnimation(fadeIn); // Append to the animation set
            
            // Scale animation to animate in place. Reduce the scale from 1 to 0.75.
            
            Animation scale = new ScaleAnimation(1, 0.75f, 1, 0.75f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            scale.setDuration(500);
            scale.setStartOffset(1000);
            animSet.addAnimation(scale);
        
            // Translate animation to move the logo to top left
            
            Animation translate = new TranslateAnimation(0.0f, 0 - movingLogo.getX(), 0.0f, -movingLogo.getY());
            // The translation deltas are the negated current X and Y, so they need real layout
            // positions; for this reason the intro is started from the first global layout. For a
            // logo at (120, 300) the move is (-120, -300), which ends at the origin.
            translate.setDuration(500);
            translate.setStartOffset(1000);
            animSet.addAnimation(translate);
            
            // Start loading once the animation completes
            
            animSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The set ends at about 1500 ms, the latest start offset plus its duration;
                    // only then does the first load run.
                    animationDone = true;
                    restartLoad();
                }
        
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
        
                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        
            movingLogo.startAnimation(animSet);
            movingLogo.setVisibility(View.VISIBLE);
            
        }
    }
    
    /**
     * Blinks the activation hint. Opacity goes from 0 to 1 in 1500 ms and back, with no end, so
     * one full pulse takes 3000 ms. Hiding clears the animation first so it stops running on a
     * view that is gone.
     */
    private void setPulseVisible(boolean visible) {
        if (visible) {
            activationText.setVisibility(View.VISIBLE);
            
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1500);
            anim.setStartOffset(0);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            activationText.startAnimation(anim);
        }
        else {
            activationText.clearAnimation();
            activationText.setVisibility(View.GONE);
        }
    }
    
    /**
     * Welcome panel, shown when no library code is stored.
     */
    private void showFirstScreen() {
        hideAllViews();

        // The hint pulses only on API 23 and up while fine location is not granted, since runtime
        // grants exist only from that level.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, 
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            setPulseVisible(true);
        }
        
        infoPanel.setVisibility(View.VISIBLE);
    }
    
    /**
     * Scan panel, shown for a stored library code. It resets itemReturn and starts the library
     * profile load, which continues in StartupCallback. The spinner is shown only when the profile
     * is not loaded yet, and StartupCallback hides it again.
     */
    private void showScanScreen() {
        hideAllViews();

        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, 
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            setPulseVisible(true);
        }
        
        scanPanel.setVisibility(View.VISIBLE);
        
        final AppState appState = AppState.getInstance();
        appState.itemReturn = false;
        
        // Load library profile

        if (!appState.libraryLoaded) {
            scanProgress.setVisibility(View.VISIBLE);
        }

        appState.loadLibraryProfile(new StartupCallback(this, appState));
    }
    
    /**
     * All three permission requests follow one pattern. If the permission is already granted, the
     * callback runs at once and awaitingPermission is left unchanged. If the system asks for a
     * rationale, an explanation dialog is shown and the request is made when the dialog closes.
     * Otherwise the request goes out straight away. The answer arrives in
     * onRequestPermissionsResult under bluetoothRequestCode.
     */
    private void requestBluetoothPermission(ResultCallback cb) {
        bluetoothCallback = cb;
        
        if (MeescanApplication.instance.hasBluetoothScanPermission(context)) {
            cb.onResult(true);
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(getString(R.string.bt_permission_denied_title));
            builder.setMessage(getString(R.string.bt_permission_denied_message));
            builder.setPositiveButton(R.string.bt_permission_denied_ok, null);
            
            // The request is made on dismissal rather than on the OK button, so back or an outside
            // tap still leads to the system prompt.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dialog dismissed
                    awaitingPermission = true;
                    requestPermissions(new String[] {Manifest.permission.BLUETOOTH_SCAN}, bluetoothRequestCode);
                }
            });
            
            builder.show();
        }
        else {
            // Set before the request so that a restart while the prompt is open does not rerun the
            // launch sequence.
            awaitingPermission = true;
            requestPermissions(new String[] {Manifest.permission.BLUETOOTH_SCAN}, bluetoothRequestCode);
        }
    }
    
    /**
     * Same steps as requestBluetoothPermission, for the camera, answered under cameraRequestCode.
     */
    private void requestCameraPermission(ResultCallback cb) {
        cameraCallback = cb;
        
        if (MeescanApplication.instance.hasCameraPermission(context)) {
            cb.onResult(true);
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(getString(R.string.camera_permission_denied_title));
            builder.setMessage(getString(R.string.camera_permission_denied_message));
            builder.setPositiveButton(R.string.camera_permission_denied_ok, null);
            
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dialog dismissed
                    awaitingPermission = true;
                    requestPermissions(new String[] {Manifest.permission.CAMERA}, cameraRequestCode);
                }
            });
            
            builder.show();
        }
        else {
            awaitingPermission = true;
            requestPermissions(new String[] {Manifest.permission.CAMERA}, cameraRequestCode);
        }
    }
    
    /**
     * Same steps for fine location, answered under locationRequestCode; it is package-private
     * because StartupPermissionCallback calls it too.
     */
    void requestLocationPermission(ResultCallback cb) {
        locationCallback = cb;
        
        if (MeescanApplication.instance.hasLocationPermission(context)) {
            cb.onResult(true);
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(getString(R.string.location_permission_denied_title));
            builder.setMessage(getString(R.string.location_permission_denied_message));
            builder.setPositiveButton(R.string.location_permission_denied_ok, null);
            
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dialog dismissed
                    awaitingPermission = true;
                    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
                }
            });
            
            builder.show();
        }
        else {
            awaitingPermission = true;
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
        }
    }
    
    /**
     * Resolves the branch for the startup flow and reports it as (ambiguous, branch code). With
     * location enabled, StartupPermissionCallback chains the Bluetooth permission, the location
     * permission and a beacon scan lasting timeout ms. Otherwise a library with exactly one branch
     * reports that branch, and any other branch count reports null.
     */
    void fetchBranchStatus(int timeout, ScanCallbackListener callback) {
        if (AppState.getInstance().enableLocation) {
            // Check permissions first
            
            requestBluetoothPermission(new StartupPermissionCallback(this, this, timeout, callback));
        }
        else if (AppState.getInstance().branches.size() == 1) {
            // One branch only and location doesn't matter
            
            callback.onScanResult(false, AppState.getInstance().branches.get(0).code);
        }
        else {
            // No single branch to pick
            callback.onScanResult(false, null);
        }
    }
    
    /**
     * True when the launch link carried a patron_code.
     */
    boolean hasPatronCode() {
        return patronCode != null;
    }
    
    /**
     * Drops the link data so that a failed profile load does not apply it on a later successful
     * one.
     */
    void clearPatronData() {
        patronCode = null;
        patronPin = null;
        patronSso = false;
        patronDisplayCode = null;
    }

    void restartLoad() {
        runLaunchSequence(false);
    }

    /**
     * Runs at most once per arming of loadPending. It resets the tap counter and the session and
     * records the test mode flag. Then, on the next message, it asks for the camera, runs
     * ensurePermissions and finally picks the scan or welcome screen by whether a library code is
     * stored.
     */
    private void runLaunchSequence(boolean testMode) {
        if (loadPending) {
            loadPending = false;
            
            lastTapTime = 0;
            tapCount = 0;
            
            // The flag is set for the whole application, so a normal restartLoad, which passes
            // false, also turns test mode off.
            MeescanApplication.instance.testMode = testMode;
            
            // Reset the app state for a new session
            
            AppState.getInstance().resetSession();
            
            infoPanel.setVisibility(View.INVISIBLE);
            scanPanel.setVisibility(View.INVISIBLE);
            
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Camera permission first
                    
                    requestCameraPermission(new ResultCallback() {
                        @Override
                        public void onResult(boolean granted) {
                            // The camera answer is not checked; startup goes on to the location
                            // checks either way.
                            ensurePermissions(new ResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // Check if we have stored library code
                                    // The first (welcome) screen is shown without library code
                                    
                                    if (AppState.getInstance().hasLibraryCode()) {
                                        showScanScreen();
                                    }
                                    else {
                                        showFirstScreen();
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }
    
    /**
     * Returns every status view to its hidden starting state but leaves the blocking overlay
     * visible; BranchStatusCallback removes the overlay only when branch selection is hidden.
     */
    private void hideAllViews() {
        statusProgress.setVisibility(View.INVISIBLE);
        
        statusText.setVisibility(View.INVISIBLE);
        statusSubText.setVisibility(View.INVISIBLE);
        
        secondaryBar.setVisibility(View.INVISIBLE);

        footerText.setVisibility(View.INVISIBLE);
        footerSubText.setVisibility(View.INVISIBLE);
        
        overlayLayout.setVisibility(View.VISIBLE);
        
        scanProgress.setVisibility(View.INVISIBLE);
        messageText.setVisibility(View.INVISIBLE);
        
        feedbackLabel.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.INVISIBLE);
        
        infoPanel.setVisibility(View.INVISIBLE);

        scanPanel.setVisibility(View.INVISIBLE);
        
        startActivationButton.setVisibility(View.GONE);
        activationProgress.setVisibility(View.INVISIBLE);
        
        secondaryButton.setVisibility(View.GONE);
        
        feedbackButton.setVisibility(View.GONE);
        
        helpButton.setVisibility(View.GONE);
        
        setPulseVisible(false);
    }
    
    /**
     * Starts the main screen, with grow_from_bottom for the entering screen and hold for this one.
     */
    void openMainScreen() {
        Intent intent = new Intent(context, MainActivity.class);
        startActivity(intent);
        
        // Override the exit animation when switching activities
        
        overridePendingTransition(R.anim.grow_from_bottom, R.anim.hold);
    }
    
    /**
     * Location activation step of ensurePermissions. A build that carries a library_code string
     * resource skips it and reports false. Otherwise it asks for Bluetooth and then location,
     * ignoring the Bluetooth answer. With location granted it runs GeoLocationActivator and
     * reports that result; with location refused it reports true.
     */
    private void checkGpsPermission(ResultCallback callback) {
        // Check if a library code exists in this version of the app.
        
        if (MeescanApplication.getAppContext().getResources()
                .getIdentifier("library_code", "string", context.getPackageName()) != 0) {
            // Skip because identifier exists
            
            callback.onResult(false);
            return;
        }
        
        // Captured here because inside the anonymous callbacks below, this refers to the callback
        // and not to the activity.
        final Activity activity = this;
        
        requestBluetoothPermission(new ResultCallback() {
            @Override
            public void onResult(boolean granted) {
                requestLocationPermission(new ResultCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (granted) {
                            // Show activation in progress
                            
                            activationProgress.setVisibility(View.VISIBLE);
                            
                            // Use a longer timeout when no library code is stored.
                            
                            awaitingPermission = true;
                            // For example, with a code already stored the fix gets 3000 ms; on a
                            // first run it gets 10000 ms.
                            int timeout = AppState.getInstance().hasLibraryCode() ? 3000 : 10000;
                            
                            GeoLocationActivator activator = new GeoLocationActivator();
                            activator.start(activity, timeout, 500.0, new ResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // Cleared because the activation is done;
                                    // onRequestPermissionsResult had cleared the earlier flag
                                    // before this chain set it again.
                                    awaitingPermission = false;
                                    
                                    // Hide activation in progress
                                    
                                    activationProgress.setVisibility(View.INVISIBLE);
                                    
                                    callback.onResult(success);
                                }
                            });
                        }
                        else {
                            // Permission declined by user. Continue anyway.
                            
                            callback.onResult(true);
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Entry to the location checks; GpsPermissionCallback decides whether their result goes on
     * directly or through the error dialog. GpsRetryClickListener calls this again for a retry.
     */
    void ensurePermissions(ResultCallback callback) {
        checkGpsPermission(new GpsPermissionCallback(this, callback, this));
    }
    
    /**
     * Runs when login history asks to go back to login, and acts only once the library profile is
     * loaded. It clears the stored patron, then opens LoginActivity. The one exception is when
     * branch selection is visible and no branch is chosen, in which case it opens
     * BranchSelectActivity.
     */
    private void handleLoginRedirect() {
        AppState appState = AppState.getInstance();
        Intent intent = null;
        
        if (appState.libraryLoaded) {
            // Clear login details
            
            AppState.getInstance().setPatronCode(null);
            AppState.getInstance().setPatronDisplayCode(null);
            AppState.getInstance().setPatronName(null);
            AppState.getInstance().setPatronPin(null);
            AppState.getInstance().setUseLoginProvider(false);

            if (appState.isBranchSelectionHidden()) {
                // Drop into login activity directly
                
                intent = new Intent(context, LoginActivity.class);
            }
            else if (appState.enableLocation && appState.enforceLocation && appState.getSelectedBranch() != null) {
                // Branch already set by enforced location
                
                intent = new Intent(context, LoginActivity.class);
            }
            else if (appState.getSelectedBranch() == null) {
                // Let the user choose a branch
                
                intent = new Intent(context, BranchSelectActivity.class);
            }
            else {
                intent = new Intent(context, LoginActivity.class);
            }
        }
        
        if (intent != null) {
            startActivity(intent);
        }
    }
    
    // Other methods
    
    public void openGpsHelp() {
        // Opens the GPS help page in whatever app handles web links.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.library-app.example/android-gps.html")));
    }
    
    /**
     * Counts quick taps on a view to switch on test mode; once test mode is on, taps do nothing.
     */
    @SuppressLint("DefaultLocale")
    public void onActivateTestMode(View view) {
        if (!MeescanApplication.instance.testMode) {
            // Check elapsed time since last call
            
            long now = System.currentTimeMillis();
            long elapsed = now - lastTapTime;
            
            // lastTapTime starts at 0, so the first tap always sees a large gap and counts from
            // zero.
            if (elapsed > TAP_WINDOW_MS) {
                tapCount = 0;
            }
            
            lastTapTime = now;
            tapCount += 1;
            
            // Activation clears the branch, re-arms loadPending and reruns the launch sequence
            // with testMode true, which also resets the session.
            if (tapCount >= TEST_MODE_TAPS) {
                // Go to test mode
                
                if (tapToast != null)
                    tapToast.cancel();
                
                tapToast = Toast.makeText(this, "Test Mode Now Activated\n(transactions not real)",
                        Toast.LENGTH_LONG);
                tapToast.show();
                
                // Clear any selected branch
                
                AppState.getInstance().setBranchCode(null);
                loadPending = true;
                
                runLaunchSequence(true);
            }
            else if (tapCount >= TEST_MODE_HINT_TAPS) {
                if (tapToast != null)
                    tapToast.cancel();
                
                // After the fourth tap this reads 3 more taps; after the sixth it reads 1.
                tapToast = Toast.makeText(this, String.format("%d more taps to activate test mode", 
                        TEST_MODE_TAPS - tapCount), Toast.LENGTH_SHORT);
                tapToast.show();
            }
        }
    }
    
    // Platform callbacks: startActivityForResult, onRequestPermissionsResult
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only request code 4 with RESULT_OK and data is handled. The login_history_result extra
        // is -1 for a return to login, -2 for unlink all, and otherwise an index into the other
        // entries of LoginHistory; -999 is the default when the extra is absent.
        super.onActivityResult(requestCode, resultCode, data);
        
        // Result from the login history screen

        if (data != null && requestCode == 4 && resultCode == RESULT_OK) {
            final long result = data.getLongExtra("ca.caltedor.meescan.login_history_result", -999);
            
            if (result == -1) {
                // Return to login or branch select activity
                
                handleLoginRedirect();
            }
            else if (result == -2) {
                // Unlink all
                
                String msg;

                // The dialog names the patron by the first non-empty value among name, display
                // code and patron code.
                String name = AppState.getInstance().getPatronName();
                
                if (TextUtils.isEmpty(name)) {
                    name = AppState.getInstance().getDisplayCode();
                    
                    if (TextUtils.isEmpty(name)) {
                        name = AppState.getInstance().getPatronCodeOrEmpty();
                    }
                }
                
                msg = getString(R.string.history_unlink_all_msg, name);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                builder.setTitle(msg);
                builder.setMessage(getString(R.string.history_unlink_all_desc));
                
                builder.setNegativeButton(R.string.history_unlink_all_cancel, null);
                builder.setPositiveButton(R.string.history_unlink_all_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear login details
                        
                        String patronCode = AppState.getInstance().getPatronCodeOrEmpty();
                        
                        // The history entry is removed only when a patron code is stored.
                        if (!TextUtils.isEmpty(patronCode)) {
                            LoginHistory.getInstance().removeEntry(patronCode);
                        }
                        
                        // Clear the patron info
                        
                        AppState.getInstance().setPatronCode(null);
                        AppState.getInstance().setPatronDisplayCode(null);
                        AppState.getInstance().setPatronName(null);
                        AppState.getInstance().setPatronPin(null);
                        AppState.getInstance().setPatronCurbsideEmail(null);
                        AppState.getInstance().setPatronCurbsidePhone(null);
                        AppState.getInstance().setUseLoginProvider(false);
                        
                        // Show the unlinked state
                        
                        statusText.setText(getString(R.string.not_linked));
                        statusText.setAlpha(0.4f);
                        statusSubText.setAlpha(0.4f);
                    }
                });
                
                builder.create().show();
            }
            else {
                // A result of 0 picks the first other entry. That patron's code, label, PIN and
                // login options become current, and the name is cleared.
                PatronEvent entry = LoginHistory.getInstance().getOtherEntries().get((int) result);
                
                // Change current patron
                
                AppState.getInstance().setPatronCode(entry.code);
                AppState.getInstance().setPatronDisplayCode(entry.label);
                AppState.getInstance().setPatronName(null);
                AppState.getInstance().setPatronPin(entry.pin);
                AppState.getInstance().setUseLoginProvider(entry.useLoginProvider);
                AppState.getInstance().setPatronCurbsideEmail(entry.curbsideEmail);
                AppState.getInstance().setPatronCurbsidePhone(entry.curbsidePhone);
                
                // Re-arms loadPending and reruns the launch so that the chosen patron is loaded.
                loadPending = true;
                restartLoad();
            }
        }
    }
    
    /**
     * The branch picker opens only when the profile is loaded, selection is not hidden, location
     * does not force the branch, and there is more than one branch to choose from.
     */
    public void onChangeBranches(View view) {
        AppState appState = AppState.getInstance();
        
        if (appState.libraryLoaded && 
                !appState.isBranchSelectionHidden() &&
                (!appState.enableLocation || !appState.enforceLocation) && 
                appState.branches.size() > 1) {
            Intent intent = new Intent(context, BranchSelectActivity.class);
            startActivity(intent);
        }
    }
    
    // Android routines
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finds all views, sizes the logo, reads the app link parameters and decides on the intro
        // animation. The launch itself waits for the first global layout, which starts the intro.
        super.onCreate(savedInstanceState);
        
        // Cache and use launch intent later to check if animation should be set
        
        launchIntent = getIntent();
        
        setContentView(R.layout.activity_opening);
        
        rootView = findViewById(R.id.opening_layout);
        
        splashLogo = (ImageView) findViewById(R.id.imageOpeningLogo);
        titleText = (TextView) findViewById(R.id.textOpeningTitle);

        movingLogo = (ImageView) findViewById(R.id.movingLogoImage);
        
        // Locate views to save time later.
        
        infoPanel = findViewById(R.id.layoutOpeningInfo);
        
        scanPanel = findViewById(R.id.layoutOpeningScan);
        
        TextView connectionText = (TextView) infoPanel.findViewById(R.id.openingInfoConnectionText);
        
        // Keep the aspect ratio at the layout height.
        // Make sure to call requestLayout() after changing the layoutparams.
        
        movingLogo.setMaxWidth(100);
        
        ViewGroup.LayoutParams layoutParams = movingLogo.getLayoutParams();
        
        // Width keeps the drawable's aspect ratio at the layout height: a 300x100 drawable at a
        // height of 60 gives 300 / (100 / 60) = 180.
        layoutParams.width = Math.round(movingLogo.getDrawable().getIntrinsicWidth()
                / ((float) movingLogo.getDrawable().getIntrinsicHeight() / layoutParams.height));
        
        movingLogo.setLayoutParams(layoutParams);
        movingLogo.requestLayout();
        
        // The activation text contains HTML
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY exists only from API 24 (N); older devices use the
            // one-argument form.
            connectionText.setText(Html.fromHtml(getString(R.string.activate_text), Html.FROM_HTML_MODE_LEGACY));
        } else {
            connectionText.setText(Html.fromHtml(getString(R.string.activate_text)));
        }
        
        statusProgress = (ProgressBar) findViewById(R.id.openingProgressBar);
        
        statusText = (TextView) findViewById(R.id.openingStatusText);
        statusSubText = (TextView) findViewById(R.id.openingStatusSubText);
        
        secondaryBar = (ProgressBar) findViewById(R.id.openingPayloadProgressBar);
        
        footerText = (TextView) findViewById(R.id.footerText);
        
        overlayLayout = (RelativeLayout) findViewById(R.id.blocking_overlay);
        
        footerSubText = (TextView) findViewById(R.id.footerSubText);
        
        scanProgress = (ProgressBar) findViewById(R.id.openingScanProgressBar);
        messageText = (TextView) findViewById(R.id.openingMessageText);
        
        feedbackLabel = (TextView) findViewById(R.id.openingFeedbackText);
        
        retryButton = (Button) findViewById(R.id.buttonRetry);
        
        startActivationButton = (Button) findViewById(R.id.layoutOpeningInfoButton);
        activationText = (TextView) findViewById(R.id.openingPulseText);
        activationProgress = (ProgressBar) findViewById(R.id.openingActivationProgressBar);
        
        secondaryButton = (Button) findViewById(R.id.openingSecondaryButton);
        
        feedbackButton = (ImageButton) findViewById(R.id.openingFeedbackButton);
        
        helpButton = (ImageButton) findViewById(R.id.openingGpsHelpButton);
        
        // Parse app link parameters if present.
        
        Uri linkData = getIntent().getData();
        
        // Only hierarchical URIs are read, as getQueryParameter requires. Missing parameters stay
        // null, and patron_sso becomes true only for the text true, in any letter case.
        if (linkData != null && linkData.isHierarchical()) {
            patronCode = linkData.getQueryParameter("patron_code");
            patronPin = linkData.getQueryParameter("patron_pin");
            patronSso = Boolean.valueOf(linkData.getQueryParameter("patron_sso"));
            patronDisplayCode = linkData.getQueryParameter("patron_display_code");
            
            // The PIN is masked so it never reaches the log
            Log.i("Opening", "Activated by app link. patron_code=" + patronCode +
                    ", patron_pin=" + (patronPin != null ? "***" : null) + ", patron_display_code=" + 
                    patronDisplayCode + ", patron_sso=" + patronSso);
        }

        // All status views start hidden until the launch sequence picks a screen.
        hideAllViews();

        // Lay out behind the status bar
        
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        animationDone = false;

        // For restart during same session, just use the saved instance
        
        if (savedInstanceState != null) {
            // Saved state means the activity was recreated, so the intro is not repeated.
            animateIntro = false;
        }
        else if (launchIntent != null) {
            // For first launch, check the special key for no animation
            
            animateIntro = !launchIntent.getBooleanExtra("ca.caltedor.meescan.opening.no_animation", false);
        }
        else {
            // Default is animate for null launch intent
            
            animateIntro = true;
        }

        // Hold off next load until animation is done and the layout is ready (to show the page)...

        loadPending = true;
        
        // The layout is ready when the global layout listener is called for the first time
        
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so the intro starts only once; by then the views have
                // their positions, which the translate animation needs.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            
                // If the intro has already run, this first layout triggers nothing.
                if (!animationDone) {
                    showIntroAnimation();
                }
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        destroyed = true;
    }
    
    public void onGpsHelp(View view) {
        openGpsHelp();
    }

    /**
     * Opens login history under request code 4; its answer is handled in onActivityResult.
     */
    public void onLoginHistoryButton(View view) {
        Intent intent = new Intent(this, LoginHistoryActivity.class);
        startActivityForResult(intent, 4);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Cleared before dispatch; a callback that starts more waiting work, such as a beacon
        // scan, sets it again.
        awaitingPermission = false;
        
        // Each code goes to its stored callback. An empty grant array, as happens when the request
        // is interrupted, counts as a refusal.
        if (requestCode == locationRequestCode) {
            // Location permissions
            
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationCallback.onResult(true);
                }
                else {
                    locationCallback.onResult(false);
                }
            }
            else {
                locationCallback.onResult(false);
            }
        }
        else if (requestCode == cameraRequestCode) {
            // Camera permissions
            
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraCallback.onResult(true);
                }
                else {
                    cameraCallback.onResult(false);
                }
            }
            else {
                cameraCallback.onResult(false);
            }
        }
        else if (requestCode == bluetoothRequestCode) {
            // Bluetooth permissions
            
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bluetoothCallback.onResult(true);
                }
                else {
                    bluetoothCallback.onResult(false);
                }
            }
            else {
                bluetoothCallback.onResult(false);
            }
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Check for possible changes that affect the app flow
        
        if (!awaitingPermission) {
            // Returning to this screen rebuilds the session, unless a permission prompt,
            // activation or scan is still pending.
            loadPending = true;
            restartLoad();
        }
    }
    
    public void onSendFeedbackButton(View view) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        startActivity(intent);
        
        // Override the exit animation when switching activities
        
        overridePendingTransition(2130772018, R.anim.shrink_down);
    }
    
    /**
     * Hides the welcome panel before the activation screen opens.
     */
    public void onStartActivationButton(View view) {
        infoPanel.setVisibility(View.INVISIBLE);
        startActivation();
    }
    
    /**
     * Sends the user to the first unmet step: activation without a library, branch choice without
     * a branch, login without a patron. With everything loaded it opens the operation choice, or
     * the main screen directly when the branch does not allow returns.
     */
    public void onStartButton(View view) {
        final AppState appState = AppState.getInstance();
        Intent intent = null;
        
        if (!appState.libraryLoaded) {
            intent = new Intent(context, ActivateActivity.class);
        }
        else if (appState.getSelectedBranch() == null) {
            intent = new Intent(context, BranchSelectActivity.class);
        }
        else if (!appState.patronLoaded) {
            intent = new Intent(context, LoginActivity.class);
        }
        else {
            if (AppState.getInstance().branchAllowsReturns()) {
                intent = new Intent(context, OperationSelectActivity.class);
            }
            else {
                // Open main screen directly because the branch doesn't allow returns.
                
                openMainScreen();
            }
        }
        
        if (intent != null) {
            startActivity(intent);
        }
    }
    
    /**
     * Re-arms loadPending so the retry runs even after an earlier launch has used it up.
     */
    public void onTryAgainButton(View view) {
        loadPending = true;
        restartLoad();
    }
}
