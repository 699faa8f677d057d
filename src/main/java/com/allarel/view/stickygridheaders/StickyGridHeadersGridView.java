package com.allarel.view.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * GridView that groups its items into sections, each starting on a new row under a full-width
 * header. Sections come from the adapter: a StickyGridHeadersBaseAdapter gives them by count, a
 * StickyGridHeadersSimpleAdapter by header id (consecutive positions with the same id form one
 * section). Any other adapter is shown as a plain grid.
 *
 * The grid is given a wrapping adapter: a header row is one header cell, whose header view is
 * drawn across the whole row, followed by empty cells; a section's last row is completed with
 * empty cells. Items keep their own positions in the wrapped adapter, so the item views and their
 * click handling are the wrapped adapter's own, and item clicks report those positions.
 */
public class StickyGridHeadersGridView extends GridView {

    /** Set by setNumColumns, which GridView's constructor already calls. */
    private int requestedNumColumns;
    private int measuredGridWidth;
    private HeadersAdapter headersAdapter;

    public StickyGridHeadersGridView(Context context) {
        super(context);
        setClipChildren(false);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headersAdapter != null) {
            headersAdapter.release();
            headersAdapter = null;
        }
        if (adapter instanceof StickyGridHeadersBaseAdapter || adapter instanceof StickyGridHeadersSimpleAdapter) {
            headersAdapter = new HeadersAdapter(adapter, columnsFor(measuredGridWidth));
            super.setAdapter(headersAdapter);
        } else {
            super.setAdapter(adapter);
        }
    }

    /**
     * Reports an item's position in the wrapped adapter, not the grid cell's, which counts header
     * and empty cells as well. Only item cells are enabled, so only they are clicked.
     */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, headersAdapter != null ? headersAdapter.indexes[position] : position, id);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        if (headersAdapter != null) {
            headersAdapter.attach();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (headersAdapter != null) {
            headersAdapter.release();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        requestedNumColumns = numColumns;
        if (headersAdapter != null) {
            headersAdapter.setNumColumns(columnsFor(measuredGridWidth));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            measuredGridWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        // The section layout depends on the column count, so it is settled before the grid
        // measures its cells.
        if (headersAdapter != null) {
            headersAdapter.setNumColumns(columnsFor(measuredGridWidth));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The column count GridView will use at this width (its own rule for auto_fit).
     */
    private int columnsFor(int width) {
        if (requestedNumColumns != AUTO_FIT) {
            return Math.max(1, requestedNumColumns);
        }
        int columnWidth = getRequestedColumnWidth();
        if (width <= 0 || columnWidth <= 0) {
            return width <= 0 ? 1 : 2;
        }
        int spacing = getRequestedHorizontalSpacing();
        int available = width - getPaddingLeft() - getPaddingRight();
        return Math.max(1, (available + spacing) / (columnWidth + spacing));
    }

    /**
     * Width a header is drawn at: the grid's inner width.
     */
    private int headerWidth() {
        int width = getWidth() > 0 ? getWidth() : measuredGridWidth;
        return Math.max(0, width - getPaddingLeft() - getPaddingRight());
    }

    /**
     * First cell of a header row. It takes one column in the grid but lays its header view out
     * across the grid's full inner width, drawing over the empty cells that follow it.
     */
    private class HeaderCell extends FrameLayout {

        private View header;

        HeaderCell(Context context) {
            super(context);
            setClipChildren(false);
        }

        View getHeader() {
            return header;
        }

        void setHeader(View view) {
            if (view != header) {
                removeAllViews();
                header = view;
                if (view != null) {
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    addView(view);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int cellWidth = MeasureSpec.getSize(widthMeasureSpec);
            if (header == null) {
                setMeasuredDimension(cellWidth, 0);
                return;
            }
            int width = Math.max(cellWidth, headerWidth());
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            setMeasuredDimension(cellWidth, header.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (header != null) {
                header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            }
        }
    }

    /**
     * Empty cell completing a row. It is as tall as the cell before it in the same row, because
     * GridView spaces rows by the height of a row's last cell.
     */
    private static class FillerCell extends View {

        FillerCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            if (getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) getParent();
                int index = parent.indexOfChild(this);
                // A filler never starts a row, so the child before it is in the same row and has
                // already been measured.
                if (index > 0) {
                    height = parent.getChildAt(index - 1).getMeasuredHeight();
                }
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    /**
     * The adapter the grid is given: maps its positions to headers, fillers and the wrapped
     * adapter's items, and follows the wrapped adapter's changes.
     */
    private class HeadersAdapter extends BaseAdapter {

        private static final int KIND_ITEM = 0;
        private static final int KIND_HEADER = 1;
        private static final int KIND_FILLER = 2;

        private final ListAdapter delegate;
        private int numColumns;
        /** Per section: position of its first item in the wrapped adapter, and its item count. */
        private int[] sectionFirst = new int[0];
        private int[] sectionCount = new int[0];
        /** Per grid position: what it shows, and the item position or section index. */
        private int[] kinds = new int[0];
        private int[] indexes = new int[0];
        private boolean registered;

        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                rebuild();
                notifyDataSetInvalidated();
            }
        };

        HeadersAdapter(ListAdapter delegate, int numColumns) {
            this.delegate = delegate;
            this.numColumns = numColumns;
            delegate.registerDataSetObserver(observer);
            registered = true;
            rebuild();
        }

        void attach() {
            if (!registered) {
                delegate.registerDataSetObserver(observer);
                registered = true;
                rebuild();
                notifyDataSetChanged();
            }
        }

        void release() {
            if (registered) {
                delegate.unregisterDataSetObserver(observer);
                registered = false;
            }
        }

        void setNumColumns(int columns) {
            if (columns != numColumns) {
                numColumns = columns;
                rebuild();
                notifyDataSetChanged();
            }
        }

        private void rebuild() {
            int itemCount = delegate.getCount();
            if (delegate instanceof StickyGridHeadersBaseAdapter) {
                StickyGridHeadersBaseAdapter base = (StickyGridHeadersBaseAdapter) delegate;
                int headers = base.getNumHeaders();
                sectionFirst = new int[headers];
                sectionCount = new int[headers];
                int first = 0;
                for (int i = 0; i < headers; i++) {
                    sectionFirst[i] = first;
                    sectionCount[i] = base.getCountForHeader(i);
                    first += sectionCount[i];
                }
            } else {
                StickyGridHeadersSimpleAdapter simple = (StickyGridHeadersSimpleAdapter) delegate;
                int[] firsts = new int[itemCount];
                int[] counts = new int[itemCount];
                int headers = 0;
                long lastId = 0;
                for (int position = 0; position < itemCount; position++) {
                    long id = simple.getHeaderId(position);
                    if (headers == 0 || id != lastId) {
                        firsts[headers] = position;
                        headers++;
                        lastId = id;
                    }
                    counts[headers - 1]++;
                }
                sectionFirst = new int[headers];
                sectionCount = new int[headers];
                System.arraycopy(firsts, 0, sectionFirst, 0, headers);
                System.arraycopy(counts, 0, sectionCount, 0, headers);
            }

            int total = 0;
            for (int i = 0; i < sectionCount.length; i++) {
                total += numColumns + rowCells(sectionCount[i]);
            }
            kinds = new int[total];
            indexes = new int[total];
            int position = 0;
            for (int i = 0; i < sectionCount.length; i++) {
                kinds[position] = KIND_HEADER;
                indexes[position] = i;
                position++;
                for (int c = 1; c < numColumns; c++) {
                    kinds[position] = KIND_FILLER;
                    indexes[position] = i;
                    position++;
                }
                int cells = rowCells(sectionCount[i]);
                for (int c = 0; c < cells; c++) {
                    if (c < sectionCount[i]) {
                        kinds[position] = KIND_ITEM;
                        indexes[position] = sectionFirst[i] + c;
                    } else {
                        kinds[position] = KIND_FILLER;
                        indexes[position] = i;
                    }
                    position++;
                }
            }
        }

        /**
         * Cells taken by count items: whole rows.
         */
        private int rowCells(int count) {
            return (count + numColumns - 1) / numColumns * numColumns;
        }

        @Override
        public int getCount() {
            return kinds.length;
        }

        @Override
        public Object getItem(int position) {
            return kinds[position] == KIND_ITEM ? delegate.getItem(indexes[position]) : null;
        }

        @Override
        public long getItemId(int position) {
            return kinds[position] == KIND_ITEM ? delegate.getItemId(indexes[position]) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return kinds[position] == KIND_ITEM && delegate.isEnabled(indexes[position]);
        }

        @Override
        public int getViewTypeCount() {
            return delegate.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            switch (kinds[position]) {
                case KIND_HEADER:
                    return delegate.getViewTypeCount();
                case KIND_FILLER:
                    return delegate.getViewTypeCount() + 1;
                default:
                    return delegate.getItemViewType(indexes[position]);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (kinds[position]) {
                case KIND_HEADER: {
                    HeaderCell cell = convertView instanceof HeaderCell
                            ? (HeaderCell) convertView : new HeaderCell(parent.getContext());
                    cell.setHeader(headerView(indexes[position], cell.getHeader(), cell));
                    return cell;
                }
                case KIND_FILLER:
                    return convertView instanceof FillerCell ? convertView : new FillerCell(parent.getContext());
                default:
                    return delegate.getView(indexes[position], convertView, parent);
            }
        }

        private View headerView(int section, View convertView, ViewGroup parent) {
            if (delegate instanceof StickyGridHeadersBaseAdapter) {
                return ((StickyGridHeadersBaseAdapter) delegate).getHeaderView(section, convertView, parent);
            }
            return ((StickyGridHeadersSimpleAdapter) delegate).getHeaderView(sectionFirst[section], convertView, parent);
        }
    }
}
