/*
 * Appends single lines to log files on external storage, but only if DebugLog reported logging as
 * enabled when this class loaded. A caller passes a directory, or an empty one to use the default
 * "king" folder under external storage. writeLog creates the directory before opening the file.
 */
package com.drarivik.kbatterydoctor.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;

public final class FileLogger
{
    private static String logDir;
    private static boolean loggingEnabled;
    
    /**
     * Does nothing if logging is off or either string is empty. The file path is logDir +
     * fileName, so logDir needs a trailing separator, which the default has.
     */
    public static void writeLog(String logDir, final String fileName, final String line) {
        if (!FileLogger.loggingEnabled) {
            return;
        }
        if (TextUtils.isEmpty(logDir)) {
            logDir = getLogDir();
        }
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(line)) {
            return;
        }
        boolean dirReady;
        if (TextUtils.isEmpty(logDir)) {
            dirReady = false;
        }
        else {
            final File file = new File(logDir);
            if (!file.exists()) {
                dirReady = file.mkdirs();
            }
            else {
                dirReady = true;
            }
        }
        if (!dirReady) {
            return;
        }
        try {
            // The file is opened in append mode and closed after each line, so nothing stays open
            // between calls; any I/O error is dropped.
            final FileWriter fileWriter = new FileWriter(new File(logDir + fileName), true);
            try {
                fileWriter.append(line + "\n");
            } finally {
                fileWriter.close();
            }
        }
        catch (Exception ex) {}
    }
    
    public static String getLogDir() {
        if (TextUtils.isEmpty(FileLogger.logDir)) {
            // Computed once and cached; its trailing separator lets writeLog join it directly with
            // a file name.
            FileLogger.logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "king" + File.separator;
        }
        return FileLogger.logDir;
    }
    
    static {
        // Read once at class load, so a later change to DebugLog's setting does not reach this
        // class.
        FileLogger.loggingEnabled = DebugLog.isEnabled();
    }
}
