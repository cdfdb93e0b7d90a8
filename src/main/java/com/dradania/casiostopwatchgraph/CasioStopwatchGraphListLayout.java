/*
 * Builds a screen with a lap graph above a lap list and keeps the two in step. Scrolling the graph
 * moves the list, and scrolling the list by touch moves the graph, both as a fraction from 0 to 1.
 * An internal enum records who started a list scroll, so moves the graph itself caused are not
 * sent back to it. Each row shows a lap or split time, a difference against the previous lap or
 * the target, and a marker for the fastest lap. When the space below the list is small, a touch
 * listener reports the list's drag direction to an outside listener. Setters refresh the rows and
 * headers whenever the data or display options change.
 */
package com.dradania.casiostopwatchgraph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dradania.casiostopwatchgraph.CasioStopwatchGraphData.DisplayType;

import java.util.Locale;

/**
 * StopwatchGraphビューを内包するレイアウト(ListView版).
 */
@SuppressWarnings("WeakerAccess")
public class CasioStopwatchGraphListLayout extends CasioStopwatchGraphLayoutBase {

    //region 定数定義
    private final static String TAG = CasioStopwatchGraphListLayout.class.getSimpleName();
    //endregion

    //region グローバル変数
    private CasioStopwatchGraphView mStopwatchGraphView;
    private ListView mStopwatchListView;
    private StopwatchListAdapter mStopwatchListAdapter;

    /**
     * Non-null only while the space below the list is shorter than the cannot-scroll margin;
     * onThisAndListSizeChanged creates or drops it, and the graph's scroll callback also drives
     * it.
     */
    private OnListScrollTouchListener mOnListScrollTouchListener = null;
    //endregion

    //region プロパティ系変数
    private boolean mShowSplit = false;

    /**
     * May stay null, in which case direction changes are only logged.
     */
    private IOnStopwatchListScrolledListener mOnStopwatchListScrolledListener = null;
    //endregion

    //region コンストラクタ
    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    public CasioStopwatchGraphListLayout(Context context) {
        // Each constructor calls initView right after super, so the child views exist before any
        // setter touches them.
        super(context);
        initView(context);
    }

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param attrs   属性セット
     */
    public CasioStopwatchGraphListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * コンストラクタ.
     *
     * @param context  コンテキスト
     * @param attrs    属性セット
     * @param defStyle デフォルトスタイル
     */
    public CasioStopwatchGraphListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
    //endregion

    //region 初期化系
    /**
     * 見た目の初期化処理.
     */
    private void initView(Context context) {
        // With splitting off, all pointers of one gesture go to the child that got the first
        // touch, so one gesture cannot drive the graph and the list at once.
        setMotionEventSplittingEnabled(false);

        // Inflated with a null root, so the layout params in the XML root are not used; the
        // MATCH_PARENT params passed to addView make it fill this layout instead.
        View view = LayoutInflater.from(context).inflate(R.layout.casio_stopwatch_graph_list, null);
        addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mStopwatchGraphView = (CasioStopwatchGraphView) view.findViewById(R.id.graph_view);

        final TextView[] scaleTextView = new TextView[] {
                (TextView) view.findViewById(R.id.text_scale_1),
                (TextView) view.findViewById(R.id.text_scale_2),
                (TextView) view.findViewById(R.id.text_scale_3),
                (TextView) view.findViewById(R.id.text_scale_4),
                (TextView) view.findViewById(R.id.text_scale_5),
                (TextView) view.findViewById(R.id.text_scale_6),
                (TextView) view.findViewById(R.id.text_scale_7)
        };
        final CasioHorizontalScrollBarView horizontalScrollBarView = (CasioHorizontalScrollBarView) view.findViewById(R.id.horizontal_scrollbar);
        final ImageView showAllImage = (ImageView) view.findViewById(R.id.image_show_all);

        mStopwatchListView = (ListView) view.findViewById(R.id.list_stopwatch);
        mStopwatchListAdapter = new StopwatchListAdapter();

        // The adapter is also the scroll listener, because it turns list scroll positions into
        // graph offsets and tracks who started the scroll.
        mStopwatchListView.setOnScrollListener(mStopwatchListAdapter);
        mStopwatchListView.setAdapter(mStopwatchListAdapter);
        mStopwatchListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mStopwatchListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mStopwatchListView.setOnItemClickListener(mStopwatchListAdapter);

        // The spacer under the list changes height as the list and this layout change size, so
        // each of its layout passes re-checks whether the touch listener is needed.
        findViewById(R.id.space_under).addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                onThisAndListSizeChanged();
            }
        });

        mStopwatchGraphView.setStopwatchGraphViewListener(new CasioStopwatchGraphView.ICasioStopwatchGraphViewListener() {
            @Override
            public void onScroll(float value, boolean scrollRight, boolean scrollList) {
                // value is the graph's scroll position as a fraction, passed to the scrollbar and,
                // when scrollList is set, turned into a list position by setScroll.
                horizontalScrollBarView.scroll(value);
                if (scrollList) {
                    mStopwatchListAdapter.setScroll(mStopwatchListView, value);
                }

                if (mOnListScrollTouchListener != null) {
                    // Reports the list as visible while the graph scrolls leftward; setVisible
                    // only notifies when that state flips.
                    mOnListScrollTouchListener.setVisible(!scrollRight);
                }

            }

            @Override
            public void onUpdateGraph() {
                horizontalScrollBarView.setVisibility(mStopwatchGraphView.isEnableScroll() ? View.VISIBLE : View.INVISIBLE);

                final long[] times = mStopwatchGraphView.getScaleTimes();

                // Bounded by both array lengths, so extra scale times or extra labels are ignored.
                for(int i = 0; i < scaleTextView.length && i < times.length; i++) {
                    final TextView textView = scaleTextView[i];
                    final long time = times[i];
                    final String text;
                    // A negative scale time hides its label; the label still gets the zero-time
                    // string so it keeps a normal text width while INVISIBLE still reserves its
                    // space.
                    if(time < 0) {
                        textView.setVisibility(View.INVISIBLE);
                        text = CasioStopwatchGraphUtils.getTimeString(0);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                        text = CasioStopwatchGraphUtils.getTimeString(time);
                    }
                    textView.setText(text);
                }

                //少し遅らせて目盛りのテキストを再設定する
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for(int i = 0; i < scaleTextView.length && i < scaleTextView.length; i++) {
                            final TextView textView = scaleTextView[i];
                            textView.setText(textView.getText());
                        }
                    }
                }, 10);
            }
        });

        // The icon follows the graph's current show-all state, and the click handler keeps the
        // same mapping after each toggle.
        showAllImage.setImageResource(mStopwatchGraphView.isShowAll() ? R.drawable.qx_md1_sw_btn_zoom : R.drawable.qx_md1_sw_btn_all);
        showAllImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean showAll = !mStopwatchGraphView.isShowAll();
                mStopwatchGraphView.setShowAll(showAll);
                showAllImage.setImageResource(showAll ? R.drawable.qx_md1_sw_btn_zoom : R.drawable.qx_md1_sw_btn_all);
            }
        });

    }
    //endregion

    //region プライベート系
    /**
     * ストップウォッチリストの表示制限にかかるタッチリスナーの有効化・無効化処理.
     */
    private void onThisAndListSizeChanged() {
        // Example: if the spacer is 20 px tall and the margin dimension is 48 px, a listener is
        // installed, and an existing one is kept so its visible state and pointer tracking
        // survive; otherwise passing null removes it from the list.
        if (findViewById(R.id.space_under).getHeight() < getResources().getDimensionPixelSize(R.dimen.sw_graph_list_cannot_scroll_margin)) {
            if (mOnListScrollTouchListener == null) {
                mOnListScrollTouchListener = new OnListScrollTouchListener();
            }
        } else {
            mOnListScrollTouchListener = null;
        }
        mStopwatchListView.setOnTouchListener(mOnListScrollTouchListener);
    }

    /**
     * リストのスクロール時のイベントリスナへの通知処理.
     *
     * @param visible 表示中か否か
     */
    private void notifyOnStopwatchListScrolled(boolean visible) {
        // Callers pass visible = true when the finger moved down the list or the graph scrolled
        // left.
        Log.d(TAG, "notifyOnStopwatchListScrolled() scrollToUp=" + visible);
        if (mOnStopwatchListScrolledListener != null) {
            mOnStopwatchListScrolledListener.onListScrolled(visible);
        }
    }
    //endregion

    //region 内部クラス
    private enum ScrollState {

        /**
         * IDLE means no list scroll is running, SCROLL_FROM_LIST a scroll the user drives by
         * touch, and SCROLL_FROM_OTHER a fling that began straight from idle with no touch scroll
         * before it.
         */
        IDLE, SCROLL_FROM_LIST, SCROLL_FROM_OTHER
    }

    /**
     * Watches vertical drags on the list without consuming them, and turns the drag direction into
     * a visible flag that is reported only when it changes.
     */
    private final class OnListScrollTouchListener implements View.OnTouchListener {

        //region 定数定義
        private static final float SAMPLING = 5.0f;
        //endregion

        //region プロパティ系変数
        private boolean mVisible = true;
        //endregion

        //region グローバル変数
        private int mActivePointerId = -1;
        /**
         * Y of the last sample that counted; moves of 5 px or less are not stored, so slow drags
         * add up until they pass the threshold.
         */
        private float mBeforeY = 0;
        //endregion

        //region イベントリスナ系
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking strips the pointer index bits so multi-touch actions match the plain
            // constants.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mActivePointerId = event.getPointerId(0);
                    mBeforeY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Direction is only judged while the adapter reports a scroll in progress, so
                    // a touch that does not move the list changes nothing.
                    if (!mStopwatchListAdapter.isScrolling()) {
                        break;
                    }
                    boolean isValid = true;
                    int pointerIndex = event.findPointerIndex(mActivePointerId);
                    // The tracked pointer is gone from this event, so pointer 0 takes over; its
                    // first Y is only stored, not compared, since it is unrelated to the old
                    // pointer's Y.
                    if (pointerIndex == -1) {
                        mActivePointerId = event.getPointerId(0);
                        pointerIndex = 0;
                        isValid = false;
                    }
                    final float eventY = event.getY(pointerIndex);
                    if (isValid) {
                        // Example: mBeforeY 100 and eventY 103 differ by 3, so nothing changes and
                        // 100 stays the reference; at eventY 106 the gap is 6, the finger moved
                        // down, setVisible(true) runs and 106 becomes the reference.
                        if (Math.abs(mBeforeY - eventY) > SAMPLING) {
                            setVisible(eventY > mBeforeY);
                        } else {
                            break;
                        }
                    }
                    mBeforeY = eventY;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // If the tracked pointer is no longer found, pointer 0 becomes the tracked one
                    // so later moves still have a valid index.
                    if (event.findPointerIndex(mActivePointerId) == -1) {
                        mActivePointerId = event.getPointerId(0);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mActivePointerId = -1;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A newly pressed finger becomes the tracked pointer, and its Y resets the
                    // reference so the jump between fingers does not count as a drag.
                    pointerIndex = event.getActionIndex();
                    mActivePointerId = event.getPointerId(pointerIndex);
                    mBeforeY = event.getY(pointerIndex);
            }

            // Returning false leaves the event to the ListView, so scrolling and item clicks work
            // as usual.
            return false;
        }
        //endregion

        //region 公開系
        /**
         * 可視性の設定.
         *
         * @param visible 可視性
         */
        public void setVisible(boolean visible) {
            // Repeated calls with the same value do nothing, so the outside listener hears only
            // direction changes.
            if (mVisible == visible) {
                return;
            }

            mVisible = visible;
            notifyOnStopwatchListScrolled(visible);
        }
        //endregion
    }

    /**
     * ストップウォッチ一覧表用アダプタ.
     */
    private class StopwatchListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

        //region グローバル変数
        protected int mSelectedPosition = -1;
        //endregion

        //region システムリソース系・キャッシュ系
        protected final LayoutInflater mInflater;
        /**
         * mSelectedPosition is -1 when no row is selected; the adapter sets it on a click and
         * updateStopwatchData clears it.
         */
        protected final Resources mResources;
        //endregion

        //region その他プロパティ系変数
        /** リストビューの区切りの高さ. */
        private final int mDividerHeight;
        /** リストビューのアイテムの高さ. */
        private final int mItemHeight;
        //endregion

        //region スクロール用
        private ScrollState mScrollState = ScrollState.IDLE;
        //endregion

        //region コンストラクタ
        /**
         * コンストラクタ.
         */
        public StopwatchListAdapter() {
            mInflater = LayoutInflater.from(getContext());
            mResources = getResources();
            // Always 0 here, so the divider margin terms in setScroll and onScroll come out as 0.
            mDividerHeight = 0;
            // Row pitch is the list margin plus the item height; getView uses half of it to shift
            // the difference text.
            mItemHeight = mResources.getDimensionPixelSize(R.dimen.sw_graph_list_margin) + mResources.getDimensionPixelOffset(R.dimen.sw_graph_list_item_height);

            // Starts with no row selected and asks any attached list to redraw.
            updateStopwatchData();
        }
        //endregion

        //region View生成系
        @Override
        public int getCount() {
            // One row per lap in the current stopwatch data.
            return getStopwatchData().getLapSize();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.casio_stopwatch_list_item, null);
            } else {
                view = convertView;
            }

            final View topDividerView = view.findViewById(R.id.view_top_divider);
            final TextView lapNumTextView = (TextView) view.findViewById(R.id.text_lap_num);
            final TextView timePrefix00TextView = (TextView) view.findViewById(R.id.text_time_prefix_00);
            final TextView timeTextView = (TextView) view.findViewById(R.id.text_time);
            final ImageView fastestImageView = (ImageView) view.findViewById(R.id.image_fastest_icon);
            final TextView diffTextview = (TextView) view.findViewById(R.id.text_diff);

            final CasioStopwatchGraphData stopwatchData = getStopwatchData();
            final DisplayType displayType = getDisplayType();

            // Lap numbers are 1-based, so position 0 is shown as 001 by the format below.
            final int lapNum = position + 1;
            // The main time is the split or the lap time, but the difference below is always
            // computed from lap times.
            final long lapTime = mShowSplit ? stopwatchData.getSplitTime(position) : stopwatchData.getLapTime(position);

            final long displayTime;

            // In fastest-lap mode the difference is this lap minus the previous one; example: laps
            // of 62.0 and 60.5 give -1.5 on row 1, and row 0 has no previous lap so its value is 0
            // and its text is hidden below.
            if (displayType == DisplayType.FASTEST_LAP) {
                if (position == 0) {
                    displayTime = 0;
                } else {
                    displayTime = stopwatchData.getLapTime(position) - stopwatchData.getLapTime(position - 1);
                }
            } else {
                // In every other mode the difference is this lap minus the target time from the
                // data.
                displayTime = stopwatchData.getLapTime(position) - stopwatchData.getTargetTime();
            }

            final boolean highlight = stopwatchData.isHighlight(position, displayType);

            // Compared by exact value, so laps tied with the fastest time each get the fastest
            // colour and icon.
            final boolean fastestFlag = stopwatchData.getLapTime(position) == stopwatchData.getFastestLapTime();
            final boolean selectedFlag = position == mSelectedPosition;
            view.setBackgroundColor(ContextCompat.getColor(getContext(), selectedFlag ? R.color.sw_graph_list_item_background_selected : R.color.sw_graph_list_item_background));
            // The top divider takes the selected colour only in fastest-lap mode, where the
            // shifted difference text sits on it.
            topDividerView.setBackgroundColor(ContextCompat.getColor(getContext(), selectedFlag && displayType == DisplayType.FASTEST_LAP ? R.color.sw_graph_list_background_selected : R.color.sw_graph_list_background));

            // Locale.US keeps ASCII digits for any device locale; numbers past 999 simply print
            // with more digits.
            lapNumTextView.setText(String.format(Locale.US, "%03d", lapNum));
            lapNumTextView.setTextColor(ContextCompat.getColor(getContext(), selectedFlag ? R.color.sw_graph_list_item_text_selected : R.color.sw_graph_list_item_text_white));
            lapNumTextView.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_medium), Typeface.NORMAL));

            // With long digits on in lap mode the prefix is INVISIBLE and still takes space to
            // keep the column width; otherwise it is GONE, and in split mode the long-digit form
            // is passed to getTimeSpanned instead.
            if (isLongDigitsEnabled() && !mShowSplit) {
                timePrefix00TextView.setVisibility(View.INVISIBLE);
            } else {
                timePrefix00TextView.setVisibility(View.GONE);
            }
            timeTextView.setText(CasioStopwatchGraphUtils.getTimeSpanned(getContext(), lapTime, isLongDigitsEnabled() && mShowSplit));

            // Time colour priority is fastest, then highlight, then selected, then the default.
            if (fastestFlag) {
                timeTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_fastest));
                timeTextView.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
            } else if (highlight) {
                timeTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_highlight));
                timeTextView.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
            } else if (selectedFlag) {
                timeTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_selected));
                timeTextView.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
            } else {
                timeTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_time_white));
                timeTextView.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
            }
            fastestImageView.setVisibility(fastestFlag ? View.VISIBLE : View.GONE);

            // In fastest-lap mode the difference moves up by half the row pitch, to the border
            // with the previous row it is compared against; integer division drops an odd pixel.
            diffTextview.setTranslationY(displayType == DisplayType.FASTEST_LAP ? mItemHeight / 2 * -1 : 0);

            // Row 0 keeps its space but shows no difference in fastest-lap mode, as it has no
            // previous lap.
            if (displayType == DisplayType.FASTEST_LAP && position == 0) {
                diffTextview.setVisibility(View.INVISIBLE);
            } else {
                diffTextview.setVisibility(View.VISIBLE);
                diffTextview.setText(CasioStopwatchGraphUtils.getDiffString(displayTime));

                // The difference uses another priority than the time: selected first, then
                // fastest, then highlight, then the default.
                if (selectedFlag) {
                    diffTextview.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_selected));
                    diffTextview.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
                } else if (fastestFlag) {
                    diffTextview.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_fastest));
                    diffTextview.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
                } else if (highlight) {
                    diffTextview.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_highlight));
                    diffTextview.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
                } else {
                    diffTextview.setTextColor(ContextCompat.getColor(getContext(), R.color.sw_graph_list_item_text_white));
                    diffTextview.setTypeface(Typeface.create(mResources.getString(R.string.sw_graph_font_normal), Typeface.NORMAL));
                }

                diffTextview.setBackgroundResource(selectedFlag ? R.drawable.qx_md1_diff_base_blue : R.drawable.qx_md1_diff_base);
            }

            return view;
        }
        //endregion

        //region 公開系
        /**
         * ストップウォッチデータを反映.
         */
        public void updateStopwatchData() {
            // New data may hold fewer laps, so the old selection is cleared before the rows
            // redraw.
            mSelectedPosition = -1;
            notifyDataSetChanged();
        }

        /**
         * スクロール中か否か.
         *
         * @return スクロール中ならtrue、そうでなければfalse
         */
        public boolean isScrolling() {
            // Any state but IDLE counts, including scrolls the graph started.
            return mScrollState != ScrollState.IDLE;
        }

        /**
         * Turns a graph fraction into a list position. Example: rows 100 px, 10 laps, list 350 px:
         * scrollable height 650, offset 0.5 gives 325; the loop stops at scrolled 400 on position
         * 4, so row 4 is placed 75 px from the top, which leaves row 3 starting at -25, i.e. 325
         * px scrolled. A list with no child views goes back to position 0.
         */
        public void setScroll(AbsListView view, float offset) {
            int position = 0;
            int offsetFromTop = 0;

            if (1 <= view.getChildCount()) {
                final int listItemHeight = view.getChildAt(0).getHeight();
                final int viewHeight = view.getHeight();
                final int margin = viewHeight / listItemHeight * mDividerHeight;
                final int effectiveViewHeight = viewHeight - margin;
                final int sizeOfDisplay = Math.round((listItemHeight * getCount() - effectiveViewHeight) * offset);

                // 表示位置を超えるまでアイテムの高さ単位で進める
                int scrolled = 0;
                while (scrolled < sizeOfDisplay) {
                    scrolled += listItemHeight;
                    position++;
                }
                offsetFromTop = scrolled - sizeOfDisplay;
            }

            // Duration 0 makes the jump immediate, so the list follows the graph frame by frame.
            view.smoothScrollToPositionFromTop(position, offsetFromTop, 0);
        }
        //endregion

        //region イベントリスナ系
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Reverses setScroll: pixels scrolled over pixels that can be scrolled. Example: first
            // visible row 3 with top at -25 and rows of 100 px gives 325, and 325 / 650 = 0.5. If
            // all rows fit, value stays 0; it is clamped to 0..1.
            float value = 0;
            final int childCount = view.getChildCount();
            if (1 <= childCount) {
                final int margin = mDividerHeight * (visibleItemCount - 1);
                final int viewHeight = view.getHeight() - margin;
                final int listItemHeight = view.getChildAt(0).getHeight();
                final int sizeOfList = listItemHeight * getCount();
                final int sizeOfDisplay = -1 * view.getChildAt(0).getTop() + listItemHeight * firstVisibleItem;
                final int sizeOfScrollable = sizeOfList - viewHeight;
                value = sizeOfScrollable > 0 ? sizeOfDisplay / (float) sizeOfScrollable : 0;
                value = Math.min(Math.max(0, value), 1);
            }

            // Only touch-driven scrolls are pushed to the graph, so scrolls caused by setScroll
            // are not sent back and cannot loop.
            if (mScrollState == ScrollState.SCROLL_FROM_LIST) {
                mStopwatchGraphView.setScroll(value);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A fling that follows a touch scroll stays SCROLL_FROM_LIST, since that branch only
            // needs the state to already be IDLE to pick SCROLL_FROM_OTHER.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mScrollState = ScrollState.IDLE;
            } else if (mScrollState == ScrollState.IDLE && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mScrollState = ScrollState.SCROLL_FROM_OTHER;
            } else {
                mScrollState = ScrollState.SCROLL_FROM_LIST;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Redraws all rows so the old selection loses its colours, then selects the 1-based
            // lap number in the graph.
            mSelectedPosition = position;

            notifyDataSetChanged();

            mStopwatchGraphView.setSelectLap(position + 1);
        }
        //endregion
    }
    //endregion

    //region getter・setter・プロパティ
    @Override
    public CasioStopwatchGraphView getStopwatchGraphView() {
        return mStopwatchGraphView;
    }

    /**
     * 長い桁数表示の有効・無効を設定.
     */
    @Override
    public void setIsLongDigitsEnabled(boolean isLongDigitsEnabled) {
        super.setIsLongDigitsEnabled(isLongDigitsEnabled);
        // Row content depends on this flag, so visible rows are rebuilt.
        mStopwatchListAdapter.notifyDataSetChanged();
    }

    /**
     * 表示タイプを設定.
     *
     * @param displayType 表示タイプ
     */
    @Override
    public void setDisplayType(DisplayType displayType) {
        super.setDisplayType(displayType);
        mStopwatchListAdapter.notifyDataSetChanged();
        // The show-all button is hidden but keeps its space when the display type is OFF.
        findViewById(R.id.image_show_all).setVisibility(displayType == DisplayType.OFF ? View.INVISIBLE : View.VISIBLE);

        final TextView diffText = (TextView) findViewById(R.id.text_list_title_diff);
        // The difference column header follows the two ways getView computes differences: previous
        // lap in fastest-lap mode, target otherwise.
        diffText.setText(displayType == DisplayType.FASTEST_LAP ? R.string.sw_graph_list_title_diff_previous : R.string.sw_graph_list_title_diff_target);
    }

    /**
     * 通過タイムを表示するか否か.
     *
     * @param showSplit 通過タイムを表示するか否か
     */
    @Override
    public void setShowSplit(boolean showSplit) {
        // Read by getView, so the rows are refreshed right after it changes and the time header is
        // switched to match.
        mShowSplit = showSplit;
        mStopwatchListAdapter.notifyDataSetChanged();

        final TextView timeText = (TextView) findViewById(R.id.text_list_title_time);
        timeText.setText(showSplit ? R.string.sw_graph_list_title_split_time : R.string.sw_graph_list_title_lap_time);
    }

    /**
     * ストップウォッチデータの設定.
     *
     * @param stopwatchData ストップウォッチデータ
     */
    @Override
    public void setStopwatchData(CasioStopwatchGraphData stopwatchData) {
        super.setStopwatchData(stopwatchData);
        // Goes through updateStopwatchData rather than a plain refresh so a selection from the old
        // data is cleared.
        mStopwatchListAdapter.updateStopwatchData();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A size change of this layout can change the spacer height, so the touch listener check
        // runs again.
        onThisAndListSizeChanged();
    }

    public void setOnStopwatchListScrolledListener(IOnStopwatchListScrolledListener onStopwatchListScrolledListener) {
        // Passing null stops direction reports.
        this.mOnStopwatchListScrolledListener = onStopwatchListScrolledListener;
    }
    //endregion

    //region インタフェース
    public interface IOnStopwatchListScrolledListener {
        /**
         * visible is true when the finger moved down the list or the graph scrolled left, false
         * for the opposite way.
         */
        void onListScrolled(boolean visible);
    }
    //endregion

}
