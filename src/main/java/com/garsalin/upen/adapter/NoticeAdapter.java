/*
 * Lists notices in a RecyclerView from the adapter's own ArrayList, binding each row through
 * NoticeHolder and passing taps and long presses to an OnItemClickListener. The list starts empty
 * and is filled by addList or addItem. Only addItem and removeItem notify the RecyclerView, so
 * callers must refresh the view after addList, after clearAll, and after any edit made through the
 * list that getmRecordList returns.
 */
package com.garsalin.upen.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsalin.upen.R;
import com.garsalin.upen.holder.NoticeHolder;
import com.garsalin.upen.model.json.Notice;

import java.util.ArrayList;
import java.util.List;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeHolder> {
    private LayoutInflater layoutInflater;
    private Context context;
    private boolean first = false;
    private boolean state[] = null;
    private ArrayList<Notice> mNoticeList;
    private OnItemClickListener onItemClickListener;

    public NoticeAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        mNoticeList = new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }

    public List<Notice> getmRecordList() {
        return mNoticeList;
    }

    public void clearAll() {
        this.mNoticeList.clear();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Replaces the contents by copying; the caller's list is not kept. A null argument throws only
     * after the existing notices have been cleared.
     */
    public void addList(List<Notice> recordList) {
        this.mNoticeList.clear();
        mNoticeList.addAll(recordList);
    }

    /**
     * Appends at the end, so the position given should be the index the notice lands at, which is
     * the old size: 3 for a list of 3.
     */
    public void addItem(Notice notice, int position) {
        this.mNoticeList.add(notice);
        notifyItemInserted(position);
    }

    /**
     * position must be in 0..size-1, or ArrayList throws IndexOutOfBoundsException. Returns the count
     * left, so 3 notices leave 2.
     */
    public int removeItem(int position) {
        this.mNoticeList.remove(position);
        notifyItemRemoved(position);
        if (this.state != null) {
            this.state[position] = true;
        }
        return mNoticeList.size();
    }

    @Override
    public NoticeHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new NoticeHolder(layoutInflater.inflate(R.layout.message_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final NoticeHolder holder, int position) {
        getItemViewType(position);
        // NoticeHolder fills the row from the notice at this position.
        holder.bindViewHolder(mNoticeList.get(position), context);
        // onItemClickListener must be set before rows can be touched.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // getLayoutPosition gives the row's current index at press time, which removeItem
                // may have shifted since binding.
                onItemClickListener.OnItemLongClick(holder.itemView, holder.getLayoutPosition());
                // With false returned the long press is not consumed, so releasing it also runs
                // OnItemClick.
                return false;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.OnItemClick(holder.itemView, holder.getLayoutPosition(), null);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mNoticeList.size();
    }

    public interface OnItemClickListener {
        void OnItemClick(View view, int position, Bundle bundle);
        void OnItemCloseClick(View view, int position, Bundle bundle);
        void OnItemLongClick(View view, int position);
    }
}
