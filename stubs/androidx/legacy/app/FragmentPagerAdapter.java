// Stand-in for AndroidX Legacy's FragmentPagerAdapter (legacy-support-v13), which pages the
// platform's android.app.Fragment.
package androidx.legacy.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

/** Supplies a pager's pages as platform fragments, one per position. */
public abstract class FragmentPagerAdapter {
    private final FragmentManager fragmentManager;

    /** Makes an adapter that adds its fragments through the given manager. */
    public FragmentPagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /** Returns a new fragment for the page at the position. */
    public abstract Fragment getItem(int position);

    /** Returns the number of pages. */
    public abstract int getCount();

    /**
     * Returns the page's fragment, tagged "android:switcher:&lt;container id&gt;:&lt;position&gt;",
     * creating it with getItem and adding it to the container when it is not there yet.
     */
    public Fragment instantiateItem(ViewGroup container, int position) {
        String tag = "android:switcher:" + container.getId() + ":" + position;
        // A fragment found by tag is returned as is, without the library's attach and
        // menu-visibility hiding.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = getItem(position);
            if (fragment != null) {
                // Commits at once, while the library batches adds and commits them in
                // finishUpdate.
                fragmentManager.beginTransaction()
                        .add(container.getId(), fragment, tag)
                        .commitNowAllowingStateLoss();
            }
        }
        return fragment;
    }
}
