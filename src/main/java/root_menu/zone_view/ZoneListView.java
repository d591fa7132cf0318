/*
 * The list registers itself as its own scroll listener and passes each event on to whatever
 * listener a caller set. setAdapter takes the header view out of the row it came in, and a new
 * layout pass follows. onMeasure and onLayout then size the header and place it at the top. After
 * each layout and each scroll, configureHeaderView asks the adapter for the state at the first
 * visible position and moves, fades or hides the header. dispatchDraw paints the header over the
 * rows because it is never added as a real child.
 */
package root_menu.zone_view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the current section's header pinned at its top, as ZoneAdapter
 * describes it: the header view comes from getHeaderView, its state from getPinnedHeaderState
 * and its text from configurePinnedHeader. The next section's header pushes it up.
 */
public class ZoneListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Null whenever the adapter set is not a ZoneAdapter, and then no header is shown.
     */
    private ZoneAdapter mAdapter;
    private View mHeaderView;
    /**
     * Written by configureHeaderView and setAdapter, read by dispatchDraw.
     */
    private boolean mHeaderViewVisible;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;
    /**
     * The caller's listener; the list's own listener slot always holds this view.
     */
    private OnScrollListener mOnScrollListener;

    public ZoneListView(Context context) {
        super(context);
        // The override below only stores a caller's listener, so registering this view has to go
        // through super.
        super.setOnScrollListener(this);
    }

    public ZoneListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Keeps the pinned-header updates running even when a caller sets a listener; the caller
        // still gets every callback through onScroll and onScrollStateChanged.
        mOnScrollListener = l;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof ZoneAdapter) {
            mAdapter = (ZoneAdapter) adapter;
            // Fetched once per adapter; the same view is reused and filled for every section.
            mHeaderView = mAdapter.getHeaderView();
            // The header comes inside a freshly inflated row; it is drawn here on its own.
            if (mHeaderView.getParent() != null) {
                ((ViewGroup) mHeaderView.getParent()).removeView(mHeaderView);
            }
            mHeaderView.setVisibility(View.VISIBLE);
            // measureChild reads the header's layout params, so a header without any gets full
            // width and wrap-content height.
            if (mHeaderView.getLayoutParams() == null) {
                mHeaderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else {
            mAdapter = null;
            mHeaderView = null;
        }
        // Hidden until the first configureHeaderView call after layout decides its state.
        mHeaderViewVisible = false;
        // Forces onMeasure and onLayout, so the new header gets a size before it is drawn.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // Measured against the list's own specs, so a match-parent header is as wide as the
            // list.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            // Always laid at the top first; configureHeaderView may then shift it upward.
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * position is the list position of the first visible row, counting the list's header views.
     */
    public void configureHeaderView(int position) {
        // Nothing to pin when the adapter is not a ZoneAdapter.
        if (mHeaderView == null || mAdapter == null) {
            return;
        }
        // A state outside these three cases leaves visibility and position as they were, but the
        // view is still invalidated.
        switch (mAdapter.getPinnedHeaderState(position)) {
            case ZoneAdapter.PINNED_HEADER_GONE:
                mHeaderViewVisible = false;
                break;
            case ZoneAdapter.PINNED_HEADER_VISIBLE:
                mAdapter.configurePinnedHeader(mHeaderView, position, 255);
                // Lays out only when the header has moved, so scrolling inside a section does no
                // layout work.
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mHeaderViewVisible = true;
                break;
            case ZoneAdapter.PINNED_HEADER_PUSHED_UP:
                // The first visible row, whose bottom edge pushes the header out of view.
                View firstView = getChildAt(0);
                if (firstView == null) {
                    // With no rows yet, the header keeps its last visibility and position.
                    break;
                }
                int bottom = firstView.getBottom();
                int y;
                int alpha;
                // Example with header height 40: row bottom 25 gives y = -15 and alpha 255*25/40 =
                // 159 after integer division, and bottom 0 gives y = -40 and alpha 0. A bottom of
                // 40 or more keeps the header at 0, fully opaque.
                if (bottom < mHeaderViewHeight) {
                    y = bottom - mHeaderViewHeight;
                    alpha = 255 * (mHeaderViewHeight + y) / mHeaderViewHeight;
                } else {
                    y = 0;
                    alpha = 255;
                }
                mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
                if (mHeaderView.getTop() != y) {
                    mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                }
                mHeaderViewVisible = true;
                break;
        }
        // Redraws so that dispatchDraw shows the new state even when no layout happened.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            // Drawn after the rows so that it covers them.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Updates the header before the caller's listener sees the scroll.
        configureHeaderView(firstVisibleItem);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only forwarded; a change of scroll state does not affect the header.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }
}
