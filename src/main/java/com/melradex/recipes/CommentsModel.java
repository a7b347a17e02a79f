/*
 * Firebase maps these public fields by name both when a comment is pushed and when it is read
 * back. The four-argument constructor is the one the comment sheet uses, always with a null photo.
 */
package com.melradex.recipes;

/**
 * One comment under Comments/recipe id, with the stars that its writer gave.
 */
public class CommentsModel {
    public String text;
    public String name;
    public String photoUrl;
    /**
     * The sheet passes a rounded int, so a comment sent from this app always carries a whole
     * number such as 5.
     */
    public float rating;

    /**
     * Firebase needs this no-argument constructor to deserialize.
     */
    public CommentsModel() {

    }

    public CommentsModel(String text, String name, String photoUrl, float rating) {
        this.text = text;
        this.name = name;
        this.photoUrl = photoUrl;
        this.rating = rating;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public float getRating() {
        return rating;
    }
}
