/*
 * Hosts four swipeable tabs of songs, albums, singles and compilations under a toolbar titled
 * SURVIVOR, which it installs as the activity's action bar. onAttach keeps the host MainActivity,
 * onCreateView builds the pager and tabs, and onActivityCreated then hands the toolbar to the
 * activity's navigation drawer. Every page change saves the selected index under key_current_tab
 * and steps the interstitial-ad counter that FragmentSong also uses.
 */
package apps.tantawan.survivor.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import apps.tantawan.survivor.R;
import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.utils.AppBarLayoutBehavior;

import com.appodeal.ads.Appodeal;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class FragmentTabLayout extends Fragment {

    SharedPreferences sharedPreferences;
    /**
     * Static fields reassigned on every onCreateView, so they refer to the views created most
     * recently.
     */
    public static ViewPager viewPager;
    public static TabLayout tabLayout;
    private MainActivity mainActivity;
    private Toolbar toolbar;
    /**
     * Page count and off-screen limit; it must match the cases in getItem and getPageTitle, which
     * return null beyond index 3.
     */
    public static int tab_count = 4;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the host activity is not a MainActivity.
        this.mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.lyt_tab, container, false);

        AppBarLayout mAppBarLayout = rootView.findViewById(R.id.tab_appbar_layout);
        CoordinatorLayout.LayoutParams mLayoutParams = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
        // The cast holds only while the app bar sits directly in a CoordinatorLayout.
        mLayoutParams.setBehavior(new AppBarLayoutBehavior());

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        tabLayout = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.viewpager);
        // A limit of 4 with four pages keeps every other page alive, so no tab fragment is torn
        // down while switching.
        viewPager.setOffscreenPageLimit(tab_count);
        toolbar = rootView.findViewById(R.id.toolbar);

        setupToolbar();

        // Pages go through the child fragment manager, which makes this fragment the parent
        // FragmentSong uses when opening search.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // Posted to the tab layout's queue, so the tabs are linked to the pager after onCreateView
        // returns.
        tabLayout.post(() -> tabLayout.setupWithViewPager(viewPager));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                showInterstitialAd();
                // Saves the selected page index, 0 to 3.
                sharedPreferences.edit().putInt("key_current_tab", i).apply();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        setupAds();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after setupToolbar made the toolbar the action bar, so the drawer is set up on that
        // toolbar.
        mainActivity.setupNavigationDrawer(toolbar);
    }

    private void setupToolbar() {
        toolbar.setTitle("SURVIVOR");
        toolbar.setTitleTextAppearance(getContext(), R.style.RobotoTextViewStyle);
        mainActivity.setSupportActionBar(toolbar);
    }

    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return new FragmentSong();
                case 1:
                    return new FragmentAlbum();
                case 2:
                    return new FragmentSingle();
                case 3:
                    return new FragmentCompilation();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return tab_count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.tab_song);
                case 1:
                    return getResources().getString(R.string.tab_album);
                case 2:
                    return getResources().getString(R.string.tab_single);
                case 3:
                    return getResources().getString(R.string.tab_compilation);
                default:
                    return null;
            }
        }
    }

    public void setupAds() {
        Appodeal.show(getActivity(), Appodeal.BANNER_VIEW);
    }

    private void showInterstitialAd() {
        int mCounter = sharedPreferences.getInt("ads_counter", 0);
        // Same ads_counter as FragmentSong, but here the interval defaults to 3 and the test is
        // equality: with interval 3 the counter runs 0, 1, 2, 3, and the change that finds it at 3
        // shows the ad and resets it to 0.
        int mInterval = sharedPreferences.getInt("ads_interval", 3);

        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            if (mCounter == mInterval) {
                Appodeal.show(getActivity(), Appodeal.INTERSTITIAL);
                sharedPreferences.edit().putInt("ads_counter", 0).apply();
            } else {
                sharedPreferences.edit().putInt("ads_counter", (mCounter + 1)).apply();
            }
        } else {
            Log.d("appodeal", "Interstitial ads wont't load yet.");
        }

        Log.d("eeee", "count: " + mCounter);
    }
}
