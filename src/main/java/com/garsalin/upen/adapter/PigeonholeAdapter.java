/*
 * Lists notebooks for PigeonholeHolder rows in a RecyclerView backed by the adapter's own
 * ArrayList, and passes taps and long presses to an OnItemClickListener. The listener must be set
 * before any row is touched, since both handlers call it without a null check. addItem and
 * removeItem notify the RecyclerView. addList, clearAll and edits through the live list from
 * getmRecordList do not, so the caller refreshes the view after those.
 */
package com.garsalin.upen.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsalin.upen.R;
import com.garsalin.upen.holder.PigeonholeHolder;
import com.garsalin.upen.model.db.Notebook;

import java.util.ArrayList;
import java.util.List;

public class PigeonholeAdapter extends RecyclerView.Adapter<PigeonholeHolder> {
    private LayoutInflater layoutInflater;
    private Context context;
    private boolean first = false;
    private boolean state[] = null;
    private ArrayList<Notebook> mBookList;
    private OnItemClickListener onItemClickListener;

    public PigeonholeAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        mBookList = new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }

    public List<Notebook> getmRecordList() {
        return mBookList;
    }

    public void clearAll() {
        this.mBookList.clear();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Clears, then copies recordList in; the adapter never holds the caller's list. A null
     * argument throws after the clear.
     */
    public void addList(List<Notebook> recordList) {
        this.mBookList.clear();
        mBookList.addAll(recordList);
    }

    /**
     * Appends notebook, so position should be the old size, for example 5 when 5 notebooks were
     * listed.
     */
    public void addItem(Notebook notebook, int position) {
        this.mBookList.add(notebook);
        notifyItemInserted(position);
    }

    /**
     * position must be in 0..size-1, or ArrayList throws IndexOutOfBoundsException. Returns the
     * remaining count, so 6 leave 5.
     */
    public int removeItem(int position) {
        this.mBookList.remove(position);
        notifyItemRemoved(position);
        if (this.state != null) {
            this.state[position] = true;
        }
        return mBookList.size();
    }

    @Override
    public PigeonholeHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new PigeonholeHolder(layoutInflater.inflate(R.layout.pigeonhole_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final PigeonholeHolder holder, int position) {
        getItemViewType(position);
        // PigeonholeHolder fills the row from the notebook at this position.
        holder.bindViewHolder(mBookList.get(position), context);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The index is read at press time, so it matches the current list after earlier
                // removals.
                onItemClickListener.OnItemLongClick(holder.itemView, holder.getLayoutPosition());
                // Returning false leaves the press unconsumed, so the tap handler below also runs
                // on release.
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
        return mBookList.size();
    }

    public interface OnItemClickListener {
        void OnItemClick(View view, int position, Bundle bundle);
        void OnItemCloseClick(View view, int position, Bundle bundle);
        void OnItemLongClick(View view, int position);
    }
}
