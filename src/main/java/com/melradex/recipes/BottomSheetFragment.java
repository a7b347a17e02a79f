/*
 * Builds the bottom sheet that streams the current recipe's comments into a list and posts new
 * ones. onCreateView attaches a child listener to Comments under the static
 * RecipeDetailsActivity.id, so that activity must have set the id first. Every added child is
 * appended to a local list behind CommentsAdapter, both the comments already stored and the ones
 * pushed later. Sending pushes the comment, then reads the recipe once and writes back new r and
 * nr totals, updating that activity's static rating widgets. onDestroyView detaches the listener
 * that onCreateView kept in the two fields.
 */
package com.melradex.recipes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of the recipe that RecipeDetailsActivity shows, and a form that posts one. Its
 * stars are added to the recipe's r (the sum of all stars) and the vote to nr.
 */
public class BottomSheetFragment extends BottomSheetDialogFragment {

    DatabaseReference commentsRef;
    ChildEventListener commentsListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bottom_sheet, container, false);

        final List<CommentsModel> comments = new ArrayList<>();
        final CommentsAdapter commentsAdapter = new CommentsAdapter(getActivity(), R.layout.item_comment, comments);
        ListView listView = view.findViewById(R.id.list);
        listView.setAdapter(commentsAdapter);

        // The listener returned here is kept in a field so that onDestroyView can detach exactly
        // this one. Otherwise it would go on feeding an adapter whose view is gone.
        commentsRef = FirebaseDatabase.getInstance().getReference("Comments").child(RecipeDetailsActivity.id);
        commentsListener = commentsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // This runs once for each stored comment when the listener attaches, then once for
                // each later push, including the sheet's own. That is how a comment just sent
                // appears in the list.
                comments.add(dataSnapshot.getValue(CommentsModel.class));
                commentsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        final EditText name = view.findViewById(R.id.name);
        final EditText message = view.findViewById(R.id.message);
        final RatingBar stars = view.findViewById(R.id.stars);
        view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A comment without text is not posted.
                if (message.getText().toString().trim().length() == 0) {
                    return;
                }
                // The RatingBar may report a half star; rounding gives whole stars so that the int
                // sum r stays whole, for example 3.5 becomes 4.
                final int rating = Math.round(stars.getRating());
                // push() creates a new unique key under the recipe, so repeated sends add rows and
                // never overwrite one; the photo field is always sent as null.
                commentsRef.push().setValue(new CommentsModel(message.getText().toString(), name.getText().toString(), null, rating));
                // Only the message is cleared, so the name stays filled for the next comment.
                message.setText("");

                final DatabaseReference recipeRef = FirebaseDatabase.getInstance().getReference("Recipes").child(RecipeDetailsActivity.id);
                recipeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        RecipesModelClass recipe = dataSnapshot.getValue(RecipesModelClass.class);
                        // For example, a recipe with r 9 and nr 2 that gets a 5-star comment
                        // becomes 14 and 3, which shows as 14 / 3, about 4.67 stars, and the text
                        // "(3)".
                        int starSum = recipe.getRate() + rating;
                        int votes = recipe.getnumRate() + 1;
                        recipeRef.child("r").setValue(starSum);
                        recipeRef.child("nr").setValue(votes);

                        // This writes into RecipeDetailsActivity's static widgets, so they must
                        // exist when the read returns; the float cast keeps the fraction that int
                        // division would drop.
                        RecipeDetailsActivity.ratingBar.setRating((float) starSum / votes);
                        RecipeDetailsActivity.ratingCounter.setText("(" + votes + ")");
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // commentsRef and commentsListener are set in onCreateView, so this relies on that having
        // run for the same view.
        commentsRef.removeEventListener(commentsListener);
    }
}
