/*
 * The Application object lives once per process, so this int is shared by every component that
 * reaches it, and nothing here ever resets it on its own.
 */
package com.melradex.recipes;

import android.app.Application;

/**
 * Keeps the count of category and chef taps toward the next interstitial; it starts at 1.
 */
public class App extends Application {
    private int counter = 1;

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
