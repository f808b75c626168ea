/*
 * Shows notebooks as rows with a cover image and an optional tag icon, and passes taps and long
 * presses to an OnItemClickListener. The list stays null until setNotebooks is called, and
 * getItemCount treats null as empty. For each bound row, onBindViewHolder looks up the notebook's
 * type through the application's database util, builds a cover URL from it and loads it with
 * Glide. It then picks the tag from the notebook's status and age. The listener must be set before
 * rows are touched, because the click handlers call it without a null check.
 */
package com.garsalin.upen.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garsalin.upen.AppConstants;
import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.view.IconText;

import java.util.List;

public class BookAdapter extends RecyclerView.Adapter<BookAdapter.ViewHolder> {
    private Context mContext;
    private OnItemClickListener onItemClickListener;
    private List<Notebook> notebooks;

    public BookAdapter(Context c) {
        this.mContext = c;
    }

    /**
     * Keeps the caller's list itself and sends no change notification, so the caller must refresh
     * the RecyclerView after calling this.
     */
    public void setNotebooks(List<Notebook> books) {
        this.notebooks = books;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.onItemClickListener = itemClickListener;
    }

    @Override
    public BookAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        View v = LayoutInflater.from(mContext).inflate(R.layout.layout_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final BookAdapter.ViewHolder holder, int position) {
        Notebook bookObj = notebooks.get(position);
        // 得到图片封面
        long notebookTypeId = notebooks.get(position).getNotebookTypeId();
        // A notebook whose type id has no stored type gets no cover load, and the blank cover.
        NotebookType notebookType = UpenApplication.getDatabaseUtil().getNotebookTypeWithId(notebookTypeId);
        if (notebookType != null) {
            // The cover URL is the base server path, then the files API path, then the type's
            // stored cover path.
            String url = AppConstants.BASE_UPEN_PATH + "upenfile/api/files/" + notebookType.getCoverPath();
            Glide.with(mContext).load(url).into(holder.img);
        } else {
            // Clearing cancels any load still pending on this recycled ImageView from the row it
            // showed before, so that older cover cannot overwrite the placeholder set next.
            Glide.clear(holder.img);
            holder.img.setImageResource(R.drawable.paper);
        }
        // 得到标签状态
        if (bookObj.getStatus() == 3) {
            holder.bookTag.setVisibility(View.VISIBLE);
            if (bookObj.getIsOld()) {
                holder.bookTag.setText(UpenApplication.getContext().getResources().getString(R.string.fa_hourglass_end));
            } else {
                holder.bookTag.setText(UpenApplication.getContext().getResources().getString(R.string.fa_inbox));
            }

        } else {
            // INVISIBLE rather than GONE, so the tag keeps its space in the row's layout.
            holder.bookTag.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLayoutPosition is read at tap time, so the reported position follows later
                // inserts and removals instead of the position this row was bound at.
                onItemClickListener.OnItemClick(holder.itemView, holder.getLayoutPosition(), null);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemClickListener.OnItemLongClick(holder.itemView, holder.getLayoutPosition());
                // Returning false leaves the long press unconsumed, so on release Android also
                // performs the normal click and OnItemClick runs as well.
                return false;
            }
        });
    }


    @Override
    public int getItemCount() {
        return notebooks != null ? notebooks.size() : 0;
    }

    /**
     * Looks up the two views once per holder, so rebinding a recycled row does not search its
     * layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView img;
        IconText bookTag;

        public ViewHolder(View itemView) {
            super(itemView);
            this.img = itemView.findViewById(R.id.img);
            bookTag = itemView.findViewById(R.id.book_tag_icon);

        }
    }

    public interface OnItemClickListener {
        void OnItemClick(View v, int position, Bundle obj);

        void OnItemLongClick(View v, int position);
    }

}
