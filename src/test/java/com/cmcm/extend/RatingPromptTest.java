/*
 * Robolectric tests of the prompt shown when back is pressed on the main screen. They check which
 * button reports which choice, that rating opens the store and then a guide overlay, and that the
 * prompt shows only once until its preferences are cleared. Choices are checked through the events
 * recorded by the rule's server.
 */
package com.cmcm.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowManager;

import com.cmcm.flashlight.Device;
import com.cmcm.flashlight.MainActivity;
import com.cmcm.flashlight.R;
import com.cmcm.flashlight.StandInRule;
import com.cmcm.flashlight.Wait;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Application app;

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Advances the main looper's clock by millis, running posted and delayed work that falls due
     * in that span.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Leaves the main screen with back; returns the prompt it shows. */
    private Dialog backOnMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits until exactly times events with click cmfl_gp and the given type have arrived; this is
     * an equality test, so extra reports also keep it waiting.
     */
    private void awaitReportedChoice(String choice, int times) throws InterruptedException {
        Wait.until("cmfl_gp " + choice, () -> standIn.server.events.stream()
                .filter(e -> "cmfl_gp".equals(e.get("click")) && choice.equals(e.get("type"))).count() == times);
    }

    @Test
    public void backShowsThePromptOnceAndRateOpensTheStoreThenTheGuide() throws Exception {
        // Installs a package under the store's name, so the rate button has an app to open.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        Dialog prompt = backOnMainScreen();
        assertTrue(prompt.isShowing());

        prompt.findViewById(R.id.right_button).performClick();
        awaitReportedChoice("1", 1);
        assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // Gives the guide 1500 + 300 ms of looper time to appear before the window manager's views
        // are searched for it.
        idle(1500 + 300);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        FlashGuideView guide = (FlashGuideView) ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream()
                .filter(v -> v instanceof FlashGuideView).findFirst().get();
        // The pulse circle's drawable is read after another 150 ms; a nonzero alpha shows its
        // animation has begun.
        FlashGuideView.CircleHolder circle = guide.pulseView.circle;
        idle(150);
        assertTrue("the pulse shows", circle.drawable.getAlpha() > 0);

        // With dialogs reset, a second back must show no prompt, because the prompt is remembered
        // as shown.
        ShadowDialog.reset();
        assertNull(backOnMainScreen());
    }

    @Test
    public void declineAndBackReportTheirChoice() throws Exception {
        backOnMainScreen().findViewById(R.id.left_button).performClick();
        awaitReportedChoice("2", 1);

        // Clearing the default shared preferences lets the prompt show again, so pressing back on
        // the prompt can report choice 2 a second time.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().clear().commit();
        ShadowDialog.reset();
        backOnMainScreen().onBackPressed();
        awaitReportedChoice("2", 2);
    }
}
