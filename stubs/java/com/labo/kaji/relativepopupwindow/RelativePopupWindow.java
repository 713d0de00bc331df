// Stand-in for kakajika's RelativePopupWindow. showOnAnchor(anchor, vertical, horizontal):
// vertical 0 centre, 1 above, 2 below, 3 align top, 4 align bottom; horizontal 0 centre, 1 left of, 2 right of, 3 align left, 4 align right.
package com.labo.kaji.relativepopupwindow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class RelativePopupWindow extends PopupWindow {

    public RelativePopupWindow(Context context) {
        super(context);
    }

    public void showOnAnchor(View anchor, int vertPos, int horizPos) {
        View content = getContentView();
        content.measure(measureSpec(getWidth()), measureSpec(getHeight()));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();
        // Offsets from the anchor's bottom-left corner, where showAsDropDown puts the popup's top-left.
        int[] yOffsets = {-(anchorHeight + height) / 2, -(anchorHeight + height), 0, -anchorHeight, -height};
        int[] xOffsets = {(anchorWidth - width) / 2, -width, anchorWidth, 0, anchorWidth - width};
        showAsDropDown(anchor, xOffsets[horizPos], yOffsets[vertPos]);
    }

    private static int measureSpec(int size) {
        return size == ViewGroup.LayoutParams.WRAP_CONTENT || size == ViewGroup.LayoutParams.MATCH_PARENT
                ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }
}
