/*
 * The constructor adds one full-size child that shows the picture. dispatchDraw paints that child,
 * then shades everything outside frame() and outlines the frame. clip() redraws the child into a
 * view-sized bitmap and cuts out the same frame(), so the kept part matches what the user saw.
 */
package com.CloudGarden.CloudGardenPlus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The zone image cropper: the picture fills the view, a frame in the middle (the zone image's
 * 5:3 shape, a margin from each side) marks the part kept, and clip() returns that part.
 */
public class ClipImageLayout extends FrameLayout {
    private final ImageView zoomImageView;
    private final Paint shade = new Paint();
    private final Paint border = new Paint();
    private final int margin;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoomImageView = new ImageView(context);
        zoomImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(zoomImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 20 dp turned into pixels, so the frame inset looks the same on any screen density.
        margin = (int) (20 * getResources().getDisplayMetrics().density);
        shade.setColor(0x99000000);
        border.setColor(0xffffffff);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setmZoomIamgeViewDrawable(Drawable drawable) {
        zoomImageView.setImageDrawable(drawable);
    }

    private Rect frame() {
        int width = getWidth() - 2 * margin;
        // A 400-pixel view with a 20-pixel margin gives a 360 by 216 frame, centred vertically.
        int height = width * 3 / 5;
        int top = (getHeight() - height) / 2;
        return new Rect(margin, top, margin + width, top + height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Rect frame = frame();
        // Four strips (above, below, left and right of the frame) leave only the frame unshaded.
        canvas.drawRect(0, 0, getWidth(), frame.top, shade);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
        canvas.drawRect(frame, border);
    }

    /** The framed part of the picture, or null before the view has been laid out. */
    public Bitmap clip() {
        Rect frame = frame();
        // Before layout the width is 0, so the frame width is negative; a view shorter than the
        // frame gives a negative top; either way there is nothing to cut.
        if (frame.width() <= 0 || frame.height() <= 0 || frame.top < 0) {
            return null;
        }
        Bitmap whole = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // The child fills the view, so drawing it here puts the picture at its on-screen position
        // and the frame rect lines up with what was shown.
        zoomImageView.draw(new Canvas(whole));
        return Bitmap.createBitmap(whole, frame.left, frame.top, frame.width(), frame.height());
    }
}
