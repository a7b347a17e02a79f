/*
 * Sets up the home screen: a toolbar, a two-page pager tied to tabs, and a one-time choice about
 * ads. The pager adapter creates a fragment for each page it needs and titles the tabs from string
 * resources, which setupWithViewPager copies onto the TabLayout. The dialog appears only while the
 * default preferences lack the "ads" key, and it cannot be dismissed without a choice, so after
 * either button it never shows again. getNonPersonalizedAdsBundle is static and needs no activity
 * instance.
 */
package com.melradex.recipes;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Two tabs: the categories, then the chefs.
        ViewPager mViewPager = findViewById(R.id.viewpager);
        // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for
        // that page yet, so positions 0 and 1 must keep their meaning across recreations.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 goes to the chefs page, so this must stay consistent
                // with getCount and getPageTitle.
                return position == 0 ? new HomeFragment() : new ChefsFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.categories : R.string.chefs);
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // Both fragments load their interstitial as the "ads" preference says, so ask once
        // whether the ads may be personalized ("p") or not ("n").
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!preferences.contains("ads")) {
            // With setCancelable(false), neither the back key nor a tap outside closes the dialog.
            // One of the two buttons always stores a value.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ads_question)
                    .setCancelable(false)
                    .setPositiveButton(R.string.personalized, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // apply() saves in the background; "p" and "n" are the only two values
                            // the dialog ever writes.
                            preferences.edit().putString("ads", "p").apply();
                        }
                    })
                    .setNegativeButton(R.string.non_personalized, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preferences.edit().putString("ads", "n").apply();
                        }
                    })
                    .show();
        }
    }

    /**
     * AdMob network extras that ask for non-personalized ads.
     */
    public static Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }
}
