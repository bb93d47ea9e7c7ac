/*
 * Provides a transparent full-screen overlay that hosts image cards described by Item objects.
 * attachTo adds the overlay over an activity's content. addItem inflates a MovedView for an item,
 * sizes its image to screen width at 16:9, starts loading the image and binds item and view to
 * each other. Items start hidden and are shown, moved and dismissed through their bound view.
 * While the overlay is detached from its window, addItem does nothing.
 */
package com.dorvania.yicamera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;

public class TopView extends FrameLayout {
    private Context context;

    public interface DismissCallback {
        void onDismiss();
    }

    public TopView(Context context) {
        super(context);
        init(context);
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public static TopView attachTo(Activity activity) {
        // Added last to the content frame, the overlay sits above the activity's existing views
        // and covers them.
        ViewGroup group = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        TopView view = new TopView(activity);
        group.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private void init(Context context) {
        this.context = context;
        setBackgroundColor(Color.TRANSPARENT);

    }

    public static class Item {
        PointF startPoint;
        PointF endPoint;
        PointF anchorPoint;
        DismissCallback callback;

        String imageUrl;
        MovedView view;

        /**
         * Copies the builder's settings; the view is bound later by addItem, so show, setPosition
         * and dismiss need addItem to have run first.
         */
        public Item(ItemBuilder builder) {
            this.callback = builder.callback;
            int flags = builder.flags;
            this.startPoint = builder.startPoint;
            this.endPoint = builder.endPoint;
            this.anchorPoint = builder.anchorPoint;

            this.imageUrl = builder.imageUrl;

        }

        public static class ItemBuilder {
            int flags;

            PointF startPoint;
            PointF endPoint;
            PointF anchorPoint;
            DismissCallback callback;

            String imageUrl;


            public ItemBuilder() {
            }

            public Item build() {
                return new Item(this);
            }


            public ItemBuilder imageUrl(String url) {
                this.imageUrl = url;
                return this;
            }

            public ItemBuilder startPoint(PointF startPoint) {
                this.startPoint = startPoint;
                return this;
            }

            public ItemBuilder endPoint(PointF endPoint) {
                this.endPoint = endPoint;
                return this;
            }

            public ItemBuilder anchorPoint(PointF anchorPoint) {
                this.anchorPoint = anchorPoint;
                return this;
            }
        }

        /**
         * Hides the view and notifies the callback before removing the view from its parent, so
         * the callback runs while the view is still attached.
         */
        public void dismiss() {
            view.setVisibility(GONE);
            if (callback != null) {
                callback.onDismiss();
            }
            ((ViewGroup) view.getParent()).removeView(view);
        }


        public void show() {
            view.setVisibility(VISIBLE);
        }

        /**
         * Places the view within the overlay at the point's x and y in pixels.
         */
        public void setPosition(PointF pointF) {
            view.setX(pointF.x);
            view.setY(pointF.y);
        }

        public void bindView(MovedView v) {
            // New views start hidden until show is called.
            v.setVisibility(GONE);
            view = v;
        }
    }

    public void addItem(Item item) {
        // After detachment the overlay accepts no new items.
        if (detached) {
            return;
        }
        // Inflated with attachToRoot false, so the addView call below adds the view exactly once.
        MovedView v = (MovedView) LayoutInflater.from(getContext()).inflate(R.layout.dot, this, false);
        ImageView imageView = v.findViewById(R.id.imageView);
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // The image is screen-wide at 16:9; e.g. a screen 1080 pixels wide gives 1080 * 9 / 16 =
        // 607 after integer division.
        lp.height = (ScreenUtils.screenWidth * 9) / 16;
        lp.width = ScreenUtils.screenWidth;
        imageView.setLayoutParams(lp);
        ImageLoader.displayCenterCrop(context, item.imageUrl, imageView, R.drawable.img_camera_pic_def);
        item.bindView(v);
        addView(v);
        // Binding runs both ways: the item keeps the view for show and dismiss, and the view
        // receives the item.
        v.bindItem(item);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    //===============activityLifeCycler==============================

    private boolean detached;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cleared on attach so an overlay that is attached again accepts items once more.
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
    }
}
