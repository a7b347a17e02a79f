/*
 * Builds a recipe's video page from the static RecipeDetailsActivity.video_url, which must be set
 * before this view is created. With no video it hides the play button and leaves noVideo shown.
 * Otherwise it hides noVideo, and a tap on play sends an ACTION_VIEW intent for the watch URL,
 * which any app that handles that link may open.
 */
package com.melradex.recipes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class VideoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video, container, false);
        View play = view.findViewById(R.id.play);

        // video_url is a YouTube video id; "null" or empty means the recipe has no video.
        if (RecipeDetailsActivity.video_url.equals("null") || RecipeDetailsActivity.video_url.equals("")) {
            play.setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.noVideo).setVisibility(View.GONE);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + RecipeDetailsActivity.video_url)));
                }
            });
        }

        return view;
    }
}
