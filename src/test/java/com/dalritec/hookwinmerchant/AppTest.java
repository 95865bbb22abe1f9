package com.dalritec.hookwinmerchant;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubserver.AppDriver;
import stubserver.StubServer;

/** Each test drives the app like a user, through the console's driver, against a fresh back-end replacement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
    protected StubServer server;
    protected AppDriver app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        app = new AppDriver(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String screen() {
        return app.top().getClass().getSimpleName();
    }
}
