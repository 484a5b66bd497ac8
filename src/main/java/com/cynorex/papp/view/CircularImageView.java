/*
 * Shows an image cropped to a circle with a colored ring around it. The outer CardView's
 * background color is the ring. An inner CardView, inset by `borderWidth` on every side, holds a
 * center-cropped ImageView. When the size changes, both cards get corner radii of half their
 * shorter side, so each becomes a circle. Border width, border color and image are read from XML
 * attributes, and border color and width can also be set later.
 */
package com.cynorex.papp.view;

import app.info.StyleableAttrs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.cynorex.papp.R;

import androidx.cardview.widget.CardView;

public class CircularImageView extends CardView {

    private ImageView imageView;
    private CardView cardView;
    /**
     * Stored in pixels because `onSizeChanged` needs it to compute the inner card's radius.
     */
    private int borderWidth;

    private void setUp(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray attributes = theme.obtainStyledAttributes(attrs, StyleableAttrs.circularImageView, 0, 0);
        borderWidth = attributes.getDimensionPixelSize(R.styleable.CircularImageView_civBorderWidth, 0);
        // When unset, the border defaults to the primary color.
        int borderColor = attributes.getColor(R.styleable.CircularImageView_civBorderColor, context.getResources().getColor(R.color.primary));
        int imgRes = attributes.getResourceId(R.styleable.CircularImageView_civImage, 0);
        attributes.recycle();

        imageView = new ImageView(context);
        imageView.setImageResource(imgRes);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imgParams);

        cardView = new CardView(context);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        cardParams.setMargins(borderWidth, borderWidth, borderWidth, borderWidth);
        cardView.setLayoutParams(cardParams);
        // Both cards have zero elevation, so no shadow shows around the ring.
        cardView.setCardElevation(0);
        cardView.addView(imageView);

        setCardElevation(0);
        setCardBackgroundColor(borderColor);
        addView(cardView);
    }

    public CircularImageView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float min = Math.min(w, h);
        // The inner card is smaller by `borderWidth` on each side, so this radius makes it a
        // circle. For example, a 100×80 view with a 4 px border gets an outer radius of 40 and an
        // inner radius of 36.
        cardView.setRadius(min/2 - borderWidth);
        setRadius(min/2);
    }

    public void setBorderColor(int borderColor) {
        setCardBackgroundColor(borderColor);
    }

    /**
     * Only the inset changes here. The inner radius is set only in `onSizeChanged`, from the
     * stored width.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        cardParams.setMargins(borderWidth, borderWidth, borderWidth, borderWidth);
        cardView.setLayoutParams(cardParams);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setImageResource(int res) {
        imageView.setImageResource(res);
    }
}
