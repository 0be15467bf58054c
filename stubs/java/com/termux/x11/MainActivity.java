/*
 * Stand-in for the X server library's game screen (Termux:X11's MainActivity), a renderer that can't
 * be had here. It keeps only what the app reaches: a FrameLayout R.id.frame holding the LorieView
 * R.id.lorieView, the public lorieView, the private key listener set on that view, and the
 * application told when the screen resumes.
 */
package com.termux.x11;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class MainActivity extends Activity {
    public LorieView lorieView;

    /** Keys for the X server; with no server here, none is taken. */
    private View.OnKeyListener mLorieKeyListener = (v, keyCode, event) -> false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.frame);
        lorieView = new LorieView(this);
        lorieView.setId(R.id.lorieView);
        lorieView.setFocusable(true);
        lorieView.setOnKeyListener(mLorieKeyListener);
        frame.addView(lorieView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frame);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((LorieApp) getApplication()).onActivityResumed(this);
    }
}
