/*
 * Stores each note's pen strokes as a byte file under the app's files directory, and builds the
 * notebook, note and cover paths used to find, hash and delete those files. A file starts with
 * three bytes holding the type, color and width of its last stored segment, followed by a '#'.
 * Each segment then follows as its own three base bytes, its point text and a closing '#'.
 * saveSegsToNoteFile writes this layout and extends the last segment in place when it can;
 * readNoteFile parses it back into segments of 12-character points. Every character is stored as
 * one byte, so only the low eight bits of each char survive.
 */
package com.garsalin.upen.store;

import android.content.Intent;
import android.graphics.Bitmap;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.base.UpenNoteSeg;
import com.garsalin.upen.model.base.UpenNoteSegBase;
import com.garsalin.upen.model.base.UpenPoint;
import com.garsalin.upen.model.db.Note;
import com.garsalin.upen.utils.FileUtil;
import com.garsalin.upen.utils.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class NoteFileStore {
	private static final String TAG = NoteFileStore.class.getSimpleName();
	private static final int NOT_FOUND = -1;

	public static boolean noteFileExists(String notebookId, String noteId) {
		String path = NoteFileStore.getNoteAbsoluteFilePath(notebookId, noteId);

		return FileUtil.exists(path);
	}

	/**
	 * The notebook directory is created first so that the first note of a new notebook has a
	 * parent to go in; the new file is empty, which readNoteFile reports as null.
	 */
	public static void createNoteFile(String notebookId, String noteId) {
		MyLog.d(NoteFileStore.TAG, "创建笔记文件，notebookId "+notebookId+"noteId："+noteId);
		String dirPath = NoteFileStore.getNotebookAbsoluteDirPath(notebookId);
		FileUtil.createDir(dirPath);
		String path = NoteFileStore.getNoteAbsoluteFilePath(notebookId, noteId);
		FileUtil.createFile(path);
	}
	
	/**
	 * Delegates the parse, then stamps the given notebook type on every segment; a null result for
	 * a missing or empty file is passed through unchanged.
	 */
	public static List<UpenNoteSeg> readNoteFile(String notebookId, String noteId, Long notebookTypeId) {
		List<UpenNoteSeg> segs = readNoteFile(notebookId, noteId);
		if(segs != null && segs.size() > 0) {
			for(UpenNoteSeg seg: segs) {
				seg.setNotebookType(notebookTypeId);
			}
		}
		return segs;
	}

	public static List<UpenNoteSeg> readNoteFile(String notebookId, String noteId) {
		MyLog.d(NoteFileStore.TAG, "开始读取笔记文件：notebookId="+notebookId+",noteId="+noteId);
		String path = NoteFileStore.getNoteAbsoluteFilePath(notebookId, noteId);
		File file = new File(path);
		// A missing file and a zero-length file both return null, not an empty list, so callers
		// must null-check.
		if(!file.exists()) {
			MyLog.w(NoteFileStore.TAG, "笔记文件不存在，路径："+path);
			return null;
		}

		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				long length = raf.length();
				if(0 == length) {
					MyLog.w(NoteFileStore.TAG, "笔记内容为空，路径："+path);
					return null;
				}
				long hasReadLength = 0L;
				// The three header bytes only record the last segment's base for the writer; the
				// reader skips them and takes each segment's base from the three bytes after its
				// '#'.
				raf.seek(0);
				raf.readByte(); // 第一个字节
				raf.readByte(); // 第二个字节
				raf.readByte(); // 第三个字节
				hasReadLength += 3;

				List<UpenNoteSeg> segs = new ArrayList<UpenNoteSeg>();
				StringBuffer pointStr = null;
				char c;
				UpenPoint point;
				UpenNoteSeg seg;
				// The byte after the header must be '#', because pointStr stays null until a
				// segment has been opened and the else branch appends to it.
				while(hasReadLength < length) {
					byte b = raf.readByte();
					c = NoteFileStore.byte2char(b);
					hasReadLength ++;
					// A '#' opens a segment only while bytes remain. Example: "0cw#0cw" plus 12
					// point chars plus "#" is 20 bytes; the header brings the count to 3, the
					// first '#' to 4, the base bytes to 7 and the point to 19. The final '#'
					// brings it to 20, which is not below the length, so that '#' lands in
					// pointStr instead of opening an empty segment.
					if('#' == c && hasReadLength < length) {
						seg = new UpenNoteSeg();
						seg.getSegBase().setType(String.valueOf(NoteFileStore.byte2char(raf.readByte())));
						hasReadLength ++;
						seg.getSegBase().setColor(String.valueOf(NoteFileStore.byte2char(raf.readByte())));
						hasReadLength ++;
						seg.getSegBase().setWidth(String.valueOf(NoteFileStore.byte2char(raf.readByte())));
						hasReadLength ++;
						segs.add(seg);
						pointStr = new StringBuffer();
					}else {
						pointStr.append(c);
						// Every 12 characters after a segment base make one point, added to the
						// most recently opened segment; a shorter group left at end of file is
						// dropped.
						if(pointStr.length() == 12) {
							point = new UpenPoint();
							point.parseFromText(pointStr.toString());
							seg = segs.get(segs.size() - 1);
							if(seg.getPoints() == null) {
								seg.setPoints(new ArrayList<UpenPoint>());
							}
							seg.getPoints().add(point);
							pointStr = new StringBuffer();
						}
					}
				}
				MyLog.i(NoteFileStore.TAG, "笔记文件读取结束");
				return segs;
			} finally {
				raf.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("读取轨迹时出错", e);
		}
	}
	
	public static String readNoteFileAsString(String notebookId, String noteId) {
		String path = NoteFileStore.getNoteAbsoluteFilePath(notebookId, noteId);
		return FileUtil.readContentWithPath(path);
	}

	/**
	 * The cast sign-extends, so a byte of 0x80 or more becomes a char from U+FF80 to U+FFFF and
	 * never matches an ASCII marker such as '#'.
	 */
	public static char byte2char(byte b) {
		return (char)b;
	}

	/**
	 * Keeps only the low eight bits, so a char above U+00FF does not round-trip through the file.
	 */
	public static byte char2byte(char c) {
		return (byte)c;
	}

	/**
	 * Static synchronized, so two calls of this method share the class lock and never run at once;
	 * nothing is written for a null or empty list.
	 */
	public synchronized static void saveSegsToNoteFile(List<UpenNoteSeg> segs, String notebookId, String noteId) {

		MyLog.i(NoteFileStore.TAG, "保存点数据到文件中");

		if(segs == null || segs.size() == 0) {
			return;
		}

		String path = NoteFileStore.getNoteAbsoluteFilePath(notebookId, noteId);
		File file = new File(path);

		if(!file.exists()) {
			// Only the parent directories are made here; opening the file in "rw" mode creates the
			// file itself.
			file.getParentFile().mkdirs();
		}

		RandomAccessFile raf = null;

		try {
			UpenNoteSeg firstSeg = segs.get(0);
			UpenNoteSeg lastSeg = segs.get(segs.size() - 1);
			UpenNoteSegBase preLastNoteSegBase = null;

			raf = new RandomAccessFile(file, "rw");

			raf.seek(0);
			// A non-empty file's header gives the base of its last stored segment. An empty file
			// instead gets a header from the incoming last segment, plus the '#' that opens the
			// segment list.
			if(raf.length() > 0) {
				preLastNoteSegBase = new UpenNoteSegBase();
				char type = NoteFileStore.byte2char(raf.readByte());
				char color = NoteFileStore.byte2char(raf.readByte());
				char width = NoteFileStore.byte2char(raf.readByte());
				preLastNoteSegBase.setType(String.valueOf(type));
				preLastNoteSegBase.setColor(String.valueOf(color));
				preLastNoteSegBase.setWidth(String.valueOf(width));
			}else {
				raf.writeByte(NoteFileStore.char2byte(lastSeg.getSegBase().getType().charAt(0)));
				raf.writeByte(NoteFileStore.char2byte(lastSeg.getSegBase().getColor().charAt(0)));
				raf.writeByte(NoteFileStore.char2byte(lastSeg.getSegBase().getWidth().charAt(0)));
				raf.writeByte('#');
			}

			boolean firstIsAppendToLast = false;

			// The first incoming segment is merged into the stored last one when its base equals
			// the header and the incoming last segment has type "0". Example: the file ends with
			// "...0cw<points>#", the header is "0cw" and segs starts with base 0cw. Writing then
			// starts at length-1, overwriting the final '#', so the new points extend that segment
			// and no base bytes are written for it.
			if("0".equals(lastSeg.getSegBase().getType()) 
					&& firstSeg.getSegBase().equals(preLastNoteSegBase)) {
				firstIsAppendToLast = true;
			}

			if(firstIsAppendToLast) {
				raf.seek(raf.length() - 1);
			}else {
				raf.seek(raf.length());
			}

			for(int i = 0; i < segs.size(); i++) {
				UpenNoteSeg seg = segs.get(i);

				if(i != 0 || !firstIsAppendToLast) {
					raf.writeByte(NoteFileStore.char2byte(seg.getSegBase().getType().charAt(0)));
					raf.writeByte(NoteFileStore.char2byte(seg.getSegBase().getColor().charAt(0)));
					raf.writeByte(NoteFileStore.char2byte(seg.getSegBase().getWidth().charAt(0)));
				}

				// Each point is written as its transToText characters, one byte per char;
				// readNoteFile cuts them back into 12-character groups.
				for(UpenPoint point: seg.getPoints()) {
					String text = point.transToText();
					for(int j = 0; j < text.length(); j++) {
						raf.writeByte(NoteFileStore.char2byte(text.charAt(j)));
					}
				}
				// Every segment, merged or not, ends with '#'; this also restores the end marker
				// that a merge overwrote.
				raf.writeByte('#');
			}
			boolean needUpdateLastSegBase = false;

			// When the file was empty, the header already holds the last segment's base, so a
			// rewrite is only needed when an existing header differs from it.
			if(preLastNoteSegBase != null) {
				if(!lastSeg.getSegBase().equals(preLastNoteSegBase)) {
					needUpdateLastSegBase = true;
				}
			}
			if(needUpdateLastSegBase) {
				raf.seek(0);
				raf.writeByte(NoteFileStore.char2byte(lastSeg.getSegBase().getType().charAt(0)));
				raf.writeByte(NoteFileStore.char2byte(lastSeg.getSegBase().getColor().charAt(0)));
				raf.writeByte(NoteFileStore.char2byte(lastSeg.getSegBase().getWidth().charAt(0)));
			}

		}catch(Exception e) {
			// The error is logged and rethrown unchecked; bytes written before the failure stay in
			// the file.
			MyLog.e(NoteFileStore.TAG, "保存轨迹时出错" + e.getMessage());
			throw new RuntimeException("保存轨迹时出错", e);
		}finally {
			if(raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					MyLog.e(TAG,"保存轨迹时出错" + e.getMessage());
					throw new RuntimeException("保存轨迹时出错", e);
				}
			}
		}

	}
	
	public static String getNoteFileMD5(String notebookId, String noteId) {
		String path = NoteFileStore.getNoteAbsoluteFilePath(notebookId, noteId);
		return FileUtil.getFileMD5WithPath(path);
	}

	/**
	 * Notes live at filesDir/garsalin/content/notebookId/noteId, and covers sit beside them as
	 * noteId-COVER.png.
	 */
	public static String getNotebookAbsoluteDirPath(String notebookId) {
		String path = UpenApplication.getContext().getFilesDir().getAbsolutePath()
				+ "/garsalin/content/";
		return path + notebookId;
	}

	/**
	 * Builds the same directory as getNotebookAbsoluteDirPath, so history paths and current paths
	 * are identical.
	 */
	public static String getHistoryNotebookAbsoluteDirPath(String notebookId) {
		String path = UpenApplication.getContext().getFilesDir().getAbsolutePath()
				+ "/garsalin/content/";
		return path + notebookId;
	}

	public static String getNoteAbsoluteFilePath(String notebookId, String noteId) {
		String path = NoteFileStore.getNotebookAbsoluteDirPath(notebookId);
		return path + "/" + noteId;
	}

	public static  String getHistoryNoteAbsoluteDirPath(String notebookId, String noteId) {
		String path = NoteFileStore.getHistoryNotebookAbsoluteDirPath(notebookId);
		return path + "/" + noteId;
	}


	public static String getNoteAbsoluteCoverPath(String notebookId, String noteId) {
		String path = NoteFileStore.getNotebookAbsoluteDirPath(notebookId);
		return path + "/" + noteId + "-" + "COVER.png";
	}

	public static boolean deleteNotebookFile(String notebookId) {
		String dir = NoteFileStore.getNotebookAbsoluteDirPath(notebookId);
		return FileUtil.remove(dir);
	}

	public static boolean deleteNoteFile(String notebookId, String noteId) {
		String path = NoteFileStore.getNoteAbsoluteFilePath(notebookId, noteId);
		return FileUtil.remove(path);
	}

	/**
	 * getHistoryNoteAbsoluteDirPath resolves to the same path as the note file, so this removes
	 * the current note file.
	 */
	public static boolean deleteHistoryNoteFile(String notebookId, String noteId) {
		String path = NoteFileStore.getHistoryNoteAbsoluteDirPath(notebookId, noteId);
		return FileUtil.remove(path);
	}

	public static String  storeNoteCoverImage(Bitmap bitmap, Note note){

		String coverPath = NoteFileStore.getNoteAbsoluteCoverPath(note.getNotebookId(), note.getId());
		File file;
		Boolean isExists = FileUtil.exists(coverPath);
		// An existing cover is removed first. On any failure the exception is only printed, no
		// broadcast is sent and an empty path is returned, as when no cover was made.
		if(isExists){
			FileUtil.remove(coverPath);
		}
		try {
			file = new File(coverPath);
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the encoder ignores the quality argument 100.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			// The broadcast is sent only after the stream has been flushed and closed, so
			// receivers see the finished image.
			UpenApplication.getContext().sendBroadcast(new Intent(AppConstants.STORE_NOTE_COVER_IMAGE)); //将广播事件发送
		}catch(Exception e){
			e.printStackTrace();
			coverPath = "";
		}

		return coverPath;
	}
}
