/*
 * Lets the host switch an AppBarLayout's touch dragging and nested scrolling off and on at runtime
 * through one flag that both overrides read.
 */
package my.com.elnefen.SSMobileUIComponent.widget.appBarLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * An AppBarLayout.Behavior that allows enabling/disabling scrolling in the AppBarLayout.
 */
public class SSCustomAppBarLayoutBehavior extends AppBarLayout.Behavior {

    /**
     * Read on each touch event and each nested-scroll start, so a change applies from the next
     * event on.
     */
    public boolean scrollEnabled = true;

    public SSCustomAppBarLayoutBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(final CoordinatorLayout parent, final AppBarLayout child,
                                final MotionEvent ev) {
        // When disabled, touches on the app bar are reported as unhandled and never reach the
        // default drag handling.
        if (scrollEnabled) {
            return super.onTouchEvent(parent, child, ev);
        } else {
            return false;
        }
    }

    public void setScrollEnabled(final boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout parent, final AppBarLayout child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes, int type) {
        // Only start a nested scroll while scrolling is enabled.
        return scrollEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }

}
