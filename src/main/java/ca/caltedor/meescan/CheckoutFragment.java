/*
 * Shows the patron's pending and checked-out items as one sectioned list and runs checkout,
 * check-in cancellation, receipt printing and refresh through the shared AppState singleton.
 * onCreateView wires the views, builds the adapter, creates the handler and calls activate to
 * start the idle timer; after the first layout pass it sets layoutReady and calls updateView,
 * which picks the empty, blocked or normal state and animates the warning banner. Each
 * asynchronous AppState call reports back through a callback that returns early once destroyed is
 * set. onFinished refreshes the adapter, and the adapter ignores refreshes while processing is
 * true, which freezes the list while a session is being ended.
 */
package ca.caltedor.meescan;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import R.ActivatableFragment;

/**
 * onFinished, activate and deactivate are overrides from the implemented interfaces; AppState
 * reaches this fragment through finishCallback while it is active.
 */
public class CheckoutFragment extends Fragment implements ActivatableFragment, SwipeRefreshLayout.OnRefreshListener, Callback, AdapterView.OnItemLongClickListener
{

    /**
     * The host activity is cast to this in onCreateView, and the adapter reports the item total to
     * it after each refresh it accepts.
     */
    public interface ItemCountListener
    {
        void onItemCountChanged(int count);
    }

    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private View warningBanner;
    private View warningContainer;
    private TextView warningText;
    private ListView listView;
    private View emptyState;
    private TextView emptyText;
    private Button emptyButton;
    private ImageView emptyImage;
    private View busyView;
    private View busyBackdrop;
    private CheckoutAdapter adapter;
    private FloatingActionButton fab;
    private View statusView;
    private Context context;

    private Handler handler;
    /**
     * Its identity marks the current timer task: a task that finds itself no longer referenced
     * here stops rescheduling, and null means the timer is inactive.
     */
    private Runnable idleRunnable = null;
    /**
     * Fixed in onCreateView; when true, the adapter adds a separator row after the pending items
     * and long-press cancellation is offered.
     */
    private boolean canCancel = false;
    /**
     * Set from checkOut until endSession fails; while true, adapter notifications and the list and
     * banner part of updateView are skipped.
     */
    private boolean processing = false;
    /**
     * Set after the first global layout so that warningBanner.getHeight() returns a measured
     * height rather than 0.
     */
    private boolean layoutReady = false;
    /**
     * Set in onDestroy; every asynchronous callback checks it first so it never touches the views
     * of a destroyed fragment.
     */
    private boolean destroyed = false;
    /**
     * Read from the application context when the fragment is constructed; it holds the
     * dontPrintReceipts flag written by promptReceipt.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getAppContext());

    private void showErrorDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * The FAB is hidden while offsite; otherwise it follows the permission for the current mode:
     * canCheckin in return mode, canCheckout otherwise.
     */
    private void updateFabState()
    {
        if (AppState.getInstance().isOffsite())
            fab.hide();
        else
        {
            boolean canDoAction = AppState.getInstance().itemReturn ?
                AppState.getInstance().canCheckin : AppState.getInstance().canCheckout;
            if (canDoAction)
                fab.show();
            else
                fab.hide();
        }
    }

    /**
     * A null message invokes the callback at once; otherwise the callback runs after OK or after
     * the dialog is cancelled. Every path passes true.
     */
    private void showMessageThenCallback(String message, final ResultCallback callback)
    {
        if (message == null)
            callback.onResult(true);
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    dialog.dismiss();
                    callback.onResult(true);
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    callback.onResult(true);
                }
            });
            builder.create().show();
        }
    }

    private void hideBusy()
    {
        busyView.setVisibility(View.GONE);
        busyBackdrop.setVisibility(View.GONE);
    }

    /**
     * With backdrop false only the spinner shows, as during a pull-to-refresh. hideBusy always
     * hides both views.
     */
    private void showBusy(boolean backdrop)
    {
        busyView.setVisibility(View.VISIBLE);
        busyView.bringToFront();
        if (backdrop)
        {
            busyBackdrop.setVisibility(View.VISIBLE);
            busyBackdrop.bringToFront();
        }
    }

    private void checkOut(String printerName)
    {
        showBusy(true);
        // Set before endSession so adapter refreshes triggered while the session ends are ignored.
        processing = true;
        AppState.getInstance().endSession(printerName, new CheckoutCallback()
        {
            @Override
            public void onResult(final boolean success, String receiptEmail, final String message)
            {
                if (destroyed) return;
                // On success the busy overlay and processing stay set while the rating screen
                // opens. On failure, processing is cleared before onFinished; otherwise the
                // adapter would drop that refresh.
                if (success)
                {
                    ((MainActivity) getActivity()).openRating(receiptEmail);
                }
                else
                {
                    hideBusy();
                    processing = false;
                    onFinished();
                    showErrorDialog(message);
                }
            }
        });
    }

    /**
     * Builds its rows on every call from AppState's item collection, without keeping a copy. Row
     * order is pending header, pending items, an optional cancel separator, then the checked-out
     * header and checked-out items, and an empty section contributes no rows.
     */
    private class CheckoutAdapter extends BaseAdapter
    {

        /**
         * Initialised at construction through getActivity, so the adapter must be created while
         * attached, as onCreateView does.
         */
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ItemCountListener listener;

        CheckoutAdapter(ItemCountListener listener)
        {
            this.listener = listener;
        }

        @Override
        public int getCount()
        {
            final int pendingItems = AppState.getInstance().items.countOf(Item.State.PENDING);
            final int checkedOutItems = AppState.getInstance().items.countOf(Item.State.CHECKED_OUT);
            int count = 0;
            // Example: 2 pending with canCancel and 3 checked out gives 1+2+1 for the pending
            // section and 1+3 for the checked-out section, 8 rows in all.
            if (pendingItems > 0)
            {
                count += 1 + pendingItems;
                if (canCancel)
                    count += 1;
            }
            if (checkedOutItems > 0)
                count += 1 + checkedOutItems;
            return count;
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are not used: hasStableIds is false, so every row returns 0.
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            // Header and separator rows return null, which onItemLongClick relies on. Trace with 2
            // pending, canCancel and 3 checked out: position 5 becomes 4 after the header, then 2
            // after the pending items, then 1 after the separator, then 0 after the checked-out
            // header, which is the first checked-out item.
            final int pendingItems = AppState.getInstance().items.countOf(Item.State.PENDING);
            if (pendingItems > 0)
            {
                if (position == 0) return null;
                // The pre-decrement steps past the pending header before indexing.
                if (--position < pendingItems) return AppState.getInstance().items.get(Item.State.PENDING, position);
                position -= pendingItems;
                if (canCancel)
                {
                    if (position == 0) return null;
                    position--;
                }
            }
            if (position == 0) return null;
            // The pre-decrement steps past the checked-out header.
            return AppState.getInstance().items.get(Item.State.CHECKED_OUT, --position);
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public int getViewTypeCount()
        {
            // Must match the five codes that getItemViewType returns, or ListView recycling
            // breaks.
            return 5;
        }

        // 0: pending header, 1: pending item, 2: cancellable separator, 3: checked-out header, 4: checked-out item
        @Override
        public int getItemViewType(int position)
        {
            // Walks the rows the same way as getItem and getCount; all three must change together.
            final int pendingItems = AppState.getInstance().items.countOf(Item.State.PENDING);
            if (pendingItems > 0)
            {
                if (position == 0) return 0;
                if (--position < pendingItems) return 1;
                position -= pendingItems;
                if (canCancel)
                {
                    if (position == 0) return 2;
                    position--;
                }
            }
            if (position == 0) return 3;
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A header is customised only when it is inflated. Recycled views keep that text,
            // which holds because ListView reuses views only within the same type.
            final int type = getItemViewType(position);
            if (convertView == null)
            {
                switch (type)
                {
                    case 0:
                        convertView = inflater.inflate(R.layout.item_separator_checkingout, parent, false);
                        if (AppState.getInstance().itemReturn)
                        {
                            TextView label = convertView.findViewById(R.id.instructions);
                            label.setText(R.string.return_instructions);
                            label = convertView.findViewById(R.id.reminder);
                            label.setText(R.string.return_reactivate_reminder);
                        }
                        // Applied after the return-mode text, so a server-supplied reminder takes
                        // priority in either mode.
                        String overrideText = AppState.getInstance().getTextResource(
                            AppState.getInstance().itemReturn ? "return_reactivate_reminder" : "checkout_deactivate_reminder");
                        if (overrideText != null)
                            ((TextView) convertView.findViewById(R.id.reminder)).setText(overrideText);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.item_checkingout, parent, false);
                        break;
                    case 2:
                        convertView = inflater.inflate(R.layout.item_separator_cancellable, parent, false);
                        break;
                    case 3:
                        convertView = inflater.inflate(R.layout.item_separator_checkedout, parent, false);
                        if (AppState.getInstance().itemReturn)
                        {
                            TextView label = convertView.findViewById(R.id.checked_out_reminder);
                            label.setText(R.string.checked_out_return_reminder);
                        }
                        break;
                    case 4:
                        convertView = inflater.inflate(R.layout.item_checkingout, parent, false);
                        break;
                }
            }
            // Item rows are bound on every call because a recycled view still shows the previous
            // item's data.
            if (type == 1 || type == 4)
            {
                final Item item = (Item) getItem(position);
                TextView tv = convertView.findViewById(R.id.value);
                tv.setText(item.title);
                tv = convertView.findViewById(R.id.barcode);
                tv.setText(item.id);
                // Stays empty when there is no due date, which clears a recycled row's old date.
                String fmt = "";
                if (item.dueDate != null)
                {
                    DateFormat out = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    // A nonzero display_due_time setting switches from a medium date to a short
                    // date with time.
                    if (AppState.getInstance().getIntSetting("display_due_time", 0) != 0)
                        out = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    fmt = String.format(getResources().getString(R.string.due_date_fmt), out.format(item.dueDate));
                }
                ((TextView) convertView.findViewById(R.id.due_date)).setText(fmt);
                int typeTextId = 0;
                int typeDrawableId = 0;
                // Unlisted item types fall through to the unknown label and question icon.
                switch (item.type)
                {
                    case BOOK:
                        typeTextId = R.string.book;
                        typeDrawableId = R.drawable.ic_book_gray;
                        break;
                    case CD:
                        typeTextId = R.string.cd;
                        typeDrawableId = R.drawable.ic_music_gray;
                        break;
                    case DVD:
                        typeTextId = R.string.dvd;
                        typeDrawableId = R.drawable.ic_movie_gray;
                        break;
                    case JOURNAL:
                        typeTextId = R.string.journal;
                        typeDrawableId = R.drawable.ic_list_gray;
                        break;
                    case MAGAZINE:
                        typeTextId = R.string.magazine;
                        typeDrawableId = R.drawable.ic_newspaper_gray;
                        break;
                    default:
                        typeTextId = R.string.unknown;
                        typeDrawableId = R.drawable.ic_question;
                }
                ((TextView) convertView.findViewById(R.id.type)).setText(typeTextId);
                ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(typeDrawableId);
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // While processing, the notification and the listener callback are both dropped, not
            // deferred, so a later call is needed to show the changes.
            if (!processing)
            {
                super.notifyDataSetChanged();
                if (listener != null)
                    listener.onItemCountChanged(AppState.getInstance().items.count());
            }
        }
    }

    private void hideFab()
    {
        fab.hide();
    }

    /**
     * Removing before posting keeps at most one tick pending. refreshInterval is multiplied by
     * 1000 for postDelayed's milliseconds, so 30 gives 30000.
     */
    private void restartIdleTimer()
    {
        // Does nothing until activate has created the runnable and the handler exists.
        if (idleRunnable != null && handler != null)
        {
            handler.removeCallbacks(idleRunnable);
            handler.postDelayed(idleRunnable, AppState.getInstance().refreshInterval * 1000);
        }
    }

    /**
     * Three states in priority order: offsite, action not permitted for the current mode, and
     * normal. Only the normal state touches the list, banner and margin, and only once layout is
     * ready and no checkout is in progress.
     */
    public void updateView()
    {
        if (AppState.getInstance().isOffsite())
        {
            // Offsite shows the empty state with its image hidden, and the button offers to
            // contact the library.
            emptyState.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.INVISIBLE);
            hideFab();
            if (AppState.getInstance().itemReturn)
                emptyText.setText(R.string.no_returns);
            else
                emptyText.setText(R.string.no_checkouts_offsite);
            emptyButton.setText(R.string.contact_library);
        }
        else if (!(AppState.getInstance().itemReturn ?
            AppState.getInstance().canCheckin : AppState.getInstance().canCheckout))
        {
            emptyState.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.INVISIBLE);
            hideFab();
            // A non-empty patron message is appended after a colon, so the text reads as the base
            // string, ": ", then the message.
            String text = getResources().getString(R.string.no_actions_allowed);
            if (AppState.getInstance().patronMessage != null &&
                !AppState.getInstance().patronMessage.isEmpty())
                text += ": " + AppState.getInstance().patronMessage;
            emptyText.setText(text);
            emptyButton.setText(R.string.details);
        }
        else
        {
            emptyState.setVisibility(View.GONE);
            if (!processing && layoutReady)
            {
                if (emptyImage != null)
                    emptyImage.setVisibility(AppState.getInstance().items.count() > 0 ? View.GONE : View.VISIBLE);
                final int pendingItems = AppState.getInstance().items.countOf(Item.State.PENDING);
                final int checkedOutItems = AppState.getInstance().items.countOf(Item.State.CHECKED_OUT);
                // The banner's measured height sets both its slide distance and the list's top
                // margin.
                final float barHeight = warningBanner.getHeight();
                // The banner appears only when nothing is pending but something is checked out.
                if (pendingItems == 0 && checkedOutItems > 0)
                {
                    // Animates only on the change to visible, so repeated updateView calls do not
                    // restart the slide.
                    if (warningBanner.getVisibility() != View.VISIBLE)
                    {
                        // Slides down from one banner height above its place, with a bounce, over
                        // 1000 ms after a 500 ms start offset.
                        Animation slideDown = new TranslateAnimation(0, 0, -barHeight, 0);
                        slideDown.setInterpolator(context, android.R.anim.bounce_interpolator);
                        slideDown.setDuration(1000);
                        slideDown.setStartOffset(500);
                        warningBanner.startAnimation(slideDown);
                        warningBanner.setVisibility(View.VISIBLE);
                    }

                    // push the list down to make room for the banner
                    new Handler().postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // Runs 400 ms later and returns if the margin is already nonzero, so
                            // overlapping calls animate it only once; it grows the margin from 0
                            // to the banner height over 200 ms.
                            RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();
                            if (params.topMargin != 0) return;
                            ValueAnimator animator = ValueAnimator.ofInt(0, (int) barHeight);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                            {

                                @Override
                                public void onAnimationUpdate(ValueAnimator animation)
                                {
                                    RelativeLayout.LayoutParams params =
                                        (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();
                                    // Each frame writes the margin and reassigns the params so the
                                    // layout is requested again.
                                    params.topMargin = (int) animation.getAnimatedValue();
                                    swipeRefresh.setLayoutParams(params);
                                }
                            });
                            animator.setDuration(200);
                            animator.start();
                        }
                    }, 400);
                }
                else
                {
                    // Any other case slides the banner up over 200 ms and collapses the margin.
                    if (warningBanner.getVisibility() == View.VISIBLE)
                    {
                        Animation slideUp = new TranslateAnimation(0, 0, 0, -barHeight);
                        slideUp.setDuration(200);
                        warningBanner.startAnimation(slideUp);
                        warningBanner.setVisibility(View.INVISIBLE);
                    }
                    RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();
                    final int margin = params.topMargin;
                    // A zero margin means the list is already in place, so nothing is animated.
                    if (margin > 0)
                    {
                        ValueAnimator animator = ValueAnimator.ofInt(margin, 0);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                        {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animation)
                            {
                                RelativeLayout.LayoutParams params =
                                    (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();
                                params.topMargin = (int) animation.getAnimatedValue();
                                swipeRefresh.setLayoutParams(params);
                            }
                        });
                        animator.setDuration(200);
                        animator.start();
                    }
                }
            }
        }
    }

    @Override
    public void onFinished()
    {
        // The null check covers calls that arrive before onCreateView has built the adapter.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void deactivate()
    {
        // Clearing finishCallback stops AppState from notifying this fragment. Nulling
        // idleRunnable makes an in-flight fetch callback see itself replaced and stop
        // rescheduling.
        AppState.getInstance().finishCallback = null;
        if (handler != null) handler.removeCallbacks(idleRunnable);
        idleRunnable = null;
    }

    @Override
    public void activate()
    {
        // Each call makes a new runnable and replaces any earlier one. Each tick fetches the
        // session timestamp and restarts the timer only when the fetch completes, whatever its
        // result, so the interval counts from the end of each fetch.
        AppState.getInstance().finishCallback = this;
        idleRunnable = new Runnable()
        {

            @Override
            public void run()
            {
                // a replaced runnable must not keep rescheduling itself
                if (this != idleRunnable) return;
                final Runnable self = this;
                AppState.getInstance().fetchSessionTimestamp(new ActionCallback()
                {

                    @Override
                    public void onResult(boolean success, String message)
                    {
                        if (destroyed) return;
                        // Checked again after the request because deactivate or a later activate
                        // may have run meanwhile.
                        if (self != idleRunnable) return;
                        restartIdleTimer();
                    }
                });
            }
        };
        // Has no effect until the handler exists; onCreateView creates the handler before its own
        // call to activate.
        restartIdleTimer();
    }

    @Override
    public void onRefresh()
    {
        // Shows the spinner without the backdrop. The callback stops the swipe indicator, shows
        // any error, and leaves the returned balance unused.
        showBusy(false);
        AppState.getInstance().loadPatronInfo(new LoginCallback()
        {

            @Override
            public void onResult(boolean success, String message, double balance)
            {
                if (destroyed) return;
                hideBusy();
                swipeRefresh.setRefreshing(false);
                if (!success) showErrorDialog(message);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The host activity is kept as context; the adapter cast below requires it to implement
        // ItemCountListener.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_checkout, container, false);
        statusView = rootView.findViewById(R.id.status);
        this.fab = rootView.findViewById(R.id.fab);
        this.swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        this.swipeRefresh.setOnRefreshListener(this);
        listView = rootView.findViewById(R.id.list);
        adapter = new CheckoutAdapter((ItemCountListener) context);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        emptyState = rootView.findViewById(R.id.empty_state);
        emptyText = rootView.findViewById(R.id.text);
        emptyButton = rootView.findViewById(R.id.button);
        if (AppState.getInstance().itemReturn)
            emptyText.setText(R.string.no_returns);
        // Both icons are tinted gray_light with SRC_IN, which keeps each drawable's shape and
        // replaces its colour.
        int tint = context.getResources().getColor(R.color.gray_light);
        Drawable drawable = context.getResources().getDrawable(
            AppState.getInstance().itemReturn ? R.drawable.ic_books_stack_white : R.drawable.ic_list_white);
        drawable.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        emptyImage = rootView.findViewById(R.id.image);
        emptyImage.setImageDrawable(drawable);
        drawable = context.getResources().getDrawable(AppState.getInstance().itemReturn ?
            R.drawable.ic_card_white : R.drawable.ic_reactivate_white);
        drawable.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        ((ImageView) rootView.findViewById(R.id.button_icon)).setImageDrawable(drawable);
        busyView = rootView.findViewById(R.id.busy);
        busyBackdrop = rootView.findViewById(R.id.busy_backdrop);
        warningBanner = rootView.findViewById(R.id.warning_banner);
        // INVISIBLE rather than GONE keeps the banner measured, so its height is known when
        // updateView first animates it.
        warningBanner.setVisibility(View.INVISIBLE);
        // Cancellation needs check-in support and permission and is never offered in return mode;
        // the value is fixed until the view is recreated.
        canCancel = AppState.getInstance().supportsCheckIn &&
            AppState.getInstance().canCheckin &&
            !AppState.getInstance().itemReturn;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself so layoutReady and the first updateView happen once,
                // after the first layout pass.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutReady = true;
                updateView();
            }
        });
        warningContainer = rootView.findViewById(R.id.warning_container);
        warningText = (TextView) rootView.findViewById(R.id.warning_text);
        String overrideText = AppState.getInstance().getTextResource(
            AppState.getInstance().itemReturn ? "return_warning" : "checkout_warning");
        // Without override text for the current mode, the whole warning container is hidden.
        if (overrideText == null || overrideText.isEmpty())
            warningContainer.setVisibility(View.GONE);
        else
            warningText.setText(overrideText);
        // handler is null only on this instance's first view creation, so activate is called from
        // here only once.
        if (handler == null)
        {
            handler = new Handler();
            activate();
        }
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id)
    {
        // Only pending items qualify: header and separator rows return null from getItem, and
        // checked-out items have another state. The method always returns false, so the long press
        // is never consumed.
        if (adapterView == listView)
        {
            final Item item = (Item) adapter.getItem(position);
            if (item == null || item.state != Item.State.PENDING) return false;
            if (canCancel &&
                !AppState.getInstance().itemReturn)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.cancel_checkout_title));
                builder.setMessage(item.title);
                builder.setNegativeButton(R.string.go_back, null);
                builder.setPositiveButton(R.string.cancel_checkout_positive_button,
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The backdrop blocks the list while check-in runs; on success
                            // onFinished reloads the rows.
                            showBusy(true);
                            AppState.getInstance().checkIn(item.id, new ActionCallback()
                            {

                                @Override
                                public void onResult(boolean success, String message)
                                {
                                    if (destroyed) return;
                                    hideBusy();
                                    if (success)
                                        onFinished();
                                    else
                                        showErrorDialog(message);
                                }
                            });
                        }
                    });
                builder.create().show();
            }
        }
        return false;
    }


    /**
     * Offers printers only when AppState lists at least one and the user has not chosen never to
     * print; otherwise the session ends at once with no printer. Each button ends in checkOut, and
     * dismissing the dialog without a button does not start it.
     */
    public void promptReceipt()
    {
        final List<String> printers = AppState.getInstance().getPrinterNames();
        boolean dontPrint = prefs.getBoolean("dontPrintReceipts", false);
        if (printers.size() > 0 && !dontPrint)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.print_receipt_question));

            LayoutInflater li =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rv = li.inflate(R.layout.dialog_with_list, null);
            TextView mv = rv.findViewById(R.id.message);

            String msg = "";
            String email = AppState.getInstance().getEmailForReceipt();
            // When AppState has an email for the receipt, the message first says where the receipt
            // was sent.
            if (email != null)
                msg += getString(R.string.receipt_is_in_email_fmt, email) + "\n\n";
            msg += getString(R.string.or_choose_printer_to_print);

            ListView lv = rv.findViewById(R.id.list);
            lv.setVisibility(View.VISIBLE);
            ArrayList<String> adapterList = new ArrayList<String>();
            // Display labels are added in the same order as printers, so a list position maps
            // straight back to a printer name.
            for (int i = 0; i < printers.size(); i++)
                adapterList.add(getString(R.string.print_to_fmt,
                    AppState.getInstance().getPrinterDisplayName(printers.get(i))));
            ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice,
                    adapterList);
            lv.setAdapter(adapter);
            // The first printer starts checked, matching the 0 held in selectedPrinter.
            lv.setItemChecked(0, true);

            // A one-element array lets the anonymous click listener update the selection, since
            // captured locals must be effectively final.
            final int[] selectedPrinter = { 0 };

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id)
                {
                    selectedPrinter[0] = position;
                }
            });

            builder.setView(rv);
            mv.setText(msg);
            builder.setPositiveButton(R.string.print_receipt_print, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // Passes the printer name from getPrinterNames, not its display label.
                    checkOut(printers.get(selectedPrinter[0]));
                }
            });
            builder.setNeutralButton(R.string.print_receipt_never_print, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The opt-out is stored before checkout, so later calls to promptReceipt skip
                    // the dialog.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dontPrintReceipts", true);
                    editor.apply();
                    dialog.dismiss();
                    checkOut(null);
                }
            });
            builder.setNegativeButton(R.string.ask_later, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    checkOut(null);
                }
            });
            builder.show();
        }
        else
            checkOut(null);
    }



    /**
     * Shows the busy overlay while AppState checks the item out. On success the returned message
     * is shown and the list refreshes after it closes; on failure an error dialog appears.
     */
    public void addItem(String itemId, final ResultCallback callback)
    {
        showBusy(true);
        AppState.getInstance().checkOut(itemId, new ActionCallback()
        {

            @Override
            public void onResult(final boolean success, final String message)
            {
                if (destroyed) return;
                hideBusy();
                if (success)
                {
                    showMessageThenCallback(message, new ResultCallback()
                    {

                        @Override
                        public void onResult(boolean success)
                        {
                            onFinished();
                        }
                    });
                }
                else
                    showErrorDialog(message);
                // Reached right after the dialog is shown, not after it is closed, so the caller
                // learns the result while the dialog is still open.
                callback.onResult(success);
            }
        });
    }

    /**
     * Called by the host rather than by the framework. The FAB hides on touch-down when there are
     * items and is restored on release or cancel; other actions are ignored.
     */
    public void onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                if (AppState.getInstance().items.count() > 0)
                    hideFab();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                updateFabState();
                break;
        }
    }
}
