/*
 * Collects a patron's card code, and a PIN when one is required, or hands off to single sign-on,
 * then asks AppState to fetch the patron's info and moves on to the next screen. onCreate wires
 * the views and picks the login method. configureInputs uses AppState flags to decide whether the
 * code field can be typed, scanned or neither, and whether the PIN area shows. Each text change
 * re-runs updateLoginButton. AppState is the shared store: scanner results and login choices are
 * written there, and restoreSavedLogin copies them back into the fields on every resume.
 * focusedField tracks which input holds the cursor and soft keyboard across the touch,
 * editor-action and result handlers.
 */
package ca.caltedor.meescan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity implements TextView.OnEditorActionListener, View.OnTouchListener {

    /**
     * Kept so the anonymous LoginCallback in onStartButton can reach the activity as a Context,
     * because inside the callback this means the callback.
     */
    private final Context selfContext = this;

    private Button loginButton;
    private View loginOverlay;
    private TextView errorView;
    private ProgressBar progressBar;

    private EditText codeField;
    private EditText pinField;
    private ImageButton scanButton;
    /**
     * The code field's original key listener, saved in onCreate before configureInputs may replace
     * it with null, so that switching back to a typed login method can restore typing.
     */
    private KeyListener defaultKeyListener;
    private RadioGroup loginMethodGroup;
    private RadioButton netIdRadio;
    private RadioButton barcodeRadio;

    /**
     * Field that is currently focused (can be null)
     */
    private EditText focusedField = null;

    /**
     * Set in onDestroy; the login callback checks it so a reply arriving after the activity is
     * gone doesn't touch its views.
     */
    private boolean destroyed = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        (findViewById(R.id.loginRoot)).setOnTouchListener(this);
        (findViewById(R.id.loginLayoutOverlay)).setOnTouchListener(this);
        (findViewById(R.id.loginWrapper)).setOnTouchListener(this);

        loginButton = (Button) this.findViewById(R.id.loginStartButton);
        loginOverlay = findViewById(R.id.loginLayoutOverlay);
        progressBar = (ProgressBar) this.findViewById(R.id.loginProgress);
        errorView = (TextView) this.findViewById(R.id.loginErrorLabel);

        codeField = (EditText) this.findViewById(R.id.codeEditText);
        pinField = (EditText) this.findViewById(R.id.pinEditText);
        scanButton = (ImageButton) this.findViewById(R.id.scanCodeButton);
        // Touches on the code and PIN fields go to onTouch, which focuses them, or in SSO mode
        // opens the sign-on screen for the code field.
        codeField.setOnTouchListener(this);
        codeField.setOnEditorActionListener(this);
        codeField.addTextChangedListener(this.textWatcher);
        defaultKeyListener = codeField.getKeyListener();

        pinField.setOnTouchListener(this);
        pinField.setOnEditorActionListener(this);
        pinField.addTextChangedListener(this.textWatcher);

        loginMethodGroup = (RadioGroup) findViewById(R.id.loginMethodGroup);
        netIdRadio = (RadioButton) findViewById(R.id.netIdRadio);
        barcodeRadio = (RadioButton) findViewById(R.id.barcodeRadio);

        // The method selector is shown only when SSO is allowed; without it this activity never
        // sets the login-provider flag here.
        if (AppState.getInstance().isSsoLoginAllowed()) {
            loginMethodGroup.setVisibility(View.VISIBLE);

            // Default to the login provider when no barcode is stored
            if (AppState.getInstance().getPatronCodeOrEmpty().isEmpty() && !AppState.getInstance().useBarcodeByDefault()) {
                AppState.getInstance().setUseLoginProvider(true);
            }

            // The checked radio mirrors the stored flag; onLoginMethodChanged writes the flag back
            // from whichever radio is checked.
            if (AppState.getInstance().isLoginProviderUsed()) {
                loginMethodGroup.check(R.id.netIdRadio);
            } else {
                loginMethodGroup.check(R.id.barcodeRadio);
            }
        } else {
            loginMethodGroup.setVisibility(View.GONE);
        }

        // The button state is computed from whatever the fields hold now; onResume refills them,
        // and the text watcher then recomputes it.
        configureInputs();
        updateLoginButton();
    }

    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh the inputs from the stored values
        restoreSavedLogin();
    }

    private void restoreSavedLogin() {
        // Each setText fires textWatcher, so this also re-evaluates the login button. In SSO mode
        // a stored display code replaces the raw patron code in the field; otherwise the patron
        // code stays.
        this.pinField.setText(AppState.getInstance().getPatronPinOrEmpty());
        this.codeField.setText(AppState.getInstance().getPatronCodeOrEmpty());
        if (AppState.getInstance().isSsoEnabled() && !TextUtils.isEmpty(AppState.getInstance().getDisplayCode())) {
            this.codeField.setText(AppState.getInstance().getDisplayCode());
        }
    }

    /**
     * Enable/disable fields and buttons based on what the patron is allowed to do
     */
    private void configureInputs() {

        // In SSO mode the code field can't be focused or typed into, and a tap on it is caught in
        // onTouch to open sign-on. The scan button gets a different image because onScanButton
        // opens sign-on instead of the scanner in this mode.
        if (AppState.getInstance().isSsoEnabled()) {
            this.setFieldEnabled(codeField, false);
            codeField.setKeyListener(null);
            codeField.setHint(R.string.login_sso_hint);

            scanButton.setImageResource(R.drawable.login_select);
            this.codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else {
            if (AppState.getInstance().patronCodeAcceptsAlpha) {
                this.codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            } else {
                this.codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            scanButton.setImageResource(R.drawable.ic_barcode);
            // The two flags give four cases. Formats without scan-only lets the patron type or
            // scan; formats with scan-only allows scanning only; no formats without scan-only
            // allows typing only; neither leaves a blank, read-only field with no scan button.
            boolean hasFormats = ScannerActivity.hasSupportedFormats(AppState.getInstance().getPatronScannerConfig());
            boolean scanOnly = AppState.getInstance().isPatronCodeScanOnly();

            if (hasFormats && !scanOnly) {
                this.setFieldEnabled(this.codeField, true);
                this.codeField.setKeyListener(defaultKeyListener);
                this.codeField.setHint(R.string.login_card_prompt);
                this.scanButton.setVisibility(View.VISIBLE);
            } else if (hasFormats) {
                this.setFieldEnabled(this.codeField, false);
                this.codeField.setKeyListener(null);
                this.codeField.setHint(R.string.login_card_prompt_scan);
                this.scanButton.setVisibility(View.VISIBLE);
            } else if (!scanOnly) {
                this.setFieldEnabled(this.codeField, true);
                this.codeField.setKeyListener(defaultKeyListener);
                this.codeField.setHint(R.string.login_card_prompt_no_scan);
                this.scanButton.setVisibility(View.GONE);
            } else {
                this.setFieldEnabled(this.codeField, false);
                this.codeField.setKeyListener(null);
                this.codeField.setHint("");
                this.scanButton.setVisibility(View.GONE);
            }
        }

        // The PIN area shows only when a PIN is required and SSO is off; the input type picks a
        // masked text keyboard or a masked numeric one.
        if (AppState.getInstance().isPinPromptRequired() && !AppState.getInstance().isSsoEnabled()) {
            this.findViewById(R.id.pinArea).setVisibility(View.VISIBLE);
            if (AppState.getInstance().pinAcceptsAlpha) {
                this.pinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            } else {
                this.pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }
            // Reset after setInputType, because a password input type can switch the field to a
            // monospace typeface.
            this.pinField.setTypeface(Typeface.DEFAULT);
        } else {
            this.findViewById(R.id.pinArea).setVisibility(View.GONE);
        }

        applyLocalizedLabels();
    }

    /**
     * Enable/disable the login button
     */
    private void updateLoginButton() {
        // Both values are trimmed, so a field holding only spaces counts as empty. pinOK is true
        // whenever no PIN is required. Example: code "123" and PIN "  " with a PIN required gives
        // cardOK true, pinOK false, and a disabled button.
        boolean cardOK = !this.codeField.getText().toString().trim().isEmpty();
        boolean pinOK = !AppState.getInstance().isPinPromptRequired() || !this.pinField.getText().toString().trim().isEmpty();
        this.loginButton.setEnabled(cardOK && pinOK);
    }

    private void applyLocalizedLabels() {
        TextView loginTitle = findViewById(R.id.loginTitle);
        // The title falls back in order: the SSO title text (SSO mode only), then the code title
        // text, then the built-in login string. A null from getTextResource moves on to the next
        // choice.
        String loginTitleText = null;
        if (AppState.getInstance().isSsoEnabled()) {
            loginTitleText = AppState.getInstance().getTextResource("login_sso_title");
        }
        if (loginTitleText == null) {
            loginTitleText = AppState.getInstance().getTextResource("login_code_title");
        }
        if (loginTitleText != null) {
            loginTitle.setText(loginTitleText);
        } else {
            loginTitle.setText(R.string.login);
        }

        TextView pinTitle = findViewById(R.id.pinTitle);
        String pinTitleText = AppState.getInstance().getTextResource("login_pin_title");
        if (pinTitleText != null) {
            pinTitle.setText(pinTitleText);
        } else {
            pinTitle.setText(R.string.pin);
        }

        // Looked up again by id, this is the same view as pinField.
        EditText pinHint = findViewById(R.id.pinEditText);
        String pinHintText = AppState.getInstance().getTextResource("login_pin_hint");
        if (pinHintText != null) {
            pinHint.setHint(pinHintText);
        } else {
            pinHint.setHint(R.string.password);
        }

        // Radio labels are replaced only in SSO mode and only where a custom text exists;
        // otherwise the layout's labels stay.
        if (AppState.getInstance().isSsoEnabled()) {
            String netIdLabel = AppState.getInstance().getTextResource("login_selector_netid");
            String barcodeLabel = AppState.getInstance().getTextResource("login_selector_barcode");
            if (netIdLabel != null) {
                netIdRadio.setText(netIdLabel);
            }
            if (barcodeLabel != null) {
                barcodeRadio.setText(barcodeLabel);
            }
        }
    }

    /**
     * Updates fields and buttons to reflect users' new login method choice
     */
    public void onLoginMethodChanged(View view) {
        // Focus is cleared first so the keyboard doesn't stay open over a field whose mode is
        // about to change.
        clearFieldFocus();

        // Reset all display & server data stored in AppState
        AppState.getInstance().setPatronCode(null);
        AppState.getInstance().setPatronDisplayCode(null);
        AppState.getInstance().setPatronPin(null);
        AppState.getInstance().setPatronCurbsideEmail(null);
        AppState.getInstance().setPatronCurbsidePhone(null);

        // The flag is written before configureInputs and applyLocalizedLabels run, and both read
        // their mode from AppState.
        AppState.getInstance().setUseLoginProvider(loginMethodGroup.getCheckedRadioButtonId() == R.id.netIdRadio);

        configureInputs();
        updateLoginButton();
        applyLocalizedLabels();
        // Reset edit texts and restore inputs (see restoreSavedLogin())
        this.restoreSavedLogin();
    }

    public void onScanButton(View view) {
        // In SSO mode the same button opens the sign-on screen instead of the scanner.
        if (AppState.getInstance().isSsoEnabled()) {
            openSsoLogin();
            return;
        }

        // The scanner receives the patron code pattern, template, scanner config and scan-only
        // flag under request code 0, and its result comes back through onActivityResult below.
        Intent scannerIntent = new Intent(this, ScannerActivity.class);
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.pattern", AppState.getInstance().getPatronCodePattern());
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.template", AppState.getInstance().getPatronCodeTemplate());
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.config", AppState.getInstance().getPatronScannerConfig());
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.scan_only", AppState.getInstance().isPatronCodeScanOnly());
        startActivityForResult(scannerIntent, 0);
    }

    /**
     * Text modification watcher
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Only this callback acts. Every edit, including setText from restoreSavedLogin or a scan
        // result, re-checks whether the login button can be enabled.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateLoginButton();
        }
    };

    /**
     * Starts the login process
     */
    public void onStartButton(View view) {
        // The form is dimmed and the button disabled while the request is pending, so a second tap
        // can't start another one; the callback undoes all three.
        loginOverlay.setAlpha(0.2f);
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);

        // Update patron info in AppState (prestart)
        if (!AppState.getInstance().isSsoEnabled()) {
            AppState.getInstance().setPatronCode(this.codeField.getText().toString().trim());

            if (AppState.getInstance().isPinPromptRequired()) {
                AppState.getInstance().setPatronPin(this.pinField.getText().toString().trim());
            }
        }

        // The request takes the activity as context and reports back through onResult with a
        // success flag, an error message and any unpaid fees.
        AppState.getInstance().getPatronInfoWithHoldsWarning(selfContext, new LoginCallback() {
            public void onResult(boolean success, String errorMessage, double unpaidFees) {
                // The whole reply is skipped after onDestroy, so no view update or startActivity
                // call runs on a destroyed activity.
                if (!destroyed) {
                    progressBar.setVisibility(View.INVISIBLE);
                    loginOverlay.setAlpha(1.0f);
                    loginButton.setEnabled(true);
                    if (success) {
                        errorView.setVisibility(View.GONE);
                        // Open main activity
                        if (AppState.getInstance().branchAllowsReturns()) {
                            // Branches that allow returns send the patron to the operation choice
                            // screen; the others go straight to the main tabs.
                            startActivity(new Intent(selfContext, OperationSelectActivity.class));
                        } else {
                            openMainActivity();
                        }
                    } else {
                        // The returned message is inserted into the login_error string. A failed
                        // login with fees above zero also opens the payment dialog: 2.50 owing
                        // shows it, 0.0 does not.
                        errorView.setText(getString(R.string.login_error, errorMessage));
                        errorView.setVisibility(View.VISIBLE);
                        if(unpaidFees > 0) {
                            new PaymentHelper().showPaymentDialog(selfContext, unpaidFees);
                        }
                    }
                }
            }
        });
    }

    /**
     * Overrides default behavior of selecting text on edit text focus and hiding keyboard
     */
    public boolean onTouch(View v, MotionEvent e) {
        // In SSO mode only ACTION_UP on the code field opens sign-on and is reported as handled;
        // every other action returns false and falls through to the view's own handling.
        if (v == this.codeField && AppState.getInstance().isSsoEnabled()) {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                openSsoLogin();
            } else {
                return false;
            }
            return true;
        } else if (v instanceof EditText) {
            focusField((EditText) v);
        } else {
            clearFieldFocus();
        }
        return false;
    }

    /**
     * If "done" key pressed, hide keyboard
     */
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // By Java precedence this reads (event non-null and Enter) or the Done action. Returning
        // false leaves the editor's default action handling in place.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
            this.clearFieldFocus();
        }
        return false;
    }

    /**
     * Clear focus from the field and hide keyboard
     */
    private void clearFieldFocus() {
        // Does nothing when no field is focused. Otherwise it hides the cursor, then hides the
        // keyboard using the field's window token, and only then clears focus and forgets the
        // field.
        if (this.focusedField != null) {
            this.focusedField.setCursorVisible(false);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.focusedField.getWindowToken(), 0);

            this.focusedField.clearFocus();
            this.focusedField = null;
        }
    }

    private void openSsoLogin() {
        Intent ssoIntent = new Intent(this, SSOActivity.class);
        startActivity(ssoIntent);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    private void setFieldEnabled(EditText field, boolean enabled) {
        // Toggles touch and focus only; the view stays enabled, and typing is blocked separately
        // by clearing its key listener.
        field.setClickable(enabled);
        field.setFocusableInTouchMode(enabled);
        field.setFocusable(enabled);
    }

    /**
     * Focus the field and open keyboard
     *
     * @param field Field to select
     */
    private void focusField(EditText field) {
        // The previous field's cursor is hidden before switching, so only one field shows a caret.
        // There is no requestFocus here; focus comes from the touch that onTouch lets through.
        if (this.focusedField != null) {
            this.focusedField.setCursorVisible(false);
        }

        this.focusedField = field;
        this.focusedField.setCursorVisible(true);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.focusedField, 0);
    }

    /**
     * Start the next activity: open library and show checked out items
     */
    private void openMainActivity() {
        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    /**
     * Called when a barcode is received from the video scanner window
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any OK result is taken as a patron barcode, whatever the request code. The trimmed code
        // is also stored in AppState because onResume runs after this, and restoreSavedLogin
        // rewrites the field from AppState, so the scanned code survives that refresh.
        if (resultCode == Activity.RESULT_OK) {
            String barcode = intent.getStringExtra("ca.caltedor.meescan.barcode");
            this.clearFieldFocus();
            this.codeField.setText(barcode);
            AppState.getInstance().setPatronCode(barcode.trim());
        }
    }
}
