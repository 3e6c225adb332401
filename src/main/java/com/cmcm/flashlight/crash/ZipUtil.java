package com.cmcm.flashlight.crash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {

    /**
     * Writes each existing source file as an entry named by its bare file name. Returns false on
     * any IOException, including a duplicate entry name, which ZipOutputStream rejects; the
     * streams it left open are closed then.
     */
    final public static boolean zipFiles(final File [] srcFiles, final File desFile) {
        ZipOutputStream out = null;
        FileInputStream in = null;
        try {
            byte[] bufferRead = new byte[1024];
            out = new ZipOutputStream(new FileOutputStream(desFile));
            for (int i = 0; i < srcFiles.length; i++) {
                // Missing files are skipped, so an empty or all-missing list gives an empty
                // archive and returns true.
                if (srcFiles[i].exists()) {
                    in = new FileInputStream(srcFiles[i]);
                    out.putNextEntry(new ZipEntry(srcFiles[i].getName()));
                    while (true) {
                        int length = in.read(bufferRead, 0, 1024);
                        if (length <= 0) {
                            break;
                        }
                        out.write(bufferRead, 0, length);
                    }
                    in.close();
                }
            }
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }
}
