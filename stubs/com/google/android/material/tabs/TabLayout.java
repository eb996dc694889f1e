// Stand-in for Material's TabLayout: a horizontal LinearLayout with one clickable
// container per ViewPager page, kept in step with the pager.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import androidx.legacy.app.FragmentPagerAdapter;

/** A row of tabs, one per page of a ViewPager. */
public class TabLayout extends LinearLayout {
    private final List<Tab> tabs = new ArrayList<>();
    private ViewPager viewPager;
    private int selectedPosition = -1;

    /** One tab: a container view at a position. */
    public static class Tab {
        private final FrameLayout container;
        private final int position;
        private View customView;

        Tab(FrameLayout container, int position) {
            this.container = container;
            this.position = position;
        }

        /** Puts the view, centred, into the tab's container in place of its old content. */
        public Tab setCustomView(View view) {
            container.removeAllViews();
            customView = view;
            if (view != null) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                container.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
            }
            return this;
        }

        /** Returns the custom view, or null. */
        public View getCustomView() {
            return customView;
        }

        /** Returns the tab's position. */
        public int getPosition() {
            return position;
        }
    }

    public TabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Replaces the tabs with one per page of the pager's adapter and follows the pager. */
    public void setupWithViewPager(final ViewPager pager) {
        removeAllViews();
        tabs.clear();
        selectedPosition = -1;
        if (pager == null) {
            viewPager = null;
            return;
        }
        FragmentPagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            // Each tab starts as an empty box, while the library labels it with the adapter's page
            // title.
            FrameLayout container = new FrameLayout(getContext());
            container.setClickable(true);
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Tabs share the row equally and never scroll, while the library extends
            // HorizontalScrollView.
            addView(container, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            tabs.add(new Tab(container, position));
        }
        if (pager != viewPager) {
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Scrolling does not move the selection; only a selected page does.
                }

                @Override
                public void onPageSelected(int position) {
                    // The listener is never removed from a pager that a later call replaced, so
                    // this guard stops that pager moving the tabs; the library removes its
                    // listener from the old pager instead.
                    if (pager == viewPager) {
                        selectTab(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // The selection does not depend on the scroll state.
                }
            });
        }
        viewPager = pager;
        if (!tabs.isEmpty()) {
            // Always tab 0 here, while the library selects the tab that matches the pager's
            // current item.
            selectTab(0);
        }
    }

    /** Returns the tab at the index, or null when out of range. */
    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    /** Returns the number of tabs. */
    public int getTabCount() {
        return tabs.size();
    }

    /** Returns the selected tab's position, or -1 when there are no tabs. */
    public int getSelectedTabPosition() {
        return selectedPosition;
    }

    /** Marks the tab at the position selected and the others not. */
    private void selectTab(int position) {
        selectedPosition = position;
        for (Tab tab : tabs) {
            tab.container.setSelected(tab.position == position);
        }
    }
}
