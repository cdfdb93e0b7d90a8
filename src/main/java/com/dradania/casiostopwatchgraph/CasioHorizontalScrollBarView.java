/*
 * A thin horizontal bar that paints a fixed-length handle over a background colour, both taken
 * from resources. scroll() stores a position fraction and requests a redraw through
 * postInvalidate, which may be called off the UI thread. onDraw then maps the fraction onto the
 * width cached in onSizeChanged.
 */
package com.dradania.casiostopwatchgraph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class CasioHorizontalScrollBarView extends View {

    private final Paint mPaint;

    private float mWidth = 0;
    private float mHeight = 0;
    private float mHandleWidth = 0;
    private float mScroll = 0;

    public CasioHorizontalScrollBarView(Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initView();
    }

    public CasioHorizontalScrollBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initView();
    }

    public CasioHorizontalScrollBarView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initView();
    }

    /**
     * Shared by all three constructors; it runs after the paint has been created.
     */
    private void initView() {
        mHandleWidth = getResources().getDimensionPixelSize(R.dimen.sw_graph_scrollbar_handle_length);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.sw_graph_scrollbar_handle));

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sw_graph_scrollbar_background));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fraction 0 puts the handle at the left end and 1 at the right end; width 300, handle 60
        // and scroll 0.5 give 120 to 180. Values outside 0..1 are not clamped.
        float left = (mWidth - mHandleWidth) * mScroll;
        float right = left + mHandleWidth;
        float bottom = mHeight;
        canvas.drawRect(left, 0, right, bottom, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
    }

    public void scroll(float scroll) {
        mScroll = scroll;
        postInvalidate();
    }


}
