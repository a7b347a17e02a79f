/*
 * Shows the recipe's ingredient text from the static RecipeDetailsActivity.ingredients, rendered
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

public class IngredientsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.text_item, container, false);

        TextView textView = view.findViewById(R.id.textView);
        String ingredients = RecipeDetailsActivity.ingredients;
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/didact.otf");
        textView.setTypeface(typeface);
        // An empty string or the literal text "null" leaves the view blank. The field must not be
        // null, because equals is called on it.
        if (!ingredients.equals("") && !ingredients.equals("null"))
            textView.setText(Html.fromHtml(ingredients));

        return view;
    }
}
