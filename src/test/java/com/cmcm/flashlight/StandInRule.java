package com.cmcm.flashlight;

import org.junit.rules.ExternalResource;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

/** Test helper: the stand-in server on a free port, with flashlight.server pointing at it. */
public final class StandInRule extends ExternalResource {
    public StandInServer server;
    private String setting;

    @Override
    protected void before() throws Throwable {
        server = new StandInServer(0, Files.createTempDirectory("uploads").toFile());
        // setProperty returns the earlier value, kept so after() can restore it.
        setting = System.setProperty("flashlight.server", server.baseUrl());
    }

    @Override
    protected void after() {
        // The app's reports still under way reach this server before it stops, and none runs
        // into the test's teardown.
        try {
            Device.backgroundWorkDone();
            CountDownLatch reported = new CountDownLatch(1);
            MoSecurityApplication.reportHandler.post(reported::countDown);
            Wait.until("the app's reports", () -> reported.getCount() == 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stop();
        System.setProperty("flashlight.server", setting);
    }
}
