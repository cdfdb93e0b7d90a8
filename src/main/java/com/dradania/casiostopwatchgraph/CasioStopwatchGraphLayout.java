/*
 * Inflates the stopwatch graph layout into itself, keeps its graph view, and updates up to seven
 * scale labels whenever that view reports a graph update. Stopwatch data and display type are held
 * by the base class and forwarded to the graph view. All children are drawn into an offscreen
 * layer, which a vertical gradient mask fades out towards the bottom; the mask bitmap is rebuilt
 * on each size change. startAnimation plays a fade-in of the layout together with the graph view's
 * reveal animation.
 */
package com.dradania.casiostopwatchgraph;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The CasioStopwatchGraphLayout is The stopwatch graph with numerical value display.
 */
public class CasioStopwatchGraphLayout extends CasioStopwatchGraphLayoutBase {
    // NOTE:DebugTag
    @SuppressWarnings("unused")
    private static final String TAG = CasioStopwatchGraphLayout.class.getSimpleName();

    /**
     * Passed to the graph view once, at setup, as its lower bound for the vertical scale time.
     */
    private static final long VERTICAL_SCALE_MIN_TIME = 1500;

    private CasioStopwatchGraphView mStopwatchGraphView;

    private Bitmap mGradationBitmap = null;
    /**
     * Shared by saveLayer and the mask draw; its transfer mode is set only around the mask draw.
     */
    private Paint mPorterDuffPaint = new Paint();

    /**
     * The running animation set, kept so a new start can cancel it.
     */
    private Animator mCurrentAnimator = null;

    /**
     * Instantiates a new Casio stopwatch graph layout.
     *
     * @param context the context
     */
    public CasioStopwatchGraphLayout(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Instantiates a new Casio stopwatch graph layout.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public CasioStopwatchGraphLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Instantiates a new Casio stopwatch graph layout.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the defStyle
     */
    public CasioStopwatchGraphLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    private void initView(Context context) {
        // Deliver each touch event to a single child only
        setMotionEventSplittingEnabled(false);

        // Inflated with no parent, so the root's own layout params from XML are ignored and
        // MATCH_PARENT is supplied when adding.
        View rootView = LayoutInflater.from(context).inflate(R.layout.casio_stopwatch_graph, null);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(rootView, layoutParams);

        // The layout must contain graph_view as a CasioStopwatchGraphView, or the cast fails.
        mStopwatchGraphView = (CasioStopwatchGraphView) rootView.findViewById(R.id.graph_view);
        mStopwatchGraphView.setVerticalScaleMinTime(VERTICAL_SCALE_MIN_TIME);


        final TextView[] scaleTextView = {
                (TextView)rootView.findViewById(R.id.text_scale_1),
                (TextView)rootView.findViewById(R.id.text_scale_2),
                (TextView)rootView.findViewById(R.id.text_scale_3),
                (TextView)rootView.findViewById(R.id.text_scale_4),
                (TextView)rootView.findViewById(R.id.text_scale_5),
                (TextView)rootView.findViewById(R.id.text_scale_6),
                (TextView)rootView.findViewById(R.id.text_scale_7),
        };

        mStopwatchGraphView.setStopwatchGraphViewListener(new CasioStopwatchGraphView.ICasioStopwatchGraphViewListener() {
            @Override
            public void onScroll(float offset, boolean fixed, boolean forOnDraw) {
                //NOP
            }

            @Override
            public void onUpdateGraph() {
                long[] scaleTimes = mStopwatchGraphView.getScaleTimes();
                // Fills at most seven labels, fewer if the graph view returns fewer scale times. A
                // negative time hides its label but still sets it to the zero time text.
                for (int i=0; i<scaleTextView.length && i<scaleTimes.length; i++) {
                    TextView scaleText = scaleTextView[i];
                    String timeText;
                    long scaleTime = scaleTimes[i];
                    if (scaleTime < 0) {
                        scaleText.setVisibility(View.INVISIBLE);
                        timeText = CasioStopwatchGraphUtils.getTimeString(0);
                    } else {
                        scaleText.setVisibility(View.VISIBLE);
                        timeText = CasioStopwatchGraphUtils.getTimeString(scaleTime);
                    }
                    scaleText.setText(timeText);
                }

                // After 10 ms each label is given its own text again, which makes the TextView
                // refresh with that text.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int i=0; i<scaleTextView.length && i<scaleTextView.length; i++) {
                            TextView scaleText = scaleTextView[i];
                            scaleText.setText(scaleText.getText());
                        }
                    }
                }, 10);
            }
        });

    }

    /**
     * Nulling after recycle stops dispatchDraw from using a recycled bitmap and keeps a second
     * release from recycling twice.
     */
    private void releaseBitmap() {
        if (mGradationBitmap != null) {
            mGradationBitmap.recycle();
            mGradationBitmap = null;
        }
    }

    private void resetGradationBitmap(int height) {
        releaseBitmap();

        // One pixel wide and as tall as the view; dispatchDraw stretches it across the full width.
        // Its alpha runs from 0 at the top to fully opaque at the bottom.
        mGradationBitmap = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, mGradationBitmap.getHeight(), Color.TRANSPARENT, Color.WHITE, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(mGradationBitmap);
        canvas.drawRect(0, 0, mGradationBitmap.getWidth(), mGradationBitmap.getHeight(), paint);

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The offscreen layer confines the erase to the children's pixels, so whatever lies below
        // this view is not cut away; restoreToCount composites the result back.
        int count = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), mPorterDuffPaint, Canvas.ALL_SAVE_FLAG);

        super.dispatchDraw(canvas);

        if (mGradationBitmap != null) {
            Rect srcRect = new Rect(0, 0, mGradationBitmap.getWidth(), mGradationBitmap.getHeight());
            RectF dstRectF = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            // DST_OUT keeps destination pixels in proportion to one minus the mask alpha. Children
            // stay fully visible at the top, about half visible at mid-height, and vanish at the
            // bottom edge.
            mPorterDuffPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(mGradationBitmap, srcRect, dstRectF, mPorterDuffPaint);
            // Reset so the next saveLayer call uses this paint without a transfer mode.
            mPorterDuffPaint.setXfermode(null);
        }

        canvas.restoreToCount(count);
    }

    @Override
    public CasioStopwatchGraphView getStopwatchGraphView() {
        return mStopwatchGraphView;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Until the next onSizeChanged after this, dispatchDraw skips the mask.
        releaseBitmap();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap throws for a zero height, so a collapsed view only drops the mask.
        if (h > 0) {
            resetGradationBitmap(h);
        } else {
            releaseBitmap();
        }
    }

    public void startAnimation() {
        // Cancelling fires onAnimationEnd of the previous set, which clears the field before the
        // new set replaces it.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        List<Animator> animatorList = new ArrayList<>();
        // Layout Animation
        {
            ObjectAnimatorBuilder layoutAnimatorBuilder = new ObjectAnimatorBuilder(this);
            layoutAnimatorBuilder.addFadeInAnimation(0, 400, ObjectAnimatorBuilder.Easing.LINEAR);
            animatorList.add(layoutAnimatorBuilder.build());
        }

        // GraphView Animation
        {
            ObjectAnimatorBuilder graphViewAnimationBuilder = new ObjectAnimatorBuilder(mStopwatchGraphView);
            graphViewAnimationBuilder.addFloatAnimation(0, 0, ObjectAnimatorBuilder.Easing.EASE_OUT, "graphDisplayRate", 0.0f, 0.0f);
            graphViewAnimationBuilder.addFloatAnimation(200, 1000, ObjectAnimatorBuilder.Easing.EASE_OUT, "graphDisplayRate", 0.0f, 1.0f);

            graphViewAnimationBuilder.addFloatAnimation(0, 0, ObjectAnimatorBuilder.Easing.LINEAR, "fastestFlagAlpha", 0.0f, 0.0f);
            graphViewAnimationBuilder.addFloatAnimation(800, 300, ObjectAnimatorBuilder.Easing.LINEAR, "fastestFlagAlpha", 0.0f, 1.0f);
            // The flag offset starts at minus the dimension, which is above its rest position, and
            // settles at 0.
            graphViewAnimationBuilder.addFloatAnimation(800, 300, ObjectAnimatorBuilder.Easing.LINEAR, "fastestFlagTranslateY",
                    getResources().getDimensionPixelSize(R.dimen.sw_graph_fastest_flag_anim_diff) * -1,
                    0.0f);
            animatorList.add(graphViewAnimationBuilder.build());
        }

        AnimatorSet animatorSet = new AnimatorSet();
        // The animators from both builders start together as one set.
        animatorSet.playTogether(animatorList);

        // Setup AnimatorListener
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Called when the set starts, so the lap point animation state restarts with each
                // run.
                mStopwatchGraphView.resetLapPointAnimation();

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // NOP
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // NOP
            }
        });
        animatorSet.start();

        mCurrentAnimator = animatorSet;

    }

}
