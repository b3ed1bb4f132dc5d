package com.fenvivan.fenvivan;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.fenvivan.fenvivan.databinding.GestureTarget;

/**
 * Turns flings and scrolls into one of four directions, ignoring gestures that start within
 * minTouchY of the top or bottom edge.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    // Size of the top and bottom edges in which gestures are ignored
    private float minTouchY;
    // Binding of the hosting view
    private androidx.viewbinding.ViewBinding host;

    public SwipeGestureListener() {}

    public SwipeGestureListener(androidx.viewbinding.ViewBinding host, float minTouchY) {
        this.minTouchY = minTouchY;
        this.host = host;
    }

    /**
     * A convenience enum to represent directions.
     */
    public enum Direction {
        up,
        down,
        left,
        right;

        /**
         * Returns a direction given an angle.
         * Directions are defined as follows:
         * <p>
         * Up: [45, 135]
         * Right: [0,45] and [315, 360]
         * Down: [225, 315]
         * Left: [135, 225]
         *
         * @param angle an angle from 0 to 360
         * @return the direction of an angle
         */
        public static Direction fromAngle(double angle) {
            // Bounds are half-open, so exactly 45 gives up, 135 left, 225 down and 315 right.
            if (inRange(angle, 45, 135)) {
                return Direction.up;
            } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return Direction.right;
            } else if (inRange(angle, 225, 315)) {
                return Direction.down;
            } else {
                return Direction.left;
            }

        }

        /**
         * @param angle an angle
         * @param init  the initial bounds
         * @param end   the final bounds
         * @return is the angle within bounds
         */
        private static boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

    /**
     * Given two points in the plane p1=(startX, startY) and p2=(endX, endY), this method
     * returns the angle between the two points in degrees.
     *
     * @return the angle between two points
     */
    public double angleBetween(float startX, float startY, float endX, float endY) {
        // Screen y grows downward, so the y difference is reversed. Adding PI and then 180 degrees
        // leaves 0 as right and 90 as up, within [0, 360). Example: (0,0) to (0,-10) gives
        // atan2(10, 0) = 90, +180 = 270, +180 = 450 % 360 = 90, which is up.
        double angle = (Math.atan2(startY - endY, endX - startX) + Math.PI) * 180.0 / Math.PI;
        return (angle + 180.0) % 360.0;
    }

    /**
     * Given two points in the plane p1=(startX, startY) and p2=(endX, endY), this method
     * returns the direction that an arrow pointing from p1 to p2 would have.
     *
     * @return the direction between two points
     */
    public Direction directionBetween(float startX, float startY, float endX, float endY) {
        return Direction.fromAngle(angleBetween(startX, startY, endX, endY));
    }

    // Override this method
    // Finger movements
    public boolean onScrollDirection(Direction direction) {
        return false;
    }

    // Override this method
    // Swipe Up/Down
    public boolean onFlingDirection(Direction direction) {
        // Unless overridden, every accepted fling throws a NullPointerException here.
        throw null;
    }

    // Get swipe movements
    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        if (start == null || end == null) {
            return false;
        }
        float startX = start.getX();
        float startY = start.getY();
        float endX = end.getX();
        float endY = end.getY();

        // Ignore touches that start within minTouchY of the top edge
        if (minTouchY > startY) {
            // Returning true consumes the gesture without calling onFlingDirection.
            return true;
        }

        // The bottom edge is checked only for a GestureTarget binding whose player view has been
        // laid out.
        if (host instanceof GestureTarget) {
            // View height
            int height = ((GestureTarget) host).playerView.getHeight();
            // If valid height
            if (height > 0) {
                // Ignore touches that start within minTouchY of the bottom edge
                if (height - startY < minTouchY) {
                    return true;
                }
            }
        }

        return onFlingDirection(directionBetween(startX, startY, endX, endY));
    }

    // Get finger movements
    @Override
    public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
        if (start == null || end == null) {
            return false;
        }
        float startX = start.getX();
        float startY = start.getY();
        float endX = end.getX();
        float endY = end.getY();

        // Ignore touches that start within minTouchY of the top edge
        if (minTouchY > startY) {
            // Returning true consumes the gesture without calling onScrollDirection.
            return true;
        }

        if (host instanceof GestureTarget) {
            // View height
            int height = ((GestureTarget) host).playerView.getHeight();
            // If valid height
            if (height > 0) {
                // Ignore touches that start within minTouchY of the bottom edge
                if (height - startY < minTouchY) {
                    return true;
                }
            }
        }

        return onScrollDirection(directionBetween(startX, startY, endX, endY));
    }

}
