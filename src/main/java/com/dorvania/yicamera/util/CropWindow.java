package com.dorvania.yicamera.util;

import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.cropwindow.edge.Edge;

/**
 * Sets the starting crop rectangle of the cropper's window, which the screens' calls name as
 * cropImageView.e(left, top, right, bottom). The cropper lays its window out anew on layout, so the
 * rectangle is applied after that, and the overlay is redrawn.
 */
public final class CropWindow {
    private CropWindow() {
    }

    public static void set(final CropImageView view, final float left, final float top, final float right,
            final float bottom) {
        view.post(new Runnable() {
            @Override
            public void run() {
                Edge.LEFT.setCoordinate(left);
                Edge.TOP.setCoordinate(top);
                Edge.RIGHT.setCoordinate(right);
                Edge.BOTTOM.setCoordinate(bottom);
                for (int i = 0; i < view.getChildCount(); i++) {
                    view.getChildAt(i).invalidate();
                }
            }
        });
    }
}
