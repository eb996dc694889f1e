/*
 * Holds one process-wide copy of the library, branch, patron and checkout-session state. It keeps
 * the chosen codes and patron credentials in the default SharedPreferences and talks to a JSON web
 * API through ApiRequest, with results coming back through callbacks. The usual order is:
 * loadLibraryProfile fills the library settings and branch list; the patron setters clear
 * patronLoaded; loadPatronInfo fetches the patron through PatronInfoCallback and then
 * loadSessionItems fills the item list; checkOut, checkIn and endSession change the session. Each
 * response that carries session fields goes through updateSessionState. That method compares the
 * session id, timestamp and item counts with the local list and reloads items or fires
 * finishCallback when they differ. Setting lookups check the selected branch's parameters before
 * the library's.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import R.Geofence;

/**
 * Built once, when the class is first used. Its constructor and the prefs initializer both read
 * MeescanApplication.getAppContext(), so the application context must already be available by
 * then.
 */
public class AppState {
    /**
     * Created eagerly during class initialization; getInstance only returns this reference.
     */
    private static final AppState instance = new AppState();

    /**
     * Replaced by each successful library profile load. getSelectedBranch and hasBranch scan it by
     * code and use the first match.
     */
    final ArrayList<Branch> branches = new ArrayList<>();

    /**
     * Items of the current session. sessionItems refills it, checkOut appends to it, checkIn
     * removes from it, and updateSessionState clears it when the session ends.
     */
    final ItemList items = new ItemList();
    /**
     * Set in the constructor and set again in addCommonParams; several other methods read it for
     * string resources.
     */
    private Context context;

    /**
     * Restored from prefs in the constructor unless the build has a library_code string resource,
     * which takes precedence.
     */
    private String libraryCode = null;
    private String patronCode = null;
    private String patronDisplayCode = null;
    /**
     * Persisted under "patronPin". It is sent only when isPinPromptRequired is true.
     */
    private String patronPin = null;
    private String branchCode = null;

    /**
     * Filled by PatronInfoCallback from the patron response and reset to null at the start of
     * loadPatronInfo.
     */
    String patronEmail = null;
    String patronPhone = null;
    private String patronName = null;

    /**
     * -1 means no known pickup request. submitPickupRequest sets 0, closePickupRequest sets 3 on
     * close or 4 on cancel, and otherwise the server's status is copied in.
     */
    int pickupStatus = -1;

    private String curbsideEmail = null;
    private String curbsidePhone = null;

    /**
     * When true, checkOut and endSession send item_return=1, and updateSessionState swaps the
     * meaning of the two server item counts.
     */
    public boolean itemReturn = false;

    /**
     * Set from amount_owing in the patron response (0 when absent) and passed to LoginCallback
     * results.
     */
    double amountOwing;

    /**
     * sessionId -1 together with a null sessionTimestamp marks "no active session".
     * updateSessionState treats either value being invalid as the end of the session.
     */
    private int sessionId = -1;
    private String sessionTimestamp = null;

    /**
     * Adds meescan version and device info
     * Adds instance patron name
     * Adds patron email for receipt
     */
    private void addCommonParams( ApiRequest request ) {

        // Each request built here carries the API key first. sendRating and the service-point
        // calls add their own smaller parameter sets instead of using this method.
        request.addParam( "api_key", apiKey );

        if ( libraryCode != null ) {
            // Codes are sent upper-cased, so a stored "abc" goes out as "ABC".
            request.addParam( "library_code", libraryCode.toUpperCase() );
        }

        if ( branchCode != null ) {
            request.addParam( "branch_code", branchCode.toUpperCase() );
        }

        // In demo mode this is the patron code with a per-install suffix, not the bare code.
        request.addParam( "patron_code", getPatronCodeForRequests() );

        // The PIN is sent only when the library requires one and SSO is not in effect for this
        // patron.
        if ( isPinPromptRequired() && patronPin != null ) {
            request.addParam( "patron_pin", patronPin );
        }

        // Only the language part of the default locale, e.g. "en" for en_CA.
        String lang = Locale.getDefault().getLanguage();
        request.addParam( "language_code", lang );

        if ( isSsoEnabled() ) {
            request.addParam( "using_sso", "1" );
        }

        String model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " (" + android.os.Build.DISPLAY + ")";
        request.addParam( "device_model", model );
        request.addParam( "device_os", "Android" );
        request.addParam( "device_os_version", Build.VERSION.RELEASE );
        request.addParam( "app_version", MeescanApplication.instance.getVersionName() );

        // getIdentifier returns 0 when no string resource named library_code exists. A nonzero id
        // therefore marks a build with a fixed library code, the same test the constructor and
        // loadServicePoints use.
        context = MeescanApplication.getAppContext();
        int libraryCodeId = context.getResources().getIdentifier( "library_code", "string", context.getPackageName() );
        if ( libraryCodeId != 0 ) {
            request.addParam( "branded_app", "1" );
        }

        // May be null before patron info has loaded or after loadPatronInfo resets it.
        request.addParam( "name", patronName );

        // getEmailForReceipt returns null when receipts are turned off, and in that case no email
        // parameter is sent.
        String email = getEmailForReceipt();
        if ( email != null ) {
            request.addParam( "email", email );
        }
    }

    /**
     * Replaces the local item list with the server's view of the session. It checks three things
     * in order: patron loaded, branch chosen, and offsite. An offsite branch reports success
     * without any request and without touching items.
     */
    private void loadSessionItems( final ActionCallback callback ) {

        if ( !patronLoaded ) {
            callback.onResult( false, context.getString( R.string.alert_patron_not_loaded ) );
            return;
        }

        if ( TextUtils.isEmpty( branchCode ) ) {
            callback.onResult( false, context.getString( R.string.alert_no_branch_selected ) );
            return;
        }

        if ( isOffsite() ) {
            callback.onResult( true, null );
            return;
        }

        ApiRequest request = new ApiRequest( "GET", baseUrl, "sessionItems" );
        addCommonParams( request );

        // The callback is reported before updateSessionState runs, so callers see the list as it
        // was parsed.
        request.send( new ApiResponseHandler() {

            @Override
            public void onError( int code, String message, JSONObject data ) {
                callback.onResult( false, sessionErrorMessage( code, message ) );
            }

            @Override
            public void onSuccess( JSONObject response ) {
                // The list is cleared before parsing. A parse failure clears it again, so a
                // partial list is never left behind.
                items.clear();
                try {
                    if ( response.has( "items" ) ) {
                        JSONArray arr = response.getJSONArray( "items" );
                        for ( int i = 0; i < arr.length(); i++ ) {
                            Item item = new Item( arr.getJSONObject( i ) );
                            // The false flag is used for items restored from the server, while
                            // checkOut passes true for newly scanned ones.
                            items.addItem( item, false );
                        }
                    }
                }
                catch ( JSONException e ) {
                    items.clear();
                    callback.onResult( false, context.getString( R.string.alert_no_connection ) );
                    return;
                }
                catch ( ParseException e ) {
                    items.clear();
                    callback.onResult( false, context.getString( R.string.alert_no_connection ) );
                    return;
                }
                callback.onResult( true, null );
                // loadItems is false here so that this reload cannot trigger a second sessionItems
                // request. If the response lacks a valid session_id or time_stamp,
                // updateSessionState clears the list that was just loaded.
                updateSessionState(
                    response.optInt( "session_id", -1 ),
                    response.optString( "time_stamp", null ),
                    response.optBoolean( "item_return", false ),
                    response.optInt( "item_count_not_deactivated", -1 ),
                    response.optInt( "item_count_deactivated", -1 ),
                    false
                );
            }
        } );
    }

    /**
     * Builds the user-facing error text. Example: code 404 with "Not found" gives "Not found
     * (404)". Code -1 replaces any server text with the no-connection string plus " (-1)". Code 0
     * with a null message gives the unknown-error string with no suffix.
     */
    private String sessionErrorMessage( int code, String message ) {
        if ( code < 0 ) {
            message = context.getString( R.string.alert_no_connection );
        }

        if ( message == null ) {
            message = context.getString( R.string.alert_error_unknown );
        }

        if ( code != 0 ) {
            message += " (" + String.valueOf( code ) + ")";
        }

        return message;
    }

    /**
     * finishCallback is set from outside this class. Without it, session refreshes are not
     * announced.
     */
    private void notifySessionRefresh() {
        if ( finishCallback != null ) {
            finishCallback.onFinished();
        }
    }

    /**
     * Instance field initializers run before the constructor body, so prefs is ready when the
     * constructor reads the stored codes.
     */
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( MeescanApplication.getAppContext() );

    /**
     * Does nothing when the code is unchanged. Otherwise the patron must be reloaded and the
     * session is dropped, because sessions belong to one branch. The new code, or its removal, is
     * then persisted.
     */
    private void applyBranchCode( String code ) {
        if ( !TextUtils.equals( branchCode, code ) ) {
            branchCode = code;
            patronLoaded = false;

            updateSessionState( -1, null, false, -1, -1, true );

            SharedPreferences.Editor editor = prefs.edit();
            if ( code == null ) {
                editor.remove( "branchCode" );
            }
            else {
                editor.putString( "branchCode", code );
            }

            editor.apply();
        }
    }

    public static AppState getInstance() {
        return instance;
    }

    /**
     * Reads the API location and keys from manifest meta-data, then restores the codes and login
     * choice stored by earlier runs.
     */
    private AppState() {

        context = MeescanApplication.getAppContext();

        try {
            // Any exception in this block is rethrown unchecked, so class initialization and
            // getInstance fail instead of leaving a half-built state.
            Bundle metaData = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA ).metaData;

            // The manifest's meta-data can point the app at another server.
            baseUrl = metaData.getString( "ca.caltedor.meescan.API_URL", MeescanApplication.decrypt( "q1aIl9I4cdojsbscEAfGd1tJIE+4J4gc" ) );
            apiKey = metaData.getString( "ca.caltedor.meescan.API_KEY", MeescanApplication.decrypt( "SRQbzPBblqb0njIjvlYxVgQVTcqPiGhkIAi4fRLdangKIwIICau49O==" ) );
            servicePointsApiKey = metaData.getString( "ca.caltedor.meescan.API_KEY", MeescanApplication.decrypt( "SRQbzPBblqb0njIjvlYxVgQVTcqPiGhkIAi4fRLdangKIwIICau49O==" ) );

            // A branded build's library_code resource wins over any stored library code.
            int libraryCodeId = context.getResources().getIdentifier( "library_code", "string", context.getPackageName() );
            if ( libraryCodeId != 0 ) {
                libraryCode = context.getResources().getString( libraryCodeId );
            }
            else {
                libraryCode = prefs.getString( "libraryCode", null );
            }

            branchCode = prefs.getString( "branchCode", null );
            patronCode = prefs.getString( "patronCode", null );
            patronDisplayCode = prefs.getString( "patronDisplayCode", null );
            patronPin = prefs.getString( "patronPin", null );

            // The login-provider choice is restored only when a patron code is also stored;
            // otherwise it starts as false.
            if ( TextUtils.isEmpty( patronCode ) ) {
                loginProviderUsed = false;
            }
            else {
                loginProviderUsed = prefs.getBoolean( "patronUseLoginProvider", false );
            }

            curbsideEmail = prefs.getString( "patronCurbsideEmail", null );
            curbsidePhone = prefs.getString( "patronCurbsidePhone", null );
        }
        catch ( Exception e ) {
            throw new RuntimeException( e.getMessage() );
        }
    }

    /**
     * Loads the library's settings and branch list once. Later calls report success at once until
     * resetSession clears libraryLoaded. The completion's third argument is a store URL, filled
     * only from error data.
     */
    void loadLibraryProfile( final LibraryProfileListener completion ) {

        if ( libraryLoaded ) {
            completion.onResult( true, null, null );
            return;
        }

        // The patron and session are invalidated before the request, so a failed reload leaves no
        // stale patron marked as loaded.
        patronLoaded = false;
        updateSessionState( -1, null, false, -1, -1, true );

        // Without a library code there is nothing to ask for, so the failure comes with a null
        // message.
        if ( !hasLibraryCode() ) {
            completion.onResult( false, null, null );
            return;
        }

        ApiRequest request = new ApiRequest( "GET", baseUrl, "libraryProfile" );
        addCommonParams( request );

        request.send( new ApiResponseHandler() {

            @Override
            public void onSuccess( JSONObject data ) {

                try {
                    if ( data == null ) {
                        throw new Exception( "Null JSON data" );
                    }

                    libraryName = data.optString( "name", null );
                    supportsCheckIn = data.optBoolean( "supports_check_in", false );
                    pinRequired = data.optBoolean( "pin_required", false );
                    patronScannerConfig = data.optString( "patron_code_scanner_config", null );
                    patronCodePattern = data.optString( "patron_code_pattern", null );
                    patronCodeTemplate = data.optString( "patron_code_template", null );
                    patronCodeScanOnly = data.optBoolean( "patron_code_scan_only", false );
                    patronCodeAcceptsAlpha = data.optBoolean( "patron_code_accepts_alpha", false );
                    itemScannerConfig = data.optString( "item_code_scanner_config", null );
                    itemCodePattern = data.optString( "item_code_pattern", null );
                    itemCodeTemplate = data.optString( "item_code_template", null );
                    itemCodeScanOnly = data.optBoolean( "item_code_scan_only", false );
                    pinAcceptsAlpha = data.optBoolean( "pin_accepts_alpha", false );
                    // optBoolean without a fallback gives false when the key is absent, the same
                    // result as the explicit defaults beside it.
                    enableLocation = data.optBoolean( "enable_location" );
                    enforceLocation = data.optBoolean( "enforce_location", false );
                    locationTimeout = data.optInt( "location_timeout", 5 );
                    sessionTimeout = data.optInt( "session_timeout", 0 );
                    refreshInterval = data.optInt( "refresh_interval", 5 );
                    ssoProvider = data.optString( "sso_provider", null );
                    ssoDual = data.optBoolean( "sso_dual", false );
                    beaconUuid = data.optString( "beacon_uuid", null );
                    isDemo = data.optBoolean( "is_demo", false );
                    simulateDeact = data.optBoolean( "simulate_deact", false );

                    // Branches are rebuilt from scratch. If a later branch fails validation, the
                    // ones already parsed stay in the list while libraryLoaded stays false.
                    branches.clear();
                    if ( data.has( "branches" ) ) {
                        JSONArray arr = data.getJSONArray( "branches" );
                        for ( int i = 0; i < arr.length(); i++ ) {
                            JSONObject branch_json = arr.getJSONObject( i );
                            Branch branch = new Branch();
                            branch.code = branch_json.optString( "code", "" );
                            branch.name = branch_json.optString( "name", "" );
                            branch.address1 = branch_json.optString( "address1", null );
                            branch.address2 = branch_json.optString( "address2", null );
                            branch.city = branch_json.optString( "city", null );
                            branch.state = branch_json.optString( "state", null );
                            branch.postalCode = branch_json.optString( "postal_code", null );
                            branch.country = branch_json.optString( "country", null );
                            branch.phoneNumber = branch_json.optString( "phone_number", null );
                            branch.latitude = branch_json.optDouble( "latitude", 0 );
                            branch.longitude = branch_json.optDouble( "longitude", 0 );
                            branch.radius = branch_json.optDouble( "radius", 0 );
                            branch.beaconId = branch_json.optInt( "beacon_id", -1 );
                            branch.curbsidePickup = branch_json.optBoolean( "curbside_pickup", false );

                            // A branch with no code or no name aborts the whole load and reports
                            // the no-connection message built with code -1.
                            if ( branch.code.isEmpty() || branch.name.isEmpty() ) {
                                completion.onResult( false, sessionErrorMessage( -1, null ), null );
                                return;
                            }

                            branch.reserved1 = null;
                            branch.reserved2 = null;
                            branch.branchParameters = branch_json.optJSONObject( "branch_parameters" );
                            branch.printers = branch_json.optJSONObject( "printers" );
                            branch.allowReturns = branch_json.optBoolean( "allow_returns", false );
                            branch.offsite = branch_json.optBoolean( "offsite", false );

                            // Offsite branches show fixed address lines from string resources
                            // instead of the server's address.
                            if ( branch.offsite ) {
                                branch.address1 = context.getResources().getString( R.string.offsite_address1 );
                                branch.address2 = context.getResources().getString( R.string.offsite_address2 );
                            }

                            branches.add( branch );
                        }
                    }

                    libraryParameters = data.optJSONObject( "library_parameters" );
                    // libraryLoaded is set before the completion runs, so the callback can rely on
                    // it. The session reset then runs with the new branch list in place.
                    libraryLoaded = true;
                    completion.onResult( true, null, null );

                    updateSessionState( -1, null, false, -1, -1, true );
                }
                catch ( Exception e ) {
                    completion.onResult( false, sessionErrorMessage( -1, null ), null );
                    return;
                }
            }

            @Override
            public void onError( int code, String message, JSONObject data ) {

                // Error responses may carry an app_url_android value, which is passed as the
                // completion's third argument.
                String urlForPlayStoreDownload = ( data != null ) ? data.optString( "app_url_android", null ) : null;

                completion.onResult( false, sessionErrorMessage( code, message ), urlForPlayStoreDownload );
            }
        } );
    }

    /**
     * A light poll of session identity. Every guard and error reports failure with a null message.
     * On success, updateSessionState reloads items only when the session id, timestamp or counts
     * changed.
     */
    void fetchSessionTimestamp( final ActionCallback callback ) {

        if ( !patronLoaded ) {
            callback.onResult( false, null );
            return;
        }

        if ( TextUtils.isEmpty( branchCode ) ) {
            callback.onResult( false, null );
            return;
        }

        if ( isOffsite() ) {
            callback.onResult( false, null );
            return;
        }

        ApiRequest request = new ApiRequest( "GET", baseUrl, "sessionTimestamp" );
        addCommonParams( request );

        request.send( new ApiResponseHandler() {

            @Override
            public void onError( int code, String message, JSONObject data ) {
                callback.onResult( false, null );
            }

            @Override
            public void onSuccess( JSONObject response ) {

                updateSessionState(
                    response.optInt( "session_id", -1 ),
                    response.optString( "time_stamp", null ),
                    response.optBoolean( "item_return", false ),
                    response.optInt( "item_count_not_deactivated", -1 ),
                    response.optInt( "item_count_deactivated", -1 ),
                    true
                );
                callback.onResult( true, null );
            }
        } );
    }

    /**
     * Central reconciler of server session state. An id below 0 or an empty timestamp ends the
     * session: sessionId becomes -1 and the timestamp null, and the list is cleared, with
     * finishCallback fired only if it held items. Otherwise the server counts are checked against
     * the local list, and a new id, timestamp or count mismatch stores the new identity and, when
     * loadItems is set, reloads items and then notifies.
     */
    private void updateSessionState( int new_session_id, String new_time_stamp, boolean new_item_return, int new_pending_count, int new_checkedout_count, boolean loadItems ) {

        if ( new_session_id < 0 || TextUtils.isEmpty( new_time_stamp ) ) {

            sessionId = -1;
            sessionTimestamp = null;

            if ( items.count() > 0 ) {
                items.clear();
                notifySessionRefresh();
            }

            return;
        }

        // In return mode the two counts change roles. Example: item_return true, not_deactivated
        // 2, deactivated 5 gives pending 5 and checked out 2.
        int current_pending_count = new_item_return ? new_checkedout_count : new_pending_count;
        int current_checkedout_count = new_item_return ? new_pending_count : new_checkedout_count;
        boolean countChanged = false;
        // A count of -1, which is what absent fields become, skips that comparison, so only counts
        // the server actually sent can force a reload.
        if ( current_pending_count >= 0 && current_pending_count != items.countOf( Item.State.PENDING ) ) {
            countChanged = true;
        }
        if ( current_checkedout_count >= 0 && current_checkedout_count != items.countOf( Item.State.CHECKED_OUT ) ) {
            countChanged = true;
        }

        // Taken from every valid session response, even when nothing else changed.
        itemReturn = new_item_return;

        if ( new_session_id != sessionId || !new_time_stamp.equals( sessionTimestamp ) || countChanged ) {
            sessionId = new_session_id;
            sessionTimestamp = new_time_stamp;

            // The identity is stored before the reload starts, so a poll that arrives during the
            // reload with the same id and timestamp does not start another one unless the counts
            // differ.
            if ( loadItems ) {
                loadSessionItems( new ActionCallback() {
                    @Override
                    public void onResult( boolean success, String msg ) {
                        notifySessionRefresh();
                    }
                } );
            }
        }
    }

    boolean isSsoLoginAllowed() {
        // True only for dual mode with a provider that is neither empty nor the literal "void". It
        // tells the UI that the patron may choose SSO instead of a code and PIN.
        return !"void".equals( ssoProvider ) && !TextUtils.isEmpty( ssoProvider ) && ssoDual;
    }

    /**
     * This and the profile fields below are overwritten by each successful loadLibraryProfile. The
     * initial values apply only until then.
     */
    boolean supportsCheckIn = false;

    private boolean pinRequired = false;

    boolean patronCodeAcceptsAlpha = false;
    boolean pinAcceptsAlpha = false;

    private String patronScannerConfig = null;
    /**
     * Assigned in the constructor, which runs after this initializer, so the null here does not
     * override it.
     */
    private String baseUrl = null;
    private String apiKey = null;
    private String patronCodePattern = null;
    private String patronCodeTemplate = null;
    private boolean patronCodeScanOnly = false;

    private String itemScannerConfig = null;

    private String itemCodePattern = null;
    private String itemCodeTemplate = null;
    private boolean itemCodeScanOnly = false;

    boolean enableLocation = false;
    boolean enforceLocation = false;
    int locationTimeout = 5;
    /**
     * resetSession sets this back to 0 together with the loaded flags.
     */
    private int sessionTimeout = 0;
    int refreshInterval = 5;

    /**
     * Second layer of getSetting and getIntSetting, consulted after the selected branch's
     * branch_parameters.
     */
    private JSONObject libraryParameters = null;

    String beaconUuid = null;
    private boolean isDemo = false;
    private boolean simulateDeact = false;

    /**
     * Last version the server sent. It is sent back so an unchanged list can be answered with 304
     * and the cached map kept.
     */
    private String servicePointsVersion = null;
    /**
     * Keyed by service point number parsed from the JSON keys, e.g. "17" becomes 17.
     */
    HashMap<Integer, Geofence> servicePointMap = new HashMap<>();
    private String servicePointsApiKey = null; // used for the service point requests

    // sso support
    private String ssoProvider = null;
    /**
     * When set, SSO applies only if the patron chose the login provider; when clear, any
     * configured provider applies to everyone.
     */
    private boolean ssoDual = false;
    /**
     * Persisted as "patronUseLoginProvider"; see the constructor for when it is restored.
     */
    private boolean loginProviderUsed = false;

    String getPatronCodeOrEmpty() {
        return patronCode != null ? patronCode : "";
    }

    /**
     * In demo mode the patron code is sent as code + "~" + a random UUID. The UUID is created on
     * first use, stored as "demoUUID" and reused afterwards, so one install keeps one demo
     * identity.
     */
    private String getPatronCodeForRequests() {
        if ( isDemo ) {
            String demoUUID = prefs.getString( "demoUUID", "" );
            if ( demoUUID.isEmpty() ) {
                demoUUID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString( "demoUUID", demoUUID );
                editor.apply();
            }
            return patronCode + "~" + demoUUID;
        }

        return patronCode;
    }

    /**
     * Cleared by setPatronCode, so a display code never outlives the patron code it belongs to.
     */
    String getDisplayCode() {
        return patronDisplayCode;
    }

    String getPatronName() {
        return patronName;
    }

    String getPatronCurbsideEmail() {
        return curbsideEmail;
    }

    String getPatronCurbsidePhone() {
        return curbsidePhone;
    }

    String getEmailForReceipt() {
        // emailReceipts defaults to on. An address the user saved in preferences wins, and
        // otherwise the email from patron info is used. The result is null only when receipts are
        // off.
        if ( prefs.getBoolean( "emailReceipts", true ) ) {
            String email = prefs.getString( "emailAddress", "" );
            return TextUtils.isEmpty( email ) ? patronEmail : email;
        }
        return null;
    }

    /**
     * A change of library resets the whole session, including libraryLoaded, so the next
     * loadLibraryProfile fetches again. An unchanged code does nothing.
     */
    void setLibraryCode( String code ) {
        if ( !TextUtils.equals( libraryCode, code ) ) {
            libraryCode = code;
            resetSession();
            SharedPreferences.Editor editor = prefs.edit();
            if ( code == null ) {
                editor.remove( "libraryCode" );
            }
            else {
                editor.putString( "libraryCode", code );
            }
            editor.apply();
        }
    }

    void resetSession() {
        // Clears both loaded flags and the session timeout, then ends the session, which empties
        // items and notifies if any were held.
        libraryLoaded = false;
        patronLoaded = false;
        sessionTimeout = 0;
        updateSessionState( -1, null, false, -1, -1, true );
    }

    void setBranchCode( String code ) {
        applyBranchCode( code );
    }

    /**
     * Looks up printers[key].name on the selected branch. A missing key or a non-object value
     * throws JSONException inside the try, so the result is null, as it is when no branch or
     * printer map exists.
     */
    String getPrinterDisplayName( String key ) {
        String display_name = null;
        Branch branch = getSelectedBranch();
        if ( branch != null && branch.printers != null ) {
            try {
                display_name = branch.printers.getJSONObject( key ).optString( "name", null );
            }
            catch ( JSONException e ) {
                e.printStackTrace();
            }
        }
        return display_name;
    }

    boolean hasLibraryCode() {
        return !TextUtils.isEmpty( libraryCode );
    }

    String getLibraryCodeOrEmpty() {
        return ( libraryCode != null ) ? libraryCode : "";
    }

    boolean hasBranch( String code ) {
        // Branch codes are never null, because parsing defaults them to "", so equals is safe
        // here. A null argument simply matches nothing.
        for ( Branch branch : branches ) {
            if ( branch.code.equals( code ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null before the profile has loaded, or when the stored branch code is not among the
     * loaded branches.
     */
    Branch getSelectedBranch() {
        for ( Branch branch : branches ) {
            if ( branch.code.equals( branchCode ) ) {
                return branch;
            }
        }

        return null;
    }

    String getBranchCodeOrEmpty() {
        return ( branchCode != null ) ? branchCode : "";
    }

    /**
     * False when no branch is selected, so sessions are treated as on-site by default.
     */
    public boolean isOffsite() {
        Branch selected = getSelectedBranch();
        if ( selected != null && selected.offsite ) {
            return true;
        }
        return false;
    }

    boolean branchAllowsReturns() {
        Branch selected = getSelectedBranch();
        if ( selected != null ) {
            return selected.allowReturns;
        }

        return false;
    }

    /**
     * Returns the printer keys, not their display names, in the JSON object's iteration order, or
     * an empty list when nothing is configured.
     */
    List getPrinterNames() {

        Branch selected = getSelectedBranch();
        List names = new ArrayList<>();

        if ( selected != null && selected.printers != null ) {
            for ( Iterator i = selected.printers.keys(); i.hasNext(); ) {
                names.add( i.next() );
            }
        }

        return names;
    }

    /**
     * Fetches the map from service point numbers to geofences for choosing a library by location.
     * callback.onReady is called on every path shown here: branded builds skip the request, and
     * errors and parse failures still report ready.
     */
    void loadServicePoints( final ReadyCallback callback ) {

        // branded apps have a fixed library code
        int libraryCodeId = context.getResources().getIdentifier( "library_code", "string", context.getPackageName() );
        if ( libraryCodeId != 0 ) {
            callback.onReady();
            return;
        }

        ApiRequest request = new ApiRequest( "GET", baseUrl, "servicePoints" );
        request.addParam( "api_key", servicePointsApiKey );

        // send the known version so an unchanged list is answered with 304
        final String thisVersion = servicePointsVersion;
        if ( thisVersion != null ) {
            request.addParam( "version", thisVersion );
        }

        request.send( new ApiResponseHandler() {

            @Override
            public void onError( int code, String message, JSONObject data ) {

                // A 304 means the version sent is still current, so the cached map and version are
                // kept. Any other error discards both.
                if ( code != 304 ) {
                    servicePointsVersion = null;
                    servicePointMap.clear();
                }

                callback.onReady();
            }

            @Override
            public void onSuccess( JSONObject response ) {

                try {
                    // The version is stored before the points are parsed, but a JSONException
                    // afterwards resets it to null, so a bad reply is not cached as current.
                    servicePointsVersion = response.getString( "version" );
                    servicePointMap.clear();
                    JSONObject pointsObject = response.getJSONObject( "points" );
                    Iterator keys = pointsObject.keys();

                    while ( keys.hasNext() ) {
                        String key = (String) keys.next();
                        String value = pointsObject.getString( key );
                        servicePointMap.put( Integer.valueOf( key ), new Geofence( value ) );
                    }
                }
                catch ( JSONException e ) {
                    servicePointsVersion = null;
                    servicePointMap.clear();
                }

                callback.onReady();
            }
        } );
    }

    /**
     * On success, the second callback argument carries the library code, not an error message. It
     * is "" when the response has no library_code.
     */
    void loadLibraryCodeForServicePoint( int servicePoint, final ActionCallback callback ) {

        ApiRequest request = new ApiRequest( "GET", baseUrl, "libraryCodeForServicePoint" );
        request.addParam( "api_key", servicePointsApiKey );
        request.addParam( "service_point", String.valueOf( servicePoint ) );

        request.send( new ApiResponseHandler() {

            @Override
            public void onError( int status, String message, JSONObject data ) {
                callback.onResult( false, sessionErrorMessage( status, message ) );
            }

            @Override
            public void onSuccess( JSONObject response ) {
                String code = response.optString( "library_code" );
                callback.onResult( true, code );
            }
        } );
    }

    // Login
    boolean libraryLoaded = false;
    /**
     * Set true only by PatronInfoCallback.onSuccess. Most patron actions check it first, and any
     * change to patron, PIN, branch or login provider clears it.
     */
    boolean patronLoaded = false;
    /**
     * Checks locally, without a request, that enough is known to ask for patron info: library
     * loaded, branch chosen, patron code present, and a PIN present when one is required.
     */
    boolean isPatronReady() {
        if ( !libraryLoaded ) {
            return false;
        }

        if ( TextUtils.isEmpty( branchCode ) ) {
            return false;
        }

        if ( TextUtils.isEmpty( patronCode ) ) {
            return false;
        }

        if ( isPinPromptRequired() && TextUtils.isEmpty( patronPin ) ) {
            return false;
        }

        return true;
    }

    boolean isPinPromptRequired() {
        // With SSO in effect the provider authenticates the patron, so the PIN prompt and the
        // patron_pin parameter are dropped.
        return pinRequired && !isSsoEnabled();
    }
    String getPatronPinOrEmpty() {
        return ( patronPin != null ) ? patronPin : "";
    }
    String getSsoProvider() {
        return ssoProvider;
    }
    boolean isSsoEnabled() {
        // Example: provider set and ssoDual false gives true for everyone. Provider set, ssoDual
        // true and the patron not choosing the provider gives false, and the PIN rules apply
        // instead.
        return !TextUtils.isEmpty( ssoProvider ) && ( !ssoDual || loginProviderUsed );
    }
    void setPatronPin( String pin ) {
        // Unchanged values are ignored. A new PIN invalidates the loaded patron and session, since
        // the server must authenticate again.
        if ( !TextUtils.equals( patronPin, pin ) ) {
            patronPin = pin;
            patronLoaded = false;

            updateSessionState( -1, null, false, -1, -1, true );

            SharedPreferences.Editor editor = prefs.edit();
            if ( pin == null ) {
                editor.remove( "patronPin" );
            }
            else {
                editor.putString( "patronPin", pin );
            }

            editor.apply();
        }
    }
    void setPatronCode( String code ) {
        // A new patron code also drops the display code and curbside contacts, which belong to the
        // previous patron, through their own persisting setters.
        if ( !TextUtils.equals( patronCode, code ) ) {
            patronCode = code;
            patronLoaded = false;

            updateSessionState( -1, null, false, -1, -1, true );

            setPatronDisplayCode( null );
            setPatronCurbsideEmail( null );
            setPatronCurbsidePhone( null );

            SharedPreferences.Editor editor = prefs.edit();
            if ( code == null ) {
                editor.remove( "patronCode" );
            }
            else {
                editor.putString( "patronCode", code );
            }

            editor.apply();
        }
    }
    boolean isLoginProviderUsed() {
        return loginProviderUsed;
    }
    /**
     * Only persists. Unlike the code and PIN setters, it does not invalidate the patron or the
     * session.
     */
    void setPatronCurbsideEmail( String email ) {
        if ( !TextUtils.equals( curbsideEmail, email ) ) {
            curbsideEmail = email;

            SharedPreferences.Editor editor = prefs.edit();
            if ( email == null ) {
                editor.remove( "patronCurbsideEmail" );
            }
            else {
                editor.putString( "patronCurbsideEmail", email );
            }

            editor.apply();
        }
    }
    void setPatronCurbsidePhone( String phone ) {
        if ( !TextUtils.equals( curbsidePhone, phone ) ) {
            curbsidePhone = phone;

            SharedPreferences.Editor editor = prefs.edit();
            if ( phone == null ) {
                editor.remove( "patronCurbsidePhone" );
            }
            else {
                editor.putString( "patronCurbsidePhone", phone );
            }

            editor.apply();
        }
    }
    void setPatronName( String name ) {
        // Persisted under "patronName"; loadPatronInfo passes null here to clear it before each
        // fetch.
        if ( !TextUtils.equals( patronName, name ) ) {
            patronName = name;

            SharedPreferences.Editor editor = prefs.edit();
            if ( name == null ) {
                editor.remove( "patronName" );
            }
            else {
                editor.putString( "patronName", name );
            }

            editor.apply();
        }
    }
    void setPatronDisplayCode( String code ) {
        if ( !TextUtils.equals( patronDisplayCode, code ) ) {
            patronDisplayCode = code;

            SharedPreferences.Editor editor = prefs.edit();
            if ( code == null ) {
                editor.remove( "patronDisplayCode" );
            }
            else {
                editor.putString( "patronDisplayCode", code );
            }

            editor.apply();
        }
    }
    void setUseLoginProvider( boolean useNew ) {
        // Switching between provider and code/PIN login changes what isSsoEnabled returns, so the
        // patron and session are invalidated.
        if ( loginProviderUsed != useNew ) {
            loginProviderUsed = useNew;
            patronLoaded = false;

            updateSessionState( -1, null, false, -1, -1, true );

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean( "patronUseLoginProvider", loginProviderUsed );
            editor.apply();
        }
    }
    String getPatronCodePattern() {
        // A non-null override_* setting from the branch or library parameters replaces the profile
        // value. The same rule holds for the template and scanner-config getters below.
        String pattern = getSetting( "override_patron_code_pattern" );
        return ( pattern != null ) ? pattern : patronCodePattern;
    }
    String getPatronCodeTemplate() {
        String template = getSetting( "override_patron_code_template" );
        return ( template != null ) ? template : patronCodeTemplate;
    }
    String getPatronScannerConfig() {
        String config = getSetting( "override_patron_code_scanner_config" );
        return ( config != null ) ? config : patronScannerConfig;
    }
    boolean isPatronCodeScanOnly() {
        // The profile boolean becomes the 1/0 default. Any nonzero override from library or branch
        // parameters turns scan-only on, and 0 turns it off.
        return getIntSetting( "override_patron_code_scan_only", patronCodeScanOnly ? 1 : 0 ) != 0;
    }

    /**
     * Uses the same three conditions as loadPatronBarcode, so true means a barcode request would
     * actually be attempted.
     */
    boolean hasPatronCodeDisplaySymbology() {
        String btype = getSetting( "patron_code_display_symbology" );
        if ( btype == null ) {
            return false;
        }

        return TextUtils.isEmpty( btype ) ? false : !TextUtils.isEmpty( patronCode );
    }

    /**
     * Downloads a rendered barcode image of the patron code from baseUrl/<symbology>/<code>, with
     * both parts URL-encoded (a space becomes "+"). The completion gets null when no symbology or
     * code is set, or when the download fails.
     */
    void loadPatronBarcode( final BarcodeListener completion ) {

        String barcodeType = getSetting( "patron_code_display_symbology" );
        if ( barcodeType == null ) {
            completion.onResult( null );
            return;
        }

        if ( TextUtils.isEmpty( barcodeType ) ) {
            completion.onResult( null );
            return;
        }

        if ( TextUtils.isEmpty( patronCode ) ) {
            completion.onResult( null );
            return;
        }

        String urlString;
        try {
            urlString = baseUrl + "/" + URLEncoder.encode( barcodeType, "utf-8" ) + "/" + URLEncoder.encode( patronCode, "utf-8" );
        }
        catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
            completion.onResult( null );
            return;
        }

        ImageDownloadTask imageDownloadTask = new ImageDownloadTask( urlString );

        imageDownloadTask.load( new BitmapListener() {

            @Override
            public void onLoaded( Bitmap imageBitmap ) {
                completion.onResult( imageBitmap );
            }

            @Override
            public void onError() {
                completion.onResult( null );
            }
        } );
    }

    // Item
    String getItemCodeTemplate() {
        // The override_* lookup rule of the patron getters applies to the item templates,
        // patterns, scanner config and scan-only flag here as well.
        String template = getSetting( "override_item_code_template" );
        return ( template != null ) ? template : itemCodeTemplate;
    }
    String getItemCodePattern() {
        String pattern = getSetting( "override_item_code_pattern" );
        return ( pattern != null ) ? pattern : itemCodePattern;
    }
    String getItemScannerConfig() {
        String config = getSetting( "override_item_code_scanner_config" );
        return ( config != null ) ? config : itemScannerConfig;
    }
    boolean isItemCodeScanOnly() {
        return getIntSetting( "override_item_code_scan_only", itemCodeScanOnly ? 1 : 0 ) != 0;
    }

    /**
     * Returns an item through the API. It needs a loaded patron and a library that supports
     * check-in. On success the item is removed locally before the caller is told, and the session
     * is then reconciled with loadItems true.
     */
    void checkIn( final String code, final ActionCallback callback ) {

        if ( !patronLoaded ) {
            callback.onResult( false, context.getString( R.string.alert_patron_not_loaded ) );
            return;
        }

        if ( !supportsCheckIn ) {
            callback.onResult( false, context.getString( R.string.alert_check_in_not_supported ) );
            return;
        }

        ApiRequest request = new ApiRequest( "POST", baseUrl, "checkIn" );
        addCommonParams( request );
        request.addParam( "item_code", code );

        request.send( new ApiResponseHandler() {

            @Override
            public void onSuccess( JSONObject response ) {
                items.removeItem( code );
                callback.onResult( true, null );
                updateSessionState(
                    response.optInt( "session_id", -1 ),
                    response.optString( "time_stamp", null ),
                    response.optBoolean( "item_return", false ),
                    response.optInt( "item_count_not_deactivated", -1 ),
                    response.optInt( "item_count_deactivated", -1 ),
                    true
                );
            }

            @Override
            public void onError( int status, String message, JSONObject data ) {
                callback.onResult( false, sessionErrorMessage( status, message ) );
            }
        } );
    }

    /**
     * Checks an item out, or in return mode registers it for return. items.canAddItem gates the
     * request, so a refused code is reported without contacting the server, with a message chosen
     * by itemReturn.
     */
    void checkOut( final String itemCode, final ActionCallback callback ) {

        if ( !patronLoaded ) {
            callback.onResult( false, context.getString( R.string.alert_patron_not_loaded ) );
            return;
        }

        if ( !items.canAddItem( itemCode ) ) {
            String error = itemReturn ? context.getString( R.string.action_denied_noitem_for_return ) : context.getString( R.string.action_denied_noitem_for_checkout );
            callback.onResult( false, error );
            return;
        }

        ApiRequest request = new ApiRequest( "POST", baseUrl, "checkOut" );
        addCommonParams( request );
        request.addParam( "item_code", itemCode );
        request.addParam( "item_return", itemReturn ? "1" : "0" );

        request.send( new ApiResponseHandler() {

            @Override
            public void onError( int status, String message, JSONObject data ) {
                callback.onResult( false, sessionErrorMessage( status, message ) );
            }

            @Override
            public void onSuccess( JSONObject response ) {

                Item item;
                String notification = null;
                try {
                    // The response body itself describes the checked-out item. A JSON or date
                    // parse failure is reported as a lost connection, and the item is not added.
                    item = new Item( response );
                    if ( response.has( "notification" ) ) {
                        notification = response.getString( "notification" );
                    }
                }
                catch ( JSONException e ) {
                    callback.onResult( false, context.getString( R.string.alert_no_connection ) );
                    return;
                }
                catch ( ParseException e ) {
                    callback.onResult( false, context.getString( R.string.alert_no_connection ) );
                    return;
                }

                items.addItem( item, true );
                // On success the message argument carries the server's optional notification text,
                // or null.
                callback.onResult( true, notification );
                updateSessionState(
                    response.optInt( "session_id", -1 ),
                    response.optString( "time_stamp", null ),
                    response.optBoolean( "item_return", false ),
                    response.optInt( "item_count_not_deactivated", -1 ),
                    response.optInt( "item_count_deactivated", -1 ),
                    true
                );
            }
        } );
    }

    /**
     * Closes the session, optionally sending it to the printer given by MAC. On success the
     * receipt address is reported only if the server says a receipt was sent, and the local
     * session is ended after the callback runs.
     */
    void endSession( String printerMac, final CheckoutCallback callback ) {

        if ( !patronLoaded ) {
            callback.onResult( false, null, context.getString( R.string.alert_patron_not_loaded ) );
            return;
        }

        ApiRequest request = new ApiRequest( "POST", baseUrl, "endSession" );
        addCommonParams( request );
        if ( printerMac != null ) {
            request.addParam( "printer_mac", printerMac );
        }
        request.addParam( "item_return", itemReturn ? "1" : "0" );

        request.send( new ApiResponseHandler() {

            @Override
            public void onError( int status, String message, JSONObject data ) {
                callback.onResult( false, null, sessionErrorMessage( status, message ) );
            }

            @Override
            public void onSuccess( JSONObject response ) {
                String message = response.optString( "message" );
                String receiptEmail = response.optBoolean( "receipt_sent", false ) ? getEmailForReceipt() : null;
                callback.onResult( true, receiptEmail, message );
                updateSessionState( -1, null, false, -1, -1, true );
            }
        } );
    }

    // Autofill
    String getAutofillUrlPattern() { return getSetting( "my_library_autofill_url_pattern" ); }
    String getAutofillPatronCodeSelector() { return getSetting( "my_library_autofill_patron_code_selector" ); }
    String getAutofillPinSelector() { return getSetting( "my_library_autofill_pin_selector" ); }
    /**
     * Library then branch parameters may override the caller's default; the unit is whatever the
     * caller passes.
     */
    int getAutofillDelay( int defaultSeconds ) { return getIntSetting( "my_library_autofill_delay", defaultSeconds ); }
    String getLibraryIconUrl() { return getSetting( "my_library_icon" ); }
    String getLibraryUrl() { return getSetting( "my_library_url" ); }

    String getLibraryHomeUrl() {
        return getSetting( "library_url" );
    }

    String getLibraryHomeLinkText() {
        // Example: library_url set and library_url_text empty gives the URL itself as the link
        // text. Without a library_url the result is null even if text is configured.
        String url = getSetting( "library_url" );
        if ( url != null && !url.isEmpty() ) {
            String text = getSetting( "library_url_text" );
            if ( text != null && !text.isEmpty() ) {
                return text;
            }
            return url;
        }
        return null;
    }

    // Curbside
    void submitPickupRequest( String email, String phone, String instructions, Hashtable extraData, final ActionCallback callback ) {

        // Creates a curbside pickup request with the patron's contact details and the last known
        // device location when one exists. On success pickupStatus becomes 0.
        ApiRequest request = new ApiRequest( "POST", baseUrl, "newPickupRequest" );

        addCommonParams( request );

        Location location = MeescanApplication.instance.location;

        if ( location != null ) {
            request.addParam( "latitude", String.valueOf( location.getLatitude() ) );
            request.addParam( "longitude", String.valueOf( location.getLongitude() ) );
            request.addParam( "accuracy", String.valueOf( location.getAccuracy() ) );
        }

        request.addParam( "contact_email", email );
        request.addParam( "contact_phone", phone );
        request.addParam( "instructions", instructions );

        if ( extraData != null && !extraData.isEmpty() ) {
            // The Hashtable's entries become one JSON object, sent as a single string parameter.
            JSONObject extraDataJson = new JSONObject( extraData );
            request.addParam( "extra_data", extraDataJson.toString() );
        }

        if ( holdItemsCount > 0 ) {
            // Example: 5 holds with 2 unavailable sends "3". An unavailable count of -1 counts as
            // 0, so 5 holds send "5". With holds -1 or 0 the parameter is left out.
            request.addParam( "number_of_items", String.valueOf( holdItemsCount - Math.max( unavailableHoldsCount, 0 ) ) );
        }

        request.send( new ApiResponseHandler() {

            @Override
            public void onSuccess( JSONObject response ) {
                pickupStatus = 0;
                callback.onResult( true, null );
            }

            @Override
            public void onError( int status, String message, JSONObject data ) {
                callback.onResult( false, sessionErrorMessage( status, message ) );
            }
        } );
    }

    void loadActivePickupRequest( final PickupListener listener ) {

        // Reset first, so the status stays -1 if the request fails.
        pickupStatus = -1;

        ApiRequest request = new ApiRequest( "GET", baseUrl, "activePickupRequest" );

        addCommonParams( request );

        Location location = MeescanApplication.instance.location;

        if ( location != null ) {
            request.addParam( "latitude", String.valueOf( location.getLatitude() ) );
            request.addParam( "longitude", String.valueOf( location.getLongitude() ) );
            request.addParam( "accuracy", String.valueOf( location.getAccuracy() ) );
        }

        request.send( new ApiResponseHandler() {

            @Override
            public void onSuccess( JSONObject response ) {

                try {
                    // getInt throws when status is missing. The catch below then restores -1 and
                    // reports "Internal error", as it does for any unparsable date.
                    pickupStatus = response.getInt( "status" );
                    PickupRequest pickupRequest = new PickupRequest( pickupStatus );
                    // Timestamps are parsed with US digits in the device's default time zone.
                    // Empty or absent fields leave the matching date unset.
                    SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );

                    final String createdAt = response.optString( "created_at" );
                    if ( !createdAt.isEmpty() ) {
                        pickupRequest.createdAt = df.parse( createdAt );
                    }

                    final String completedAt = response.optString( "completed_at" );
                    if ( !completedAt.isEmpty() ) {
                        pickupRequest.completedAt = df.parse( completedAt );
                    }

                    final String inProgressAt = response.optString( "in_progress_at" );
                    if ( !inProgressAt.isEmpty() ) {
                        pickupRequest.inProgressAt = df.parse( inProgressAt );
                    }

                    final String inDeliveryAt = response.optString( "in_delivery_at" );
                    if ( !inDeliveryAt.isEmpty() ) {
                        pickupRequest.inDeliveryAt = df.parse( inDeliveryAt );
                    }

                    final String cancelledAt = response.optString( "cancelled_at" );
                    if ( !cancelledAt.isEmpty() ) {
                        pickupRequest.cancelledAt = df.parse( cancelledAt );
                    }

                    pickupRequest.cancellationMessage = response.optString( "cancellation_message" );

                    listener.onResult( pickupRequest, null );
                }
                catch ( Exception e ) {
                    pickupStatus = -1;
                    listener.onResult( null, "Internal error" );
                }
            }

            @Override
            public void onError( int status, String message, JSONObject data ) {
                listener.onResult( null, sessionErrorMessage( status, message ) );
            }
        } );
    }

    void closePickupRequest( final boolean cancel, final ActionCallback callback ) {

        ApiRequest request = new ApiRequest( "POST", baseUrl, "closeActivePickupRequest" );

        addCommonParams( request );

        request.addParam( "cancel", cancel ? "1" : "0" );

        request.send( new ApiResponseHandler() {

            @Override
            public void onSuccess( JSONObject response ) {
                // Sets the same codes a loaded request would report: 4 after a cancel, 3 after a
                // normal close.
                pickupStatus = cancel ? 4 : 3;
                callback.onResult( true, null );
            }

            @Override
            public void onError( int status, String message, JSONObject data ) {
                callback.onResult( false, sessionErrorMessage( status, message ) );
            }
        } );
    }

    boolean isBranchSelectionHidden() {
        // Any nonzero value from library or branch parameters hides branch selection; the default
        // is 0.
        return getIntSetting( "hide_branch_selection", 0 ) != 0;
    }

    boolean useBarcodeByDefault() {
        return getIntSetting( "use_barcode_by_default", 0 ) != 0;
    }

    /**
     * Wipes every patron-derived field first, so a failed fetch leaves no stale name, counts or
     * balance. Then, if isPatronReady allows, it requests patron info; on success
     * PatronInfoCallback also loads session items before the callback runs. When the patron is not
     * ready the callback gets false, a null message and 0.
     */
    void loadPatronInfo( final LoginCallback callback ) {
        // The setter also removes the persisted name, unlike the plain field resets below.
        setPatronName( null );
        patronEmail = null;
        patronPhone = null;
        canCheckout = false;
        canCheckin = false;
        patronLoaded = false;
        patronMessage = null;
        chargedItemsCount = -1;
        holdItemsCount = -1;
        unavailableHoldsCount = -1;
        overdueItemsCount = -1;
        recallItemsCount = -1;
        feeAmount = null;
        amountOwing = 0;
        pickupStatus = -1;

        if ( !isPatronReady() ) {
            callback.onResult( false, null, 0 );
            return;
        }

        ApiRequest request = new ApiRequest( "GET", baseUrl, "patronInfo" );
        addCommonParams( request );
        request.send( new PatronInfoCallback( this, callback ) );
    }

    /**
     * Fired by notifySessionRefresh after session items change or the session is cleared.
     */
    Callback finishCallback = null;

    // retrieved from patron
    String patronMessage = null;
    boolean canCheckout = false;
    boolean canCheckin = false;
    /**
     * Tells a response that lacks can_checkin apart from one that sends false.
     */
    boolean hasCanCheckinField;
    /**
     * -1 means unknown. These counts are reset to -1 before each patron fetch and keep -1 when the
     * response omits them.
     */
    int chargedItemsCount = -1;
    int holdItemsCount = -1;
    int unavailableHoldsCount = -1;
    int overdueItemsCount = -1;
    int recallItemsCount = -1;
    String feeAmount = null;
    String libraryName = null;
    // BranchSelectActivity lists only open branches when set
    boolean showOpenOnly = false;

    /**
     * Succeeds at once with the cached balance when the patron is already loaded. Otherwise it
     * loads patron info and, if the patron has holds and a localized holds_warning text is
     * configured, shows a modal dialog before passing the result on.
     */
    void getPatronInfoWithHoldsWarning( final Context context, final LoginCallback callback ) {

        if ( patronLoaded ) {
            callback.onResult( true, null, amountOwing );
            return;
        }

        loadPatronInfo( new LoginCallback() {

            @Override
            public void onResult( final boolean success, final String msg, final double amountOwing ) {

                // holdItemsCount is read after loadPatronInfo has filled it, so -1 (unknown) and 0
                // both skip the dialog.
                if ( success && holdItemsCount > 0 ) {
                    String message = getTextResource( "holds_warning" );
                    if ( message != null ) {
                        // The dialog uses the context passed in, which shadows the field, so it is
                        // shown in the caller's window.
                        AlertDialog.Builder builder = new AlertDialog.Builder( context );
                        builder.setTitle( context.getString( R.string.action_authenticate_patron ) );
                        builder.setMessage( message );
                        builder.setCancelable( false );
                        builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                // When the dialog is shown, the caller's callback runs only from
                                // this button listener, so the result waits for the user; back
                                // and taps outside don't close the dialog.
                                callback.onResult( success, msg, amountOwing );
                            }
                        } );
                        builder.create().show();
                        return;
                    }
                }

                callback.onResult( success, msg, amountOwing );
            }
        } );
    }

    /**
     * Sends user feedback. message and email must be non-null, since isEmpty is called on them,
     * and empty ones are left out of the request.
     */
    void sendFeedback( String message, String email, int userType, final ActionCallback callback ) {

        ApiRequest request = new ApiRequest( "POST", baseUrl, "feedback" );

        addCommonParams( request );

        if ( !message.isEmpty() ) {
            request.addParam( "user_comments", message );
        }

        if ( !email.isEmpty() ) {
            request.addParam( "user_contact", email );
        }

        request.addParam( "user_type", String.valueOf( userType ) );

        request.send( new ApiResponseHandler() {

            @Override
            public void onError( int status, String message, JSONObject data ) {
                callback.onResult( false, sessionErrorMessage( status, message ) );
            }

            @Override
            public void onSuccess( JSONObject response ) {
                callback.onResult( true, null );
            }
        } );
    }

    /**
     * Sends a rating without addCommonParams, so no patron, PIN or email goes with it, and the
     * codes are sent as stored, not upper-cased.
     */
    void sendRating( int rating, String comment ) {

        ApiRequest request = new ApiRequest( "POST", baseUrl, "rating" );

        request.addParam( "api_key", apiKey );
        request.addParam( "library_code", libraryCode );
        request.addParam( "branch_code", branchCode );
        request.addParam( "rating", String.valueOf( rating ) );
        request.addParam( "comment", comment );

        String model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " (" + android.os.Build.DISPLAY + ")";
        request.addParam( "device_model", model );
        request.addParam( "device_os", "Android" );
        request.addParam( "device_os_version", Build.VERSION.RELEASE );
        request.addParam( "app_version", MeescanApplication.instance.getVersionName() );

        // the result is ignored
        request.send( new ApiResponseHandler() {

            @Override
            public void onError( int status, String message, JSONObject data ) {
            }

            @Override
            public void onSuccess( JSONObject response ) {
            }
        } );
    }

    String getTextResource( String key ) {
        // Builds the key "text_<key>_<language>", e.g. "text_holds_warning_fr" for French. The
        // substring needs a language code of at least two characters.
        String languageKey = Locale.getDefault().getLanguage().substring( 0, 2 );
        languageKey = "text_" + key + "_" + languageKey;
        String message = getSetting( languageKey );
        if ( message != null ) {
            // Settings store line breaks as the two characters backslash and n, which are turned
            // into real newlines here.
            message = message.replace( "\\n", "\n" );
        }
        return message;
    }

    /**
     * Branch parameters win over library parameters, which win over the default. Example: library
     * 1, branch 0, default 0 gives 0; library 1, branch unset gives 1.
     */
    int getIntSetting( String key, int defaultValue ) {
        if ( libraryParameters != null )
        {
            defaultValue = libraryParameters.optInt( key, defaultValue );
        }
        Branch selected = getSelectedBranch();
        if ( selected != null && selected.branchParameters != null )
        {
            defaultValue = selected.branchParameters.optInt( key, defaultValue );
        }
        return defaultValue;
    }

    /**
     * Branch parameters are checked first and library parameters second. The result is null when
     * neither has the key, which the override_* getters use to fall back to profile values.
     */
    String getSetting( String key )
    {
        String value = null;
        Branch selected = getSelectedBranch();
        if ( selected != null && selected.branchParameters != null )
        {
            value = selected.branchParameters.optString( key, null );
            if ( value != null )
            {
                // found in branch settings
                return value;
            }
        }
        if ( libraryParameters != null )
        {
            value = libraryParameters.optString( key, null );
        }
        return value;
    }

    /**
     * Handles the patronInfo response. It keeps its own references to the state and the caller's
     * callback, and chains into loadSessionItems so the caller hears back only after items are
     * loaded.
     */
    static class PatronInfoCallback implements ApiResponseHandler {

        final AppState appState;
        final LoginCallback callback;

        PatronInfoCallback( AppState appState, LoginCallback callback ) {
            this.appState = appState;
            this.callback = callback;
        }

        @Override
        public void onSuccess( JSONObject response ) {
            // optString returns "" for absent fields, so after a successful load these strings are
            // empty, not null.
            appState.patronEmail = response.optString( "email" );

            // With use_email_instead_of_name set, the email is stored and shown as the patron
            // name.
            if ( appState.getIntSetting( "use_email_instead_of_name", 0 ) != 0 ) {
                appState.setPatronName( appState.patronEmail );
            }
            else {
                appState.setPatronName( response.optString( "name" ) );
            }

            appState.patronPhone = response.optString( "phone_number" );
            appState.canCheckout = response.optBoolean( "can_checkout" );
            appState.canCheckin = response.optBoolean( "can_checkin" );
            appState.hasCanCheckinField = response.has( "can_checkin" );
            appState.patronMessage = response.optString( "message" );
            appState.chargedItemsCount = response.optInt( "charged_items_count", -1 );
            appState.holdItemsCount = response.optInt( "hold_items_count", -1 );
            appState.unavailableHoldsCount = response.optInt( "unavailable_holds_count", -1 );
            appState.overdueItemsCount = response.optInt( "overdue_items_count", -1 );
            appState.recallItemsCount = response.optInt( "recall_items_count", -1 );
            appState.feeAmount = response.optString( "fee_amount" );
            appState.amountOwing = response.optDouble( "amount_owing", 0 );

            try {
                if ( response.has( "curbside_pickup_request" ) ) {
                    JSONObject pickupRequestObject = response.getJSONObject( "curbside_pickup_request" );
                    // A JSONException for a non-object value is only logged, and pickupStatus then
                    // keeps the -1 set by loadPatronInfo.
                    appState.pickupStatus = pickupRequestObject.optInt( "status", -1 );
                }
                else {
                    appState.pickupStatus = -1;
                }
            }
            catch ( JSONException e ) {
                e.printStackTrace();
            }

            // Set before loading session items, because loadSessionItems refuses to run without
            // it. The relay clears it again if that load fails.
            appState.patronLoaded = true;

            // Each successful login is recorded with the credentials and contacts used, through
            // the LoginHistory singleton.
            PatronEvent patronEvent = new PatronEvent(
                appState.patronCode,
                appState.patronDisplayCode,
                appState.patronName,
                appState.patronPin,
                appState.isSsoEnabled(),
                appState.curbsideEmail,
                appState.curbsidePhone
            );

            LoginHistory loginHistory = LoginHistory.getInstance();
            loginHistory.addEntry( patronEvent );

            appState.loadSessionItems( new PatronInfoCallbackRelay( this ) );
        }

        @Override
        public void onError( int code, String message, JSONObject data ) {
            // Error responses may still carry the balance, so it is passed back with the failure.
            double amountOwing = 0;
            if ( data != null ) {
                amountOwing = data.optDouble( "amount_owing", 0 );
            }
            callback.onResult( false, appState.sessionErrorMessage( code, message ), amountOwing );
        }

        /**
         * Completes the patron load after session items are fetched. A failed item load undoes
         * patronLoaded, and the caller receives the item-load result together with the balance.
         */
        static class PatronInfoCallbackRelay implements ActionCallback {

            final PatronInfoCallback owner;

            PatronInfoCallbackRelay( PatronInfoCallback owner ) {
                this.owner = owner;
            }

            @Override
            public void onResult( boolean success, String msg ) {
                if ( !success ) {
                    owner.appState.patronLoaded = false;
                }
                owner.callback.onResult( success, msg, owner.appState.amountOwing );
            }
        }
    }
}
