/*
 * Stand-in for the support library's drawer layout. Only the members the app calls: the drawer
 * is its last child view, shown by aH(gravity) and hidden by aG(gravity).
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Opens the drawer. */
    public void aH(int gravity) {
        // Gravity is ignored here and the last child is always shown; the support library picks
        // the drawer by its gravity.
        getChildAt(getChildCount() - 1).setVisibility(View.VISIBLE);
    }

    /** Closes the drawer. */
    public void aG(int gravity) {
        getChildAt(getChildCount() - 1).setVisibility(View.GONE);
    }
}
