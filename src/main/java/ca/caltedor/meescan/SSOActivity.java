/*
 * Signs the patron in through a web single sign-on page. onCreate sets up a WebView with
 * JavaScript, exposes this activity to page scripts as the object "android", wipes cache and
 * cookies, and loads AppState's SSO provider URL. When a page finishes loading at exactly that
 * URL, an injected script reads the element with id json-data and passes its text to onResult.
 * onResult checks the current page's origin against the provider's, stores the barcode and an
 * optional name in AppState, and closes the screen. Pull-to-refresh repeats the wipe and reload,
 * so each sign-in starts with no earlier session.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the sign-in activity
 */
public class SSOActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	// class references
	private WebView webView = null;
	/**
	 * Progress bar and refresh spinner are driven by the chrome client's progress callbacks.
	 */
	private ProgressBar progressBar = null;
	private SwipeRefreshLayout refreshLayout = null;
	private TextView urlView = null;

	// the page shown, read by the JavaScript interface on its own thread
	private volatile String pageUrl = null;

	/**
	 * Runs the given script in the given WebView object
	 */
	private void runScript(WebView wv, String script) {

		// evaluate the script
		wv.evaluateJavascript(script, null);

	}

	/**
	 * Clears the session and loads the SSO provider
	 */
	@SuppressWarnings("deprecation")
	private void clearSessionAndLoad() {

		// clear history
		this.webView.clearCache(true);
		// Cache and history are cleared before loading so pages or back navigation from an earlier
		// patron cannot reappear.
		this.webView.clearHistory();

		// check the Android version
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

			// remove all cookies
			CookieManager.getInstance().removeAllCookies(null);
			// removeAllCookies runs asynchronously with no callback; flush pushes the cleared
			// store to storage right away.
			CookieManager.getInstance().flush();

		} else {

			// create the cookie sync manager
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);

			// start the sync
			cookieSyncMngr.startSync();

			// create the cookie manager
			CookieManager cookieManager = CookieManager.getInstance();

			// clear all cookies
			cookieManager.removeAllCookie();
			// Older path using the cookie sync manager; session cookies are removed explicitly as
			// well.
			cookieManager.removeSessionCookie();

			// stop and sync
			cookieSyncMngr.stopSync();
			// Stops the sync and then forces one, writing the cleared cookie store out at once.
			cookieSyncMngr.sync();

		}

		// load the URL
		this.webView.loadUrl(AppState.getInstance().getSsoProvider());

	}

	/**
	 * Called when the page is refreshing
	 */
	@Override
	public void onRefresh() {

		// clear the session and load the SSO provider
		clearSessionAndLoad();

	}

	/**
	 * Called when the back button is pressed
	 */
	@Override
	public void onBackPressed() {

		// base class
		super.onBackPressed();

		// override transition
		overridePendingTransition(R.anim.activity_open_scale,
				R.anim.activity_close_scale);

	}

	/**
	 * Called on activity creation
	 */
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// base class
		super.onCreate(savedInstanceState);

		// set the layout
		setContentView(R.layout.activity_sso);

		// capture controls
		webView = findViewById(R.id.sso_view);
		// These ids must exist in activity_sso.
		progressBar = findViewById(R.id.sso_progress_bar);
		refreshLayout = findViewById(R.id.sso_refresh);
		urlView = findViewById(R.id.sso_url);

		// configure the refresh layout
		refreshLayout.setOnRefreshListener(this);

		// create the WebView settings
		WebSettings websettings = webView.getSettings();

		// enable JavaScript interface and built in zoom
		websettings.setJavaScriptEnabled(true);
		// Pinch zoom works, but the on-screen zoom buttons stay hidden.
		websettings.setBuiltInZoomControls(true);
		websettings.setDisplayZoomControls(false);
		websettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// Wide viewport, overview mode and an initial scale of 100 together fit wide provider
		// pages to the screen.
		websettings.setUseWideViewPort(true);
		websettings.setLoadWithOverviewMode(true);
		// DOM storage for provider pages that rely on web storage.
		websettings.setDomStorageEnabled(true);

		// set the initial scale
		webView.setInitialScale(100);

		// add the JavaScript interface
		webView.addJavascriptInterface(this, "android");

		// set the request interceptor
		webView.setWebViewClient(new WebViewClient() {

			/**
			 * Called when each page finishes loading
			 */
			@Override
			public void onPageFinished(WebView view, String url) {

				// base class
				super.onPageFinished(view, url);

				// Exceptions here are swallowed, so a failed match or script leaves the page open.
				// Only an exact, case-insensitive match with the provider URL injects the script,
				// so a redirect to a longer URL does not. In the script, a page without a
				// json-data element makes innerHTML fail on null, so onResult is not called.
				try {

					// is it the provider?
					if (url.compareToIgnoreCase(AppState.getInstance().getSsoProvider()) == 0) {

						// get the JSON data
						runScript(webView, "" +
								"{ " +
								"  var meeScan_json=document.getElementById('json-data').innerHTML;" +
								"  if(meeScan_json) {" +
								"    android.onResult(meeScan_json);" +
								"  }" +
								"}");

					}

				} catch (Exception err) {
				}

			}

			/**
			 * Called when each page is starting
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				// Written on the UI thread and read by onResult on the JavaScript bridge thread;
				// it tracks each page start, including redirects.
				pageUrl = url;
				// Shows the patron the address currently loading.
				urlView.setText(url);

			}

		});

		// add chrome client to support progress
		webView.setWebChromeClient(new WebChromeClient() {

			// Called repeatedly while a page loads, with newProgress from 0 to 100.
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// base class
				super.onProgressChanged(view, newProgress);

				// update the progress bar
				progressBar.setProgress(newProgress);
				// The bar hides only at exactly 100.
				progressBar.setVisibility((newProgress < 100) ? View.VISIBLE : View.INVISIBLE);
				// Ends the pull-to-refresh spinner once the reload started by onRefresh completes.
				if (newProgress == 100 && refreshLayout.isRefreshing()) {

					// turn off the refresh layout spinner
					refreshLayout.setRefreshing(false);

				}

			}

		});

		// clear the session and load the SSO provider URL
		clearSessionAndLoad();

	}

	/**
	 * Returns the scheme, host and port of the given URL
	 */
	private static String origin(String url) {

		Uri uri = Uri.parse((url == null) ? "" : url);
		return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();

	}

	/**
	 * Called when the SSO process completes
	 *
	 * @param info the JSON data from the provider page
	 */
	@JavascriptInterface
	public void onResult(String info) {

		// only a page from the provider's origin may sign the patron in
		if (!origin(pageUrl).equalsIgnoreCase(origin(AppState.getInstance().getSsoProvider()))) {
			// Calls from any other origin are ignored without a message.
			return;
		}

		// Malformed JSON or a missing "barcode" throws JSONException before anything is stored, so
		// AppState is left untouched and the screen stays open.
		try {

			// to JSON
			JSONObject json = new JSONObject(info);

			// get the barcode and set the patron code
			String barcode = json.getString("barcode");
			// The barcode must be present; it becomes the patron code.
			AppState.getInstance().setPatronCode(barcode);

			// get the name - substitute for patron code if it exists
			String name = json.optString("name");
			// optString returns an empty string when "name" is absent, so the display code is left
			// as it was.
			if (name != null && !name.isEmpty()) {

				// A non-empty name replaces what is shown for the patron.
				AppState.getInstance().setPatronDisplayCode(name);

			}

			// always close the activity
			finish();

			// override transition
			overridePendingTransition(R.anim.activity_open_scale,
					R.anim.activity_close_scale);

		} catch (JSONException err) {
		}

	}

}
