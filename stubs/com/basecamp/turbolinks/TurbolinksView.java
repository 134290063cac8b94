package com.basecamp.turbolinks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Turbolinks Android's TurbolinksView (the library is not served): the frame that
 * TurbolinksSession.view() places the session's WebView in.
 */
public class TurbolinksView extends FrameLayout {

    public TurbolinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
