/*
 * Lists note search results in a RecyclerView backed by the adapter's own ArrayList, bound through
 * NoteSearchHolder. Each row reports three kinds of events to the OnItemClickListener: long press,
 * tap, and completion of the row's RippleView effect. The listener must be set before rows are
 * touched, because every handler calls it without a null check. addItem and removeItem notify the
 * RecyclerView. addList and clearAll do not, and neither do edits made through the live list that
 * getmRecordList returns.
 */
package com.garsalin.upen.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsalin.upen.R;
import com.garsalin.upen.holder.NoteSearchHolder;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.view.RippleView;

import java.util.ArrayList;
import java.util.List;

public class NoteSearchAdapter extends RecyclerView.Adapter<NoteSearchHolder> {
    private LayoutInflater layoutInflater;
    private Context context;
    private boolean first = false;
    private boolean state[] = null;
    private ArrayList<Note> mNoteList;
    private OnItemClickListener onItemClickListener;

    public NoteSearchAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        mNoteList = new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }

    public List<Note> getmRecordList() {
        return mNoteList;
    }

    public void clearAll() {
        this.mNoteList.clear();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Empties the list, then copies the new results in, so a new search replaces rather than
     * extends the old results. The caller must then refresh the RecyclerView.
     */
    public void addList(List<Note> recordList) {
        this.mNoteList.clear();
        mNoteList.addAll(recordList);
    }

    /**
     * The result is appended, so position should be the new last index, for example 2 when 2
     * results were already shown.
     */
    public void addItem(Note note, int position) {
        this.mNoteList.add(note);
        notifyItemInserted(position);
    }

    /**
     * position must be in 0..size-1, or ArrayList throws IndexOutOfBoundsException. Returns how many
     * results remain.
     */
    public int removeItem(int position) {
        this.mNoteList.remove(position);
        notifyItemRemoved(position);
        if (this.state != null) {
            this.state[position] = true;
        }
        return mNoteList.size();
    }

    @Override
    public NoteSearchHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        return new NoteSearchHolder(layoutInflater.inflate(R.layout.note_search_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final NoteSearchHolder holder, int position) {
        getItemViewType(position);
        // NoteSearchHolder fills the row from the note at this position.
        holder.bindViewHolder(mNoteList.get(position), context);

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position is read when the press happens, not captured at bind time, so it
                // stays correct after removals.
                onItemClickListener.OnItemLongClick(holder.itemView, holder.getLayoutPosition());
                // Not consuming the long press means the ordinary click also fires when the finger
                // lifts.
                return false;
            }
        });
        // The cast requires the root of note_search_item to be a RippleView; any other root throws
        // ClassCastException when the row is bound.
        RippleView rippleView = (RippleView) holder.itemView;
        rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // Passes ripple completion to onComplete, separately from OnItemClick below; when
                // it fires is decided by RippleView.
                onItemClickListener.onComplete(holder.itemView, holder.getLayoutPosition(), null);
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
        return mNoteList.size();
    }

    public interface OnItemClickListener {
        void OnItemClick(View view, int position, Bundle bundle);
        void OnItemCloseClick(View view, int position, Bundle bundle);
        void onComplete(View view, int position, Bundle bundle);
        void OnItemLongClick(View view, int position);
    }
}
