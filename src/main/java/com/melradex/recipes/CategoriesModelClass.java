/*
 * getImage and getTitle only return i and t, so a node that lacks either child yields null from
 * the matching getter.
 */
package com.melradex.recipes;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Firebase fills category and chef nodes through the public fields i and t and ignores any other
 * children.
 */
@IgnoreExtraProperties
public class CategoriesModelClass {
    public String i;
    public String t;

    /**
     * Firebase needs this no-argument constructor to deserialize.
     */
    public CategoriesModelClass() {

    }

    public String getImage() {
        return i;
    }

    public String getTitle() {
        return t;
    }
}
