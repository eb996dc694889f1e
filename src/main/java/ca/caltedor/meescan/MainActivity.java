/*
 * Hosts the patron's session as a row of tabs over a ViewPager: checkout, an optional pickup list,
 * offsite, an optional library web page and an extra tab. onCreate numbers the tabs, and
 * TabPagerAdapter builds each fragment by matching its position against those numbers; tab views,
 * badges and tints are refreshed from AppState. Scanner launches go through openScanner with
 * request code 1, and results feed the checkout fragment; in multi-scan mode a successful add
 * reopens the scanner. Fragments are found again by the tag FragmentPagerAdapter gives them, and
 * the current one is activated or deactivated as pages change and as the activity resumes or
 * pauses.
 */
package ca.caltedor.meescan;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import R.ActivatableFragment;
import R.ExtraFragment;

public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, CheckoutFragment.ItemCountListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View scanTabView, statusTabView, offsiteTabView, extraTabView, libraryTabView;

    private PorterDuffColorFilter selectedTint, unselectedTint;

    private TabPagerAdapter pagerAdapter;

    private final int defaultTabIndex = 1;
    /**
     * Tab positions, filled in onCreate; -1 marks a tab that isn't shown.
     */
    private int scanTabIndex = -1;
    private int listTabIndex = -1;
    private int offsiteTabIndex = -1;
    private int libraryTabIndex = -1;
    private int extraTabIndex = -1;

    /**
     * Set just before the scanner starts so that onRestart can tell a return from the scanner
     * apart from any other return to this screen.
     */
    private boolean launchingScanner = false;

    /**
     * Elapsed-realtime timestamp and barcode of the last scan result, passed to the next scanner
     * launch; lastScanBarcode stays null until the first result.
     */
    private long lastScanTime = 0;
    private String lastScanBarcode = null;

    /**
     * Previously selected tab
     */
    private int currentTabPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabs);

        // Positions are handed out in tab order, skipping optional tabs, so the shown tabs always
        // occupy 0 to count-1. With curbside pickup on and a library URL set: scan 0, list 1,
        // offsite 2, library 3, extra 4. With neither: scan 0, offsite 1, extra 2.
        int currentIndex = 0;
        scanTabIndex = currentIndex;
        if (AppState.getInstance().getSelectedBranch().curbsidePickup) {
            listTabIndex = ++currentIndex;
        } else {
            listTabIndex = -1;
        }
        offsiteTabIndex = ++currentIndex;
        if (AppState.getInstance().getLibraryUrl() != null) {
            libraryTabIndex = ++currentIndex;
        } else {
            libraryTabIndex = -1;
        }
        extraTabIndex = ++currentIndex;

        // getItem and getCount read the indices above, so the indices must be set before the
        // adapter is attached.
        pagerAdapter = new TabPagerAdapter(getFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // setupWithViewPager creates one tab per adapter page, so getTabAt below only finds tabs
        // after this call.
        tabLayout.setupWithViewPager(viewPager);

        selectedTint = new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.main_primary), PorterDuff.Mode.SRC_IN);
        unselectedTint = new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.main_tab_text), PorterDuff.Mode.SRC_IN);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the tab layout for its layout params but not attached; setCustomView
        // attaches each one below.
        scanTabView = inflater.inflate(R.layout.tab_scan, tabLayout, false);
        statusTabView = inflater.inflate(R.layout.tab_status, tabLayout, false);
        offsiteTabView = inflater.inflate(R.layout.tab_offsite, tabLayout, false);
        extraTabView = inflater.inflate(R.layout.tab_extra, tabLayout, false);
        libraryTabView = inflater.inflate(R.layout.tab_library, tabLayout, false);

        // Update tab icon based on resource name
        String libraryIcon = AppState.getInstance().getLibraryIconUrl();
        if (libraryIcon != null) {
            Context context = MeescanApplication.getAppContext();
            // getIdentifier returns 0 when no drawable with this name exists, and in that case the
            // layout's own icon is kept.
            int id = context.getResources().getIdentifier("my_library_" + libraryIcon, "drawable", context.getPackageName());
            if (id != 0) {
                ((ImageView) libraryTabView.findViewById(R.id.imageView)).setImageResource(id);
            }
        }

        // Update tab labels
        if (AppState.getInstance().supportsCheckIn) {
            ((TextView) scanTabView.findViewById(R.id.textView)).setText(R.string.my_library_checkin);
        }

        String libraryLabel = AppState.getInstance().getTextResource("my_library_label");
        if (libraryLabel != null) {
            ((TextView) libraryTabView.findViewById(R.id.textView)).setText(libraryLabel.toUpperCase());
        }

        // Each custom view is attached only if its index is in use and the tab exists.
        if (scanTabIndex >= 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(scanTabIndex);
            if (tab != null) {
                tab.setCustomView(scanTabView);
            }
        }

        if (listTabIndex >= 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(listTabIndex);
            if (tab != null) {
                tab.setCustomView(statusTabView);
            }
        }

        if (offsiteTabIndex >= 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(offsiteTabIndex);
            if (tab != null) {
                tab.setCustomView(offsiteTabView);
            }
        }

        if (libraryTabIndex >= 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(libraryTabIndex);
            if (tab != null) {
                tab.setCustomView(libraryTabView);
            }
        }

        if (extraTabIndex >= 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(extraTabIndex);
            if (tab != null) {
                tab.setCustomView(extraTabView);
            }
        }

        // Called by hand because the page-change listener doesn't fire for the initial page. This
        // sets currentTabPosition, activates that fragment and tints the selected tab.
        onPageSelected(tabLayout.getSelectedTabPosition());

        // Lay the content out behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void selectTab(int tabIdx) {
        // When the index differs from the current page, the pager fires onPageSelected, which
        // switches tints and the active fragment.
        viewPager.setCurrentItem(tabIdx);
    }

    public void updateStatusBadge() {
        if (statusTabView != null) {
            TextView countLabel = (TextView) statusTabView.findViewById(R.id.countLabel);
            // A pickupStatus of 0, 1 or 2 shows the badge; any other value hides it while keeping
            // its space (INVISIBLE rather than GONE).
            int badgeState = AppState.getInstance().pickupStatus;
            if (badgeState == 0) {
                countLabel.setVisibility(View.VISIBLE);
            } else if (badgeState == 1) {
                countLabel.setVisibility(View.VISIBLE);
            } else if (badgeState == 2) {
                countLabel.setVisibility(View.VISIBLE);
            } else {
                countLabel.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void openRating(String email) {
        Intent ratingIntent = new Intent(this, RatingActivity.class);
        ratingIntent.putExtra("ca.caltedor.meescan.rating.email", email);
        startActivity(ratingIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Badges are refreshed each time the activity becomes visible, from the current AppState
        // values.
        onItemCountChanged(AppState.getInstance().items.count());
        updateOffsiteBadge();
        updateStatusBadge();
    }

    @Override
    public void onItemCountChanged(int count) {
        if (scanTabView != null) {
            TextView countLabel = (TextView) scanTabView.findViewById(R.id.countLabel);
            // Zero or less hides the badge; 1 to 99 shows the number, and anything higher shows
            // "+". For example, 42 shows "42" and 100 shows "+".
            if (count <= 0) {
                countLabel.setVisibility(View.GONE);
            } else {
                countLabel.setVisibility(View.VISIBLE);
                if (count > 99) {
                    countLabel.setText("+");
                } else {
                    countLabel.setText(String.valueOf(count));
                }
            }
        }

        // The checkout fragment is refreshed too when it exists; findTabFragment returns null for
        // a page not yet created.
        CheckoutFragment checkoutFragment = (CheckoutFragment) findTabFragment(scanTabIndex);
        if (checkoutFragment != null) {
            checkoutFragment.updateView();
        }
    }

    public void updateOffsiteBadge() {
        if (offsiteTabView != null) {
            TextView countLabel = (TextView) offsiteTabView.findViewById(R.id.countLabel);
            // The badge shows only when a payment URL exists and a non-zero amount is owed.
            if (PaymentHelper.hasEcommerceUrl() && AppState.getInstance().amountOwing != 0.0) {
                countLabel.setVisibility(View.VISIBLE);
            } else {
                countLabel.setVisibility(View.GONE);
            }
        }
    }

    public void onFinishClick(View view) {
        // Position 0 is the checkout tab, since onCreate always sets scanTabIndex to 0.
        CheckoutFragment checkoutFragment = (CheckoutFragment) findTabFragment(0);
        if (checkoutFragment != null) {
            checkoutFragment.promptReceipt();
        }
    }

    public void onFabClick(View view) {
        if (view.getId() == R.id.fab) {
            // A launch from this button starts with multi-scan off; the scanner's result carries
            // its own multi_scan flag back.
            openScanner(Boolean.FALSE);
        }
    }

    public void onOffsiteRetryLocation(View view) {
        Intent mainIntent = new Intent(this, OpeningActivity.class);
        // If OpeningActivity is already in the task, CLEAR_TOP finishes the activities above it,
        // this one included.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    /**
     * Called when a barcode is received from the video scanner window
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 comes from openScanner. Time and barcode are recorded before the item is
        // added, so the next launch receives them whatever the outcome.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String barcode = intent.getStringExtra("ca.caltedor.meescan.barcode");
            final boolean multiScan = intent.getBooleanExtra("ca.caltedor.meescan.multi_scan", false);
            CheckoutFragment checkoutFragment = (CheckoutFragment) findTabFragment(0);

            // elapsedRealtime counts from boot and isn't moved by wall-clock changes, so intervals
            // measured against it stay consistent.
            lastScanTime = SystemClock.elapsedRealtime();
            lastScanBarcode = barcode;

            // Without a checkout fragment the scan is recorded but not added.
            if (checkoutFragment != null) {
                checkoutFragment.addItem(barcode, new ResultCallback() {
                    public void onResult(boolean success) {
                        // In multi-scan mode a successfully added item reopens the scanner, and a
                        // failure ends the chain.
                        if (success && multiScan) {
                            launchScannerFromCallback(MainActivity.this, Boolean.TRUE);
                        }
                    }
                }
                );
            }
        }
    }

    private void openScanner(Boolean multiScanValue) {
        Intent scannerIntent = new Intent(this, ScannerActivity.class);
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.pattern", AppState.getInstance().getItemCodePattern());
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.template", AppState.getInstance().getItemCodeTemplate());
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.config", AppState.getInstance().getItemScannerConfig());
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.scan_only", AppState.getInstance().isItemCodeScanOnly());
        // Multi-scan is always offered for item scans; multiScanValue says whether it starts
        // switched on.
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.multi_scan_enabled", true);
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.multi_scan", multiScanValue);
        // The barcode and time are sent only after a first result, so the scanner gets both or
        // neither.
        if (lastScanBarcode != null) {
            scannerIntent.putExtra("ca.caltedor.meescan.scanner.last_scan_barcode", lastScanBarcode);
            scannerIntent.putExtra("ca.caltedor.meescan.scanner.last_scan_time", lastScanTime);
        }
        // Set before starting so that onRestart, when this activity comes back after the scanner,
        // skips the empty-checkout redirect once.
        launchingScanner = true;
        startActivityForResult(scannerIntent, 1);
    }

    private static void launchScannerFromCallback(MainActivity callingActivity, Boolean multiScanValue) {
        // Reopens the scanner on the given activity; the add-item callback in onActivityResult
        // calls it with MainActivity.this.
        callingActivity.openScanner(multiScanValue);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        updateOffsiteBadge();
        // The flag is consumed once. A return from the scanner leaves things as they are, while
        // any other return with an empty checkout jumps back to the opening screen.
        if (launchingScanner) {
            launchingScanner = false;
        } else {
            if (AppState.getInstance().items.count() == 0) {
                Intent mainIntent = new Intent(this, OpeningActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
                startActivity(mainIntent);
                // Zero animation ids make the jump instant.
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause, so the current tab's fragment is active only while the activity is
        // in the foreground.
        setCurrentFragmentInactive(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        setCurrentFragmentInactive(true);
    }

    /**
     * Deactivates (true) or activates (false) the fragment of the current tab
     */
    private void setCurrentFragmentInactive(boolean deactivate) {
        // currentTabPosition is -1 until the first onPageSelected, so earlier calls do nothing;
        // fragments that aren't ActivatableFragment are left alone.
        if (currentTabPosition >= 0) {
            Fragment fragment = findTabFragment(currentTabPosition);
            if (fragment instanceof ActivatableFragment) {
                if (deactivate) {
                    ((ActivatableFragment) fragment).deactivate();
                } else {
                    ((ActivatableFragment) fragment).activate();
                }
            }
        }
    }

    /**
     * Called when a new fragment is selected
     */
    private void setCurrentTab(int tabPosition) {
        // The old fragment is deactivated first, then the index is updated and the new one
        // activated; selecting the tab that is already current does nothing.
        if (currentTabPosition != tabPosition) {
            setCurrentFragmentInactive(true);
            currentTabPosition = tabPosition;
            setCurrentFragmentInactive(false);
        }
    }

    /**
     * Get the fragment for a given tab position
     */
    private Fragment findTabFragment(int tabPosition) {
        // Rebuilds the tag FragmentPagerAdapter gives its fragments, android:switcher: plus the
        // pager id and position; it returns null for pages not yet created.
        String fragmentName = "android:switcher:" + viewPager.getId() + ":" + tabPosition;
        return getFragmentManager().findFragmentByTag(fragmentName);
    }

    /**
     * When the back button is pressed
     */
    public void onBackPressed() {
        // On the library tab with a web view present, back steps through the web history and is
        // always consumed, even when there is no page to go back to.
        if (AppState.getInstance().getLibraryUrl() != null && viewPager.getCurrentItem() == libraryTabIndex) {
            WebView webView = (WebView) this.findViewById(R.id.web_view);
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                return;
            }
        }

        // Outside that case, back acts only when the checkout is empty; while items are pending,
        // the press does nothing.
        if (AppState.getInstance().items.count() == 0) {
            // Go back to the opening screen only if the checkout is empty
            Intent mainIntent = new Intent(this, OpeningActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
            startActivity(mainIntent);
        }
    }

    /**
     * View pager adapter
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions are matched against the indices from onCreate; a position matching none
            // returns null.
            if (position == scanTabIndex) {
                return new CheckoutFragment();
            } else if (position == listTabIndex) {
                return new PickupFragment();
            } else if (position == offsiteTabIndex) {
                return new OffsiteFragment();
            } else if (position == libraryTabIndex) {
                return new WebPageFragment();
            } else if (position == extraTabIndex) {
                return new ExtraFragment();
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            // Counts the tabs with a non-negative index. Because onCreate assigns them
            // contiguously, this equals the highest index plus one: 5 with every tab, 3 with
            // neither optional one.
            int count = 0;
            if (scanTabIndex >= 0) {
                count++;
            }
            if (listTabIndex >= 0) {
                count++;
            }
            if (offsiteTabIndex >= 0) {
                count++;
            }
            if (libraryTabIndex >= 0) {
                count++;
            }
            if (extraTabIndex >= 0) {
                count++;
            }
            return count;
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentTab(position);

        // Every custom tab is re-tinted: the selected one gets the primary color on its icon and
        // label, the rest get the tab text color.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    ImageView imageView = (ImageView) tabView.findViewById(R.id.imageView);
                    TextView textView = (TextView) tabView.findViewById(R.id.textView);

                    imageView.getDrawable().setColorFilter(i == position ? selectedTint : unselectedTint);
                    textView.setTextColor(ContextCompat.getColor(this, i == position ? R.color.main_primary : R.color.main_tab_text));
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the first tab is selected, each touch event is also passed to the checkout
        // fragment before normal dispatch, and the normal result is still returned.
        if (tabLayout.getSelectedTabPosition() == 0) {
            CheckoutFragment checkoutFragment = (CheckoutFragment) findTabFragment(0);
            if (checkoutFragment != null) {
                checkoutFragment.onTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
