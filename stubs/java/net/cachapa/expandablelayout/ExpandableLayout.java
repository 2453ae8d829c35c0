// Stand-in for ExpandableLayout (net.cachapa.expandablelayout): a FrameLayout that shows its content when expanded
// and measures to zero height when collapsed. It starts collapsed unless app:el_expanded is true, and changes at once.
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {
    private boolean expanded = false;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        expanded = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "el_expanded", false);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        expanded = !expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!expanded)
            setMeasuredDimension(getMeasuredWidth(), 0);
    }
}
