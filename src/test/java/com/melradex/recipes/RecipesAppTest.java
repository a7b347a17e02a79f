/*
 * Robolectric tests that drive the real activities and fragments against a Firebase database
 * seeded from stubs/data.json before each test. Helpers start MainActivity, find a tab's list,
 * scroll to a row and read its title, tap a row and return the next started intent, and open an
 * activity from an intent. Each helper drains the main looper so that database callbacks have run
 * before the asserts. The tests follow a user's path: categories and chefs, a recipe list, the
 * details page with video, share, favourites and comments, offline taps, and the interstitial on
 * every third tap. A shadow makes the ad report loaded and count its showings.
 */
package com.melradex.recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The jobs of ../shared/JOBS.md, run as the app joins its classes, on the sample tree of
 * stubs/data.json.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipesAppTest {

    @Before
    public void seed() throws Exception {
        // The whole tree is replaced before each test, so a comment or rating written by one test
        // does not carry into the next.
        FirebaseDatabase.getInstance().getReference("/").setValue(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8)));
    }

    private static void idle() {
        // Idling runs everything queued on the main looper, including database listener callbacks,
        // so the asserts see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    private static RecyclerView list(MainActivity activity, Class<? extends Fragment> tab) {
        // The tab is found by fragment type among the fragments the pager attached; the helper
        // throws if that tab was never created.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) return fragment.getView().findViewById(R.id.list);
        }
        throw new AssertionError(tab);
    }

    private static String title(RecyclerView list, int position) {
        // Scrolling first lays the row out, since findViewHolderForAdapterPosition only returns
        // holders that are attached.
        list.scrollToPosition(position);
        idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.titleText)).getText().toString();
    }

    /** Makes two holders before binding, as prefetch may, and binds the first to the row. */
    private static String titleBoundAhead(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().createViewHolder(list, 0);
        // If binding wrote into the most recently created holder instead of the one passed in, the
        // title read from the first holder would be wrong or empty.
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.titleText)).getText().toString();
    }

    /** Taps a row and returns what it started, if anything. */
    private static Intent tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // getNextStartedActivity consumes the intent and returns null when the tap started
        // nothing, which the offline and interstitial tests rely on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** RecipeDetailsActivity as a tap on Pancakes in the Breakfast list opens it. */
    private static RecipeDetailsActivity pancakes() {
        // In the sample data, Pancakes is row 0 of the breakfast category.
        RecipesListActivity recipes = open(RecipesListActivity.class, new Intent().putExtra("p", "breakfast").putExtra("title", "Breakfast"));
        return open(RecipeDetailsActivity.class, tap(recipes.mRecipesList, 0));
    }

    @Test
    public void categoriesTabListsTheCategories_orNoDataWhenTheNodeIsMissing() {
        RecyclerView categories = list(start(), HomeFragment.class);
        // The sample tree holds three categories, with Breakfast first and Soups third.
        assertEquals(3, categories.getAdapter().getItemCount());
        assertEquals("Breakfast", title(categories, 0));
        assertEquals("Soups", title(categories, 2));
        assertEquals("Soups", titleBoundAhead(categories, 2));

        // A list that was left no longer follows the database.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView.Adapter<?> leftCategories = list(left.get(), HomeFragment.class).getAdapter();
        left.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference("Categories/appetizers/t").setValue("Appetizers");
        assertEquals(3, leftCategories.getItemCount());

        // Removing the whole Categories node, then starting a fresh activity, checks the empty
        // case.
        FirebaseDatabase.getInstance().getReference("Categories").setValue(null);
        View tab = list(start(), HomeFragment.class).getRootView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.noData).getVisibility());
    }

    @Test
    public void tapOnCategoryOpensItsRecipes_evenAfterTheCategoriesChanged() {
        RecyclerView categories = list(start(), HomeFragment.class);
        Intent intent = tap(categories, 2);
        assertEquals(RecipesListActivity.class.getName(), intent.getComponent().getClassName());
        // p is the lowercase category key and title its display text; the recipe list filters on
        // the first and shows the second.
        assertEquals("soups", intent.getStringExtra("p"));
        assertEquals("Soups", intent.getStringExtra("title"));
        RecipesListActivity recipes = open(RecipesListActivity.class, intent);
        assertEquals("Soups", recipes.getSupportActionBar().getTitle());
        assertEquals(1, recipes.mRecipesList.getAdapter().getItemCount());
        assertEquals("Tomato soup", title(recipes.mRecipesList, 0));

        // A category added while the list shows moves the others down.
        FirebaseDatabase.getInstance().getReference("Categories/appetizers/t").setValue("Appetizers");
        idle();
        // The tap must open the node now at row 0, which shows that the key is taken at click
        // time.
        assertEquals("appetizers", tap(categories, 0).getStringExtra("p"));
    }

    @Test
    public void tapOnChefOpensTheChefsRecipes() {
        RecyclerView chefs = list(start(), ChefsFragment.class);
        assertEquals("Luis Ortega", title(chefs, 1));
        assertEquals("Luis Ortega", titleBoundAhead(chefs, 1));
        Intent intent = tap(chefs, 1);
        // chef_id is an int extra, which the recipe list turns into text for its cn query.
        assertEquals(2, intent.getIntExtra("chef_id", 0));
        assertEquals("chef", intent.getStringExtra("orderBy"));
        assertEquals("android.resource://com.melradex.recipes/drawable/no_data", intent.getStringExtra("image_url"));

        RecipesListActivity recipes = open(RecipesListActivity.class, intent);
        assertEquals("Luis Ortega", recipes.getSupportActionBar().getTitle());
        View chef = recipes.findViewById(R.id.chef);
        assertEquals(View.VISIBLE, chef.getVisibility());
        assertEquals("Luis Ortega", ((TextView) chef.findViewById(R.id.titleText)).getText().toString());
        // Only one recipe in the sample data has cn "2".
        assertEquals(1, recipes.mRecipesList.getAdapter().getItemCount());
        assertEquals("Chocolate mousse", title(recipes.mRecipesList, 0));
    }

    @Test
    public void tapOnRecipeOpensItsDetails() {
        RecipeDetailsActivity details = pancakes();
        // p carries the recipe key "1", as openRecipe puts it, not a category.
        assertEquals("1", details.getIntent().getStringExtra("p"));
        assertEquals("Pancakes", ((CollapsingToolbarLayout) details.findViewById(R.id.collapsing_toolbar)).getTitle());
        // mViewPager is the image pager, whose pages hold the imageView used in the share test,
        // and it is separate from the three tabs below.
        assertEquals(2, details.mViewPager.getAdapter().getCount());
        TabLayout tabs = details.findViewById(R.id.tab2);
        assertEquals("Ingredients", tabs.getTabAt(0).getText());
        assertEquals("Instructions", tabs.getTabAt(1).getText());
        assertEquals("Video", tabs.getTabAt(2).getText());
        // 4.5 comes from 9 stars over 2 votes, which matches the "(2)" counter.
        assertEquals(4.5f, RecipeDetailsActivity.ratingBar.getRating(), 0.1f);
        assertEquals("(2)", RecipeDetailsActivity.ratingCounter.getText().toString());
        assertEquals("Anna Berg", details.chefName.getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.textView)).getText().toString().contains("200 g flour"));
    }

    @Test
    public void videoTabOpensTheVideo_andNullValuesShowNothing() {
        RecipeDetailsActivity details = pancakes();
        // Item 2 of mViewPager2 is the video page, the third tab.
        details.mViewPager2.setCurrentItem(2);
        idle();
        details.findViewById(R.id.play).performClick();
        Intent video = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=pancakeVid1", video.getDataString());

        // The same intent with "null" texts, as openRecipe sends for missing children, must hide
        // play and leave the rating empty.
        details = open(RecipeDetailsActivity.class, details.getIntent()
                .putExtra("video_url", "null").putExtra("rating", "null").putExtra("num_rating", "null"));
        assertEquals(View.GONE, details.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.noVideo).getVisibility());
        assertEquals(0f, RecipeDetailsActivity.ratingBar.getRating(), 0f);
        assertEquals("", RecipeDetailsActivity.ratingCounter.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSendsTheRecipeAndTheImageShown() throws Exception {
        RecipeDetailsActivity details = pancakes();
        // Each image page gets a solid bitmap, red for page 0 and blue for page 1, so the colour
        // of the shared file shows which page it came from.
        int[] colours = {Color.RED, Color.BLUE};
        for (int page = 0; page < 2; page++) {
            Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colours[page]);
            ImageView image = details.mViewPager.getChildAt(page).findViewById(R.id.imageView);
            image.setImageDrawable(new BitmapDrawable(details.getResources(), bitmap));
        }
        details.findViewById(R.id.share).performClick();

        Intent chooser = shadowOf(details).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is expected to start with the title and a blank line, then the
        // ingredients and directions, and to end with the video's watch URL.
        assertTrue(text, text.startsWith("Pancakes\n\n"));
        assertTrue(text, text.contains("200 g flour") && text.contains("Whisk everything."));
        assertTrue(text, text.endsWith("https://www.youtube.com/watch?v=pancakeVid1"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] png = Files.readAllBytes(Paths.get(image.getPath()));
        // Red at pixel (0, 0) means the image of page 0, the page being shown, was the one written
        // and shared.
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0));
    }

    @Test
    public void savedItemAddsAndRemovesTheFavourite() {
        RecipeDetailsActivity details = pancakes();
        shadowOf(details).clickMenuItem(R.id.saved);
        // The favourite flag is stored under "favorite" plus the title and holds the recipe key,
        // while the row goes into the favorites table of favorites.db.
        assertEquals("1", details.preferences.getString("favoritePancakes", ""));
        try (Cursor rows = details.openOrCreateDatabase("favorites.db", 0, null).rawQuery("SELECT title, recipe_id FROM favorites", null)) {
            assertTrue(rows.moveToFirst());
            assertEquals("Pancakes", rows.getString(0));
            assertEquals("1", rows.getString(1));
        }

        // A second click on the same item toggles the favourite off, clearing both the flag and
        // the row.
        shadowOf(details).clickMenuItem(R.id.saved);
        assertEquals("", details.preferences.getString("favoritePancakes", ""));
        try (Cursor rows = details.openOrCreateDatabase("favorites.db", 0, null).rawQuery("SELECT title FROM favorites", null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void commentsAreListedAndAPostedOneCountsIntoTheRating() {
        RecipeDetailsActivity details = pancakes();
        details.findViewById(R.id.comments).performClick();
        idle();
        View sheet = null;
        for (Fragment fragment : details.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BottomSheetFragment) sheet = fragment.getView();
        }
        ListView comments = sheet.findViewById(R.id.list);
        // The sample tree holds two comments for this recipe.
        assertEquals(2, comments.getAdapter().getCount());

        // An empty message posts nothing.
        sheet.findViewById(R.id.send).performClick();
        assertEquals(2, comments.getAdapter().getCount());

        ((EditText) sheet.findViewById(R.id.name)).setText("Zoe");
        ((EditText) sheet.findViewById(R.id.message)).setText("Great");
        ((RatingBar) sheet.findViewById(R.id.stars)).setRating(5);
        // Together with the seeded 9 stars over 2 votes, these 5 stars give the totals checked
        // below.
        sheet.findViewById(R.id.send).performClick();
        assertEquals(3, comments.getAdapter().getCount());
        // Passing null makes the adapter build a new row view for position 2, the comment just
        // posted.
        View row = comments.getAdapter().getView(2, null, comments);
        assertEquals("Great", ((TextView) row.findViewById(R.id.messageTextView)).getText().toString());
        assertEquals("Zoe", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        // The row reused for a comment with no name shows none.
        comments.getAdapter().getView(1, row, comments);
        assertEquals("", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        // 14 / 3 is 9 + 5 stars over 2 + 1 votes, about 4.67.
        assertEquals(14f / 3, RecipeDetailsActivity.ratingBar.getRating(), 0.1f);
        assertEquals("(3)", RecipeDetailsActivity.ratingCounter.getText().toString());
        // and stored: the recipe opened again shows it
        pancakes();
        assertEquals("(3)", RecipeDetailsActivity.ratingCounter.getText().toString());
    }

    @Test
    public void tapWhileOfflineShowsTheToastAndOpensNothing() {
        MainActivity activity = start();
        // With no active network, the app's connectivity check sees no connection before any tap.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(tap(list(activity, HomeFragment.class), 0));
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertNull(tap(list(activity, ChefsFragment.class), 0));
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());
    }

    /** The real interstitial never loads here; this one is loaded and counts its showings. */
    @Implements(InterstitialAd.class)
    public static class ShadowLoadedInterstitialAd {
        /**
         * The count is static, so it outlives each shadow instance and is reset by hand in the
         * test.
         */
        static int shown;

        @Implementation
        protected boolean isLoaded() {
            return true;
        }

        @Implementation
        protected void show() {
            shown++;
        }
    }

    @Test
    @Config(shadows = ShadowLoadedInterstitialAd.class, instrumentedPackages = "com.google.android.gms.ads")
    public void everyThirdTapShowsTheInterstitialAndOpensTheItemWhenItCloses() {
        MainActivity activity = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("n", PreferenceManager.getDefaultSharedPreferences(activity).getString("ads", ""));
        App app = (App) activity.getApplication();
        ShadowLoadedInterstitialAd.shown = 0;

        assertEquals("breakfast", tap(list(activity, HomeFragment.class), 0).getStringExtra("p"));
        assertEquals(2, tap(list(activity, ChefsFragment.class), 1).getIntExtra("chef_id", 0));
        // The counter starts at 1, and each of the first two taps opens its item and adds one,
        // which leaves 3.
        assertEquals(3, app.getCounter());
        // The third tap shows the ad instead of opening anything and sets the counter back to 1.
        assertNull(tap(list(activity, HomeFragment.class), 2));
        assertEquals(1, ShadowLoadedInterstitialAd.shown);
        assertEquals(1, app.getCounter());

        // Closing the ad opens the item that was tapped, the soups category at row 2.
        HomeFragment.mInterstitialAd.getAdListener().onAdClosed();
        idle();
        assertEquals("soups", shadowOf(app).getNextStartedActivity().getStringExtra("p"));
    }
}
