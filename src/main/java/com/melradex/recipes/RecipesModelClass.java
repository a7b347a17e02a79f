/*
 * Holds one recipe entry as Firebase reads it: the public fields i, t, r and nr match the child
 * keys of the same names, and the getters and setters expose them as image, title, rate and
 * numRate.
 */
package com.melradex.recipes;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class RecipesModelClass {
    public String i;
    public String t;
    public int r;
    public int nr;

    public RecipesModelClass(String i, String t, int r, int nr) {
        this.i = i;
        this.t = t;
        this.r = r;
        this.nr = nr;
    }

    /**
     * Firebase needs a no-argument constructor to build instances from a snapshot.
     */
    public RecipesModelClass() {

    }

    public String getImage() {
        return i;
    }

    public void setImage(String i) {
        this.i = i;
    }

    public String getTitle() {
        return t;
    }

    public void setTitle(String t) {
        this.t = t;
    }

    public int getRate() {
        return r;
    }

    public void setRate(int r) {
        this.r = r;
    }

    public int getnumRate() {
        return nr;
    }

    public void setnumRate(int nr) {
        this.nr = nr;
    }
}
