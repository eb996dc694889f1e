// Stand-in for androidx.swiperefreshlayout's SwipeRefreshLayout: a FrameLayout around one
// content child that turns a long downward pull at the top into a refresh request.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** Pull-to-refresh around a single scrollable child, with a small spinner at the top. */
public class SwipeRefreshLayout extends FrameLayout {
    private static final float TRIGGER_DISTANCE_DP = 64f;

    private final ProgressBar progress;
    private final int touchSlop;
    private final float triggerDistance;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean tracking;
    private boolean dragging;
    private float initialY;

    /** Called when a pull asks for a refresh. */
    public interface OnRefreshListener {
        /** Called when the user has pulled far enough and let go. */
        void onRefresh();
    }

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Raw finger travel is compared with this, so a 64dp pull triggers; the library halves
        // travel (drag rate 0.5), so it needs about 128dp.
        triggerDistance = TRIGGER_DISTANCE_DP * getResources().getDisplayMetrics().density;
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /** Sets the listener told about pulls to refresh. */
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the refresh spinner. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing) {
            progress.bringToFront();
        }
        progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    /** Whether the spinner is showing. */
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackMove(ev);
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return tracking;
            case MotionEvent.ACTION_MOVE:
                trackMove(ev);
                return tracking;
            case MotionEvent.ACTION_UP:
                // Distance runs from the down point, while the library starts counting only once
                // the pull has passed the touch slop.
                boolean trigger = dragging && ev.getY() - initialY > triggerDistance;
                endGesture();
                if (trigger) {
                    setRefreshing(true);
                    if (listener != null) {
                        // Called at once on release, while the library calls it only after the
                        // spinner's animation into place ends.
                        listener.onRefresh();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                return true;
            default:
                return tracking;
        }
    }

    /** Starts following a gesture if a pull may begin here. */
    private void startGesture(MotionEvent ev) {
        initialY = ev.getY();
        dragging = false;
        tracking = isEnabled() && !refreshing && !canChildScrollUp();
    }

    /** Marks the gesture as a pull once it has moved down past the touch slop. */
    private void trackMove(MotionEvent ev) {
        if (tracking && !dragging && ev.getY() - initialY > touchSlop) {
            dragging = true;
        }
    }

    private void endGesture() {
        tracking = false;
        dragging = false;
    }

    /** Whether the content child can still scroll towards its top. */
    private boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != progress) {
                // Only the first child that is not the spinner is asked; the library also accepts
                // an OnChildScrollUpCallback.
                return child.canScrollVertically(-1);
            }
        }
        return false;
    }
}
