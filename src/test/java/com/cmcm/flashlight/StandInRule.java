package com.cmcm.flashlight;

import org.junit.rules.ExternalResource;

import java.nio.file.Files;

import standin.StandInServer;

/** Test helper: the stand-in server on a free port, with flashlight.server pointing at it. */
public final class StandInRule extends ExternalResource {
    public StandInServer server;
    private String setting;

    @Override
    protected void before() throws Throwable {
        server = new StandInServer(0, Files.createTempDirectory("uploads").toFile());
        setting = System.setProperty("flashlight.server", server.baseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        System.setProperty("flashlight.server", setting);
    }
}
