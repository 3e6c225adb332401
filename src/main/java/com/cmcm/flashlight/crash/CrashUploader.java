/*
 * Uploads crash, minidump and ANR report files in the background, with at most one run at a time.
 * upload() claims the uploading flag under lock and checks for a connected Wi-Fi network. It then
 * starts a thread that lists the three report directories and applies a throttle kept in
 * AppPreferences under LastBugFeedCount and LastBugFeedTime. For each non-empty list with a
 * non-empty upload URL, the thread zips the files into crash.zip in that directory, posts the
 * archive through HttpUploader and calls CrashHandler.trimFiles on the list when the post
 * succeeds. The flag is cleared in the thread's finally block, or at once when the network check
 * fails.
 */
package com.cmcm.flashlight.crash;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cmcm.flashlight.MoSecurityApplication;
import com.drarivik.kbatterydoctor.util.AppInfo;
import com.drarivik.kbatterydoctor.util.AppPreferences;
import com.drarivik.kbatterydoctor.util.DeviceUtil;
import com.ixvatra.security.CrashHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class CrashUploader {

    /**
     * Read at each upload, so that the setting flashlight.server points it at another server.
     */
    private static String crashUploadUrl() {
        // The property value, or the default host when it is unset, is joined to the fixed
        // dump.php query path. The result is never empty, so the crash branch is not skipped by
        // its URL check.
        return System.getProperty("flashlight.server", "https://crashdumps.example")
                + "/dump.php?app_name=flashlight&lang=en&type=dump";
    }
    private static final String mdUploadUrl = null;
    private static final String anrUploadUrl = null;
    /**
     * Created lazily by getInstance. Because that method is synchronized, two threads cannot each
     * create an instance.
     */
    private static CrashUploader sharedInstance;

    /**
     * True while a check or an upload is in progress. It is read and written only inside
     * synchronized (lock), which keeps two calls to upload from running at once.
     */
    private boolean uploading = false;
    private Object lock = new Object();

    private CrashUploader() {

    }

    public static synchronized CrashUploader getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CrashUploader();
        }
        return sharedInstance;
    }

    /**
     * uploadNow skips the time and count throttle, but it still needs Wi-Fi and still records the
     * upload time. The method returns without waiting for the thread, and a call made while
     * another run is in progress is dropped, not queued.
     */
    final public void upload(final boolean uploadNow) {
        synchronized (this.lock) {
            if (this.uploading) {
                return;
            }
            // The flag is set before the network check, so a second call during that check also
            // returns. Every path after this point clears it again.
            this.uploading = true;
        }
        final boolean isWifiOn = DeviceUtil.isWifiConnected(MoSecurityApplication.getInstance());
        // Both checks must pass, so a mobile-data connection alone uploads nothing.
        if (DeviceUtil.isNetworkConnected(MoSecurityApplication.getInstance()) && isWifiOn) {
            Thread uploadCrashReport = new Thread() {
                @Override
                public final void run() {
                    try {
                        File[] dumpFiles = CrashHandler.getInstance().listFilesWithPrefix(CrashHandler.getDumpDir(),
                                "crash_");
                        File[] mdFiles = CrashHandler.getInstance().listFilesWithPrefix(CrashHandler.getMiniDumpDir(),
                                "md_");
                        File[] anrFiles = CrashHandler.getInstance().listFilesWithPrefix(CrashHandler.getAnrDir(), "anr_");
                        // Returns only when all three lists are null or empty. The finally block
                        // still clears the flag, and the throttle preferences are left untouched.
                        if (dumpFiles == null || dumpFiles.length == 0) {
                            if (mdFiles == null || mdFiles.length == 0) {
                                if (anrFiles == null || anrFiles.length == 0) {
                                    return;
                                }
                            }
                        }
                        boolean needUpload = false;
                        long uploadCount = AppPreferences.getInstance(MoSecurityApplication.getInstance())
                                .getLong("LastBugFeedCount");
                        long lastUploadTime = AppPreferences.getInstance(MoSecurityApplication.getInstance())
                                .getLong("LastBugFeedTime");
                        long now = System.currentTimeMillis();
                        // Throttle: up to three uploads at least 30 minutes apart, then one more after a day's pause
                        if (uploadNow) {
                            needUpload = true;
                        } else if (uploadCount < 3) {
                            // Example: with a count of 1 and the last upload 40 minutes ago,
                            // 2400000 >= 1800000, so the count becomes 2 and the upload runs. At
                            // 20 minutes nothing is sent and nothing is written.
                            if (now - lastUploadTime >= 1800000) {
                                // The count is raised before the upload is tried, so a failed post
                                // still uses up one of the three slots.
                                AppPreferences.getInstance(MoSecurityApplication.getInstance())
                                        .putLong("LastBugFeedCount", uploadCount + 1);
                                needUpload = true;
                            }
                        } else if (now - lastUploadTime >= 86400000) {
                            // After three counted uploads, a gap of at least 86400000 ms resets
                            // the count to 0 and allows this upload. This upload is not counted,
                            // so three more uploads spaced 30 minutes apart may follow it.
                            SharedPreferences.Editor editor = AppPreferences.getInstance(MoSecurityApplication
                                    .getInstance()).defaultPrefs.edit();
                            editor.putLong("LastBugFeedCount", 0);
                            editor.commit();
                            needUpload = true;
                        }
                        if (needUpload) {
                            // Recorded for every allowed upload, including uploadNow, before any
                            // file is sent. Later throttle checks measure from this moment even if
                            // every post fails.
                            SharedPreferences.Editor editor = AppPreferences.getInstance(MoSecurityApplication
                                    .getInstance()).defaultPrefs.edit();
                            editor.putLong("LastBugFeedTime", now);
                            editor.commit();
                            if (dumpFiles != null && dumpFiles.length != 0) {
                                String zipDir = CrashHandler.getDumpDir();
                                String uploadUrl = CrashUploader.crashUploadUrl();
                                if (!(dumpFiles == null || dumpFiles.length == 0 || TextUtils.isEmpty(uploadUrl))) {
                                    File zipTarget = null;
                                    if (zipDir != null) {
                                        // All three branches build the same archive name,
                                        // crash.zip, inside their own report directory.
                                        zipDir = DeviceUtil.toDirPath(zipDir) + "crash.zip";
                                    }
                                    if (zipDir != null) {
                                        zipTarget = new File(zipDir);
                                        // Removes an archive left from an earlier run, so ZipUtil
                                        // writes a fresh file.
                                        zipTarget.delete();
                                        if (ZipUtil.zipFiles(dumpFiles, zipTarget)) {
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                            // The name has the form mobileapp___<version
                                            // code>___<yyyyMMdd_HHmmss>.zip, with the time
                                            // formatted in the default locale and time zone.
                                            String fileName = "mobileapp___" + AppInfo.getVersionCode
                                                    (MoSecurityApplication.getInstance()) + "___" + sdf.format(new Date()) + ".zip";
                                            // Report files are trimmed only when HttpUploader
                                            // reports the server's success answer. After a failed
                                            // zip or post they stay in place and are listed again
                                            // on the next run.
                                            if (HttpUploader.uploadFile(fileName, uploadUrl, zipTarget)) {
                                                CrashHandler.getInstance().trimFiles(true, dumpFiles);
                                            }
                                        }
                                        // Deletes the archive on every normal path, whether or not
                                        // zipping or the upload succeeded.
                                        zipTarget.delete();
                                    }
                                }
                            }
                            // Same steps as the crash branch, using the minidump directory, URL
                            // and file list.
                            if (mdFiles != null && mdFiles.length != 0) {
                                String zipDir = CrashHandler.getMiniDumpDir();
                                String uploadUrl = CrashUploader.mdUploadUrl;
                                if (!(mdFiles == null || mdFiles.length == 0 || TextUtils.isEmpty(uploadUrl))) {
                                    File zipTarget = null;
                                    if (zipDir != null) {
                                        zipDir = DeviceUtil.toDirPath(zipDir) + "crash.zip";
                                    }
                                    if (zipDir != null) {
                                        zipTarget = new File(zipDir);
                                        zipTarget.delete();
                                        if (ZipUtil.zipFiles(mdFiles, zipTarget)) {
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                            String fileName = "mobileapp___" + AppInfo.getVersionCode
                                                    (MoSecurityApplication.getInstance()) + "___" + sdf.format(new Date()) + ".zip";
                                            if (HttpUploader.uploadFile(fileName, uploadUrl, zipTarget)) {
                                                CrashHandler.getInstance().trimFiles(true, mdFiles);
                                            }
                                        }
                                        zipTarget.delete();
                                    }
                                }
                            }
                            // Same steps again, using the ANR directory, URL and file list.
                            if (anrFiles != null && anrFiles.length != 0) {
                                String zipDir = CrashHandler.getAnrDir();
                                String uploadUrl = CrashUploader.anrUploadUrl;
                                if (!(anrFiles == null || anrFiles.length == 0 || TextUtils.isEmpty(uploadUrl))) {
                                    File zipTarget = null;
                                    if (zipDir != null) {
                                        zipDir = DeviceUtil.toDirPath(zipDir) + "crash.zip";
                                    }
                                    if (zipDir != null) {
                                        zipTarget = new File(zipDir);
                                        zipTarget.delete();
                                        if (ZipUtil.zipFiles(anrFiles, zipTarget)) {
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                            String fileName = "mobileapp___" + AppInfo.getVersionCode
                                                    (MoSecurityApplication.getInstance()) + "___" + sdf.format(new Date()) + ".zip";
                                            if (HttpUploader.uploadFile(fileName, uploadUrl, zipTarget)) {
                                                CrashHandler.getInstance().trimFiles(true, anrFiles);
                                            }
                                        }
                                        zipTarget.delete();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception ends the run, so any branch not yet reached is skipped. The
                        // exception is only printed.
                        e.printStackTrace();
                    } finally {
                        // Runs on every exit from run(), including the early return, so a later
                        // call to upload can start again.
                        synchronized (CrashUploader.this.lock) {
                            CrashUploader.this.uploading = false;
                        }
                    }
                }
            };
            uploadCrashReport.start();
            return;
        }
        // Reached only when the network check fails, so the flag set above does not stay true.
        synchronized (this.lock) {
            this.uploading = false;
        }
    }
}
