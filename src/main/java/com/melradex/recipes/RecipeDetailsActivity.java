/*
 * Shows one recipe whose data arrives as intent extras: the title goes in a collapsing toolbar,
 * the comma-separated image URLs fill a swipeable pager with dot tabs, three fragment tabs hold
 * ingredients, instructions and video, and the rating bar shows an average. The recipe id,
 * ingredients, direction, video_url, rating bar and counter sit in static fields, shared across
 * instances and readable from outside the class. Two chained single reads from Firebase find the
 * recipe's chef key under "Recipes" and then the chef's name and picture under "Chefs". The share
 * button saves the image on the current page as a PNG and sends it with the recipe text. The
 * favorite toggle writes both a DBAdapter row and a SharedPreferences entry, and the entry alone
 * decides the state.
 */
package com.melradex.recipes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.melradex.recipes.favorite.DBAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecipeDetailsActivity extends AppCompatActivity {

    SharedPreferences preferences;
    static Typeface tf;
    /**
     * rating and num_rating arrive as strings, and the literal text "null" marks a missing value.
     */
    String title, image_url, rating, num_rating;
    public static RatingBar ratingBar;
    public static TextView ratingCounter;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    TextView chefName;
    ImageView chefImageView;
    /**
     * Static, so the Firebase listener and onOptionsItemSelected read it as
     * RecipeDetailsActivity.id; a later instance overwrites it.
     */
    static String id;
    /**
     * Public static so other classes can read the current recipe's text and video id without
     * extras.
     */
    public static String ingredients, direction, video_url;
    ViewPager mViewPager, mViewPager2;
    CustomPagerAdapter mCustomPagerAdapter;
    CustomPagerAdapter2 mCustomPagerAdapter2;
    /**
     * Set by CustomPagerAdapter.setPrimaryItem to the shown page's image view, and read by
     * shareText; it stays null until the pager sets a primary page.
     */
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_details);

        // Installing an empty VmPolicy turns off all VM checks, including file URI exposure.
        // Without it, sharing the Uri.fromFile from getLocalBitmapUri would throw on API 24+, and
        // shareText would only print that.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        }

        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // The recipe id travels under the extra key "p".
            id = extras.getString("p");
            title = extras.getString("title");
            ingredients = extras.getString("ingredients");
            direction = extras.getString("direction");
            image_url = extras.getString("image_url");
            video_url = extras.getString("video_url");
            rating = extras.getString("rating");
            num_rating = extras.getString("num_rating");
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(RecipeDetailsActivity.this);

        // Must be created before toolbarTextAppernce runs below, because that method applies tf to
        // both toolbar title states.
        tf = Typeface.createFromAsset(getAssets(), "fonts/didact.otf");

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ratingBar = findViewById(R.id.rating);
        ratingCounter = findViewById(R.id.ratingCounter);

        chefName = findViewById(R.id.chef_name);
        chefImageView = findViewById(R.id.chef_image);

        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(title);

        dynamicToolbarColor();
        toolbarTextAppernce();

        // CustomPagerAdapter splits image_url in a field initializer, so image_url must already be
        // set from the extras; "a.jpg,b.jpg" gives two pages and two dots.
        mCustomPagerAdapter = new CustomPagerAdapter(this);
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mCustomPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(mViewPager, true);

        // The count of 3 matches the three cases in getItem and the three titles in tabs.
        mCustomPagerAdapter2 = new CustomPagerAdapter2(getSupportFragmentManager(), 3);
        mViewPager2 = findViewById(R.id.pager2);
        mViewPager2.setAdapter(mCustomPagerAdapter2);

        TabLayout tabLayout2 = findViewById(R.id.tab2);
        tabLayout2.setupWithViewPager(mViewPager2, true);
        mViewPager2.setCurrentItem(0);
        // A limit of 3 covers more than the two other tabs, so all three fragments stay alive
        // while swiping.
        mViewPager2.setOffscreenPageLimit(3);

        // rating holds the sum of all ratings, and the bar shows sum divided by count: "14" and
        // "4" give 3.5 stars.
        if (!rating.equals("null")) {
            float ratingSum = Float.parseFloat(rating);
            float ratingCount = Float.parseFloat(num_rating);
            float averageRating = ratingSum / ratingCount;

            ratingBar.setRating(averageRating);
            ratingBar.invalidate();
        }

        if (!num_rating.equals("null")) {
            ratingCounter.setText("(" + num_rating + ")");
        }

        // Reads the whole "Recipes" node once and then picks this recipe's child by id.
        FirebaseDatabase.getInstance().getReference("Recipes").orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The chef lookup runs only when the recipe has a "c" child; the chef key itself
                // comes from "cn".
                if (dataSnapshot.child(String.valueOf(id)).child("c").getValue() != null) {
                    final String chefKey = String.valueOf(dataSnapshot.child(String.valueOf(id)).child("cn").getValue());

                    if (chefKey != null) {
                        // A second one-time read of the whole "Chefs" node, looked up by chefKey.
                        FirebaseDatabase.getInstance().getReference("Chefs").orderByKey()
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot2) {

                                        // The chef name ("t") and image URL ("i") are each applied
                                        // only when present, the image only while the activity
                                        // lives. A cancelled read leaves the chef views as laid
                                        // out.
                                        if (dataSnapshot2.child(chefKey).child("t").getValue() != null) {
                                            chefName.setText(String.valueOf(dataSnapshot2.child(chefKey).child("t").getValue()));
                                        }

                                        if (dataSnapshot2.child(chefKey).child("i").getValue() != null && !isDestroyed()) {
                                            Glide.with(RecipeDetailsActivity.this).load(String.valueOf(dataSnapshot2.child(chefKey).child("i").getValue())).into(chefImageView);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Supplies one fragment per tab; positions 0, 1 and 2 map to the ingredients, directions and
     * video fragments, and the tab count comes from the constructor.
     */
    class CustomPagerAdapter2 extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        /**
         * Built in a field initializer through the outer activity's getString, so this adapter can
         * only exist as an inner class of a live activity.
         */
        String tabs[] = {getString(R.string.ingredients), getString(R.string.Instructions), getString(R.string.video)};

        public CustomPagerAdapter2(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Valid only for positions 0 to 2, the length of tabs.
            return tabs[position];
        }

        @Override
        public Fragment getItem(int position) {

            // Returns a new fragment on each call; FragmentStatePagerAdapter calls this only for a
            // page it does not already hold.
            switch (position) {
                case 0:
                    return new IngredientsFragment();
                case 1:
                    return new DirectionsFragment();
                case 2:
                    return new VideoFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        /**
         * Split once when the adapter is built, so later changes to image_url do not reach the
         * pager.
         */
        String[] image_urls = image_url.split(",");

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One page per comma-separated URL.
            return image_urls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is the inflated pager_item root, handled as a LinearLayout in destroyItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

            ImageView imageView = itemView.findViewById(R.id.imageView);

            if (image_urls.length > 0) {
                // Glide loads the URL for this position asynchronously into the page's image view.
                Glide.with(RecipeDetailsActivity.this)
                        .load(image_urls[position])
                        .into(imageView);
            } else {
                imageView.setBackgroundResource(R.mipmap.ic_launcher);
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                imageView.setImageBitmap(bitmap);
                imageView.setAlpha(3);
            }

            // The view was inflated with attachToRoot false, so it must be added here for the
            // pager to show it.
            container.addView(itemView);

            return itemView;
        }

        /**
         * The page shown is the one that shareText shares.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            imageView = ((View) object).findViewById(R.id.imageView);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The cast requires the root of pager_item to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }
    }

    private void dynamicToolbarColor() {

        collapsingToolbarLayout.setContentScrimColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
        collapsingToolbarLayout.setStatusBarScrimColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimaryDark));
    }

    private void toolbarTextAppernce() {
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.expandedappbar);
        collapsingToolbarLayout.setCollapsedTitleTypeface(tf);
        collapsingToolbarLayout.setExpandedTitleTypeface(tf);
    }

    /**
     * Takes a View so it can act as a click handler; the view is not used.
     */
    public void fab(View view) {
        shareText();
    }

    private void shareText() {

        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            // Without a BitmapDrawable on the current page, bmpUri stays null and only text is
            // shared.
            Uri bmpUri = getLocalBitmapUri(imageView);
            if (bmpUri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            }

            // An empty or "null" video id sends text only; otherwise the id is appended to a
            // YouTube watch URL.
            if (video_url.equals("null") || video_url.equals("")) {
                // Html.fromHtml turns the stored HTML into styled text, and the concatenation
                // keeps only its string form.
                shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + Html.fromHtml(ingredients) + "\n\n" + Html.fromHtml(direction));
            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + Html.fromHtml(ingredients) + "\n\n" + Html.fromHtml(direction) + "\n\n" + "https://www.youtube.com/watch?v=" + video_url);
            }
            shareIntent.setType(bmpUri != null ? "image/*" : "text/plain");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_nav)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the view's bitmap to a PNG in the app's external pictures directory and returns a
     * file Uri, or null if the drawable is not a BitmapDrawable or the write fails. The timestamp
     * in the name makes each share create a new file.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        Uri bmpUri = null;
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bmp = bmpDrawable.getBitmap();
            try {
                File file = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 90 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                bmpUri = Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmpUri;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);

        MenuItem action_saved = menu.findItem(R.id.saved);

        // An empty or absent "favorite" + title entry means the recipe is not saved.
        if (preferences.getString("favorite" + title, "").length() == 0) {
            action_saved.setIcon(R.drawable.favorite_item);
        } else {
            action_saved.setIcon(R.drawable.favorite_item_pressed_white);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id hides the static id, so the static one is reached below as
        // RecipeDetailsActivity.id.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.saved) {
            // A brief pressed icon, replaced below in both branches.
            item.setIcon(R.drawable.save_press);

            if (preferences.getString("favorite" + title, "").length() == 0) {

                DBAdapter helper = new DBAdapter(RecipeDetailsActivity.this);
                helper.openDB();
                helper.add(title, image_url, RecipeDetailsActivity.id);
                helper.closeDB();

                SharedPreferences.Editor preferencesEditor = preferences.edit();
                // The stored id only serves as a non-empty marker for the saved state.
                preferencesEditor.putString("favorite" + title, String.valueOf(RecipeDetailsActivity.id));
                preferencesEditor.apply();

                item.setIcon(R.drawable.favorite_item_pressed_white);

                Snackbar snackbar = Snackbar.make(ratingBar, getString(R.string.addfavorite), Snackbar.LENGTH_LONG);
                snackbar.show();

            } else {

                DBAdapter helper = new DBAdapter(RecipeDetailsActivity.this);
                helper.openDB();
                // Deletes by image URL, the same value added with the row when it was saved.
                helper.deleteRowByUrl(image_url);
                helper.closeDB();

                SharedPreferences.Editor preferencesEditor = preferences.edit();
                // Stores an empty string instead of removing the key; the checks here and in
                // onCreateOptionsMenu treat both as not saved.
                preferencesEditor.putString("favorite" + title, "");
                preferencesEditor.apply();

                item.setIcon(R.drawable.favorite_item);

                Snackbar snackbar = Snackbar.make(ratingBar, getString(R.string.removefavorite), Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
        // The superclass also gets every item, including home and saved.
        return super.onOptionsItemSelected(item);
    }

    //show the bottom sheet dialog
    public void showComments(View view) {
        showBottomSheetDialog();
    }

    public void showBottomSheetDialog() {
        BottomSheetFragment bottomSheetFragment = new BottomSheetFragment();
        bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
    }
}
