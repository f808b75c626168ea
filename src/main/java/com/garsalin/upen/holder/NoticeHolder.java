package com.garsalin.upen.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.R;
import com.garsalin.upen.model.json.Notice;
import com.garsalin.upen.utils.DateUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class NoticeHolder extends RecyclerView.ViewHolder{

    private TextView msgTitle;

    private TextView msgContent;

    private ImageView msgCoverImg;

    private TextView msgDateTv;

    /**
     * Relative path of the file API. It sits between the host and the cover file name.
     */
    private static final String LOAD_IMAGE_PATH = "upenfile/api/files/";

    public NoticeHolder(View view){
        super(view);
        this.msgTitle = view.findViewById(R.id.msg_title_tv);
        this.msgContent = view.findViewById(R.id.msg_content_tv);
        this.msgCoverImg = view.findViewById(R.id.msg_cover_img);
        this.msgDateTv = view.findViewById(R.id.msg_date_tv);
    }

    public void bindViewHolder(Notice notice, Context context){
        msgTitle.setText(notice.getTitle());
        msgContent.setText(notice.getSummary());

        msgDateTv.setText(DateUtil.getDayByDate(notice.getCreatedDate()));

        String coverPath = notice.getCoverImg();
        // A null or empty cover name starts no image request; a recycled row drops the cover it
        // showed or was still loading.
        if (coverPath == null || coverPath.equals("")){
            Picasso.with(context).cancelRequest(msgCoverImg);
            msgCoverImg.setImageDrawable(null);
        } else {
           // The cover value is a file name under the server's file API. It is joined after the
           // server address (AppConstants.BASE_UPEN_PATH) and LOAD_IMAGE_PATH.
           coverPath = AppConstants.BASE_UPEN_PATH + LOAD_IMAGE_PATH + coverPath;
           // Picasso loads asynchronously. Both callbacks are empty, so a failed load changes
           // nothing in the row.
           Picasso.with(context).load(coverPath).into(msgCoverImg, new Callback() {
               @Override
               public void onSuccess() {

               }

               @Override
               public void onError() {

               }
           });
        }
    }
}
