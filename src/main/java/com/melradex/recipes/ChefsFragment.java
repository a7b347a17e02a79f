/*
 * Shows the chefs stored under the database's "Chefs" node as a two-column grid of image cards,
 * and opens a recipe list for the tapped chef. onCreateView wires a FirebaseUI adapter to a
 * key-ordered query, sets the empty-state image from a one-time read, and refreshes the adapter on
 * child events until onDestroyView detaches them. A tap stores its position in the static
 * currentPosition. It then either navigates at once through firebaseRetriveMethod or shows an
 * interstitial first, and in that case onAdClosed does the navigation. The ad, the preferences and
 * the typeface live in static fields that the nested holder reads, so onCreateView must run before
 * any holder is bound or tapped.
 */
package com.melradex.recipes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class ChefsFragment extends Fragment {
    /**
     * One-based chef key of the last tapped card. The click writes it, and the asynchronous read
     * in firebaseRetriveMethod reads it later, including after an ad closes.
     */
    public static int currentPosition;

    static SharedPreferences preferences;

    RecyclerView mChefsList;
    ImageView noData;
    ProgressBar listprogressBar;

    static Query retrieveQuery;
    Query chefsQuery;
    ChildEventListener chefsListener;

    static Typeface typeface;
    static InterstitialAd mInterstitialAd;
    /**
     * Copy of the application-wide tap counter, taken at click time; the count itself is read and
     * written through App's getCounter and setCounter.
     */
    static int AdCounter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Loaded once per view creation and kept static, so setTitle in every holder applies the
        // same font.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/didact.otf");

        noData = view.findViewById(R.id.noData);
        listprogressBar = view.findViewById(R.id.listProgressBar);
        mChefsList = view.findViewById(R.id.list);
        // Assigned before requestNewInterstitial runs below, because that method reads the "ads"
        // choice from this static field.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mChefsList.setHasFixedSize(true);
        // Two columns, scrolling vertically.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        mChefsList.setLayoutManager(mLayoutManager);

        // A new ad object replaces the static one on each view creation, and holders test and show
        // whichever instance is current.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_unit_id));
        ChefsViewHolder.requestNewInterstitial();
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloads the next ad as the user chose, then opens the chef whose tap triggered
                // the ad.
                ChefsViewHolder.requestNewInterstitial();
                ChefsViewHolder.firebaseRetriveMethod();
            }
        });

        // Ordering by key makes the adapter's row order follow the child keys, which the tap
        // handler turns back into a key by adding one to the position.
        chefsQuery = FirebaseDatabase.getInstance().getReference("Chefs").orderByKey();

        final FirebaseRecyclerAdapter<CategoriesModelClass, ChefsViewHolder> firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<CategoriesModelClass, ChefsViewHolder>(
                CategoriesModelClass.class,
                R.layout.chef_item_layout,
                ChefsViewHolder.class,
                chefsQuery
        ) {
            @Override
            protected void populateViewHolder(ChefsViewHolder viewHolder, CategoriesModelClass model, int position) {

                // Holders are not recycled, so each row keeps the holder and click listener built
                // for it.
                viewHolder.setIsRecyclable(false);
                viewHolder.setImage(getContext(), model.getImage());
                viewHolder.setTitle(model.getTitle());

            }
        };

        mChefsList.setAdapter(firebaseRecyclerAdapter);
        firebaseRecyclerAdapter.notifyDataSetChanged();
        // One-time read that only decides whether the empty-state image shows. An empty or missing
        // "Chefs" node makes it visible, and a cancelled read changes nothing.
        chefsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    noData.setVisibility(View.GONE);
                    firebaseRecyclerAdapter.notifyDataSetChanged();
                } else {
                    noData.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Kept in a field so onDestroyView can detach exactly this listener. Each add, change or
        // removal forces a full adapter refresh.
        chefsListener = chefsQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                firebaseRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                firebaseRecyclerAdapter.notifyDataSetChanged();

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                firebaseRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the child listener and calls the adapter's cleanup, the counterparts of what
        // onCreateView attached.
        chefsQuery.removeEventListener(chefsListener);
        ((FirebaseRecyclerAdapter) mChefsList.getAdapter()).cleanup();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static class ChefsViewHolder extends RecyclerView.ViewHolder {

        /**
         * Static, so it holds the item view of the most recently constructed holder and is shared
         * by every holder. The navigation Intent goes through it; setImage and setTitle write into
         * the holder's own view.
         */
        static View mView;
        CardView cardView1;

        public ChefsViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            cardView1 = mView.findViewById(R.id.item);
            cardView1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Adapter positions start at 0, but this value is used directly as the chef
                    // key, so the first card maps to child "1", the second to "2", and so on.
                    currentPosition = getAdapterPosition() + 1;
                    ConnectivityManager connMgr = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                    // Without an active or connecting network, the tap only shows a toast.
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        // Show the interstitial once the click counter reaches the configured value
                        if (mInterstitialAd.isLoaded()){

                            // Worked case with a configured counter of 3 and a stored count of 1:
                            // the first tap raises the count to 2 and navigates, and the second
                            // raises it to 3 and navigates. The third tap shows the ad and resets
                            // the count to 1, and onAdClosed then navigates.
                            AdCounter = ((App) view.getContext().getApplicationContext()).getCounter();
                            if (AdCounter == Integer.parseInt(view.getContext().getString(R.string.counter))) {
                                mInterstitialAd.show();
                                ((App) view.getContext().getApplicationContext()).setCounter(1);
                            }
                            else if (AdCounter < Integer.parseInt(view.getContext().getString(R.string.counter))) {
                                ((App) view.getContext().getApplicationContext()).setCounter(((App) view.getContext().getApplicationContext()).getCounter()+1);
                                firebaseRetriveMethod();
                            }
                        }
                        else {
                            // No ad is ready, including when the "ads" preference selected neither
                            // loading mode, so the tap navigates without counting.
                            firebaseRetriveMethod();
                        }
                    } else {
                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

        /**
         * Glide decodes the URL as a bitmap into the row's own image view, using the adapter's
         * context.
         */
        public void setImage(Context ctx, String image) {
            ImageView articleImage = itemView.findViewById(R.id.image);
            Glide.with(ctx).asBitmap().load(image).into(articleImage);
        }

        public void setTitle(String title) {
            TextView titleTv = itemView.findViewById(R.id.titleText);
            titleTv.setText(title);
            titleTv.setTypeface(typeface);
        }

        /**
         * Static, so the ad listener can call it without a holder. It reads the whole "Chefs" node
         * once and takes the image under currentPosition + "/i" and the title under "/t".
         * String.valueOf turns a missing value into the text "null" instead of failing.
         */
        public static void firebaseRetriveMethod() {
            retrieveQuery = FirebaseDatabase.getInstance().getReference("Chefs").orderByKey();
            retrieveQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    String imageUrl = String.valueOf(dataSnapshot.child(currentPosition + "/i").getValue());
                    String chefName = String.valueOf(dataSnapshot.child(currentPosition + "/t").getValue());

                    // mView serves only as a context here; the chef is identified by
                    // currentPosition, not by which holder mView points to.
                    Intent intent = new Intent(mView.getContext(), RecipesListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("image_url", imageUrl);
                    intent.putExtra("chef_name", chefName);
                    // chef_id carries the same one-based key used for the lookups above, and
                    // orderBy is fixed to "chef" for every launch from this screen.
                    intent.putExtra("chef_id", currentPosition);
                    intent.putExtra("orderBy", "chef");
                    mView.getContext().startActivity(intent);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        /**
         * Loads an ad only when the "ads" preference is "p" (a plain request) or "n" (a request
         * carrying the non-personalized extras bundle). A missing or other value loads nothing, so
         * isLoaded stays false for this instance and taps skip the ad.
         */
        public static void requestNewInterstitial() {
            if (preferences.getString("ads", "").equals("p")){
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
            else if (preferences.getString("ads", "").equals("n")){
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, MainActivity.getNonPersonalizedAdsBundle())
                        .build();
                mInterstitialAd.loadAd(adRequest);
            }
        }
    }
}
