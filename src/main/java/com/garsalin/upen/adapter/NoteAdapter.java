/*
 * Backs a RecyclerView of notes with the adapter's own ArrayList, binds each row through
 * NoteHolder and passes taps and long presses to an OnItemClickListener. addItem and removeItem
 * notify the RecyclerView themselves. addList and clearAll change the list without notifying, so
 * callers must refresh the view afterwards. getmRecordList hands out the live list, so edits made
 * through it are not notified either.
 */
package com.garsalin.upen.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsalin.upen.R;
import com.garsalin.upen.holder.NoteHolder;
import com.garsalin.upen.model.db.Note;

import java.util.ArrayList;
import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter<NoteHolder> {
    private LayoutInflater layoutInflater;
    private Context context;
    private boolean first = false;
    private boolean state[] = null;
    private ArrayList<Note> mRecordList;
    private OnItemClickListener onItemClickListener;

    public NoteAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        mRecordList = new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }

    public List<Note> getmRecordList() {
        return mRecordList;
    }

    public void clearAll() {
        this.mRecordList.clear();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Clears the list, then copies recordList into it, so later changes to the caller's list are
     * not seen here. A null recordList makes addAll throw after the clear, leaving the adapter
     * empty.
     */
    public void addList(List<Note> recordList) {
        this.mRecordList.clear();
        mRecordList.addAll(recordList);
    }

    /**
     * Appends note at the end, so the position passed should be the new last index. With 4 notes,
     * that is 4.
     */
    public void addItem(Note note, int position) {
        this.mRecordList.add(note);
        notifyItemInserted(position);
    }

    /**
     * position must be in 0..size-1, or ArrayList throws IndexOutOfBoundsException. Returns the
     * remaining count, so 5 notes leave 4.
     */
    public int removeItem(int position) {
        this.mRecordList.remove(position);
        notifyItemRemoved(position);
        if (this.state != null) {
            this.state[position] = true;
        }
        return mRecordList.size();
    }

    @Override
    public NoteHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        return new NoteHolder(layoutInflater.inflate(R.layout.note_cardview_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final NoteHolder holder, int position) {
        getItemViewType(position);
        // NoteHolder fills the row's views from the note at this position.
        holder.bindViewHolder(mRecordList.get(position), context);

        // onItemClickListener must be set before rows can be touched.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // getLayoutPosition is read at the moment of the press, so the index stays correct
                // after removeItem shifts rows.
                onItemClickListener.OnItemLongClick(holder.itemView, holder.getLayoutPosition());
                // false leaves the long press unconsumed, so on release the normal click also
                // fires and OnItemClick follows OnItemLongClick.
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
        return mRecordList.size();
    }

    public interface OnItemClickListener {
        void OnItemClick(View view, int position, Bundle bundle);
        void OnItemCloseClick(View view, int position, Bundle bundle);
        void OnItemLongClick(View view, int position);
    }
}
