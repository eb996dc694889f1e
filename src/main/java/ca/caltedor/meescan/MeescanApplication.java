/*
 * Holds process-wide app state and helpers. The constructor stores the single Application object
 * in the static instance field, so static helpers such as getAppContext and getAppLabel can reach
 * it without a Context being passed in. It also keeps the last known location and a test-mode
 * flag, reports runtime permission status for Bluetooth scanning, camera and fine location, and
 * passes activity bind and unbind calls to an ActivityTracker. Android builds the Application
 * before any activity, so instance is set by the time activities call into it.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import tracking.ActivityTracker;

/**
 * Application singleton
 */
public class MeescanApplication extends Application {

	// remember who we are
	public static MeescanApplication instance = null;

	// our activity tracker
	private ActivityTracker activityTracker = new ActivityTracker();

	// location
	public Location location = null;

	// test mode
	public boolean testMode = false;

	/**
	 * Constructor
	 */
	public MeescanApplication() {

		// Set in the constructor rather than in onCreate, so the reference exists as early as
		// possible; before the framework builds this object, getAppContext returns null and
		// getAppLabel throws.
		instance = this;

	}

	/**
	 * Decrypts a Base64-encoded string
	 *
	 * @param source the Base64-encoded encrypted text
	 * @return the decrypted text, or null on failure
	 */
	public static String decrypt(String source) {

		// Any failure here lands in the catch and ends in a null return, so callers must check for
		// null. Failures include bad Base64, bad padding, a key the provider rejects, or a missing
		// algorithm.
		try {

			// create cipher and algorithm specs
			Cipher cipher = Cipher.getInstance("BLOWFISH/ECB/PKCS5Padding");
			// The key is the literal's raw bytes in the platform default charset, used as written;
			// unlike the input, it is not Base64-decoded first.
			SecretKeySpec keySpec = new SecretKeySpec("O7w7ZhT+c2CBrw+OzB4cBa==".getBytes(), "BLOWFISH");

			// initialize the cipher for decrypting
			cipher.init(Cipher.DECRYPT_MODE, keySpec);

			// get the decrypted string and return it
			return new String(cipher.doFinal(Base64.decode(source, 0)));

		} catch (Exception err) {

			// The error is only logged, and control falls through to the null return below.
			err.printStackTrace();

		}

		// Reached only when the try block threw.
		return null;

	}

	/**
	 * Returns the application context
	 */
	public static Context getAppContext() {

		// Returns the same object that constructed itself, typed as Context.
		return instance;

	}

	/**
	 * Returns the application label
	 */
	public static String getAppLabel() {

		// Reads the label from this package's own manifest data.
		ApplicationInfo appInfo = instance.getApplicationInfo();

		// A labelRes of 0 means the label was not given as a string resource.
		if (appInfo.labelRes == 0) {

			// Plain label text from the manifest, used as is and never localized.
			return appInfo.nonLocalizedLabel.toString();

		}

		// Resolved through resources, so the label follows the device locale.
		return instance.getString(appInfo.labelRes);

	}

	/**
	 * Returns whether we have permission to access bluetooth scan
	 */
	@SuppressLint("InlinedApi")
	public boolean hasBluetoothScanPermission(Context context) {

		// BLUETOOTH_SCAN only exists as a runtime permission from Android 12 (S), so older
		// versions have nothing to check and the method reports it as granted; the lint
		// suppression covers using the newer constant.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {

			// Older systems grant this at install time.
			return true;

		}

		// get the permission status
		int permission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN);

		// done
		return (permission == PackageManager.PERMISSION_GRANTED);

	}

	/**
	 * Returns whether we have permission to access the camera
	 */
	public boolean hasCameraPermission(Context context) {

		// Runtime permissions start at Android 6 (M); below that, manifest permissions are granted
		// at install time, so the method reports true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

			return true;

		}

		// get the permission status
		int permission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA);

		// done
		return (permission == PackageManager.PERMISSION_GRANTED);

	}

	/**
	 * Returns whether we have permission to access geolocation data
	 */
	public boolean hasLocationPermission(Context context) {

		// Same version rule as the camera check; only fine location is checked, not coarse.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

			return true;

		}

		// get the permission status
		int permission = ContextCompat.checkSelfPermission(context,
				android.Manifest.permission.ACCESS_FINE_LOCATION);

		// done
		return (permission == PackageManager.PERMISSION_GRANTED);

	}

	/**
	 * Sets the location
	 */
	public void setLocation(Location location) {

		// Plain overwrite; nothing is notified, and readers see the new value on their next read
		// of the public field.
		this.location = location;

	}

	/**
	 * Binds an activity
	 *
	 * @param activity the activity to bind
	 */
	public void bindActivity(Activity activity) {

		// Handled entirely by the tracker created with this object; this class keeps no record of
		// the bound activity itself.
		activityTracker.bind(activity);

	}

	/**
	 * Returns the version name
	 */
	public String getVersionName() {

		// format and return the version name
		return String.format(Locale.getDefault(),
				"%s (%d)",
				"4.11.2",
				this.testMode ? 999999 : 41102);

	}

	/**
	 * Unbinds the current activity
	 */
	public void unbindActivity() {

		// Takes no argument, so whichever activity the tracker currently holds is the one
		// released.
		activityTracker.unbind();

	}

	/**
	 * Called when the app starts
	 */
	@Override
	public void onCreate() {

		// base class
		super.onCreate();

	}

}
