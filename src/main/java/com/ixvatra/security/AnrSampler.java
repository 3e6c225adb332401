/*
 * Receives ANR messages and, for about one call in twenty, writes CrashHandler's info header plus
 * the message to anr_<versionName>_<timestamp>.txt in the ANR directory. Older ANR files are
 * trimmed first, and any failure is printed and swallowed.
 */
package com.ixvatra.security;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public final class AnrSampler
  implements AnrWatcher.AnrListener
{
  final CrashHandler crashHandler;

  public AnrSampler(CrashHandler crashHandler)
  {
    this.crashHandler = crashHandler;
  }
  @Override
  public final void onAnr(String anrMsg) {
    // only a small sample of ANRs is written to disk
    if (new Random().nextInt(100) < 5) {
      try {
        this.crashHandler.trimFiles(false, this.crashHandler.listFilesWithPrefix(CrashHandler.getAnrDir(), "anr_"));

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File anrFile = new File(CrashHandler.getAnrDir());
        if (!anrFile.exists()) {
          anrFile.mkdir();
        }
        anrFile = new File(CrashHandler.getAnrDir() + "anr_" + CrashHandler.versionName + "_" + timestamp + ".txt");

        FileWriter writer = new FileWriter(anrFile);
        try {
          String header = CrashHandler.buildInfoHeader() + "\n\n";
          writer.write(header + anrMsg);
        } finally {
          writer.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
