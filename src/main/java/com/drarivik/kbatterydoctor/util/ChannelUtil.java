/*
 * Resolves the app's channel string and keeps it in the static channel field. getChannel tries, in
 * order, a channel.txt file in the AppStorage folder, the CHANNEL_SD_BACK_UP entry in
 * AppPreferences and the first line of the cl.txt asset, then copies a value it found to the file
 * and to preferences when the file has none. If nothing is found, a fixed default is stored in
 * both places. The file holds the channel between angle brackets; saveChannel writes that form and
 * readChannelFile parses it.
 */
package com.drarivik.kbatterydoctor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.drarivik.kbatterydoctor.config.ReportConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ChannelUtil
{
    public static String channel;
    private static String assetChannel;
    private static String cachedPath;
    
    public static String getChannel(final Context context) {
        // Once a non-empty channel is cached, every later call returns it without touching
        // storage.
        if (!TextUtils.isEmpty(ChannelUtil.channel)) {
            return ChannelUtil.channel;
        }
        Log.d("CampaignTrackingReceiver", "getChannel.init ");
        ChannelUtil.channel = readChannelFile();
        if (TextUtils.isEmpty(ChannelUtil.channel) && context != null) {
            ChannelUtil.channel = AppPreferences.getInstance(context).defaultPrefs.getString("CHANNEL_SD_BACK_UP", "");
        }
        if (TextUtils.isEmpty(ChannelUtil.channel)) {
            ChannelUtil.channel = readChannelFromAssets(context);
        }
        // The file is read again here, and a value taken from preferences or assets is mirrored to
        // both stores, so the file is found first on the next cold start.
        if (!TextUtils.isEmpty(ChannelUtil.channel) && TextUtils.isEmpty(readChannelFile())) {
            if (context != null) {
                AppPreferences.getInstance(context).saveChannelBackup(ChannelUtil.channel);
            }
            saveChannel(ChannelUtil.channel);
        }
        // Nothing was found in any source: the default is written to preferences and to the file,
        // and then used.
        if (TextUtils.isEmpty(ChannelUtil.channel) && TextUtils.isEmpty(readChannelFile())) {
            if (context != null) {
                AppPreferences.getInstance(context).saveChannelBackup("10010004");
            }
            saveChannel("10010004");
            ChannelUtil.channel = "10010004";
        }
        if (!TextUtils.isDigitsOnly(ChannelUtil.channel)) {
            com.google.a.a.a.a.a(ChannelUtil.channel, context);
        }
        // Reached only when the channel is still empty at this point; besides storing the default,
        // this branch sets is_empty_channel in the report_config preferences.
        if (TextUtils.isEmpty(ChannelUtil.channel)) {
            if (context != null) {
                AppPreferences.getInstance(context).saveChannelBackup("10010004");
            }
            saveChannel("10010004");
            ChannelUtil.channel = "10010004";
            final ReportConfig instance = ReportConfig.getInstance(context);
            final SharedPreferences.Editor edit = instance.prefs.edit();
            edit.putBoolean("is_empty_channel", true);
            edit.commit();
        }
        return ChannelUtil.channel;
    }
    
    public static boolean saveChannel(final String channel) {
        if (TextUtils.isEmpty(channel)) {
            return false;
        }
        FileOutputStream fileOutputStream = null;
        boolean written = false;
        try {
            fileOutputStream = new FileOutputStream(new File(getChannelFilePath()));
            // Overwrites the file with the channel wrapped in angle brackets, for example "<123>",
            // the form readChannelFile parses.
            fileOutputStream.write(("<" + channel + ">").getBytes());
            written = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // After a failed write the stream is closed here; after a successful one it is closed
            // below, where a close failure turns the result into false.
            if (!written && fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (Exception ex) {}
            }
        }
        if (!written) {
            return false;
        }
        try {
            fileOutputStream.close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    private static String readChannelFile() {
        final File file = new File(getChannelFilePath());
        String channel = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            // At most 255 bytes are read, and the slots left unread stay zero.
            final byte[] buffer = new byte[255];
            fileInputStream.read(buffer);
            final String text = new String(buffer);
            // Example: the text "<123>" gives start 0 and end 4, so substring(1, 4) is "123". Text
            // without both brackets gives null, and a '>' before the first '<' makes substring
            // throw, which is caught and also gives null.
            final int start = text.indexOf("<");
            final int end = text.indexOf(">");
            if (start != -1 && end != -1) {
                channel = text.substring(start + 1, end);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (Exception ex) {}
            }
        }
        return channel;
    }
    
    private static String readChannelFromAssets(final Context ctx) {
        if (!TextUtils.isEmpty(ChannelUtil.assetChannel)) {
            return ChannelUtil.assetChannel;
        }
        String channel = null;
        BufferedReader reader = null;
        try {
            // Only the first line of the asset is used, trimmed. A blank line gives null; a
            // missing asset or a null context throws inside the try, is logged through DebugLog,
            // and also gives null.
            final InputStream open = ctx.getResources().getAssets().open("cl.txt");
            if (open != null) {
                reader = new BufferedReader(new InputStreamReader(open));
                final String line = reader.readLine();
                if (line != null) {
                    final String trimmed = line.trim();
                    if (trimmed.length() != 0) {
                        channel = trimmed;
                    }
                }
            }
        }
        catch (Exception ex) {
            DebugLog.log("channel", "Channel not found");
        }
        if (reader != null) {
            try {
                reader.close();
            }
            catch (IOException ex) {}
        }
        return channel;
    }
    
    public static boolean deleteChannelFile() {
        boolean delete = false;
        try {
            final File file = new File(getChannelFilePath());
            if (file.exists()) {
                // True only when the file existed and was deleted.
                delete = file.delete();
            }
        }
        catch (Exception ex) {}
        return delete;
    }
    
    private static String getChannelFilePath() {
        // The path is the AppStorage folder plus channel.txt, so getAppDir also creates that
        // folder on every call.
        return AppStorage.getAppDir() + File.separator + "channel.txt";
    }
}
