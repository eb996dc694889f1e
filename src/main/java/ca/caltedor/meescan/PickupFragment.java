/*
 * Runs a curbside pickup screen made of three panels: a start panel, a form for email, phone and
 * location, and a tracking panel with a timeline and step labels. On activation, fetchStatus loads
 * the active request from AppState and shows the tracking panel, or the start panel when the state
 * is -1 or the first fetch fails. The start button slides to the form, a submit slides on to
 * tracking, and closing a request slides back to the start. While a request is active, a Handler
 * reposts pollTask every refreshInterval seconds, and each run calls fetchStatus again. Async
 * results check the destroyed flag, so callbacks that arrive after onDestroy change nothing.
 */
package ca.caltedor.meescan;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Hashtable;

import R.ActivatableFragment;

/**
 * The panels and widgets are bound in onCreateView, so activate, deactivate and every handler
 * expect the view to have been created first.
 */
public class PickupFragment extends Fragment implements ActivatableFragment {
    private View firstPanel;
    private View secondPanel;
    private View thirdPanel;
    private TextView introText;
    private ProgressBar fetchProgress;
    private Button startButton;
    private EditText emailField;
    private EditText phoneField;
    private TextView locationTitle;
    private EditText locationField;
    private Button confirmButton;
    private ProgressBar submitProgress;
    private TextView stepLabel1;
    private TextView stepLabel2;
    private TextView stepLabel3;
    private TextView stepLabel4;
    private TextView stepLabel5;
    private TextView stepLabel6;
    private TextView stepLabel7;
    private TextView stepLabel8;
    private ProgressBar loadingSpinner;
    private TextView timeoutText;
    /**
     * Written by updateState along with pickupMessage, as the latest state value and cancellation
     * message applied to the timeline.
     */
    private int pickupState;
    private String pickupMessage;
    /**
     * Created anew in each onCreateView; every post and removal of pollTask goes through it.
     */
    private Handler refreshHandler;
    /**
     * The one poll currently queued or running. Null means no poll chain, and fetchStatus uses a
     * non-null value to tell a repeating poll from a first fetch.
     */
    private Runnable pollTask = null;
    /**
     * Set only in onDestroy, and checked first by every async callback before it touches views or
     * the activity.
     */
    private boolean destroyed = false;
    private Button askCheckoutButton;
    private Button cancelPickupButton;
    private Button retryButton;
    private TimelineView timeline;

    /**
     * Stops the poll chain and unbinds the activity, so a hidden screen does not keep fetching.
     */
    @Override
    public void deactivate() {
        cancelPoll();
    }

    /**
     * Returns the screen to a neutral loading state with all panels hidden and the fetch spinner
     * showing, and restores the confirm button in case a submit left it hidden. fetchStatus then
     * picks the panel to reveal.
     */
    @Override
    public void activate() {
        firstPanel.setVisibility(View.INVISIBLE);
        secondPanel.setVisibility(View.INVISIBLE);
        thirdPanel.setVisibility(View.INVISIBLE);
        fetchProgress.setVisibility(View.VISIBLE);
        submitProgress.setVisibility(View.INVISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        fetchStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching to container, as a Fragment must when it
        // returns its own root view.
        View rootView = inflater.inflate(R.layout.curbside_pickup, container, false);
        if (rootView != null) {
            firstPanel = rootView.findViewById(R.id.pickupFirstPanel);
            secondPanel = rootView.findViewById(R.id.pickupSecondPanel);
            thirdPanel = rootView.findViewById(R.id.pickupThirdPanel);
            introText = (TextView) rootView.findViewById(R.id.pickupIntroLabel);
            fetchProgress = (ProgressBar) rootView.findViewById(R.id.pickupFetchProgress);
            startButton = (Button) rootView.findViewById(R.id.pickupStartButton);
            emailField = (EditText) rootView.findViewById(R.id.pickupNameField);
            phoneField = (EditText) rootView.findViewById(R.id.pickupPhoneField);
            locationTitle = (TextView) rootView.findViewById(R.id.pickupLocationTitle);
            locationField = (EditText) rootView.findViewById(R.id.pickupLocationField);
            confirmButton = (Button) rootView.findViewById(R.id.pickupConfirmButton);
            submitProgress = (ProgressBar) rootView.findViewById(R.id.pickupSubmitProgress);
            stepLabel1 = (TextView) rootView.findViewById(R.id.pickupStepLabel1);
            stepLabel2 = (TextView) rootView.findViewById(R.id.pickupStepLabel2);
            stepLabel3 = (TextView) rootView.findViewById(R.id.pickupStepLabel3);
            stepLabel4 = (TextView) rootView.findViewById(R.id.pickupStepLabel4);
            stepLabel5 = (TextView) rootView.findViewById(R.id.pickupStepLabel5);
            stepLabel6 = (TextView) rootView.findViewById(R.id.pickupStepLabel6);
            stepLabel7 = (TextView) rootView.findViewById(R.id.pickupStepLabel7);
            stepLabel8 = (TextView) rootView.findViewById(R.id.pickupStepLabel8);
            timeline = (TimelineView) rootView.findViewById(R.id.timeline);
            askCheckoutButton = (Button) rootView.findViewById(R.id.askCheckoutButton);
            cancelPickupButton = (Button) rootView.findViewById(R.id.cancelPickupButton);
            retryButton = (Button) rootView.findViewById(R.id.tryAgainButton);
            loadingSpinner = (ProgressBar) rootView.findViewById(R.id.pickupCancelProgress);
            timeoutText = (TextView) rootView.findViewById(R.id.pickupTimeoutLabel);
        }
        // All three panels start hidden, so the screen shows none of them until activate and
        // fetchStatus reveal one.
        firstPanel.setVisibility(View.INVISIBLE);
        secondPanel.setVisibility(View.INVISIBLE);
        thirdPanel.setVisibility(View.INVISIBLE);
        // The email prefill prefers the value saved by an earlier pickup and falls back to the
        // receipt email only when none is saved. The phone at 118 follows the same pattern with
        // patronPhone as its fallback.
        String savedEmail = AppState.getInstance().getPatronCurbsideEmail();
        if (savedEmail == null) {
            savedEmail = AppState.getInstance().getEmailForReceipt();
        }
        emailField.setText(savedEmail);
        String savedPhone = AppState.getInstance().getPatronCurbsidePhone();
        if (savedPhone == null) {
            savedPhone = AppState.getInstance().patronPhone;
        }
        phoneField.setText(savedPhone);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PickupFragment.this.goIdle();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PickupFragment.this.sendLocation();
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PickupFragment.this.showRetryFlow();
            }
        });
        cancelPickupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PickupFragment.this.showCancelDialog();
            }
        });
        askCheckoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PickupFragment.this.openCheckoutPrompt();
            }
        });
        // Confirm starts disabled, and the watcher below enables it only while the location field
        // holds at least one character. A name and phone alone do not allow a submit.
        confirmButton.setEnabled(false);
        // Each text resource replaces the layout's default only when AppState returns a non-null
        // value, so a missing resource leaves the built-in text or hint in place.
        String customIntro = AppState.getInstance().getTextResource("kiosk_curbside_intro");
        if (customIntro != null) {
            introText.setText(customIntro);
        }
        String locationTitleText = AppState.getInstance().getTextResource("kiosk_curbside_location_title");
        if (locationTitleText != null) {
            locationTitle.setText(locationTitleText);
        }
        String locationHint = AppState.getInstance().getTextResource("kiosk_curbside_location_example");
        if (locationHint != null) {
            locationField.setHint(locationHint);
        }
        locationField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                boolean isEmpty = PickupFragment.this.locationField.getText().toString().isEmpty();
                PickupFragment.this.confirmButton.setEnabled(!isEmpty);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // A recreated view gets a new Handler. Any poll still queued on the old one is removed and
        // pollTask is cleared, so polling resumes only when fetchStatus schedules it.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(pollTask);
        }
        pollTask = null;
        refreshHandler = new Handler();
        return rootView;
    }

    /**
     * Shows the spinner while AppState closes the active request. cancelClient is passed
     * through unchanged, and doAnimation chooses between sliding back to the start panel and
     * reporting at once.
     */
    private void closePickupRequest(final boolean cancelClient, final boolean doAnimation, final BooleanCallback callback) {
        // The spinner stays up until AppState reports back, and is hidden again only when the
        // fragment is still alive.
        loadingSpinner.setVisibility(View.VISIBLE);
        AppState.getInstance().closePickupRequest(cancelClient, new ActionCallback() {
            @Override
            public void onResult(boolean success, String errorMessage) {
                // A result that arrives after the fragment is destroyed is dropped, as in
                // fetchStatus, since the activity is gone.
                if (PickupFragment.this.destroyed) {
                    return;
                }
                PickupFragment.this.loadingSpinner.setVisibility(View.INVISIBLE);
                ((MainActivity) PickupFragment.this.getActivity()).updateStatusBadge();
                // On success the poll chain stops and updateState(-1) greys the timeline and hides
                // the action buttons before the caller is told true. The caller learns the result
                // only after the slide back to the start panel, or at once when doAnimation is
                // false.
                if (success) {
                    PickupFragment.this.cancelPoll();
                    PickupFragment.this.updateState(-1, null);
                    if (doAnimation) {
                        // slideRight true moves the tracking panel off to the right while the
                        // start panel enters from the left, the reverse of the forward flow.
                        PickupFragment.this.animatePanels(PickupFragment.this.thirdPanel, PickupFragment.this.firstPanel, true, new Callback() {
                            @Override
                            public void onDone() {
                                callback.onResult(true);
                            }
                        });
                        return;
                    } else {
                        callback.onResult(true);
                        return;
                    }
                }
                // On failure the panel stays put and the error text from AppState is shown. The
                // caller gets false only when OK is pressed, so its button restore waits for the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(PickupFragment.this.getActivity());
                builder.setTitle(PickupFragment.this.getString(R.string.receipt_sync_error));
                builder.setMessage(errorMessage);
                builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onResult(false);
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Any queued poll is removed first, so at most one pollTask is pending at a time.
     */
    private void schedulePoll() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(pollTask);
        }
        // Binds the activity to MeescanApplication, paired with unbindActivity in cancelPoll.
        MeescanApplication.instance.bindActivity(getActivity());
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                // A replaced or cancelled task does nothing
                if (this != PickupFragment.this.pollTask) {
                    return;
                }
                // The timeout label shows only while MeescanApplication holds a non-null location,
                // and the check is refreshed on every poll.
                if (MeescanApplication.instance.location != null) {
                    PickupFragment.this.timeoutText.setVisibility(View.VISIBLE);
                } else {
                    PickupFragment.this.timeoutText.setVisibility(View.GONE);
                }
                PickupFragment.this.fetchStatus();
            }
        };
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(pollTask);
            // refreshInterval is taken as seconds and converted to milliseconds, e.g. 15 becomes
            // 15000 ms. Each poll fetches once, and fetchStatus schedules the next poll while the
            // request is still active or the poll failed, so the chain stops once the request ends.
            refreshHandler.postDelayed(pollTask, AppState.getInstance().refreshInterval * 1000);
        }
    }

    /**
     * Clearing pollTask also stops a task that has already been dequeued, because its identity
     * check in run no longer matches. It also tells fetchStatus that no poll chain is active.
     */
    private void cancelPoll() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(pollTask);
        }
        this.pollTask = null;
        MeescanApplication.instance.unbindActivity();
    }

    /**
     * Used both for the first load from activate and for each poll. Whether a failure repeats
     * depends on pollTask being set when the result arrives.
     */
    private void fetchStatus() {
        AppState.getInstance().loadActivePickupRequest(new PickupListener() {
            @Override
            public void onResult(PickupRequest pickupRequest, String error) {
                if (PickupFragment.this.destroyed) {
                    return;
                }
                // The fetch spinner is hidden and the status badge refreshed before the result is
                // read, so both happen for success and failure alike.
                PickupFragment.this.fetchProgress.setVisibility(View.INVISIBLE);
                ((MainActivity) PickupFragment.this.getActivity()).updateStatusBadge();
                // A non-null request decides the panel. For example, state 2 greens labels one to
                // six, shows the tracking panel and queues the next poll after refreshInterval
                // seconds. State -1 shows the start panel and ends polling.
                if (pickupRequest != null) {
                    PickupFragment.this.updateState(pickupRequest.state, pickupRequest.cancellationMessage);
                    if (pickupRequest.state != -1) {
                        PickupFragment.this.firstPanel.setVisibility(View.INVISIBLE);
                        PickupFragment.this.secondPanel.setVisibility(View.INVISIBLE);
                        PickupFragment.this.thirdPanel.setVisibility(View.VISIBLE);
                        PickupFragment.this.schedulePoll();
                        return;
                    }
                    PickupFragment.this.firstPanel.setVisibility(View.VISIBLE);
                    PickupFragment.this.secondPanel.setVisibility(View.INVISIBLE);
                    PickupFragment.this.thirdPanel.setVisibility(View.INVISIBLE);
                    PickupFragment.this.cancelPoll();
                    return;
                }
                // A poll that fails keeps the tracking panel and polls again. A first fetch that
                // fails shows the start panel, and no poll is scheduled.
                if (PickupFragment.this.pollTask != null) {
                    PickupFragment.this.schedulePoll();
                    return;
                }
                PickupFragment.this.firstPanel.setVisibility(View.VISIBLE);
                PickupFragment.this.secondPanel.setVisibility(View.INVISIBLE);
                PickupFragment.this.thirdPanel.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * A nonzero setting hides the ask-checkout button in every state that would show it. The
     * default of 0 keeps it visible.
     */
    private boolean shouldHideItems() {
        return AppState.getInstance().getIntSetting("curbside_pickup_hide_my_items_are_here", 0) != 0;
    }

    /**
     * No only dismisses. Yes hides both action buttons while the close runs, to block a second
     * tap, and closes the request with cancelClient true and the slide back.
     */
    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.cancel_pickup_title));
        builder.setMessage(R.string.cancel_pickup_message);
        builder.setNegativeButton(R.string.no_text, null);
        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int option) {
                PickupFragment.this.cancelPickupButton.setVisibility(View.INVISIBLE);
                PickupFragment.this.askCheckoutButton.setVisibility(View.INVISIBLE);
                PickupFragment.this.closePickupRequest(true, true, new BooleanCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // The buttons are restored whichever way the close ended. After a success
                        // this happens on the tracking panel, which is already hidden, so they are
                        // ready the next time it appears.
                        PickupFragment.this.cancelPickupButton.setVisibility(View.VISIBLE);
                        PickupFragment.this.askCheckoutButton.setVisibility(PickupFragment.this.shouldHideItems() ? View.INVISIBLE : View.VISIBLE);
                    }
                });
            }
        });
        builder.create().show();
    }

    /**
     * Retry hides its own button and closes the request with cancelClient false and the slide
     * back. The button returns once the close reports either result.
     */
    private void showRetryFlow() {
        retryButton.setVisibility(View.INVISIBLE);
        closePickupRequest(false, true, new BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                PickupFragment.this.retryButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Clears the timeline to state -1, then slides the start panel out to the left and the form in
     * from the right. No callback is needed because nothing follows the animation.
     */
    private void goIdle() {
        updateState(-1, null);
        animatePanels(this.firstPanel, this.secondPanel, false, null);
    }

    /**
     * With the setting at 1, isAsk is true, so the close skips the slide back and, on success, the
     * app switches to tab 0 and shows a thank-you dialog. With 0, the close slides back to the
     * start panel and no thank-you appears.
     */
    private void openCheckoutPrompt() {
        int askPatrons = AppState.getInstance().getIntSetting("curbside_pickup_ask_patrons_to_checkout", 0);
        final boolean isAsk = askPatrons != 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.ask_checkout_title));
        builder.setMessage(R.string.ask_checkout_message);
        builder.setNegativeButton(R.string.ask_checkout_no, null);
        builder.setPositiveButton(R.string.ask_checkout_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int option) {
                PickupFragment.this.askCheckoutButton.setVisibility(View.INVISIBLE);
                PickupFragment.this.cancelPickupButton.setVisibility(View.INVISIBLE);
                PickupFragment.this.closePickupRequest(false, !isAsk, new BooleanCallback() {
                    @Override
                    public void onResult(boolean success) {
                        PickupFragment.this.cancelPickupButton.setVisibility(View.VISIBLE);
                        PickupFragment.this.askCheckoutButton.setVisibility(PickupFragment.this.shouldHideItems() ? View.INVISIBLE : View.VISIBLE);
                        if (success && isAsk) {
                            ((MainActivity) PickupFragment.this.getActivity()).selectTab(0);
                            AlertDialog.Builder thanksBuilder = new AlertDialog.Builder(PickupFragment.this.getActivity());
                            thanksBuilder.setTitle(PickupFragment.this.getString(R.string.ask_checkout_title));
                            thanksBuilder.setMessage(R.string.ask_checkout_thankyou);
                            thanksBuilder.setPositiveButton(R.string.ok_text, null);
                            thanksBuilder.create().show();
                        }
                    }
                });
            }
        });
        builder.create().show();
    }

    private void sendLocation() {
        // The soft keyboard is hidden first, using the focused view's window token, so it does not
        // cover the spinner or the next panel.
        Activity activity = getActivity();
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
        // The field values are read once and captured as final, so edits made during the async
        // steps do not change what is submitted.
        final String patronEmail = emailField.getText().toString();
        final String patronPhone = phoneField.getText().toString();
        final String pickupLocation = locationField.getText().toString();
        // Email and phone are stored before the request is sent, whatever its outcome, so the next
        // onCreateView prefills them.
        AppState.getInstance().setPatronCurbsideEmail(patronEmail);
        AppState.getInstance().setPatronCurbsidePhone(patronPhone);
        checkExtraData(new ExtraDataCallback() {
            @Override
            public void onResult(boolean proceed, Hashtable hashtable) {
                if (proceed) {
                    // Hiding confirm while the spinner runs keeps a second submit from starting
                    // until this one reports.
                    PickupFragment.this.submitProgress.setVisibility(View.VISIBLE);
                    PickupFragment.this.confirmButton.setVisibility(View.INVISIBLE);
                    AppState.getInstance().submitPickupRequest(patronEmail, patronPhone, pickupLocation, hashtable, new ActionCallback() {
                        @Override
                        public void onResult(boolean submitted, String errorMessage) {
                            if (PickupFragment.this.destroyed) {
                                return;
                            }
                            PickupFragment.this.submitProgress.setVisibility(View.INVISIBLE);
                            ((MainActivity) PickupFragment.this.getActivity()).updateStatusBadge();
                            // On success the timeline moves to state 0 and the form slides out to
                            // the tracking panel. Only after the slide is confirm restored on the
                            // now-hidden form and the poll chain started.
                            if (submitted) {
                                PickupFragment.this.updateState(0, null);
                                PickupFragment.this.animatePanels(PickupFragment.this.secondPanel, PickupFragment.this.thirdPanel, false, new Callback() {
                                    @Override
                                    public void onDone() {
                                        PickupFragment.this.confirmButton.setVisibility(View.VISIBLE);
                                        PickupFragment.this.schedulePoll();
                                    }
                                });
                                return;
                            }
                            // On failure confirm comes back on the form, which stays visible with
                            // its values intact for another try, and AppState's error text is
                            // shown.
                            PickupFragment.this.confirmButton.setVisibility(View.VISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(PickupFragment.this.getActivity());
                            builder.setTitle(PickupFragment.this.getString(R.string.receipt_sync_error));
                            builder.setMessage(errorMessage);
                            builder.setPositiveButton(R.string.ok_text, null);
                            builder.create().show();
                        }
                    });
                }
            }
        });
    }

    /**
     * The library-specific lookup runs only when allow_extra_data_in_curbside_pickup is nonzero.
     * With the default 0 it is skipped.
     */
    private void checkExtraData(final ExtraDataCallback callback) {
        boolean shouldCheck;
        int allowExtraDataInCurbsidePickup = AppState.getInstance().getIntSetting("allow_extra_data_in_curbside_pickup", 0);
        if (allowExtraDataInCurbsidePickup == 0) {
            shouldCheck = false;
        } else {
            shouldCheck = true;
        }
        if (shouldCheck) {
            // The library code is appended directly to the package-qualified class name to form
            // the lookup name.
            String libraryCode = AppState.getInstance().getLibraryCodeOrEmpty();
            if (libraryCode != null) {
                // Library-specific popup class looked up by name; any failure falls through
                String className = "ca.caltedor.meescan.CurbsidePopup" + libraryCode;
                try {
                    Class.forName(className).getConstructor(null).newInstance(null);
                    getActivity();
                    throw null;
                } catch (Exception e) {
                }
            }
        }
        // Reached after the lookup is skipped or its exception is caught. The caller then proceeds
        // with a null table, so the submit carries no extra data.
        callback.onResult(true, null);
    }

    /**
     * Both views are made visible for the slide, and the distance is the hiding view's width. With
     * a width of 1080 and slideRight false, hideView moves x 0 to -1080 while showView moves 1080
     * to 0 over 200 ms. A width of 0 moves nothing, and the views simply swap at the end.
     */
    private void animatePanels(final View hideView, final View showView, boolean slideRight, final Callback callback) {
        AnimatorSet animatorSet = new AnimatorSet();
        hideView.setVisibility(View.VISIBLE);
        showView.setVisibility(View.VISIBLE);
        float distance = hideView.getWidth();
        ObjectAnimator hideAnim = ObjectAnimator.ofFloat(hideView, "x", 0.0f, slideRight ? distance : -distance);
        ObjectAnimator showAnim = ObjectAnimator.ofFloat(showView, "x", slideRight ? -distance : distance, 0.0f);
        animatorSet.playTogether(hideAnim, showAnim);
        animatorSet.setDuration(200L);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // At the end, only showView stays visible, and both x values are reset to 0, so
                // each later animation starts from the resting position.
                hideView.setVisibility(View.INVISIBLE);
                showView.setVisibility(View.VISIBLE);
                hideView.setX(0.0f);
                showView.setX(0.0f);
                if (callback != null) {
                    callback.onDone();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled slide keeps the old panel and hides the new one. The callback still
                // runs, so callers that restore buttons or start polling are not left waiting.
                hideView.setVisibility(View.VISIBLE);
                showView.setVisibility(View.INVISIBLE);
                hideView.setX(0.0f);
                showView.setX(0.0f);
                if (callback != null) {
                    callback.onDone();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animatorSet.start();
    }

    /**
     * Every call first resets all eight labels to grey, restores the default texts of labels 7 and
     * 8, hides all three buttons and clears the error ending. The switch then applies only the new
     * state, so nothing carries over from the last one.
     */
    private void updateState(int state, String message) {
        int colorGray = getResources().getColor(R.color.text_muted);
        int colorGreen = getResources().getColor(R.color.app_green);
        int colorRed = getResources().getColor(R.color.app_red);
        this.pickupState = state;
        this.pickupMessage = message;
        stepLabel1.setTextColor(colorGray);
        stepLabel2.setTextColor(colorGray);
        stepLabel3.setTextColor(colorGray);
        stepLabel4.setTextColor(colorGray);
        stepLabel5.setTextColor(colorGray);
        stepLabel6.setTextColor(colorGray);
        stepLabel7.setTextColor(colorGray);
        stepLabel8.setTextColor(colorGray);
        stepLabel7.setText(getResources().getString(R.string.optional_message));
        stepLabel8.setText(getResources().getString(R.string.state_on_way));
        this.cancelPickupButton.setVisibility(View.INVISIBLE);
        this.retryButton.setVisibility(View.INVISIBLE);
        this.askCheckoutButton.setVisibility(View.INVISIBLE);
        timeline.setErrorEnding(false);
        switch (state) {
            case -1:
                timeline.setProgress(0.0f);
                break;
            // States 0, 1 and 2 light two more labels each, with progress at 0.25, 1.25 and 2.25.
            // For example, state 1 greens labels one to four and shows cancel, plus ask-checkout
            // unless shouldHideItems is true.
            case 0:
                timeline.setProgress(0.25f);
                stepLabel1.setTextColor(colorGreen);
                stepLabel2.setTextColor(colorGreen);
                this.cancelPickupButton.setVisibility(View.VISIBLE);
                this.askCheckoutButton.setVisibility(shouldHideItems() ? View.INVISIBLE : View.VISIBLE);
                break;
            case 1:
                timeline.setProgress(1.25f);
                stepLabel1.setTextColor(colorGreen);
                stepLabel2.setTextColor(colorGreen);
                stepLabel3.setTextColor(colorGreen);
                stepLabel4.setTextColor(colorGreen);
                this.cancelPickupButton.setVisibility(View.VISIBLE);
                this.askCheckoutButton.setVisibility(shouldHideItems() ? View.INVISIBLE : View.VISIBLE);
                break;
            case 2:
                timeline.setProgress(2.25f);
                stepLabel1.setTextColor(colorGreen);
                stepLabel2.setTextColor(colorGreen);
                stepLabel3.setTextColor(colorGreen);
                stepLabel4.setTextColor(colorGreen);
                stepLabel5.setTextColor(colorGreen);
                stepLabel6.setTextColor(colorGreen);
                this.cancelPickupButton.setVisibility(View.VISIBLE);
                this.askCheckoutButton.setVisibility(shouldHideItems() ? View.INVISIBLE : View.VISIBLE);
                break;
            // State 3 lights all eight labels, fills the timeline to 3.0 and offers only retry.
            // Cancel and ask-checkout stay hidden.
            case 3:
                timeline.setProgress(3.0f);
                stepLabel1.setTextColor(colorGreen);
                stepLabel2.setTextColor(colorGreen);
                stepLabel3.setTextColor(colorGreen);
                stepLabel4.setTextColor(colorGreen);
                stepLabel5.setTextColor(colorGreen);
                stepLabel6.setTextColor(colorGreen);
                stepLabel7.setTextColor(colorGreen);
                stepLabel8.setTextColor(colorGreen);
                this.retryButton.setVisibility(View.VISIBLE);
                break;
            // State 4 keeps labels one to six grey, turns labels 7 and 8 red and replaces label
            // 8's text with the cancellation message. A state outside -1 to 4 leaves everything
            // reset and the timeline at its previous progress.
            case 4:
                timeline.setProgress(3.0f);
                timeline.setErrorEnding(true);
                stepLabel7.setTextColor(colorRed);
                stepLabel8.setTextColor(colorRed);
                stepLabel7.setText(R.string.curbside_error);
                stepLabel8.setText(message);
                this.retryButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // A queued poll is removed, and the result of a fetch already under way is dropped by the
        // destroyed check.
        cancelPoll();
        this.destroyed = true;
    }

    /**
     * Passed to animatePanels, whose onDone runs once the slide ends or is cancelled.
     */
    interface Callback {
        void onDone();
    }

    /**
     * Used by closePickupRequest, which reports true after a successful close and false after its
     * error dialog is dismissed with OK.
     */
    interface BooleanCallback {
        void onResult(boolean success);
    }
}
