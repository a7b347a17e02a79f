/*
 * Shows the recipe's directions text from the static RecipeDetailsActivity.direction, rendered
 * from HTML in the app font.
 */
package com.melradex.recipes;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class DirectionsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.text_item, container, false);

        TextView textView = view.findViewById(R.id.textView);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/didact.otf");
        textView.setTypeface(typeface);
        // An empty string or the literal text "null" leaves the view blank. The field must not be
        // null, because equals is called on it.
        if (!RecipeDetailsActivity.direction.equals("") && !RecipeDetailsActivity.direction.equals("null"))
            textView.setText(Html.fromHtml(RecipeDetailsActivity.direction));

        return view;
    }
}
