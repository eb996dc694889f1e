// Stand-in for androidx.viewpager's ViewPager: a FrameLayout holding every page's fragment
// view at once and showing only the current one (no swiping between pages).
package androidx.viewpager.widget;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import androidx.legacy.app.FragmentPagerAdapter;

/** Shows one page of a FragmentPagerAdapter at a time; the others are kept but GONE. */
public class ViewPager extends FrameLayout {
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final List<Fragment> pages = new ArrayList<>();
    private FragmentPagerAdapter adapter;
    private int currentItem;

    /** Listens for page changes. */
    public interface OnPageChangeListener {
        /** Called while a page scrolls. */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /** Called when a new page becomes the current one. */
        void onPageSelected(int position);

        /** Called when the scroll state changes. */
        void onPageScrollStateChanged(int state);
    }

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the adapter, instantiates all its pages and shows page 0. */
    public void setAdapter(FragmentPagerAdapter adapter) {
        this.adapter = adapter;
        pages.clear();
        currentItem = 0;
        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                // Every page is created at once, while the library keeps only the current page and
                // its offscreen neighbours, one on each side by default.
                pages.add(adapter.instantiateItem(this, i));
            }
        }
        updateVisibility();
    }

    /** Returns the adapter, or null. */
    public FragmentPagerAdapter getAdapter() {
        return adapter;
    }

    /** Makes the page at the given position current and tells the listeners. */
    public void setCurrentItem(int item) {
        if (pages.isEmpty()) {
            return;
        }
        item = Math.max(0, Math.min(item, pages.size() - 1));
        if (item == currentItem) {
            return;
        }
        currentItem = item;
        updateVisibility();
        // Only onPageSelected fires, with no scroll; the library scrolls smoothly and also reports
        // onPageScrolled and scroll-state changes.
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageSelected(item);
        }
    }

    /** Returns the current page's position. */
    public int getCurrentItem() {
        return currentItem;
    }

    /** Adds a page-change listener. */
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        // A duplicate or null is ignored here, while the library's list adds whatever it is given.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Lays every child out to fill the pager. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updateVisibility();
    }

    /** Shows the current page's fragment view and hides the other pages'. */
    private void updateVisibility() {
        for (int i = 0; i < pages.size(); i++) {
            Fragment fragment = pages.get(i);
            View view = fragment == null ? null : fragment.getView();
            if (view != null && view.getParent() == this) {
                view.setVisibility(i == currentItem ? View.VISIBLE : View.GONE);
            }
        }
    }
}
