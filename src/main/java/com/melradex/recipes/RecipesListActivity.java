/*
 * Lists the recipes that match one query and opens a tapped recipe's details. onCreate picks the
 * query from the intent extras. For a chef it shows a header and matches the child cn against
 * chef_id as text; otherwise it matches the child p against the p extra. A FirebaseRecyclerAdapter
 * binds each matching node through RecipesViewHolder, and a separate one-time read of the same
 * query toggles the noData image. A tap reads the recipe node again by its key and forwards its
 * fields as string extras; onDestroy cleans up the adapter.
 */
package com.melradex.recipes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

/**
 * The recipes of one category (extras p and title) or of one chef (extras orderBy "chef",
 * chef_id, chef_name and image_url).
 */
public class RecipesListActivity extends AppCompatActivity {

    /**
     * It is static so that the static nested RecipesViewHolder can apply it. Every onCreate
     * reloads it, before the adapter binds any row.
     */
    static Typeface typeface;
    RecyclerView mRecipesList;
    ImageView noData;
    Query recipesQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipes_list);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/didact.otf");

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Calling equals on the constant means a missing orderBy extra falls through to the
        // category branch instead of throwing.
        if ("chef".equals(extras.getString("orderBy"))) {
            setTitle(extras.getString("chef_name"));
            View chef = findViewById(R.id.chef);
            chef.setVisibility(View.VISIBLE);
            Glide.with(this).load(extras.getString("image_url")).into((ImageView) chef.findViewById(R.id.image));
            TextView chefName = chef.findViewById(R.id.titleText);
            chefName.setText(extras.getString("chef_name"));
            chefName.setTypeface(typeface);
            // The int extra is turned into text before the comparison, so chef_id 2 queries cn
            // against the string "2".
            recipesQuery = FirebaseDatabase.getInstance().getReference("Recipes").orderByChild("cn").equalTo(String.valueOf(extras.getInt("chef_id")));
        } else {
            setTitle(extras.getString("title"));
            recipesQuery = FirebaseDatabase.getInstance().getReference("Recipes").orderByChild("p").equalTo(extras.getString("p"));
        }

        noData = findViewById(R.id.noData);
        mRecipesList = findViewById(R.id.list);
        mRecipesList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter follows the query live, adding, changing and removing rows as matching nodes
        // change, and calls populateViewHolder for each row it binds.
        final FirebaseRecyclerAdapter<RecipesModelClass, RecipesViewHolder> firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<RecipesModelClass, RecipesViewHolder>(
                RecipesModelClass.class,
                R.layout.recipe_item_layout,
                RecipesViewHolder.class,
                recipesQuery
        ) {
            @Override
            protected void populateViewHolder(final RecipesViewHolder viewHolder, RecipesModelClass model, int position) {
                viewHolder.setImage(RecipesListActivity.this, model.getImage());
                viewHolder.setTitle(model.getTitle());
                viewHolder.setRating(model.getRate(), model.getnumRate());
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time, not at bind time, so if rows have
                        // shifted since binding, the tap opens the node now at that row; getRef
                        // gives that node's key.
                        openRecipe(getRef(viewHolder.getAdapterPosition()).getKey());
                    }
                });
            }
        };
        mRecipesList.setAdapter(firebaseRecyclerAdapter);

        // A category or chef with no recipes shows the noData image.
        recipesQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // exists() is false when no node matches, for example a category with no recipes.
                // This read runs once, when the activity is created.
                noData.setVisibility(dataSnapshot.exists() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Opens RecipeDetailsActivity with the recipe's values as text; a missing one arrives as "null".
     */
    void openRecipe(final String key) {
        // The node is read again rather than taken from the bound model, so the extras carry the
        // values as they are at tap time.
        FirebaseDatabase.getInstance().getReference("Recipes").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Intent intent = new Intent(RecipesListActivity.this, RecipeDetailsActivity.class);
                // Here p carries the recipe's own key, not the category value that p means in this
                // activity's extras.
                intent.putExtra("p", key);
                intent.putExtra("title", String.valueOf(dataSnapshot.child("t").getValue()));
                intent.putExtra("ingredients", String.valueOf(dataSnapshot.child("in").getValue()));
                intent.putExtra("direction", String.valueOf(dataSnapshot.child("d").getValue()));
                intent.putExtra("image_url", String.valueOf(dataSnapshot.child("i").getValue()));
                intent.putExtra("video_url", String.valueOf(dataSnapshot.child("v").getValue()));
                // r and nr travel as text, for example 9 and 2 become "9" and "2", so the
                // receiving activity has to parse them.
                intent.putExtra("rating", String.valueOf(dataSnapshot.child("r").getValue()));
                intent.putExtra("num_rating", String.valueOf(dataSnapshot.child("nr").getValue()));
                startActivity(intent);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((FirebaseRecyclerAdapter) mRecipesList.getAdapter()).cleanup();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow just finishes this activity and returns to whatever started
            // it.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class RecipesViewHolder extends RecyclerView.ViewHolder {

        public RecipesViewHolder(View itemView) {
            super(itemView);
        }

        public void setImage(Context ctx, String image) {
            // Only the first of the comma-separated images.
            ImageView recipeImage = itemView.findViewById(R.id.image);
            // split(",") on a string without commas returns the whole string, so a single URL
            // loads as it is; for "a.jpg,b.jpg" only a.jpg loads.
            Glide.with(ctx).asBitmap().load(image.split(",")[0]).into(recipeImage);
        }

        public void setTitle(String title) {
            TextView titleTv = itemView.findViewById(R.id.titleText);
            titleTv.setText(title);
            titleTv.setTypeface(typeface);
        }

        public void setRating(int rate, int numRate) {
            // rate is the sum of all stars given; no stars while nobody voted.
            RatingBar ratingBar = itemView.findViewById(R.id.rating);
            // For example, 9 stars over 2 votes gives 4.5 stars; the float cast keeps the half
            // that int division would drop, and the zero check avoids dividing by zero.
            ratingBar.setRating(numRate == 0 ? 0 : (float) rate / numRate);
        }
    }
}
