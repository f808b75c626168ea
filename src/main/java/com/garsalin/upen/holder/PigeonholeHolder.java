/*
 * Binds an archived notebook to a list row. bindViewHolder gets the page count by fetching the
 * notebook's notes from the database and formats the creation day. It picks the tag icon and label
 * from the isOld flag and hides the tag line when status is 1. It then loads the cover through
 * Glide from a URL built from the notebook type's cover path. Each bind runs two database lookups,
 * one for the notes and one for the notebook type.
 */
package com.garsalin.upen.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garsalin.upen.AppConstants;
import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.DateUtil;
import com.garsalin.upen.view.IconText;

/**
 * Holder for Pigeonhole record
 */
public class PigeonholeHolder extends RecyclerView.ViewHolder {
    // 笔记归档中的笔记本名称
    private TextView pigeBookNameTv;

    // 归档中的笔记本创建日期
    private TextView pigeCreateDateTv;

    // 归档中的笔记本页数
    private TextView pigePageCount;

    // 封面图
    private ImageView pigeCoverImg;

    // 归档笔记本状态图标
    private IconText pigeonholeTagIcon;

    // 归档笔记本状态
    private TextView pigeonholeTagTint;

    private LinearLayout pigeTag;

    public PigeonholeHolder (View itemView){
        super(itemView);
        this.pigeBookNameTv = itemView.findViewById(R.id.pigeonhole_notebook_name_tv);
        this.pigePageCount = itemView.findViewById(R.id.pigeonhole_book_page_count_tv);
        this.pigeCoverImg = itemView.findViewById(R.id.book_cover_img);
        this.pigeCreateDateTv = itemView.findViewById(R.id.pigeonhole_book_create_time_tv);
        this.pigeTag = itemView.findViewById(R.id.pigeonhole_tag_line);
        this.pigeonholeTagIcon = itemView.findViewById(R.id.pigeonhole_tag);
        this.pigeonholeTagTint = itemView.findViewById(R.id.pigeonhole_tag_tint);
    }

    public void bindViewHolder(Notebook notebook, Context context) {
        this.pigeBookNameTv.setText(notebook.getName());
        DatabaseUtil dbUtil = UpenApplication.getDatabaseUtil();
        // The count is the size of the full note list for this notebook id; for example, 12 notes
        // show as 12页.
        this.pigePageCount.setText(dbUtil.getNotesWithNotebookId(notebook.getId()).size() + "页");
        pigeCreateDateTv.setText(DateUtil.getDayByDate(notebook.getCreatedDate()));


        notebook.getBookCoverPath();

        // isOld picks the hourglass icon with the history label; otherwise the row gets the inbox
        // icon with the pigeonholed label. Both views are set in each branch, so a reused row
        // keeps nothing from its previous notebook.
        if (notebook.getIsOld()){
            pigeonholeTagIcon.setText(UpenApplication.getContext().getResources().getString(R.string.fa_hourglass_end));
            pigeonholeTagTint.setText(UpenApplication.getContext().getResources().getString(R.string.hostory_data));
        } else {
            pigeonholeTagIcon.setText(UpenApplication.getContext().getResources().getString(R.string.fa_inbox));
            pigeonholeTagTint.setText(UpenApplication.getContext().getResources().getString(R.string.pigeonholed));
        }
        // INVISIBLE, unlike GONE, keeps the tag line's space in the layout, so rows keep the same
        // height whether or not the tag shows.
        if (notebook.getStatus() == 1) {
            pigeTag.setVisibility(View.INVISIBLE);
        } else {
            pigeTag.setVisibility(View.VISIBLE);
        }

        long notebookTypeId = notebook.getNotebookTypeId();
        NotebookType notebookType = UpenApplication.getDatabaseUtil().getNotebookTypeWithId(notebookTypeId);
        // If no type row exists for the id, no image is loaded and the view shows the blank cover.
        if (notebookType != null) {
            String url = AppConstants.BASE_UPEN_PATH + "upenfile/api/files/" + notebookType.getCoverPath();
            Glide.with(UpenApplication.getContext()).load(url).into(pigeCoverImg);
        } else {
            // Clearing cancels any Glide load still pending for this view from an earlier bind, so
            // a late result cannot replace the paper placeholder.
            Glide.clear(pigeCoverImg);
            pigeCoverImg.setImageResource(R.drawable.paper);
        }
    }
}
