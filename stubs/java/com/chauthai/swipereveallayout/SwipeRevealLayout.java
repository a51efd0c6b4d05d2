// Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (no registry serves it): a row whose second child
// (the main row) slides left under a horizontal drag to reveal the first child (its action buttons, kept at the
// right edge behind it), and back.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Reads none of its XML attributes, so a row always opens by a leftward drag onto a first child at
 * the right edge, unlike the library, whose dragEdge and mode attributes choose the edge and how
 * the views move; code can open or close a row only through the package-private setOpen, where the
 * library has public open and close methods.
 */
public class SwipeRevealLayout extends FrameLayout {

    ViewBinderHelper helper;
    String id;
    private boolean open;
    private int offset;
    private final ViewDragHelper drag;
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (drag.continueSettling(true)) {
                postOnAnimation(this);
            }
        }
    };

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        drag = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == getChildAt(1);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return range();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                int closed = child.getLeft() - offset;
                return Math.max(closed - range(), Math.min(left, closed));
            }

            @Override
            public void onViewCaptured(View child, int pointerId) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
                offset += dx;
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                boolean toOpen = xvel < 0 || (xvel == 0 && offset < -range() / 2);
                if (drag.settleCapturedViewAt(child.getLeft() - offset - (toOpen ? range() : 0), child.getTop())) {
                    postOnAnimation(settle);
                }
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (state == ViewDragHelper.STATE_IDLE && open != (offset < 0)) {
                    open = offset < 0;
                    if (helper != null) {
                        helper.stateChanged(SwipeRevealLayout.this, open);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        drag.processTouchEvent(ev);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View secondary = getChildAt(0);
        int end = getWidth() - getPaddingRight();
        secondary.layout(end - secondary.getMeasuredWidth(), secondary.getTop(), end, secondary.getBottom());
        if (drag.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            offset = open ? -range() : 0;
        }
        getChildAt(1).offsetLeftAndRight(offset);
    }

    void setOpen(boolean open, boolean animated) {
        drag.abort();
        this.open = open;
        View main = getChildAt(1);
        if (animated && drag.smoothSlideViewTo(main, main.getLeft() - offset - (open ? range() : 0), main.getTop())) {
            postOnAnimation(settle);
        } else {
            requestLayout();
        }
    }

    private int range() {
        return getChildAt(0).getWidth();
    }
}
