/*
 * Lets the user edit one saved handwritten page. The note named by the "noteId" intent extra is
 * looked up in the database, its stroke segments are read from the note file and drawn on the
 * EditPaperView. Toolbar buttons switch between pen and eraser, undo, change stroke width and
 * color, and save. Saving turns the view's screen paths back into paper-coordinate segments, using
 * the grid steps of the notebook type's layout for the current page, then writes them to the note
 * file and marks the note dirty in the database. The fields currentNote, currentBook and
 * currentNotebookType are filled in onCreate and read by saveEditData, so saving relies on a note
 * having been loaded. Leaving while any path is on the view, by the back button or the system back
 * key, first asks whether to save.
 */
package com.garsalin.upen.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.base.UpenNoteSeg;
import com.garsalin.upen.model.base.UpenPath;
import com.garsalin.upen.model.base.UpenPoint;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.model.db.NotebookTypeDetail;
import com.garsalin.upen.store.NoteFileStore;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.ScreenToPaperUtils;
import com.garsalin.upen.view.CircleImageView;
import com.garsalin.upen.view.EditPaperView;
import com.garsalin.upen.view.IconText;

import java.util.ArrayList;
import java.util.List;

import net.soulwolf.widget.materialradio.MaterialRadioGroup;
import net.soulwolf.widget.materialradio.listener.OnCheckedChangeListener;

public class EditUpenActivity extends AppCompatActivity {

    private EditPaperView editPaperView;
    /**
     * These values are passed to EditPaperView.setMode and compared against mode.
     */
    public final static int  STROKE = 0,ERASER = 1;
    /**
     * Starts as STROKE, matching the pen button, and is changed only by the pen and eraser button
     * listeners.
     */
    private int mode = STROKE;
    public float checkSize = 2.0f;
    /**
     * Holds the color code string last chosen in the radio group, in the same form passed to
     * setStrokeColor. It stays empty until the user picks a color.
     */
    private String currentChooseColor = "";

    private SeekBar strokeSizeSeekBar;
    private MaterialRadioGroup colorRadioGroup;

    private TextView strokeSizeTag;
    private TextView editBookNameTv;
    private TextView editPageNumberTv;

    private IconText editPenBTN;
    private IconText editEraserBTN;
    private IconText editUndoBTN;
    private IconText editSaveBTN;
    private IconText comeBackBTN;

    private LinearLayout editTopView;
    private LinearLayout editBottomView;

    private Note currentNote;
    private Notebook currentBook;
    private NotebookType currentNotebookType;

    private static final String TAG = EditUpenActivity.class.getSimpleName();

    private DatabaseUtil dbUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dbUtil comes from the application object and serves every note, notebook and notebook
        // type lookup below.
        dbUtil = UpenApplication.getDatabaseUtil();
        setContentView(R.layout.activity_edit_upen);
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat on, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        editPaperView = findViewById(R.id.upen_edit_pv);
        strokeSizeSeekBar = findViewById(R.id.stroke_seekbar);
        strokeSizeTag = findViewById(R.id.font_size_tag);
        editPenBTN = findViewById(R.id.edit_pen_btn);
        editEraserBTN = findViewById(R.id.edit_eraser_btn);
        editUndoBTN = findViewById(R.id.edit_undo_btn);
        editSaveBTN = findViewById(R.id.edit_save_btn);
        comeBackBTN = findViewById(R.id.come_back_btn);
        comeBackBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IconText comeBackIcon = (IconText) v;
                // The alpha dips to 0.25 and back over 500 ms as click feedback. The navigation
                // below runs after only 50 ms, so it starts while the fade is still playing.
                ObjectAnimator animator = ObjectAnimator.ofFloat(comeBackIcon, "alpha", 1f, 0.5f, 0.25f, 0.5f, 1f);
                animator.setDuration(500);
                animator.start();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The path count is the only test here: any drawn path brings up the save
                        // prompt, and with none the screen goes straight to WriteActivity.
                        int pathsCount = editPaperView.getPathsCount();
                        if (pathsCount > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(EditUpenActivity.this);
                            View bodyView = LayoutInflater.from(EditUpenActivity.this).inflate(R.layout.has_history_dialog,null);
                            builder.setView(bodyView);
                            CircleImageView userCi = bodyView.findViewById(R.id.user_icon_iv);
                            TextView titleDialogDetail = bodyView.findViewById(R.id.title_name_dialog_detail);
                            titleDialogDetail.setText(getResources().getString(R.string.quit_tint));
                            TextView titleView = bodyView.findViewById(R.id.title_name_dialog);
                            titleView.setText(getResources().getString(R.string.operation_hint));
                            userCi.setImageDrawable(getResources().getDrawable(R.drawable.upload));
                            // The negative button carries the "yes" label, so choosing yes saves
                            // through saveEditData before opening WriteActivity. The positive "no"
                            // button opens it without saving.
                            builder.setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveEditData();
                                    Intent intent = new Intent();
                                    intent.setClass(EditUpenActivity.this, WriteActivity.class);
                                    startActivity(intent);
                                    // Build.VERSION.SDK is the API level as a string; it is parsed
                                    // here to compare with ECLAIR before the left-in, right-out
                                    // transition is applied.
                                    if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
                                        EditUpenActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
                                    }
                                }
                            });
                            builder.setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(EditUpenActivity.this, WriteActivity.class);
                                    startActivity(intent);
                                    if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
                                        EditUpenActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
                                    }
                                }
                            });
                            builder.show();
                        }else {
                            Intent intent = new Intent();
                            intent.setClass(EditUpenActivity.this, WriteActivity.class);
                            startActivity(intent);
                            if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
                                EditUpenActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
                            }
                        }
                    }
                },50);
            }
        });

        editBookNameTv = findViewById(R.id.edit_book_name_tv);
        editPageNumberTv = findViewById(R.id.edit_page_number_tv);

        editTopView = findViewById(R.id.edit_top_view);
        // Consume clicks so they don't reach the paper view underneath
        editTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Empty listener as for the top bar, so taps on the bottom toolbar stay with it.
        editBottomView = findViewById(R.id.edit_bottom_view);
        editBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        editPenBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is sent to the view and also kept in the field mode, which the seek bar
                // listener reads to pick the fallback color code.
                editPaperView.setMode(STROKE);
                mode = STROKE;
                editPenBTN.setTextColor(Color.parseColor("#4CBAC4"));
                editEraserBTN.setTextColor(EditUpenActivity.this.getResources().getColor(R.color.tai_bg_color));
                editUndoBTN.setTextColor(EditUpenActivity.this.getResources().getColor(R.color.tai_bg_color));
                editSaveBTN.setTextColor(EditUpenActivity.this.getResources().getColor(R.color.tai_bg_color));
            }
        });

        editEraserBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the pen and eraser labels are recolored here. Unlike the pen button, this
                // leaves undo and save with whatever color they had.
                editPaperView.setMode(ERASER);
                mode = ERASER;
                editEraserBTN.setTextColor(Color.parseColor("#4CBAC4"));
                editPenBTN.setTextColor(EditUpenActivity.this.getResources().getColor(R.color.tai_bg_color));
            }
        });

        editUndoBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo is delegated entirely to the view. The fade on the icon is feedback only
                // and plays whether or not anything was undone.
                editPaperView.undo();
                IconText icon = (IconText) v;
                ObjectAnimator animator = ObjectAnimator.ofFloat(icon, "alpha", 1f, 0.5f, 0.25f, 0.5f, 1f);
                animator.setDuration(400);
                animator.start();
            }
        });

        editSaveBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast shows on every tap, even when there are no paths and saveEditData
                // writes nothing. The activity then finishes after 100 ms, once the fade has
                // begun.
                saveEditData();
                IconText icon = (IconText) v;
                ObjectAnimator animator = ObjectAnimator.ofFloat(icon, "alpha", 1f, 0.5f, 0.25f, 0.5f, 1f);
                animator.setDuration(400);
                animator.start();
                Toast.makeText(EditUpenActivity.this,getResources().getString(R.string.store_success),Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EditUpenActivity.this.finish();
                    }
                },100);
            }
        });

        strokeSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress goes straight to setSize, while the label below shows progress + 1. So
                // a progress of 0 reads "1" and a progress of 4 reads "5".
                editPaperView.setSize(progress);
                // colorRadioGroup is assigned further down in onCreate. This listener reads the
                // field only when the bar moves, not when it is registered.
                int checkedId = colorRadioGroup.getCheckedRadioButtonId();
                // Button ids map to color codes by id % 8 - 1: id 10 gives 10 % 8 - 1 = 1, code
                // "1". An id that is a multiple of 8, such as 16, gives -1, which becomes 7 in pen
                // mode or 8 in eraser mode.
                checkedId = checkedId % 8 - 1;
                if(checkedId == -1){
                    if(mode == STROKE){
                        checkedId = 7;
                    }else{
                        checkedId = 8;
                    }
                }
                String colorCode = "" + checkedId;
                // The color is re-sent on every size change, so the view gets width and color
                // together. In eraser mode the -1 case sends code "8" rather than the pen's "7".
                editPaperView.setStrokeColor(colorCode);
                ObjectAnimator animator = ObjectAnimator.ofFloat(strokeSizeTag, "alpha", 1f, 0.8f, 0.6f, 0.8f, 1f);
                animator.setDuration(500);
                animator.start();
                strokeSizeTag.setText(""+(progress + 1));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        colorRadioGroup = findViewById(R.id.edit_check_boxs);
        colorRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MaterialRadioGroup group, int checkedId) {
                // Same id % 8 - 1 mapping as the seek bar, except that the -1 case always maps to
                // 7 here, whatever the mode. For example, id 24 gives "7" and id 5 gives "4".
                int colorIndex = checkedId % 8 - 1;
                String colorCode = "" + (colorIndex == -1 ? 7 : colorIndex);
                editPaperView.setStrokeColor(colorCode);
                currentChooseColor = colorCode;
            }
        });
        // The note is only loaded when the launching intent carries a "noteId" extra. Without it
        // the view stays empty, no center-click listener is set, and currentNote, currentBook and
        // currentNotebookType stay null.
        Intent intent = getIntent();
        if(intent != null){
            String noteId = intent.getStringExtra("noteId");
            if(noteId != null){
                // Each lookup feeds the next: the note gives its notebook id, the notebook gives
                // its type id, and the type's page-layout details are later read by saveEditData.
                currentNote = dbUtil.getNoteWithId(noteId);
                currentBook = dbUtil.getNotebookWithId(currentNote.getNotebookId());
                currentNotebookType = dbUtil.getNotebookTypeWithId(currentBook.getNotebookTypeId());
                String bookName = dbUtil.getNotebookWithId(currentNote.getNotebookId()).getName();
                // Segments are read by notebook id, note id and the notebook type id converted to
                // Long, then drawn for the note's page number.
                List<UpenNoteSeg> segs = NoteFileStore.readNoteFile(currentNote.getNotebookId(),currentNote.getId(),Long.valueOf(currentBook.getNotebookTypeId()));
                int pageNumber = currentNote.getPageNumber();
                editPaperView.drawNoteSegs(segs,pageNumber);
                editBookNameTv.setText(bookName);
                editPageNumberTv.setText(""+pageNumber);
                editPaperView.setOnDrawChangedListener(new EditPaperView.OnDrawChangedListener() {
                    @Override
                    public void onDrawChanged() {

                    }
                });

                // A tap in the center of the paper toggles both toolbars through dismissToolView.
                editPaperView.setOnCenterClickListener(new EditPaperView.OnCenterClickListener() {
                    @Override
                    public void onCenterClick() {
                        dismissToolView();
                    }
                });
            }
        }
    }

    /**
     * Converts the view's current paths into note segments and stores them inside
     * DatabaseUtil.executeInTransactionWithNoResult, which hands a SQLiteDatabase to
     * doTransaction. A null or empty path list writes no file and leaves the note row unchanged.
     * Needs currentNote, currentBook and currentNotebookType from onCreate.
     */
    public void saveEditData() {
        DatabaseUtil.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {
            @Override
            public void doTransaction(SQLiteDatabase db) throws Exception {
                List<UpenPath> upenPaths = editPaperView.getUpenPaths();
                if (upenPaths != null && upenPaths.size() > 0) {
                    List<UpenNoteSeg> segs = new ArrayList<>();
                    // Pick the detail with the highest start page not after the current page
                    NotebookTypeDetail aimDetail = null;
                    // For example, with details starting at pages 1, 50 and 100 and a current page
                    // of 60, both 1 and 50 qualify and 50 wins. Equal starts keep the first found,
                    // because the comparison is strict. At least one detail must start at or
                    // before the page, or aimDetail is still null when its steps are read.
                    for (NotebookTypeDetail detail : currentNotebookType.getDetails()) {
                        if (detail.getPageNumberStart() <= currentNote.getPageNumber()) {
                            if (aimDetail == null) {
                                aimDetail = detail;
                            } else {
                                if (detail.getPageNumberStart() > aimDetail.getPageNumberStart()) {
                                    aimDetail = detail;
                                }
                            }
                        }
                    }
                    // The same xStep and yStep go to ScreenToPaperUtils for every point, so all
                    // strokes on the page are converted with one layout's scale.
                    int xStep = aimDetail.getxStep();
                    int yStep = aimDetail.getyStep();
                    for (UpenPath upenPath : upenPaths) {
                        // One segment per path, tagged with the notebook type id and type "1",
                        // carrying the path's color and width values in its base.
                        UpenNoteSeg seg = new UpenNoteSeg();
                        seg.setNotebookType(currentBook.getNotebookTypeId());
                        seg.getSegBase().setType("1");
                        seg.getSegBase().setColor(upenPath.getColor().getValue());
                        seg.getSegBase().setWidth(upenPath.getWidth().getValue());
                        for (UpenPoint pointValue : upenPath.getPoints()) {
                            // Each point is a fresh object. Only x and y come from the drawn
                            // point, after conversion; color and width come from the path, and
                            // both pressures are set to 0.
                            UpenPoint upenPoint = new UpenPoint();
                            upenPoint.setColor(upenPath.getColor());
                            upenPoint.setWidth(upenPath.getWidth());
                            upenPoint.setInitialPressure(0F);
                            upenPoint.setActualPressure(0F);
                            upenPoint.setX(ScreenToPaperUtils.transX(pointValue.getX(), xStep));
                            upenPoint.setY(ScreenToPaperUtils.transY(pointValue.getY(), yStep));
                            // The point list is created on the first point only. A path with no
                            // points therefore leaves the segment's list as UpenNoteSeg set it up.
                            if (seg.getPoints() == null) {
                                seg.setPoints(new ArrayList<UpenPoint>());
                            }
                            seg.getPoints().add(upenPoint);
                        }
                        segs.add(seg);
                    }
                    // The file is written under the notebook's id and the note id. Then the note
                    // is flagged as downloaded, its dirty value is set to 1, and the row is
                    // updated through dbUtil.
                    NoteFileStore.saveSegsToNoteFile(segs, currentBook.getId(), currentNote.getId());
                    currentNote.setHasDownload(true);
                    currentNote.setIsDirty(1);
                    dbUtil.updateNote(currentNote);
                }
            }
        });
    }

    /**
     * False at start, so the first center tap hides the toolbars. It flips as soon as the
     * animations start, not when they end.
     */
    private boolean isHidden;

    /**
     * Toggles the top and bottom toolbars together. Hiding slides the bottom bar down and the top
     * bar up by their own heights while fading both to 0.1 alpha. Showing animates both back to
     * translation 0 and full alpha. Each run uses 800 ms with a decelerating interpolator.
     */
    private void dismissToolView() {
        if (isHidden) {
            float curTranslationY = editBottomView.getTranslationY();
            float boxY = editBottomView.getHeight();
            // When showing, the start value is the bar's current translation plus its height, and
            // the end value is 0.
            ObjectAnimator translationY = ObjectAnimator.ofFloat(editBottomView, "translationY", curTranslationY + boxY, 0);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(editBottomView, "alpha", 0.1f, 1);
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new DecelerateInterpolator());
            set.setDuration(800);
            set.play(translationY).with(alpha);
            set.start();

            float upTranslationY = editTopView.getTranslationY();
            float upY = editTopView.getHeight();
            // Mirror of the bottom bar: the start is the current translation minus the bar's
            // height, moving up rather than down.
            ObjectAnimator upTranslation = ObjectAnimator.ofFloat(editTopView, "translationY", upTranslationY - upY, 0);
            ObjectAnimator upAlpha = ObjectAnimator.ofFloat(editTopView, "alpha", 0.1f, 1);
            AnimatorSet upSet = new AnimatorSet();
            upSet.setInterpolator(new DecelerateInterpolator());
            upSet.setDuration(800);
            upSet.play(upTranslation).with(upAlpha);
            upSet.start();

            isHidden = false;
        } else {
            float curTranslationY = editBottomView.getTranslationY();
            float boxY = editBottomView.getHeight();
            // For example, a bottom bar 120 px high at translation 0 slides from 0 to 120, out
            // past the bottom edge.
            ObjectAnimator translationY = ObjectAnimator.ofFloat(editBottomView, "translationY", curTranslationY, boxY);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(editBottomView, "alpha", 1, 0.1f);
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new DecelerateInterpolator());
            set.setDuration(800);
            set.play(translationY).with(alpha);
            set.start();

            float upTranslationY = editTopView.getTranslationY();
            float upY = editTopView.getHeight();
            // For example, a top bar 80 px high at translation 0 slides from 0 to -80, above its
            // own position.
            ObjectAnimator upTranslation = ObjectAnimator.ofFloat(editTopView, "translationY", upTranslationY, -upY);
            ObjectAnimator upAlpha = ObjectAnimator.ofFloat(editTopView, "alpha", 1, 0.1f);
            AnimatorSet upSet = new AnimatorSet();
            upSet.setInterpolator(new DecelerateInterpolator());
            upSet.setDuration(800);
            upSet.play(upTranslation).with(upAlpha);
            upSet.start();

            isHidden = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Same prompt as the back button in the layout, but leaving goes through the default back
        // behaviour instead of starting WriteActivity. "yes" saves first and "no" leaves without
        // saving.
        int pathsCount = editPaperView.getPathsCount();
        if (pathsCount > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View bodyView = LayoutInflater.from(this).inflate(R.layout.has_history_dialog,null);
            builder.setView(bodyView);
            CircleImageView userCi = bodyView.findViewById(R.id.user_icon_iv);
            TextView titleDialogDetail = bodyView.findViewById(R.id.title_name_dialog_detail);
            titleDialogDetail.setText(getResources().getString(R.string.quit_tint));
            TextView titleView = bodyView.findViewById(R.id.title_name_dialog);
            titleView.setText(getResources().getString(R.string.operation_hint));
            userCi.setImageDrawable(getResources().getDrawable(R.drawable.upload));
            builder.setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveEditData();
                    EditUpenActivity.super.onBackPressed();
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditUpenActivity.super.onBackPressed();
                }
            });
            builder.show();
        }else {
            // With no paths drawn, back acts normally and no prompt is shown.
            super.onBackPressed();
        }
    }
}
