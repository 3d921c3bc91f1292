// Stand-in for the image viewer library (com.stfalcon.frescoimageviewer), which no registry here
// serves: a full-screen dialog that shows one image at a time through Fresco with the overlay view
// over it; a sideways swipe goes to the next or previous image, a downward swipe closes it when
// allowed. Zoom is left out.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

public class ImageViewer {

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    private final Builder<?> builder;
    private final Dialog dialog;
    private final SimpleDraweeView image;
    private int position;

    private ImageViewer(final Builder<?> builder) {
        this.builder = builder;
        dialog = new Dialog(builder.context, builder.hideStatusBar
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
        FrameLayout frame = new FrameLayout(builder.context);
        image = new SimpleDraweeView(builder.context);
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (builder.overlayView != null) {
            frame.addView(builder.overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        frame.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    if (Math.abs(dx) > view.getWidth() / 4f && Math.abs(dx) > Math.abs(dy)) {
                        // A swipe swaps the image in place at once; the library pages through a
                        // ViewPager, with the neighbouring image sliding in.
                        showImage(dx < 0 ? position + 1 : position - 1);
                    } else if (dy > view.getHeight() / 4f && builder.swipeToDismiss) {
                        onDismiss();
                    }
                }
                return true;
            }
        });
        dialog.setContentView(frame);
    }

    private void showImage(int newPosition) {
        if (newPosition < 0 || newPosition >= builder.images.length) return;
        position = newPosition;
        image.setImageURI(Uri.parse(String.valueOf(builder.images[position])));
        if (builder.imageChangeListener != null) builder.imageChangeListener.onImageChange(position);
    }

    public void onDismiss() {
        dialog.dismiss();
    }

    public static class Builder<T> {
        private final Context context;
        private final T[] images;
        private int startPosition;
        private boolean hideStatusBar = true;
        private View overlayView;
        private OnImageChangeListener imageChangeListener;
        private boolean swipeToDismiss = true;

        public Builder(Context context, T[] images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setStartPosition(int startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public Builder<T> hideStatusBar(boolean hideStatusBar) {
            this.hideStatusBar = hideStatusBar;
            return this;
        }

        /**
         * The flag is ignored and images never zoom, where the library allows pinch zoom unless
         * told otherwise.
         */
        public Builder<T> allowZooming(boolean allowZooming) {
            return this;
        }

        public Builder<T> setOverlayView(View overlayView) {
            this.overlayView = overlayView;
            return this;
        }

        public Builder<T> setImageChangeListener(OnImageChangeListener imageChangeListener) {
            this.imageChangeListener = imageChangeListener;
            return this;
        }

        public Builder<T> allowSwipeToDismiss(boolean swipeToDismiss) {
            this.swipeToDismiss = swipeToDismiss;
            return this;
        }

        public ImageViewer show() {
            ImageViewer viewer = new ImageViewer(this);
            viewer.showImage(startPosition);
            viewer.dialog.show();
            return viewer;
        }
    }
}
