// Stand-in for the XRecyclerView library's BaseRecyclerAdapter: an adapter over the caller's own
// list (the same reference, so the caller changes it and then notifies), one row layout per item,
// the item click (and long click) listeners set on every row, and convert() to fill a row.
package com.jcodecraeer.xrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerHolder> {

    private final List<T> data;
    private final int layoutRes;
    private final View.OnClickListener itemClick;
    private final View.OnLongClickListener itemLongClick;

    public BaseRecyclerAdapter(List<T> data, int layoutRes, View.OnClickListener itemClick,
                               View.OnLongClickListener itemLongClick) {
        this.data = data;
        this.layoutRes = layoutRes;
        this.itemClick = itemClick;
        this.itemLongClick = itemLongClick;
    }

    public abstract void convert(BaseRecyclerHolder holder, T item);

    @Override
    public BaseRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        if (itemClick != null) {
            view.setOnClickListener(itemClick);
        }
        if (itemLongClick != null) {
            view.setOnLongClickListener(itemLongClick);
        }
        return new BaseRecyclerHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseRecyclerHolder holder, int position) {
        convert(holder, data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
