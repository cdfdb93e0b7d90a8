package com.dradania.casiostopwatchgraph;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds the graph data and display settings shared by concrete layouts, while subclasses supply
 * the graph view.
 */
public abstract class CasioStopwatchGraphLayoutBase extends RelativeLayout {

    /**
     * Starts with an empty data object, so getStopwatchData never returns null before
     * setStopwatchData is called.
     */
    private CasioStopwatchGraphData mCasioStopwatchGraphData = new CasioStopwatchGraphData();
    /**
     * This default reaches the graph view only when setDisplayType is called.
     */
    private CasioStopwatchGraphData.DisplayType mDisplayType = CasioStopwatchGraphData.DisplayType.TARGET_TIME;
    private boolean mIsLongDigitsEnabled = false;

    /**
     * Instantiates a new CasioStopwatchGraphLayoutBase.
     *
     * @param context the context
     */
    public CasioStopwatchGraphLayoutBase(Context context) {
        super(context);
    }

    /**
     * Instantiates a new CasioStopwatchGraphLayoutBase.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public CasioStopwatchGraphLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new CasioStopwatchGraphLayoutBase.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the defStyle
     */
    public CasioStopwatchGraphLayoutBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Gets displayType.
     * @return the displayType
     */
    public CasioStopwatchGraphData.DisplayType getDisplayType() {
        return mDisplayType;
    }

    /**
     * Gets the stopwatch graph view in the CasioStopwatchGraphLayoutBase
     * @return the stopwatch graph view in the CasioStopwatchGraphLayoutBase
     */
    public abstract CasioStopwatchGraphView getStopwatchGraphView();

    public CasioStopwatchGraphData getStopwatchData() {
        return mCasioStopwatchGraphData;
    }

    /**
     * A target time of zero or less counts as no target.
     */
    public boolean hasTargetTime() {
        return 0 < mCasioStopwatchGraphData.getTargetTime();
    }

    /**
     * Gets whether the long digits is enabled or not.
     * @return whether the long digits is enabled
     */
    public boolean isLongDigitsEnabled() {
        return mIsLongDigitsEnabled;
    }

    /**
     * Sets displayType.
     * @param displayType the displayType
     */
    public void setDisplayType(CasioStopwatchGraphData.DisplayType displayType) {
        mDisplayType = displayType;
        // getStopwatchGraphView must already return a view when this runs.
        getStopwatchGraphView().setDisplayType(mDisplayType);
    }

    /**
     * Sets whether the long digits is enabled or not.
     * @param longDigitsEnabled  to signify that the long digits is enabled
     */
    public void setIsLongDigitsEnabled(boolean longDigitsEnabled) {
        // Only stored here; the graph view is not told.
        mIsLongDigitsEnabled = longDigitsEnabled;
    }

    public void setShowSplit(boolean boolShowSplit) {
        // NOP
    }

    public void setStopwatchData(CasioStopwatchGraphData casioStopwatchGraphData) {
        // The object is kept by reference, so later changes to it are seen here.
        mCasioStopwatchGraphData = casioStopwatchGraphData;
        getStopwatchGraphView().setStopwatchData(casioStopwatchGraphData);
    }


}
