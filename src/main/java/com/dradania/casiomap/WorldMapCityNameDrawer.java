/*
 * Draws a city label onto a Canvas: the text is centred on x, and the base sits with its bottom
 * edge on y; the base is optional and an icon can be placed at its left end. The constructor turns
 * the size constants into pixels using the system display density, and the drawer type picks which
 * set is used. Colours and base shape are plain fields read on every draw. Text size and typeface
 * live in the one shared Paint, which each draw re-colours and re-styles for the base, then the
 * border, then the text.
 */
package com.dradania.casiomap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SizeF;

class WorldMapCityNameDrawer {

    public static enum DrawerType {
        NORMAL,
        LARGE,
    }

    /**
     * Sizes are in density-independent units and are multiplied by the display density in the
     * constructor. The corner radius is passed to drawRoundRect unscaled, so it is in pixels.
     */
    private static final float BASE_SIDE_WIDTH = 7.0f;
    private static final float BASE_SIDE_EDGE_WIDTH = 6.0f;
    private static final float BASE_BORDER_WIDTH = 1.0f;
    private static final float BASE_BORDER_RADIUS = 3.0f;
    private static final float BASE_SIDE_HEIGHT = 13.0f;
    private static final float LARGE_BASE_SIDE_HEIGHT = 15.0f;

    /**
     * The LARGE side widths equal the normal ones, so LARGE differs only in base height, 15
     * against 13.
     */
    private static final float LARGE_BASE_SIDE_WIDTH = 7.0f;
    private static final float LARGE_BASE_SIDE_EDGE_WIDTH = 6.0f;

    /**
     * Pixel sizes fixed at construction; with density 2.0 a NORMAL drawer gets side width 14,
     * slant 12 and height 26.
     */
    private final float mBaseSideWidth;
    private final float mBaseSideEdge;
    private final float mBaseHeight;

    private final DrawerType mDrawerType;

    private int mBaseColor = Color.TRANSPARENT;
    private int mTextColor = Color.WHITE;
    private WorldMapView.CityNameBaseType mBaseType = WorldMapView.CityNameBaseType.None;
    private int mBorderColor = Color.TRANSPARENT;
    private Paint mPaint = new Paint();

    public WorldMapCityNameDrawer(DrawerType type) {
        mDrawerType = type;

        float scale = Resources.getSystem().getDisplayMetrics().density;
        if (mDrawerType == DrawerType.LARGE) {
            mBaseSideWidth = LARGE_BASE_SIDE_WIDTH * scale;
            mBaseSideEdge  = LARGE_BASE_SIDE_EDGE_WIDTH * scale;
            mBaseHeight    = LARGE_BASE_SIDE_HEIGHT * scale;

        } else {
            mBaseSideWidth = BASE_SIDE_WIDTH * scale;
            mBaseSideEdge  = BASE_SIDE_EDGE_WIDTH * scale;
            mBaseHeight    = BASE_SIDE_HEIGHT * scale;
        }

        mPaint.setAntiAlias(true);
    }

    public void drawCityName(Canvas canvas, String cityName, float x, float y) {
        drawCityName(canvas, cityName, x, y, null, new SizeF(0, 0), 0.0f);
    }

    public void drawCityName(Canvas canvas, String cityName, float x, float y, Bitmap icon, SizeF iconSize, float marginBetweenBaseAndIcon) {
        // Dropping the size and margin keeps an icon-less base exactly the text width plus two
        // side widths.
        if (icon == null) {
            iconSize = new SizeF(0.0f, 0.0f);
            marginBetweenBaseAndIcon = 0.0f;
        }
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();

        float textWidth  = mPaint.measureText(cityName);
        // The base grows to the left by the icon width plus the margin, and to the right by one
        // side width only. With x 200, text width 100, side 14, icon 20 and margin 4, left is 200
        // − 50 − 14 − 20 − 4 = 112. Right is 112 + 100 + 28 + 20 + 4 = 264, which is 50 + 14 to
        // the right of x.
        float baseLeft = x - textWidth / 2 - mBaseSideWidth - iconSize.getWidth() - marginBetweenBaseAndIcon;
        float baseRight = baseLeft + textWidth + mBaseSideWidth * 2 + iconSize.getWidth() + marginBetweenBaseAndIcon;

        float baseTop = y - mBaseHeight;
        float baseBottom = baseTop + mBaseHeight;

        // Places the baseline inside the base: with height 26, text size 20 and descent 5 it sits
        // 5.5 pixels above y.
        float textY = y - (mBaseHeight - mPaint.getTextSize() + fontMetrics.descent) / 2;
        RectF baseRectF = new RectF(baseLeft, baseTop, baseRight, baseBottom);
        // The base is only drawn when its color is not fully transparent
        if (0 != (0xff000000 & mBaseColor)) {
            // Any base type other than RoundRect, None included, gets the slanted shape.
            if (mBaseType == WorldMapView.CityNameBaseType.RoundRect) {
                mPaint.setColor(mBaseColor);
                mPaint.setStyle(Paint.Style.FILL);
                // The same rect is filled with the base colour, then outlined with the border
                // colour using the paint's current stroke width.
                canvas.drawRoundRect(baseRectF, BASE_BORDER_RADIUS, BASE_BORDER_RADIUS, mPaint);
                mPaint.setColor(mBorderColor);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(baseRectF, BASE_BORDER_RADIUS, BASE_BORDER_RADIUS, mPaint);
            } else {
                Path mActiveBasePath = new Path();
                // The top edge starts mBaseSideEdge in from the left, and the bottom edge ends
                // mBaseSideEdge before the right, giving a parallelogram leaning right.
                mActiveBasePath.moveTo(baseRectF.left + mBaseSideEdge, baseRectF.top);
                mActiveBasePath.lineTo(baseRectF.right, baseRectF.top);
                mActiveBasePath.lineTo(baseRectF.right - mBaseSideEdge, baseRectF.bottom);
                mActiveBasePath.lineTo(baseRectF.left, baseRectF.bottom);
                mActiveBasePath.close();
                mPaint.setColor(mBaseColor);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(mActiveBasePath, mPaint);
                mActiveBasePath = new Path();
                mActiveBasePath.moveTo(baseRectF.left + mBaseSideEdge, baseRectF.top);
                mActiveBasePath.lineTo(baseRectF.right, baseRectF.top);
                mActiveBasePath.lineTo(baseRectF.right - mBaseSideEdge, baseRectF.bottom);
                mActiveBasePath.lineTo(baseRectF.left, baseRectF.bottom);
                mActiveBasePath.close();
                mPaint.setColor(mBorderColor);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(mActiveBasePath, mPaint);
            }
        } else {
            // ascent is negative, so with text size 20 and ascent −18 the baseline drops by 2
            // pixels when no base is drawn.
            textY += mPaint.getTextSize() + fontMetrics.ascent;
        }

        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(mTextColor);
        // Remeasured with unchanged paint settings, so textLeft equals x minus half of textWidth.
        // The text stays centred on x while any icon extends the base leftward.
        float textLeft = x - mPaint.measureText(cityName) / 2;
        canvas.drawText(cityName, textLeft, textY, mPaint);

        if (icon != null) {
            // The icon sits just inside the left side width and is vertically centred in the base,
            // with the whole bitmap scaled into iconSize.
            float iconX = baseRectF.left + mBaseSideWidth;
            float iconY = baseRectF.top + (baseRectF.height() - iconSize.getHeight()) / 2;
            RectF iconRectF = new RectF(iconX, iconY, iconX + iconSize.getWidth(), iconY + iconSize.getHeight());
            Rect srcRect = new Rect(0, 0, icon.getWidth(), icon.getHeight());
            canvas.drawBitmap(icon, srcRect, iconRectF, null);
        }
    }

    public int getBaseColor() {
        return mBaseColor;
    }

    public WorldMapView.CityNameBaseType getBaseType() {
        return mBaseType;
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public float getTextSize() {
        return mPaint.getTextSize();
    }

    public Typeface getTypeface() {
        return mPaint.getTypeface();
    }

    public void setBaseColor(int color) {
        mBaseColor = color;
    }

    public void setBaseType(WorldMapView.CityNameBaseType baseType) {
        mBaseType = baseType;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    /**
     * Text size and typeface go straight into the measuring paint, so they change both the label
     * width and the base size on the next draw.
     */
    public void setTextSize(float textSize) {
        mPaint.setTextSize(textSize);
    }

    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
    }

}
