/*
 * Records uncaught exceptions: uncaughtException gathers extra context for two crash kinds chosen
 * by CrashFilter, writes a crash file via saveCrashLog, then, for non-debuggable builds, passes a
 * signed report URL to CrashReportService and calls CrashUploader before handing the crash to the
 * previous handler. saveCrashLog sets the static dumpKey that the report and the final chaining
 * decision read, so it must run first. buildInfoHeader builds the device and build header also
 * used by AnrSampler, while trimFiles and listFilesWithPrefix keep the dump and ANR directories
 * small. Most fields are static and shared across instances.
 */
package com.ixvatra.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.flashlight.MoSecurityApplication;
import com.cmcm.flashlight.crash.CrashUploader;
import com.drarivik.kbatterydoctor.util.AppPreferences;
import com.drarivik.kbatterydoctor.util.Constants;
import com.drarivik.kbatterydoctor.util.DeviceUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

public final class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  /**
   * Last computed crash key: a decimal CRC32 string or one of the codes 1000, 1001 or 1002. It
   * stays "0" until saveCrashLog first sets it.
   */
  private static String dumpKey = "0";
  /**
   * Once set, getDumpDir keeps the cached path even if the storage path later changes.
   */
  private static boolean dumpDirReady;
  private static String dumpDir;
  public static String versionName;
  public static String versionCode;
  /**
   * Printed whole as appflags in the header; elsewhere only the FLAG_DEBUGGABLE bit is tested.
   */
  public static int appFlags;
  public static String channel;
  /**
   * Cached by initDeviceId; an empty string after a failed lookup, which stops further attempts.
   */
  private static String deviceId;
  private static String sqliteVersion;
  public static boolean debugMode;
  /**
   * Receives the crash at the end of uncaughtException, but only if it is non-null and reporting
   * is enabled.
   */
  public static Thread.UncaughtExceptionHandler previousHandler;
  public static boolean initialized;
  public static String productId;
  private static CrashHandler instance;
  private static int maxAgeMillis = 600000;

  public Context context = null;

  /**
   * When false, no report URL is built and the previous handler is not called, but the crash file
   * is still written and, in non-debuggable builds, the upload still runs.
   */
  private boolean reportEnabled = true;

  public static String getMiniDumpDir()
  {
    return DeviceUtil.getStoragePath() + "minidump/";
  }

  public static String getAnrDir()
  {
    return DeviceUtil.getStoragePath() + "anr/";
  }

  /**
   * Unlike getAnrDir and getMiniDumpDir, this path is computed on the first call and then cached.
   */
  public static String getDumpDir()
  {
    if (!dumpDirReady) {
      dumpDir = DeviceUtil.getStoragePath() + "dump/";
      dumpDirReady = true;
    }

    return dumpDir;
  }

  /**
   * Lazily creates the single instance; synchronized so that concurrent first calls cannot create
   * two.
   */
  public static synchronized CrashHandler getInstance()
  {
    if (instance == null) {
      instance = new CrashHandler();
    }
    return instance;
  }

  /**
   * With all set, every given file is deleted. Otherwise files are sorted ascending by name and
   * all but the last three are deleted; for names like crash_<version>_<yyyyMMdd_HHmmss>.txt with
   * one version, those three are the newest. Example: five files delete indexes 0 and 1 and keep 2
   * to 4. A null array, as listFilesWithPrefix returns for a missing or empty directory, does
   * nothing.
   */
  public final void trimFiles(boolean all, File[] files) {
    if (files == null) {
      return;
    }

    if (all)
    {
      for (int i = 0; i < files.length; i++)
        files[i].delete();
    }
    else {
      // keep only the last three files by name
      if (files.length > 3) {
        // This sort is needed even though listFilesWithPrefix returns names in descending order,
        // since deletion starts from index 0.
        Arrays.sort(files, new Comparator<File>()
        {
          @Override
          public final int compare(File first, File second) {
            return first.getName().compareTo(second.getName());
          }
        });
        for (int i = 0; i < files.length - 3; i++)
          files[i].delete();
      }
    }
  }

  /**
   * Returns totalPss/dalvikPss/nativePss/otherPss/maxMemory/otherStats, with the PSS values in
   * kilobytes and maxMemory in bytes. If reflection fails, the last part is empty and the string
   * ends with a slash.
   */
  private static String buildMemInfo()
  {
    Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
    Debug.getMemoryInfo(memoryInfo);

    StringBuffer otherStats = new StringBuffer(128);
    try {
      // otherStats is not public, so it is read through reflection
      Field field = memoryInfo.getClass().getDeclaredField("otherStats");
      field.setAccessible(true);
      int[] stats = (int[])field.get(memoryInfo);
      if ((stats != null) && (stats.length > 0)) {
        // Values are joined by commas with no trailing comma; for example {1,2,3} gives 1,2,3.
        for (int i = 0; i < stats.length; i++) {
          otherStats.append(stats[i]);
          if (i < stats.length - 1) {
            otherStats.append(',');
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    long maxMemory = Runtime.getRuntime().maxMemory();

    return memoryInfo.getTotalPss() + "/" + memoryInfo.dalvikPss + "/" + memoryInfo.nativePss + "/" + memoryInfo.otherPss + "/" + maxMemory + "/" + otherStats.toString();
  }

  /**
   * Counts the entries of /proc/self/fd, the process's open file descriptors. Returns 0 when the
   * path is missing, -2 when it is not a directory, and -1 when anything throws, such as listFiles
   * returning null.
   */
  private static int countOpenFds()
  {
    try
    {
      File fdDir = new File("/proc/self/fd");
      if (!fdDir.exists())
        return 0;
      if (fdDir.isDirectory()) {
        return fdDir.listFiles().length;
      }

      return -2;
    } catch (Exception e) {
    }
    return -1;
  }
  /**
   * Looks up the Android ID only while deviceId is null; a failure stores an empty string, which
   * is non-null, so later calls do not retry.
   */
  static void initDeviceId() {
    try {
      if (deviceId == null)
        deviceId = DeviceUtil.getAndroidId();
    }
    catch (Exception e) {
      deviceId = "";
    }
  }

  /**
   * Builds the key=value header placed at the top of crash and ANR files: version fields,
   * appflags, each system property with unknown as default, locale language, channel, memory info
   * and fd count. It calls buildMemInfo and countOpenFds on each call, so those values reflect the
   * moment of writing.
   */
  static String buildInfoHeader()
  {
    // Only FLAG_DEBUGGABLE of appFlags counts here. uncaughtException uses the same bit to skip
    // reporting.
    String debug = String.valueOf((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    // Fills deviceId before it is appended to the imei and aid lines below.
    initDeviceId();

    if (sqliteVersion == null) {
      try {
        sqliteVersion = "";
      } catch (Throwable ignore) {
        sqliteVersion = "-1";
      }
    }

    StringBuilder builder = new StringBuilder().append("-----infromation----\n").append("me=").append(versionName).append("\ncodeme=").append(versionCode).append("\nappflags=").append(String.valueOf(appFlags)).append("\ndebug=").append(debug).append("\nimei=").append(deviceId).append("\naid=").append(deviceId).append("\nboard=").append(SystemProperties.get("ro.product.board", "unknown")).append("\nbootloader=").append(SystemProperties.get("ro.bootloader", "unknown")).append("\nbrand=").append(SystemProperties.get("ro.product.brand", "unknown")).append("\ncpu_abi=").append(SystemProperties.get("ro.product.cpu.abi", "unknown")).append("\ncpu_abi2=").append(SystemProperties.get("ro.product.cpu.abi2", "unknown")).append("\ndevice=").append(SystemProperties.get("ro.product.device", "unknown")).append("\ndisplay=").append(SystemProperties.get("ro.build.display.id", "unknown")).append("\nfingerprint=").append(SystemProperties.get("ro.build.fingerprint", "unknown")).append("\nhardware=").append(SystemProperties.get("ro.hardware", "unknown")).append("\nhost=").append(SystemProperties.get("ro.build.host", "unknown")).append("\nid=").append(SystemProperties.get("ro.build.id", "unknown")).append("\nmanufacturer=").append(SystemProperties.get("ro.product.manufacturer", "unknown")).append("\nmodel=").append(SystemProperties.get("ro.product.model", "unknown")).append("\nproduct=").append(SystemProperties.get("ro.product.name", "unknown")).append("\nradio=").append(SystemProperties.get("gsm.version.baseband", "unknown")).append("\ntags=").append(SystemProperties.get("ro.build.tags", "unknown")).append("\ntype=").append(SystemProperties.get("ro.build.type", "unknown")).append("\nuser=").append(SystemProperties.get("ro.build.user", "unknown")).append("\ncodename=").append(SystemProperties.get("ro.build.version.codename", "unknown")).append("\nincremental=").append(SystemProperties.get("ro.build.version.incremental", "unknown")).append("\nrelease=").append(SystemProperties.get("ro.build.version.release", "unknown")).append("\nsdk=").append(SystemProperties.get("ro.build.version.sdk", "unknown")).append("\nlanguage=").append(Locale.getDefault().getLanguage()).append("\nchannel=").append(channel).append("\nmeminfo=").append(buildMemInfo()).append("\nnativefd=").append(countOpenFds()).append("\nRoot=");

    builder.append(Integer.toString(0)).append("\n");

    builder.append("storage=").append("").append("\n");

    builder.append("procname=").append(MoSecurityApplication.getInstance().getPackageName()).append("\n").append("sqlite_ver=").append(sqliteVersion);

    return builder.toString();
  }

  /**
   * Runs logcat with the given arguments into a temp file in the cache directory, waits for it,
   * then reads the file back and returns its lines, each prefixed by a tab. Any failure yields an
   * empty string, because nothing is added to the builder until the whole file has been read.
   */
  private static String readLogcat(String cmd)
  {
    StringBuilder builder = new StringBuilder();
    ArrayList<String> lines = new ArrayList<String>();
    try {
      File cacheDir = MoSecurityApplication.getInstance().getCacheDir();
      File logFile = new File(cacheDir, "logcat_txt.temp");
      // Without this, a stale file from an earlier run would be read back if logcat fails to
      // write.
      if (logFile.exists()) {
        logFile.delete();
      }
      try {
        Process process = Runtime.getRuntime().exec("logcat " + cmd + " -f " + logFile.getAbsolutePath());
        process.waitFor();
        process.destroy();
      }
      catch (IOException e) {
      }
      // If exec threw, the file was deleted above, so this open throws and the result is empty.
      BufferedReader reader = new BufferedReader(new FileReader(logFile));
      for (String line = reader.readLine();
        line != null; line = reader.readLine()) {
        // keep only the most recent lines
        if (lines.size() > 300) {
          lines.remove(0);
        }
        lines.add(line);
      }

      reader.close();
      logFile.delete();
      for (String line : lines) {
        builder.append("\t" + line + "\n");
      }
    }
    catch (Throwable e) {
    }
    return builder.toString();
  }

  /**
   * Trims old crash files, sets the static dumpKey, then writes
   * crash_<versionName>_<timestamp>.txt under the dump directory. The file holds the info header,
   * the localized message, each throwable of the cause chain, the dump key and any attachInfo. The
   * returned string holds the same text except the dump key section. Errors are printed, and the
   * report built so far is returned.
   */
  private String saveCrashLog(Throwable ex, String attachInfo)
  {
    String report = "";
    try
    {
      File[] crashFiles = listFilesWithPrefix(getDumpDir(), "crash_");
      // Trimming runs before the new file is written, so up to four crash files can exist
      // afterwards.
      trimFiles(false, crashFiles);

      String exceptionName = null;
      // the dump key is a CRC of the most relevant stack frame and the exception class
      try {
        Throwable cause = ex;
        StackTraceElement[] elements = null;
        // take the stack trace of the root cause
        while (cause != null) {
          elements = cause.getStackTrace();
          cause = cause.getCause();
        }

        // Fixed codes mark why no CRC was computed: 1002 for no usable frames, 1001 when ex and
        // elements are both null, and 1000 when key computation throws.
        if ((ex != null) || (elements != null)) {
          // An empty root-cause trace falls back to the outermost exception's trace.
          if ((elements == null) || (elements.length == 0)) {
            elements = ex.getStackTrace();
          }

          if ((elements != null) && (elements.length != 0))
          {
            if (!TextUtils.isEmpty(ex.toString())) {
              // Takes the text before the first colon of ex.toString(); for example,
              // java.lang.IllegalStateException: boom gives java.lang.IllegalStateException.
              // Without a message there is usually no colon, and the name stays out of the key.
              int colonIndex = ex.toString().indexOf(":");
              if (colonIndex != -1) {
                exceptionName = ex.toString().substring(0, colonIndex);
              }
            }

            String firstFrame = "";
            String ownFrame = "";
            boolean found = false;

            // The first frame matching one of the listed package prefixes ends the search. Frames
            // that are empty or mention android.os.Parcel are skipped, and the first other frame
            // is kept as a fallback.
            for (StackTraceElement element : elements) {
              if ((TextUtils.isEmpty(element.toString())) || (element.toString().contains("android.os.Parcel")))
              {
                continue;
              }
              String frame = element.toString();
              if ((frame.contains("com.cleanmaster.")) || (frame.contains("com.ixvatra.")) || (frame.contains("com.drarivik.")) || (frame.contains("com.cmcm.")) || (frame.contains("ks.cm.")))
              {
                ownFrame = element.toString();
                break;
              }

              if (!found) {
                found = true;
                firstFrame = element.toString();
              }
            }
            String keySource;
            if (!TextUtils.isEmpty(ownFrame)) {
              keySource = StackTraceCleaner.sanitize(ownFrame);
            }
            else {
              keySource = StackTraceCleaner.sanitize(firstFrame);
            }

            if (!TextUtils.isEmpty(exceptionName)) {
              // The same frame with a different outer exception class therefore yields a different
              // key.
              keySource = keySource + "|" + exceptionName;
            }
            CRC32 crc = new CRC32();
            crc.update(keySource.getBytes());
            // CRC32 gives an unsigned 32-bit value, printed as a decimal of up to ten digits.
            dumpKey = Long.toString(crc.getValue());
          }
          else
          {
            dumpKey = "1002";
          }
        }
        else dumpKey = "1001";
      }
      catch (Exception e)
      {
        dumpKey = "1000";
      }

      String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      File dumpFile = new File(getDumpDir());
      if (!dumpFile.exists()) {
        // mkdir creates only the last directory level; if its parent is missing, the FileWriter
        // below throws and the catch prints it.
        dumpFile.mkdir();
      }
      // Within one versionName, these names sort by timestamp, which trimFiles relies on to keep
      // the newest.
      dumpFile = new File(getDumpDir() + "crash_" + versionName + "_" + timestamp + ".txt");

      FileWriter writer = new FileWriter(dumpFile);
      report = buildInfoHeader();

      report = report + "\n\n----exception localized message----\n";

      String localizedMessage = ex.getLocalizedMessage();
      if (localizedMessage != null) {
        report = report + localizedMessage;
      }
      report = report + "\n\n----exception stack trace----\n";

      writer.write(report);

      // Writes into the same FileWriter, so the traces follow the header text in the file.
      PrintWriter printWriter = new PrintWriter(writer);
      // Each link of the cause chain is printed with its full trace, which already includes deeper
      // causes, and a copy is added to the returned report.
      while (ex != null)
      {
        ex.printStackTrace(printWriter);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PrintWriter streamWriter = new PrintWriter(stream);
        ex.printStackTrace(streamWriter);
        streamWriter.flush();
        report = report + new String(stream.toByteArray());

        report = report + "\n";
        ex = ex.getCause();
      }
      // The dump key goes only to the file, not to the returned report.
      writer.write("-----dumpkey----");
      writer.write("\ndumpkey=" + dumpKey + "\n\n");

      if (!TextUtils.isEmpty(attachInfo)) {
        report = report + "\n\n----attachinfo----\n" + attachInfo;
        writer.write("\n\n----attachinfo----\n" + attachInfo);
      }
      printWriter.close();
      writer.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return report;
  }

  /**
   * Returns the files in dirPath whose names start with prefix, sorted by name in descending
   * order, or null when the directory is missing, cannot be listed or has no match. Each path is
   * built from DeviceUtil.toDirPath(dirPath) plus the name.
   */
  public final File[] listFilesWithPrefix(String dirPath, final String prefix)
  {
    File dir = new File(dirPath);
    if (dir.exists()) {
      String[] fileNames = dir.list(new FilenameFilter()
      {
        @Override
        public final boolean accept(File file, String name) {
          return name.startsWith(prefix);
        }
      });
      if ((fileNames == null) || (fileNames.length == 0)) {
        return null;
      }
      Arrays.sort(fileNames, new Comparator<String>()
      {
        @Override
        public final int compare(String first, String second) {
          return second.compareTo(first);
        }
      });
      File[] files = new File[fileNames.length];
      for (int i = 0; i < fileNames.length; i++) {
        files[i] = new File(DeviceUtil.toDirPath(dirPath) + fileNames[i]);
      }
      return files;
    }

    return null;
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable ex)
  {
    long currTime = System.currentTimeMillis();
    // The crash time is stored before anything else, ahead of the slower log collection and file
    // writing.
    AppPreferences.getInstance(MoSecurityApplication.getInstance()).putLong("recent_crash_time", currTime);

    String attachinfo = null;
    try
    {
      // Timeouts get every live thread's stack; other known fatal crashes get the last 600 lines
      // of the main and system logcat buffers. Errors here are swallowed, leaving attachinfo null
      // or partly built.
      if (CrashFilter.isTimeoutError(ex)) {
        attachinfo = "\n";
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
          attachinfo = attachinfo + entry.getKey().toString() + "\n";
          for (StackTraceElement traceElement : entry.getValue()) {
            attachinfo = attachinfo + "\t" + traceElement.toString() + "\n";
          }
        }
      }
      else if (CrashFilter.isKnownFatal(ex)) {
        attachinfo = "****** MAIN LOG ******\n" + readLogcat("-d -v threadtime -b main -t 600") + "\n\n" + "****** SYSTEM LOG ******" + readLogcat("-d -v threadtime -b system -t 600");
      }
    }
    catch (Throwable e)
    {
    }

    // Must run before dumpKey is read below, since it sets that field; if it fails before the key
    // is computed, the previous value remains.
    saveCrashLog(ex, attachinfo);

    // A debuggable app reports and uploads nothing.
    boolean debuggable = (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

    if (!debuggable) {
      if (this.reportEnabled) {
        initDeviceId();
        try {
          String key = dumpKey;

          String productId = Constants.crashProductId;

          String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
          String packageName = MoSecurityApplication.getInstance().getPackageName();
          String procVersion = versionName;
          String uuid = deviceId;
          String productVersion = channel;

          StringBuilder urlBuilder = new StringBuilder();

          // The server base comes from a system property, with a fixed default when it is unset.
          urlBuilder.append(System.getProperty("flashlight.server", "http://crash-report.example")).append("/Api/index").append("?ver=1.6");

          urlBuilder.append("&upflag=" + 0);
          urlBuilder.append("&dumpkey=" + key);
          urlBuilder.append("&prod_id=" + productId);
          urlBuilder.append("&mdl_file_name=" + "com.cmcm.flashlight");
          urlBuilder.append("&mdl_ver=" + sdkVersion);
          urlBuilder.append("&proc_name=" + packageName);
          urlBuilder.append("&proc_ver=" + procVersion);
          urlBuilder.append("&uuid=" + uuid);
          urlBuilder.append("&product_ver=" + productVersion);

          // the request is signed with a CRC of the query plus a fixed salt
          String signSource = urlBuilder.toString() + "&calc=" + "CALC_SALT_PLACEHOLDER";
          // The salt itself is never sent: the CRC32 of the query plus &calc=salt becomes the calc
          // value that is appended.
          CRC32 crc = new CRC32();
          crc.update(signSource.getBytes());
          String signature = Long.toString(crc.getValue());
          String reportUrl = urlBuilder.append("&calc=").append(signature).toString();

          CrashReportService.startReport(reportUrl);
        } catch (Exception e) {
          Log.d("crash", Log.getStackTraceString(e));
        }
      }

      // Runs for every non-debuggable build, whether or not reportEnabled is set.
      CrashUploader.getInstance().upload(false);
    }

    // A crash whose dumpKey equals this fixed value is not passed on to the previous handler.
    boolean isCancelShow = (this.reportEnabled) && (!TextUtils.isEmpty(dumpKey)) && ("3992010516".equals(dumpKey));

    // Chaining also needs reporting enabled and a non-null thread and previous handler.
    if ((this.reportEnabled) && (!isCancelShow) && (previousHandler != null) && (thread != null)) {
      previousHandler.uncaughtException(thread, ex);
    }
  }
}
