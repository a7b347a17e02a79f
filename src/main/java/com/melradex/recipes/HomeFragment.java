/*
 * Lists the categories stored under "Categories" in a vertical list and opens a recipe list for
 * the tapped one. onCreateView builds a FirebaseUI adapter over a key-ordered query, shows the
 * empty-state image when a one-time read finds nothing, and refreshes on child events until
 * onDestroyView detaches them. A tap records its position in currentPosition. It then either
 * navigates through firebaseRetriveMethod or first shows an interstitial whose onAdClosed does the
 * navigation. The ad, preferences, typeface and adapter are static fields shared with the nested
 * holder, so onCreateView must run before a holder binds or handles a tap.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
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

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
    /**
     * Zero-based row of the last tapped category, which the asynchronous read later resolves to a
     * key.
     */
    public static int currentPosition;
    /**
     * Item count, recorded whenever the adapter fetches an item.
     */
    static int allNods;

    RecyclerView mCategoriesList;
    ImageView noData;
    ProgressBar listprogressBar;
    static SharedPreferences preferences;

    Query categoriesQuery;
    ChildEventListener categoriesListener;
    static Query retrieveQuery;
    static InterstitialAd mInterstitialAd;
    static int AdCounter;
    static Typeface typeface;
    /**
     * Static, so the holder class and the listeners reach the one adapter; each onCreateView
     * replaces it.
     */
    static FirebaseRecyclerAdapter<CategoriesModelClass, CategoriesViewHolder> firebaseRecyclerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/didact.otf");

        noData = view.findViewById(R.id.noData);
        listprogressBar = view.findViewById(R.id.listProgressBar);

        mCategoriesList = view.findViewById(R.id.list);
        // Assigned before requestNewInterstitial below, because that method reads the "ads" choice
        // from this field.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Replaced on each view creation; onClick and onAdClosed use whichever instance is
        // current.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_unit_id));
        requestNewInterstitial();
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads the next ad as the user chose, then opens the category that was tapped
                // before the ad.
                requestNewInterstitial();
                CategoriesViewHolder.firebaseRetriveMethod();
            }
        });

        mCategoriesList.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mCategoriesList.setLayoutManager(mLayoutManager);

        // Key ordering makes row positions follow the same key order that firebaseRetriveMethod
        // rebuilds into categoriesCodes.
        categoriesQuery = FirebaseDatabase.getInstance().getReference("Categories").orderByKey();
        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<CategoriesModelClass, CategoriesViewHolder>(
                CategoriesModelClass.class,
                R.layout.grid_item_layout,
                HomeFragment.CategoriesViewHolder.class,
                categoriesQuery
        ) {
            @Override
            protected void populateViewHolder(HomeFragment.CategoriesViewHolder viewHolder, CategoriesModelClass model, int position) {

                // Unrecyclable holders keep each row bound to the holder and listener created for
                // it.
                viewHolder.setIsRecyclable(false);

                viewHolder.setImage(getContext(), model.getImage());
                viewHolder.setTitle(model.getTitle());
            }

            @Override
            public CategoriesModelClass getItem(int position) {
                // Updates allNods on each item access, then returns the same item the base class
                // would.
                allNods = getItemCount();
                return super.getItem(position);
            }
        };

        mCategoriesList.setAdapter(firebaseRecyclerAdapter);
        firebaseRecyclerAdapter.notifyDataSetChanged();
        // One-time read that decides only the empty-state image. A missing node shows it, and a
        // cancelled read changes nothing.
        categoriesQuery.addListenerForSingleValueEvent(new ValueEventListener() {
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

        // Stored so onDestroyView can remove this listener. Every add, change or removal triggers
        // a full refresh.
        categoriesListener = categoriesQuery.addChildEventListener(new ChildEventListener() {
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
        // Removes the child listener and calls the adapter's cleanup, matching what onCreateView
        // attached.
        categoriesQuery.removeEventListener(categoriesListener);
        ((FirebaseRecyclerAdapter) mCategoriesList.getAdapter()).cleanup();
    }

    public static class CategoriesViewHolder extends RecyclerView.ViewHolder {

        /**
         * Item view of the most recently constructed holder, shared by all holders and used only
         * as a context for starting the next activity.
         */
        static View mView;
        /**
         * The category keys in list order, read again on each tap.
         */
        static List<String> categoriesCodes = new ArrayList<>();

        CardView cardView;


        public CategoriesViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            cardView = mView.findViewById(R.id.item);
            cardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The position is used as-is, as an index into categoriesCodes rather than as
                    // a key.
                    currentPosition = getAdapterPosition();

                    ConnectivityManager connMgr = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    // With no active or connecting network, only a toast is shown.
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        // Show the interstitial once the click counter reaches the configured value
                        if (mInterstitialAd.isLoaded()){
                            // Worked case with a configured counter of 3 and a stored count of 1:
                            // the first two taps raise the count to 2 and then 3 and navigate. The
                            // third tap shows the ad and resets the count to 1, and onAdClosed
                            // navigates after the ad.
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
                            // No ad is loaded, including when the "ads" preference picked neither
                            // mode, so the tap navigates without touching the counter.
                            firebaseRetriveMethod();
                        }

                    } else {
                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

        /**
         * Reads every category once, collects their keys in snapshot order and picks the key at
         * currentPosition. For keys "a", "b", "c" and a tap on the second row, pValue is "b" and
         * the title comes from "b/t".
         */
        public static void firebaseRetriveMethod() {
            retrieveQuery = FirebaseDatabase.getInstance().getReference("Categories").orderByKey();
            retrieveQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Cleared first so that keys from an earlier tap never shift the indices.
                    categoriesCodes.clear();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        categoriesCodes.add(child.getKey());
                    }
                    // currentPosition must be below the number of children read, or get throws.
                    String pValue = categoriesCodes.get(currentPosition);
                    // String.valueOf gives the text "null" when the title is missing.
                    String title = String.valueOf(dataSnapshot.child(pValue + "/t").getValue());
                    Log.d("testteest", pValue + "---" + title);
                    Intent intent = new Intent(mView.getContext(), RecipesListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The receiving activity gets the category key as "p" and its title as
                    // "title"; these are different extras from those the chefs screen sends.
                    intent.putExtra("p", pValue);
                    intent.putExtra("title", title);
                    mView.getContext().startActivity(intent);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        /**
         * Glide loads the URL as a bitmap into this row's own image view.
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
    }
    /**
     * Requests an ad only when the "ads" preference is "p" (a plain request) or "n" (with the
     * non-personalized extras bundle). Any other or missing value loads nothing, so taps skip the
     * ad.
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
