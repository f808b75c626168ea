/*
 * Buffers pen points and writes them into notebooks, notes and note files once 500 are queued or a
 * flush is forced. store collects points under the instance lock and hands a full batch to
 * process. process groups the batch by notebook type and page number, then finds or inserts the
 * Notebook and Note rows through DatabaseUtil and marks them dirty. It splits each page's points
 * by color into type "0" segments of default width and appends them to that page's file through
 * NoteFileStore.saveSegsToNoteFile.
 */
package com.garsalin.upen.store;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.base.UpenNoteSeg;
import com.garsalin.upen.model.base.UpenPoint;
import com.garsalin.upen.model.base.UpenPointWrapper;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.model.db.Notebook;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.DateUtil;
import com.garsalin.upen.utils.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PointStore {

    private static final int SIZE = 500;

    private static final String TAG = PointStore.class.getName();

    private List<UpenPointWrapper> pointList = new ArrayList<UpenPointWrapper>();
    private DatabaseUtil databaseUtil;

    /**
     * True while a batch is being processed; a call that sees it only queues its point.
     */
    private boolean saving = false;

    public PointStore() {
        this.databaseUtil = UpenApplication.getDatabaseUtil();
    }

    /**
     * Example: with 499 points queued, the 500th call flushes all 500. A null point with
     * forceFlush flushes whatever is queued, and with nothing queued it returns without saving.
     * The whole batch is saved under the ownerId of the call that flushed it, whichever calls
     * queued its points.
     */
    public void store(UpenPointWrapper pointWrapper, boolean forceFlush, int ownerId) {
        synchronized (this) {
            if(pointWrapper == null && !forceFlush) {
                return;
            }
            if(pointWrapper != null) {
                pointList.add(pointWrapper);
            }
            if(saving) {
                return;
            }
            if(!(pointList.size() >= PointStore.SIZE || (forceFlush && pointList.size() > 0))) {
                return;
            }
            saving = true;

            // The buffer is swapped for a new list before processing, so points queued afterwards
            // start a fresh batch instead of joining the one being saved.
            List<UpenPointWrapper> batch = pointList;

            pointList = new ArrayList<UpenPointWrapper>();

            // saving is cleared even when process throws, so later flushes still run.
            try {
                process(batch, ownerId);
            } finally {
                saving = false;
            }
        }
    }

    private void process(List<UpenPointWrapper> list, int ownerId) {
        if(list == null || list.size() == 0) {
            return;
        }

        MyLog.i("PointStore", "本次要保存多少个点："+list.size());

        // notebookType: {pageNumber: List<UpenPoint>}
        HashMap<String, HashMap<String, List<UpenPoint>>> map = new HashMap<String, HashMap<String, List<UpenPoint>>>();

        for(UpenPointWrapper wrapper: list) {
            // Notebook type and page number become string keys and are parsed back to integers for
            // the database calls, so both must be integer-valued.
            String notebookType = wrapper.getNotebookType()+"";
            String pageNumber = wrapper.getPageNumber()+"";

            HashMap<String, List<UpenPoint>> notebookMap;

            if(map.get(notebookType) == null) {
                notebookMap = new HashMap<String, List<UpenPoint>>();
                map.put(notebookType, notebookMap);
            }else {
                notebookMap = map.get(notebookType);
            }

            List<UpenPoint> page;

            if(notebookMap.get(pageNumber) == null) {
                page = new ArrayList<UpenPoint>();
                notebookMap.put(pageNumber, page);
            }else {
                page = notebookMap.get(pageNumber);
            }

            page.add(wrapper.getPoint());
        }

        for(Map.Entry<String, HashMap<String, List<UpenPoint>>> notebookEntry
                : map.entrySet()) {
            boolean notebookExists = true;
            Notebook notebook = databaseUtil.getNotebookWithType(Integer.valueOf(notebookEntry.getKey()), ownerId);
            if(notebook == null) {
                notebookExists = false;

                // A notebook missing for this type and owner is inserted with status 1, dirty flag
                // 1 and a null usn.
                notebook = new Notebook();
                notebook.setId(databaseUtil.getGUID());
                notebook.setOwnerId(ownerId);
                notebook.setStatus(1);
                notebook.setIsDirty(1);
                notebook.setUsn(null);
                notebook.setNotebookTypeId(Integer.valueOf(notebookEntry.getKey()));
                notebook.setCreatedBy(ownerId);
                notebook.setCreatedDate(DateUtil.getCurrentDate());

                databaseUtil.insertNotebook(notebook);
            }

            HashMap<String, List<UpenPoint>> notebookDict = notebookEntry.getValue();

            for(Map.Entry<String, List<UpenPoint>> noteEntry: notebookDict.entrySet()) {
                String pageNumber = noteEntry.getKey();
                Note note = null;
                // A notebook inserted just above cannot have notes yet, so the page lookup is
                // skipped and a new note is always inserted.
                if(notebookExists) {
                    note = databaseUtil.getNoteWithNotebookIdAndPageNumber(notebook.getId(), Integer.parseInt(pageNumber));
                }

                // An existing note is only marked dirty and updated; its points still go to its
                // file below.
                if(null != note) {
                    note.setIsDirty(1);
                    databaseUtil.updateNote(note);
                }else {
                    note = new Note();
                    note.setId(databaseUtil.getGUID());
                    note.setOwnerId(ownerId);
                    note.setNotebookId(notebook.getId());
                    note.setPageNumber(Integer.parseInt(pageNumber));
                    note.setStatus(1);
                    note.setUsn(null);
                    note.setIsDirty(1);
                    note.setCreatedBy(ownerId);
                    note.setCreatedDate(DateUtil.getCurrentDate());

                    databaseUtil.insertNote(note);
                }

                HashMap<String, List<UpenPoint>> colorDict = new HashMap<String, List<UpenPoint>>();
                List<UpenPoint> notePoints = noteEntry.getValue();


                // Points are split by color value, keeping arrival order within each color.
                // Example: red, blue, red on one page gives a red segment of two points and a blue
                // segment of one.
                for(UpenPoint point: notePoints) {
                    List<UpenPoint> colorPoints = colorDict.get(point.getColor().getValue());

                    if(colorPoints == null) {
                        colorPoints = new ArrayList<UpenPoint>();
                        colorDict.put(point.getColor().getValue(), colorPoints);
                    }

                    colorPoints.add(point);
                }

                List<UpenNoteSeg> segs = new ArrayList<UpenNoteSeg>();

                // Segments come out in HashMap order, not drawing order, and each gets the default
                // width; saveSegsToNoteFile writes only the first character of each color string.
                for(Map.Entry<String, List<UpenPoint>> colorEntry: colorDict.entrySet()) {
                    String color = colorEntry.getKey();
                    List<UpenPoint> colorPoints = colorEntry.getValue();
                    UpenNoteSeg seg = new UpenNoteSeg();
                    seg.getSegBase().setType("0");
                    seg.getSegBase().setColor(color);
                    seg.getSegBase().setWidth(AppConstants.DEFAULT_LINE_WIDTH);
                    seg.setPoints(colorPoints);

                    segs.add(seg);
                }

                // Each page's segments are appended to that note's file, so a note seen for the
                // first time gets its file created here.
                NoteFileStore.saveSegsToNoteFile(segs, notebook.getId(), note.getId());

            }
        }
    }

}
