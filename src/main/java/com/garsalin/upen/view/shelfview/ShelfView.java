/*
 * Shows books in a three-column grid from a private list that the built-in adapter reads. loadData
 * replaces that list and notifies the adapter. Each cell's cover is looked up as a resource whose
 * type is the current bookSource. Item clicks go to the one BookClickListener, if set, with the
 * position and the book's id and title.
 */
package com.garsalin.upen.view.shelfview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Bookshelf grid: each book shows its cover and title, and a click reports the book's index in
 * the loaded list.
 */
public class ShelfView extends GridView {

    /**
     * Covers are drawable resources named by the model's cover string.
     */
    public static final String BOOK_SOURCE_DRAWABLE_FOLDER = "drawable";

    public interface BookClickListener {
        void onBookClicked(int position, String bookId, String bookTitle);
    }

    private final ArrayList<CollectionNoteModel> books = new ArrayList<>();
    private String bookSource = BOOK_SOURCE_DRAWABLE_FOLDER;
    private BookClickListener bookClickListener;
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is one this adapter built earlier, so this cast and the child
            // indices below hold: child 0 is the cover and child 1 is the title.
            LinearLayout item = (LinearLayout) convertView;
            if (item == null) {
                item = new LinearLayout(getContext());
                item.setOrientation(LinearLayout.VERTICAL);
                item.setGravity(Gravity.CENTER_HORIZONTAL);
                item.setPadding(dp(8), dp(8), dp(8), dp(8));
                // The cover is fixed at 80 by 110 dp, which is 160 by 220 px at a density of 2.
                item.addView(new ImageView(getContext()), new LinearLayout.LayoutParams(dp(80), dp(110)));
                TextView title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                title.setSingleLine(true);
                item.addView(title);
            }
            CollectionNoteModel book = books.get(position);
            ImageView cover = (ImageView) item.getChildAt(0);
            // The cover string is taken as a resource name, looked up under the type held in
            // bookSource within the app's own package.
            cover.setImageResource(getResources().getIdentifier(book.getCover(), bookSource,
                    getContext().getPackageName()));
            ((TextView) item.getChildAt(1)).setText(book.getBookTitle());
            return item;
        }
    };

    public ShelfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(3);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (bookClickListener != null) {
                    // position indexes the same list the adapter reports, so it matches the book
                    // that the cell showed.
                    CollectionNoteModel book = books.get(position);
                    bookClickListener.onBookClicked(position, book.getBookId(), book.getBookTitle());
                }
            }
        });
    }

    public void setOnBookClicked(BookClickListener listener) {
        this.bookClickListener = listener;
    }

    /**
     * Replaces the shelf's books.
     */
    public void loadData(ArrayList<CollectionNoteModel> bookModels, String bookSource) {
        // bookSource is set before notifying, so redrawn cells resolve their covers with the new
        // type.
        this.bookSource = bookSource;
        // Copies the models into the held list rather than keeping the caller's list, so later
        // changes to bookModels reach the grid only through another loadData.
        books.clear();
        books.addAll(bookModels);
        adapter.notifyDataSetChanged();
    }

    private int dp(int value) {
        // Converts dp to whole pixels, truncating: 8 dp at density 1.5 gives 12 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
