/*
 * Shows the current user's collected notes on a shelf, or an empty-state view when there are none.
 * onCreateView makes this fragment the shelf's click listener, onResume rebuilds the list each
 * time the screen comes back, and a click opens the note at the clicked position. That position
 * indexes collectionNotes, so the shelf items are built in the same order as that list.
 */
package com.garsalin.upen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garsalin.upen.R;
import com.garsalin.upen.activity.HistoryNoteDataActivity;
import com.garsalin.upen.activity.WriteActivity;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.view.shelfview.CollectionNoteModel;
import com.garsalin.upen.view.shelfview.ShelfView;

import java.util.ArrayList;
import java.util.List;

public class CollectionFragment extends Fragment implements ShelfView.BookClickListener {

    private ShelfView shelfView;
    private LinearLayout noCollectionView;
    private List<Note> collectionNotes;

    private User currentUser;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collection_fragment, container, false);
        shelfView = view.findViewById(R.id.shelfView);
        noCollectionView = view.findViewById(R.id.no_collection_view);
        shelfView.setOnBookClicked(this);
        return view;
    }

    @Override
    public void onBookClicked(int position, String bookId, String bookTitle) {
        Intent intent = new Intent();
        Note note = collectionNotes.get(position);
        // Old notes open in the history viewer and others in the editor; both receive the notebook
        // id and note id as extras.
        if(note.getIsOld()){
            intent.setClass(getActivity(), HistoryNoteDataActivity.class);
        }else{
            intent.setClass(getActivity(), WriteActivity.class);
        }
        intent.putExtra("bookId",note.getNotebookId());
        intent.putExtra("noteId",note.getId());
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while another screen was open.
        reflashData();
    }

    public void reflashData(){
        ArrayList<CollectionNoteModel> model=new ArrayList<>();
        // A fresh list replaces the previous one, so click positions match the data just loaded.
        collectionNotes=new ArrayList<>();

        DatabaseUtil dbUtil= UpenApplication.getDatabaseUtil();

        User currentUser = dbUtil.getCurrentUser();

        // With no current user the list stays empty and the empty-state view is shown.
        if (currentUser!=null){
            collectionNotes.addAll(dbUtil.getNoteHasCollectionByOwnerId(currentUser.getId()));
        }

        if(collectionNotes!=null&&collectionNotes.size()>0){
            int i=0;
            for(Note note:collectionNotes){
                // Each item gets its running index as its string id (the third note gets "2") and
                // its favourite description as its title.
                model.add(new CollectionNoteModel("paper",""+i++,note.getFavoriteDesc(),note));
            }
        }

        if (model!=null&&model.size()>0){
            shelfView.setVisibility(View.VISIBLE);
            noCollectionView.setVisibility(View.GONE);
        }else{
            shelfView.setVisibility(View.GONE);
            noCollectionView.setVisibility(View.VISIBLE);
        }
        shelfView.loadData(model, ShelfView.BOOK_SOURCE_DRAWABLE_FOLDER);
    }
}
