package com.cmcm.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.cmcm.flashlight.Device;
import com.cmcm.flashlight.StandInRule;
import com.cmcm.flashlight.Wait;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.adsdk.ReportProxy;
import com.cmcm.orion.picks.api.InterstitialAd;
import com.cmcm.orion.picks.api.OrionBannerView;
import com.cmcm.orion.picks.impl.AdLoader;
import com.cmcm.orion.picks.impl.IABInterstitialActivity;
import com.cmcm.orion.picks.impl.VastReceiver;
import com.cmcm.orion.picks.internal.loader.AdCacheManager;
import com.cmcm.orion.picks.webview.PicksBrowser;
import com.cmcm.orion.utils.internal.PicksTransparentActivity;
import com.cmcm.orion.utils.internal.ReceiverUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Application app;
    /**
     * Synchronized because the recording proxy may be called from the SDK's threads while the test
     * thread reads the list.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        app = RuntimeEnvironment.getApplication();
        OrionSdk.applicationInit(app, "1001");
        // Lets the work started by init finish, so each test begins from a settled SDK.
        Device.backgroundWorkDone();
    }

    private void awaitHeard(String event) throws InterruptedException {
        Wait.until(event, () -> {
            // Idling inside the condition runs callbacks posted to the main thread before every
            // check, not only after Wait's sleep.
            shadowOf(Looper.getMainLooper()).idle();
            return heard.contains(event);
        });
    }

    private InterstitialAd interstitial(String posId) {
        InterstitialAd ad = new InterstitialAd(app, posId);
        // A dynamic proxy records the name of every listener callback; returning null suits the
        // void listener methods.
        ad.setAdListener((InterstitialAd.InterstitialAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {InterstitialAd.InterstitialAdListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                }));
        return ad;
    }

    /**
     * Each step waits for the callback of the one before, in the order load, prepare, show, and
     * canShow must be true before showAd. The returned controller has already run setup on the
     * activity built from the intent that showAd started.
     */
    private ActivityController<IABInterstitialActivity> shown(InterstitialAd ad, int seconds) throws Exception {
        ad.load();
        awaitHeard("onAdLoaded");
        ad.prepareWebView();
        awaitHeard("onAdPrepared");
        assertTrue(ad.canShow());
        ad.setDisplayTime(seconds);
        ad.showAd();
        Intent show = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(IABInterstitialActivity.class, show).setup();
    }

    @Test
    public void interstitialLoadsRendersAndShowsFullScreenMutingMusic() throws Exception {
        IABInterstitialActivity screen = shown(interstitial("1234"), 0).get();
        assertEquals("/ad", standIn.server.adRequests.stream().filter(r -> "1234".equals(r.get("posid"))).findFirst().get().get("path"));
        assertNotNull(((android.view.ViewGroup) screen.findViewById(R.id.ac_container)).getChildAt(0));
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // While the ad is shown the music stream is muted; closing the ad below unmutes it.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        awaitHeard("onAdDisplayed");
        // The impression request is sent in the background, so it is polled for rather than
        // checked at once.
        Wait.until("the impression", () -> standIn.server.adRequests.stream().anyMatch(r -> "/impression".equals(r.get("path"))));

        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        awaitHeard("onAdDismissed");
    }

    @Test
    public void interstitialCountsDownAndClosesItself() throws Exception {
        IABInterstitialActivity screen = shown(interstitial("1234"), 2).get();
        TextView seconds = screen.findViewById(R.id.seconds_view);
        // setDisplayTime(2) starts the label at "2s"; the wait ends when the activity finishes
        // itself, and the label then reads "0s".
        assertEquals("2s", seconds.getText().toString());
        Wait.until("the countdown", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return screen.isFinishing();
        });
        assertEquals("0s", seconds.getText().toString());
    }

    @Test
    public void everyLoadStartsAfreshAfterAFailureOrAPreparedAd() throws Exception {
        InterstitialAd ad = interstitial("1234");
        // The base URL is pointed elsewhere so that the first load fails; it is set back before
        // the second load, which must then succeed on the same ad object.
        System.setProperty("flashlight.server", "http://127.0.0.1:9");
        ad.load();
        awaitHeard("onAdLoadFailed");
        System.setProperty("flashlight.server", standIn.server.baseUrl());
        ad.load();
        awaitHeard("onAdLoaded");
        ad.prepareWebView();
        awaitHeard("onAdPrepared");

        // Cleared so the waits below see only the callbacks from the third load.
        heard.clear();
        ad.load();
        awaitHeard("onAdLoaded");
        // A new load after a prepared ad resets it, and canShow stays false until prepareWebView
        // runs again.
        assertFalse("the new ad is not rendered yet", ad.canShow());
        ad.prepareWebView();
        awaitHeard("onAdPrepared");
        assertTrue(ad.canShow());
    }

    @Test
    public void bannerShowsTheAdInlineAndReportsItsErrorCode() throws Exception {
        OrionBannerView banner = new OrionBannerView(app);
        banner.setPosId("77");
        banner.loadAd();
        // The banner is attached to an activity's content; the wait ends once it holds one child
        // view.
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(banner);
        Wait.until("the banner's ad", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return banner.getChildCount() == 1;
        });

        OrionBannerView empty = new OrionBannerView(app);
        // A one-element array lets the anonymous listener store the code, with 0 meaning no call
        // yet.
        int[] failed = {0};
        empty.setBannerAdListener(new OrionBannerView.OrionBannerListener() {
            public void onBannerClicked(OrionBannerView v) {
            }

            public void onBannerFailed(OrionBannerView v, int code) {
                failed[0] = code;
            }

            public void onBannerLoaded(OrionBannerView v) {
            }
        });
        empty.setPosId("none");
        empty.loadAd();
        Wait.until("the banner's failure", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return failed[0] != 0;
        });
        assertEquals(com.cmcm.orion.picks.impl.BannerAdController.ERROR_NO_FILL, failed[0]);
    }

    @Test
    public void browserOpensTheUrlWithBackRefreshAndClose() throws Exception {
        PicksBrowser.open(app, standIn.server.baseUrl() + "/click?posid=5");
        Intent open = shadowOf(app).getNextStartedActivity();
        PicksBrowser browser = Robolectric.buildActivity(PicksBrowser.class, open).setup().get();
        // The browser activity built from the intent that open started must have loaded the given
        // URL in its WebView.
        assertEquals(standIn.server.baseUrl() + "/click?posid=5", shadowOf(browser.getWebView()).getLastLoadedUrl());
        browser.getBackButton().performClick();
        // Back with no history must not call goBack; once the shadow WebView reports that it can
        // go back, one click calls it once.
        assertEquals("no page to go back to", 0, shadowOf(browser.getWebView()).getGoBackInvocations());
        shadowOf(browser.getWebView()).setCanGoBack(true);
        browser.getBackButton().performClick();
        assertEquals(1, shadowOf(browser.getWebView()).getGoBackInvocations());
        browser.findViewById(R.id.browser_refresh).performClick();
        assertEquals(1, shadowOf(browser.getWebView()).getReloadInvocations());
        browser.findViewById(R.id.browser_close).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void waitForUnlockScreenFinishesOnUnlock() {
        PicksTransparentActivity.launch(app);
        PicksTransparentActivity screen = Robolectric.buildActivity(PicksTransparentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // After the main looper runs the receiver for the unlock broadcast, the activity must be
        // finishing.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void receiversFanOutScreenAndVolumeChanges() throws Exception {
        List<String> got = new ArrayList<>();
        AdLoader.AdLoadCallback listener = new AdLoader.AdLoadCallback() {
            public void onScreenOff() {
                got.add("off");
            }

            public void onScreenOn() {
                got.add("on");
            }

            public void onUserPresent() {
                got.add("present");
            }

            public void onVolumeChanged() {
                got.add("volume");
            }
        };
        List<String> second = new ArrayList<>();
        AdLoader.AdLoadCallback other = new AdLoader.AdLoadCallback() {
            public void onUserPresent() {
                second.add("present");
            }
        };
        // listener goes to both receivers and other to VastReceiver only; with the five broadcasts
        // below, listener collects two screen-offs but only one of each other event.
        ReceiverUtils.register(listener);
        VastReceiver.addListener(listener);
        VastReceiver.addListener(other);
        VastReceiver.register(app);
        // Registration is polled for, so no broadcast is sent before the ReceiverUtils receiver
        // exists.
        Wait.until("the SDK's screen receiver", () -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof ReceiverUtils));
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT,
                Intent.ACTION_USER_PRESENT, "android.media.VOLUME_CHANGED_ACTION"}) {
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A screen on with no keyguard counts as the unlock, so the later unlock is not passed on
        // again. The two receivers hear each broadcast in the order they were registered.
        Collections.sort(got);
        assertEquals(List.of("off", "off", "on", "present", "volume"), got);
        assertEquals("every listener hears the unlock", List.of("present"), second);
        // The listeners were added through static calls, so they are removed to keep them out of
        // later tests.
        ReceiverUtils.unregister(listener);
        VastReceiver.removeListener(listener);
        VastReceiver.removeListener(other);
    }

    @Test
    public void initSavesTheMidLoadsConfigAndReportsThroughTheProxy() throws Exception {
        // init fetched the config with mid 1001, saved the mid and stamped the config's save time;
        // each happens in the background, so each is polled for.
        Wait.until("the config", () -> standIn.server.adRequests.stream()
                .anyMatch(r -> "/config".equals(r.get("path")) && "1001".equals(r.get("mid"))));
        Wait.until("the saved mid", () -> "1001".equals(AdCacheManager.getMid()));
        Wait.until("the config's time", () -> !AdCacheManager.isExpired("config_last_save_time"));

        // This report goes out before any proxy is set, so the list below must not receive it.
        OrionSdk.doBannerReport(Const.Event.IMPRESSION, "1", "iab", 1, null);
        List<Map> reports = new ArrayList<>();
        OrionSdk.setReportProxy((ReportProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ReportProxy.class}, (proxy, method, args) -> {
                    // args[1] is the report's parameter map.
                    reports.add((Map) args[1]);
                    return null;
                }));
        OrionSdk.doBannerReport(Const.Event.IMPRESSION, "1", "iab", 3, "e");
        assertEquals(1, reports.size());
        // The int load time 3 arrives as the string "3".
        assertEquals("3", reports.get(0).get("loadTime"));
        // The proxy is set through a static call, so it is cleared for later tests.
        OrionSdk.setReportProxy(null);
    }
}
