/*
 * Stand-in for the X server library's surface (Termux:X11's LorieView), a renderer that can't be had
 * here: a plain black view that can show and hide the soft keyboard and says whether the X server
 * has announced itself.
 */
package com.termux.x11;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class LorieView extends View {
    private boolean keyboardShown;

    public LorieView(Context context) {
        super(context);
        setBackgroundColor(0xFF000000);
        setFocusableInTouchMode(true);
    }

    public void toggleKeyboardVisible() {
        InputMethodManager input = getContext().getSystemService(InputMethodManager.class);
        keyboardShown = !keyboardShown;
        if (keyboardShown) {
            requestFocus();
            input.showSoftInput(this, 0);
        } else {
            input.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public boolean connected() {
        return LorieApp.serverStarted;
    }
}
