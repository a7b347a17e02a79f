/*
 * Binds each CommentsModel to an item_comment row showing the commenter's photo, name, text and
 * rating in the app font, and reuses the row view the list supplies when there is one.
 */
package com.melradex.recipes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class CommentsAdapter extends ArrayAdapter<CommentsModel> {

    public CommentsAdapter(Context context, int resource, List<CommentsModel> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The context given to the constructor must be an Activity, because its layout
            // inflater is reached through a cast.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_comment, parent, false);
        }

        ImageView photoImageView = convertView.findViewById(R.id.photoImageView);
        TextView messageTextView = convertView.findViewById(R.id.messageTextView);
        TextView nameTextView = convertView.findViewById(R.id.nameTextView);
        RatingBar ratingBar = convertView.findViewById(R.id.rating);
        // Created again on every call, once for each row drawn.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/didact.otf");

        messageTextView.setTypeface(typeface);
        nameTextView.setTypeface(typeface);

        // getItem returns the model at this position of the list passed to the constructor.
        CommentsModel message = getItem(position);

        // A null or empty photo URL clears the photo, so a reused row never shows the previous
        // row's photo. The same applies to the name below.
        if (message.getPhotoUrl() != null && !message.getPhotoUrl().equals("")) {
            Glide.with(photoImageView.getContext())
                    .load(message.getPhotoUrl())
                    .into(photoImageView);
        } else {
            Glide.with(photoImageView.getContext()).clear(photoImageView);
        }

        // Text and rating are set on every bind, so a reused row never keeps the previous row's
        // values.
        messageTextView.setText(message.getText());
        if (message.getName() != null && !message.getName().equals("")) {
            nameTextView.setText(message.getName());
        } else {
            nameTextView.setText("");
        }
        ratingBar.setRating(message.getRating());

        return convertView;
    }
}
