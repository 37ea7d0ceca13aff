/*
 * Turns the touch events of a view into four swipe callbacks: onTouch feeds each event to a
 * GestureDetector, whose inner listener classifies a fling by its dominant axis and calls
 * onSwipeLeft, onSwipeRight, onSwipeTop or onSwipeBottom. Those four do nothing here, so callers
 * subclass and override the ones they need.
 */
package selrero.com.alertpanel.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void onSwipeLeft() {}
    public void onSwipeRight() {}
    public void onSwipeTop() {}
    public void onSwipeBottom() {}

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Claiming the down event is what lets the rest of the gesture reach the detector, so
            // that a fling can be recognised at all.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float differenceY = motionEvent2.getY() - motionEvent1.getY();
                float differenceX = motionEvent2.getX() - motionEvent1.getX();

                // The larger displacement picks the axis, and a tie counts as vertical. Distance
                // and speed must both exceed 100, in pixels and pixels per second: a move from
                // (0,0) to (150,40) at 500 px/s reports a right swipe, while a 90-pixel move
                // reports nothing.
                if (Math.abs(differenceX) > Math.abs(differenceY)) {
                    if (Math.abs(differenceX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (differenceX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                } else {
                    if (Math.abs(differenceY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (differenceY > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }
                        result = true;
                    }
                }
            } catch (Exception ignored) {}

            return result;
        }
    }
}
