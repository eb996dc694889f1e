/*
 * Hosts a WebView that loads the library address from app state, with patron details substituted
 * into its placeholders, and supports pull-to-refresh and a progress bar. When a finished page's
 * address matches the configured autofill pattern, it injects repeating scripts that write the
 * patron code and pin into empty form fields picked by configured CSS selectors. The refresh
 * layout, progress bar and WebView are all wired in onCreateView. The Chrome client stops the
 * refresh spinner once loading reaches 100.
 */
package ca.caltedor.meescan;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WebPageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private WebView webView = null;
    private ProgressBar progressBar = null;
    private SwipeRefreshLayout refreshLayout = null;

    /**
     * Doubles each backslash first and then prefixes each double quote with a backslash, so the
     * result can sit between double quotes in JavaScript. Doing the quotes first would double the
     * backslashes just added. For example, a"b\c becomes a\"b\\c.
     */
    private static String escapeJsQuotes(String script) {
        return script.replaceAll("\\\\", "\\\\\\\\")
                .replaceAll("\"", "\\\\\"");
    }

    private static String escapeJs(String script) {
        return escapeJsQuotes(script);
    }

    /**
     * A null value becomes an empty string, so a missing detail just empties its placeholder.
     */
    private String encodeOrEmpty(String s) {

        return (s == null) ? "" : Uri.encode(s);
    }

    @Override
    public void onRefresh() {

        // The reload fires progress callbacks, and those are what stop the refresh spinner.
        webView.reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_web_page, container, false);

        if( view != null) {

            webView = view.findViewById(R.id.web_view);
            progressBar = view.findViewById(R.id.progress_indicator);
            refreshLayout = view.findViewById(R.id.swipeRefreshLayout2);
            refreshLayout.setOnRefreshListener(this);

            // JavaScript must be enabled for the injected autofill scripts to run. The wide
            // viewport with overview mode fits pages to the screen width, and pinch zoom stays
            // available without on-screen buttons.
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDomStorageEnabled(true);
            webView.setInitialScale(100);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {

                    super.onPageFinished(view, url);

                    try {

                        AppState appState = AppState.getInstance();
                        String pattern = appState.getAutofillUrlPattern();
                        // String.matches requires the whole URL to match the regex, not just part
                        // of it.
                        if (pattern != null && url.matches(pattern)) {

                            // Milliseconds between fill attempts, taken from getAutofillDelay with
                            // 500 passed in.
                            int ms = appState.getAutofillDelay(500);

                            String autofill_code_field = appState.getAutofillPatronCodeSelector();

                            if (autofill_code_field != null) {

                                // The selector is escaped because it ends up inside a
                                // double-quoted argument to querySelectorAll.
                                autofill_code_field = escapeJs(autofill_code_field);

                                String patronCode = appState.getPatronCodeOrEmpty();
                                // No script is injected when the patron code is empty.
                                if (!patronCode.isEmpty()) {

                                    // Periodically fills empty matching fields once the page has loaded
                                    String cmd =
                                            " setInterval(function() { " +
                                                    "  if(document.readyState === 'complete')" +
                                                    " {" +
                                                    "     var f = document.querySelectorAll(" +
                                                    "\"" + autofill_code_field + "\"" +
                                                    ");" +
                                                    "     for(var i = 0; i < f.length; i++) {" +
                                                    "       if(f[i].value.length == 0) {" +
                                                    "         f[i].value=\"" + escapeJs(patronCode) + "\";" +
                                                    "       }" +
                                                    "     }" +
                                                    "   }" +
                                                    " }, " + String.valueOf(ms) +
                                                    ");";

                                    // The script never clears its interval, so it keeps running
                                    // while the page stays loaded, and any matching field that
                                    // becomes empty is filled again.
                                    injectScript(view, cmd);
                                }
                            }
                            // Pin handling mirrors the code handling with its own selector and
                            // value, and it runs even when no code selector is set.
                            String autofill_pin_field = appState.getAutofillPinSelector();
                            if (autofill_pin_field != null) {

                                autofill_pin_field = escapeJs(autofill_pin_field);

                                String patronPin = appState.getPatronPinOrEmpty();
                                if (!patronPin.isEmpty()) {

                                    String cmd =
                                            " setInterval(function() { " +
                                                    "  if(document.readyState === 'complete')" +
                                                    " {" +
                                                    "     var f = document.querySelectorAll(" +
                                                    "\"" + autofill_pin_field + "\"" +
                                                    ");" +
                                                    "     for(var i = 0; i < f.length; i++) {" +
                                                    "       if(f[i].value.length == 0) {" +
                                                    "         f[i].value=\"" + escapeJs(patronPin) + "\";" +
                                                    "       }" +
                                                    "     }" +
                                                    "   }" +
                                                    " }, " + String.valueOf(ms) +
                                                    ");";

                                    injectScript(view, cmd);
                                }
                            }
                        }
                    }
                    catch(Exception ignored) {}
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int progress)
                {
                    // Progress runs from 0 to 100, and the bar is hidden only at 100.
                    progressBar.setProgress(progress);

                    progressBar.setVisibility((progress < 100) ? View.VISIBLE : View.INVISIBLE);
                    // The pull-to-refresh spinner ends only once the load is complete.
                    if(progress == 100 && refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                }
            });

            // With no URL set, the WebView stays blank. String.replace substitutes every
            // occurrence of a placeholder; for example, a name "Ann Lee" is inserted as
            // "Ann%20Lee".
            String url = AppState.getInstance().getLibraryUrl();
            if(url != null) {

                url = url.replace("<patron_name>", encodeOrEmpty(AppState.getInstance().getPatronName()));
                url = url.replace("<patron_email>", encodeOrEmpty(AppState.getInstance().patronEmail));
                url = url.replace("<patron_code>", encodeOrEmpty(AppState.getInstance().getPatronCodeOrEmpty()));
                url = url.replace("<patron_pin>", encodeOrEmpty(AppState.getInstance().getPatronPinOrEmpty()));

                webView.loadUrl(url);
            }
        }

        return view;
    }

    private void injectScript(WebView webView, String script) {

        // The result callback is null, so whatever the script returns is discarded.
        webView.evaluateJavascript(script, null);
    }
}
