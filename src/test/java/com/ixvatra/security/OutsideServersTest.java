package com.ixvatra.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.cmcm.flashlight.Device;
import com.cmcm.flashlight.StandInRule;
import com.cmcm.flashlight.Wait;
import com.cmcm.flashlight.onetap.OneTapActivity;
import com.drarivik.kbatterydoctor.config.ReportConfig;
import com.drarivik.kbatterydoctor.util.AppPreferences;
import com.drarivik.kbatterydoctor.util.ChannelUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OutsideServersTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private StandInServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        app = RuntimeEnvironment.getApplication();
        server = standIn.server;
    }

    @Test
    public void usageEventReachesTheStatsServerWithItsParameters() throws Exception {
        ReportConfig.getInstance(app).prefs.edit().putString("new_campaign", "spring").commit();
        OneTapActivity.reportTap("cmfl_onetab_cl", 1);
        Wait.until("the event", () -> !server.events.isEmpty());
        Map<String, String> event = server.events.get(0);
        assertEquals("cmfl_onetab_cl", event.get("click"));
        assertEquals("2", event.get("busi_type"));
        assertEquals("1", event.get("target_state"));
        assertEquals("10010004", event.get("channel"));
        assertEquals("35", event.get("osver"));
        assertEquals("the first report carries the stored campaign", "spring", event.get("gp_nw"));
    }

    private void wifi(boolean on) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(on);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
    }

    private File[] crashFiles() {
        File[] files = new File(CrashHandler.getDumpDir()).listFiles((dir, name) -> name.startsWith("crash_"));
        return files == null ? new File[0] : files;
    }

    private void crashOnAThread() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
    }

    /** Runs the service as the system would for the intent it was started with. */
    private void runService(Intent intent) {
        new CrashReportService() {
            {
                attachBaseContext(app);
            }
        }.onHandleIntent(intent);
    }

    @Test
    public void crashIsWrittenPingedUploadedAndRemovedOnZero() throws Exception {
        wifi(true);
        crashOnAThread();
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.cleanmaster.crash.report", report.getAction());
        runService(report);
        Wait.until("the ping", () -> !server.crashPings.isEmpty());
        Wait.until("the upload", () -> server.uploadDir.list().length == 1 && crashFiles().length == 0);
        try (ZipFile zip = new ZipFile(server.uploadDir.listFiles()[0])) {
            assertTrue(zip.entries().nextElement().getName().startsWith("crash_"));
        }

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent upload = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.cleanmaster.crash.report_crashinfo", upload.getAction());
    }

    @Test
    public void afterADaysPauseTheUploadCountStartsOver() throws Exception {
        wifi(true);
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.putLong("LastBugFeedCount", 3);
        prefs.putLong("LastBugFeedTime", System.currentTimeMillis() - 2 * 86400000L);
        crashOnAThread();
        runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Wait.until("the upload", () -> server.uploadDir.list().length == 1);
        assertEquals(0, prefs.getLong("LastBugFeedCount"));
    }

    @Test
    public void crashFilesStayOnAnyOtherAnswer() throws Exception {
        wifi(true);
        server.uploadDir.delete();
        crashOnAThread();
        File crash = crashFiles()[0];
        String text = new String(Files.readAllBytes(crash.toPath()));
        assertTrue(text.contains("boom"));
        Thread.sleep(1000);
        assertTrue(crash.exists());
    }

    @Test
    public void uploadIsSkippedOffWifi() throws Exception {
        wifi(false);
        crashOnAThread();
        Thread.sleep(1000);
        assertEquals(1, crashFiles().length);
    }

    @Test
    public void pingCarriesTheCrashKeyAndItsCalcSignature() throws Exception {
        wifi(false);
        crashOnAThread();
        String url = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("extra_url");
        String unsigned = url.substring(0, url.indexOf("&calc="));
        CRC32 crc = new CRC32();
        crc.update((unsigned + "&calc=CALC_SALT_PLACEHOLDER").getBytes());
        assertEquals(Long.toString(crc.getValue()), url.substring(url.indexOf("&calc=") + 6));
        String dump = new String(Files.readAllBytes(crashFiles()[0].toPath()));
        String key = url.replaceAll(".*&dumpkey=([0-9]+)&.*", "$1");
        assertTrue(dump.contains("dumpkey=" + key + "\n"));
        assertTrue(url.startsWith(server.baseUrl() + "/Api/index?ver=1.6&upflag=0&dumpkey="));
        assertTrue(url.contains("&proc_name=com.cmcm.flashlight&"));
    }

    @Test
    public void crashKeyFrameWithAClosingBraceBeforeItsBlockIsStillCleaned() {
        assertEquals("at com.cmcm.A.b} -ADDR- (A.java", StackTraceCleaner.sanitize("at com.cmcm.A.b}{x}(A.java:3)"));
    }

    @Test
    public void watchdogHandsTheBlockedMainThreadsStackToItsListener() throws Exception {
        AtomicReference<String> trace = new AtomicReference<>();
        TaskScheduler.getInstance().post(trace::set);
        assertTrue(Looper.getMainLooper().isCurrentThread());
        long end = System.currentTimeMillis() + TaskScheduler.TIMEOUT_MS * 3;
        while (trace.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertNotNull(trace.get());
        assertTrue(trace.get(), trace.get().contains("watchdogHandsTheBlockedMainThreadsStackToItsListener"));
    }

    @Test
    public void channelComesFromTheFileThenTheBackupThenTheDefault() throws Exception {
        assertEquals("10010004", ChannelUtil.getChannel(app));
        assertEquals("10010004", AppPreferences.getInstance(app).defaultPrefs.getString("CHANNEL_SD_BACK_UP", ""));

        ChannelUtil.deleteChannelFile();
        ChannelUtil.channel = null;
        AppPreferences.getInstance(app).saveChannelBackup("200002");
        assertEquals("200002", ChannelUtil.getChannel(app));

        ChannelUtil.channel = null;
        ChannelUtil.saveChannel("300003");
        AppPreferences.getInstance(app).saveChannelBackup("200002");
        assertEquals("300003", ChannelUtil.getChannel(app));
    }
}
