/*
 * Saves each uncaught exception to a log file, then passes it on. The single shared instance is
 * made the process-wide default handler by init, which keeps whatever handler was installed
 * before. uncaughtException writes the thread name and stack trace to a timestamped file and then
 * hands the exception to that earlier handler. init must run before any crash is handled, because
 * uncaughtException reads the Context that init stores.
 */
package com.garsalin.upen;

import android.content.Context;

import com.garsalin.upen.utils.MyLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局异常处理: an uncaught exception is written to &lt;filesDir&gt;/crash/crash-&lt;time&gt;.log,
 * then handed to the handler that was in place before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context context;
    /**
     * Null when no default handler existed before init; the exception then ends here once it is
     * logged.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init in the same process must not make this handler its own previous one.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        File dir = new File(context.getFilesDir(), "crash");
        dir.mkdirs();
        // Time has millisecond precision, so two crashes in the same second still get different
        // file names if their milliseconds differ.
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        // FileWriter replaces any file of the same name, and try-with-resources closes the writer
        // even if printing fails.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")))) {
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            // A failed write is only logged, so the earlier handler below is still called.
            MyLog.e(TAG, "崩溃日志写入失败", e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
