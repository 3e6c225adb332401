/*
 * Posts one file as a hand-built multipart/form-data request and reports whether the server
 * accepted it. uploadFile opens a POST connection with 10-second connect and read timeouts. It
 * writes a model field holding a flavor tag derived from the package name, then a file part with
 * the file's raw bytes, then the closing boundary, and reads the first response line. Any
 * exception is printed and gives false.
 */
package com.cmcm.flashlight.crash;

import android.text.TextUtils;

import com.cmcm.flashlight.MoSecurityApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUploader {

    /**
     * Cached in this static field once computed, so the package name is examined again only while
     * the field is still empty.
     */
    static String productFlavor;

    final public static boolean uploadFile(final String fileName, final String uploadUrl, final File file) {
        boolean ret = false;
        HttpURLConnection httpURLConnection = null;
        DataOutputStream request = null;
        FileInputStream input = null;
        try {
            String end = "\r\n";
            String twoHyphens = "--";
            // Each part starts with "--" + boundary + CRLF, and the body ends with "--" + boundary
            // + "--" + CRLF. The boundary must equal the one named in the Content-Type header.
            String boundary = "7d51e5840296";
            byte[] buffer = new byte[1024];
            URL url = new URL(uploadUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            httpURLConnection.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322;");
            request = new DataOutputStream(httpURLConnection.getOutputStream());
            // Example: a package name containing ".hd" gives fmhd, and one containing ".pro" but
            // not ".hd" gives fmpro. Anything else gives fm. Since ".hd" is tested first, a name
            // containing both gives fmhd.
            if (TextUtils.isEmpty(productFlavor)) {
                productFlavor = "fm";
                String packageName = MoSecurityApplication.getInstance().getApplicationContext().getPackageName();
                if (!TextUtils.isEmpty(packageName)) {
                    if (packageName.contains(".hd")) {
                        productFlavor = "fmhd";
                    } else if (packageName.contains(".pro")) {
                        productFlavor = "fmpro";
                    }
                }
            }
            request.writeBytes(twoHyphens + boundary + end);
            request.writeBytes("Content-Disposition: form-data; name=\"model\"" + end);
            request.writeBytes(end);
            request.writeBytes(productFlavor);
            request.writeBytes(end);
            request.writeBytes(twoHyphens + boundary + end);
            // The file part carries no Content-Type header of its own, and its bytes follow the
            // blank line unchanged.
            request.writeBytes("Content-Disposition: form-data; name=\"filename\"; filename=\"" + fileName + "\"" + end);
            request.writeBytes(end);
            request.flush();
            input = new FileInputStream(file);
            while (true) {
                // Copies in 1024-byte chunks. read returns -1 at end of file, which ends the loop.
                int len = input.read(buffer, 0, 1024);
                if (len <= 0) {
                    break;
                }
                request.write(buffer, 0, len);
            }
            input.close();
            request.writeBytes(end);
            request.writeBytes(twoHyphens + boundary + twoHyphens + end);
            request.flush();
            request.close();
            // Reading the input stream sends the request and waits for the response. An HTTP error
            // status throws here and leads to false.
            DataInputStream response = new DataInputStream(httpURLConnection.getInputStream());
            String result = response.readLine();
            // The server answers "0" on success
            if (result != null && result.trim().equals("0")) {
                ret = true;
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A failure part way leaves these open; closing twice does no harm.
            try {
                if (input != null) input.close();
                if (request != null) request.close();
            } catch (Exception ignored) {
            }
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }
        return ret;
    }
}
