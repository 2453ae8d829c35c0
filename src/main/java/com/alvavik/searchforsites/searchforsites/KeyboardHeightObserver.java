/*
 * Callback for receiving keyboard height changes along with the screen orientation.
 */
package com.alvavik.searchforsites.searchforsites;

public interface KeyboardHeightObserver {
    void onKeyboardHeightChanged(int heightChange, int orientation);
}
