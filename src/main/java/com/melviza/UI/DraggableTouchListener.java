/*
 * Turns touches on a view into tap and double-tap callbacks and, when enabled, into drags that
 * move a view by rewriting its CoordinatorLayout margins. Every event goes first to a
 * GestureDetector, which reports confirmed single taps and double taps to the OnTapListener. The
 * switch then records the finger's offset on ACTION_DOWN and keeps that offset on ACTION_MOVE.
 */
package com.melviza.UI;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class DraggableTouchListener implements View.OnTouchListener {

    public interface OnTapListener {
        void onTap(MotionEvent event);
        void onDoubleTap(MotionEvent event);
    }

    /**
     * Checked only on ACTION_MOVE, so turning it off stops moving but leaves tap detection
     * working.
     */
    boolean draggable = true;
    View rootView;
    /**
     * Offset between the raw touch point and the view's margins, captured on ACTION_DOWN and
     * reused by every following move.
     */
    int _xDelta;
    int _yDelta;
    GestureDetector gestureDetector;
    OnTapListener listener;

    public DraggableTouchListener(final View rootView, Context context, final OnTapListener listener) {
        this.rootView = rootView;
        this.listener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null)
                    listener.onTap(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null)
                    listener.onDoubleTap(e);
                return true;
            }
        });
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();

        gestureDetector.onTouchEvent(event);

        // Raw screen coordinates are used so the view can be dragged outside its own bounds.

        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // The cast throws if the view's params are not CoordinatorLayout params; the
                    // catch below logs that and still consumes the event.
                    CoordinatorLayout.LayoutParams lParams = (CoordinatorLayout.LayoutParams) rootView.getLayoutParams();
                    // Example: a touch at X=300 with leftMargin 252 gives _xDelta 48, so a move to
                    // X=400 sets leftMargin 352 and the view stays under the finger.
                    _xDelta = X - lParams.leftMargin;
                    _yDelta = Y - lParams.topMargin;
                    break;

                case MotionEvent.ACTION_UP:
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!draggable)
                        return true;

                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) rootView.getLayoutParams();
                    layoutParams.leftMargin = X - _xDelta;
                    layoutParams.topMargin = Y - _yDelta;
                    rootView.setLayoutParams(layoutParams);
                    break;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return true;
        }


        // Returning true consumes every event, so the touched view's own touch handling does not
        // run.
        return true;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }
}
