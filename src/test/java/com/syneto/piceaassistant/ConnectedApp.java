/*
 * JUnit rule that puts the app into a known state before each test and drives it to the point a
 * test needs. before() disconnects and clears PiceaAssistant's static socket, empties
 * BootstrapService's cache and the reporting base URL, then starts the bootstrap, room, grading
 * and reporting servers and publishes their URLs. The helpers build on each other: launch waits
 * for standby, launchReady adds the desktop side and waits for a ready connection, and openGrading
 * goes on through a session, SETAPIINFO and the preview to the grading screen. All waiting goes
 * through waitFor, which advances the main looper so the app's status polls run.
 */
package com.syneto.piceaassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syneto.bootstrapservice.BootstrapService;
import com.syneto.stubs.BootstrapServer;
import com.syneto.components.ReportingAPIHelper;
import com.syneto.stubs.DesktopSide;
import com.syneto.stubs.GradingServer;
import com.syneto.stubs.ReportingServer;
import com.syneto.stubs.RoomServer;

import io.socket.client.Socket;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the bootstrap and room stand-ins on loopback, and the app started from its launcher
 * with a configuration intent, as the desktop side starts it.
 */
public class ConnectedApp extends ExternalResource {

    /**
     * Sent as the configuration extras. BootstrapService caches a service under its name followed
     * by PRODUCT_ID, as setApiInfo's wait shows.
     */
    static final String ROOM = "room-1";
    static final String PRODUCT_ID = "product-1";
    static final String PICEA_ID = "assistant-1";

    /**
     * UUID-formatted client ids registered with the grading and reporting servers; ConnectionTest
     * shows that a non-UUID id leads to STATUS_ERROR_INVALID_CONFIGURATION.
     */
    static final String GRADING_ID = "0b4f7a9e-2c1d-4e5f-8a9b-0c1d2e3f4a5b";
    static final String REPORTING_ID = "1c5e8b0f-3d2e-4f60-9bac-1d2e3f405b6c";

    static final String SESSION = "session-9";
    static final String OPERATION_ID = "operation-9";

    /**
     * A test may change this before setApiInfo; any value other than REPORTING_ID makes setApiInfo
     * stop waiting for the reporting client.
     */
    String reportingId = REPORTING_ID;
    /**
     * Set by openGrading so tests can look at the preview and the intent that opened grading.
     */
    PreviewActivity preview;
    Intent gradingIntent;
    BootstrapServer bootstrap;
    RoomServer room;
    GradingServer grading;
    ReportingServer reporting;
    DesktopSide desktop;

    @Override
    protected void before() throws Throwable {
        // The socket is a static field and outlives a test. off() drops its listeners so the
        // earlier connection cannot act on this test's state, and clearing the field makes the app
        // connect again to this test's room server.
        Field socket = PiceaAssistant.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        Socket old = (Socket) socket.get(null);
        if (old != null) {
            old.off();
            old.disconnect();
        }
        socket.set(null, null);
        // Without this, service URLs found by an earlier test would be reused from the cache and
        // point at servers that are no longer running.
        BootstrapService.serviceCache.clear();
        Field reportingUrl = ReportingAPIHelper.class.getDeclaredField("mReportingBaseUrl");
        reportingUrl.setAccessible(true);
        reportingUrl.set(null, null);

        bootstrap = new BootstrapServer();
        room = new RoomServer();
        grading = new GradingServer();
        reporting = new ReportingServer();
        // Clients and services are set up before the bootstrap URL is set, so the app's first
        // lookup already finds all three services.
        grading.addClient(GRADING_ID, "grading-key");
        reporting.addClient(REPORTING_ID, "reporting-key");
        bootstrap.setService("assistant_socket_io", room.getUrl());
        bootstrap.setService("screen_grading", grading.getUrl());
        bootstrap.setService("reporting_api", reporting.getUrl());
        BootstrapService.setBootstrapServerURL(bootstrap.getUrl());
    }

    @Override
    protected void after() {
        // Leaving and stopping the room may throw; the error is swallowed so the other three
        // servers still stop.
        try {
            if (desktop != null) desktop.leave();
            room.stop();
        } catch (Exception ignored) {
        }
        bootstrap.stop();
        grading.stop();
        reporting.stop();
    }

    /** The desktop side sends SETAPIINFO (with the right grading key or not); waits for both clients. */
    void setApiInfo(boolean rightGradingKey) throws Exception {
        desktop.setApiInfo(GRADING_ID, rightGradingKey ? "grading-key" : "wrong-key", reportingId, "reporting-key", "en");
        // Waits until the grading client, and the reporting client when reportingId is the
        // registered one, appear in the service cache, then pauses a further 200 ms of real time.
        waitFor(() -> BootstrapService.serviceCache.containsKey("screen_grading" + PRODUCT_ID)
                && (!reportingId.equals(REPORTING_ID) || BootstrapService.serviceCache.containsKey("reporting_api" + PRODUCT_ID)));
        Thread.sleep(200);
    }

    static Intent configuration(boolean allowGrading, String lang) {
        // A launcher intent for IdleActivity with the extras the app reads its configuration from;
        // lang is only added when it is not null.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), IdleActivity.class)
                .putExtra("room", ROOM).putExtra("product_id", PRODUCT_ID).putExtra("picea_id", PICEA_ID)
                .putExtra("allow_grading", allowGrading);
        return lang == null ? intent : intent.putExtra("lang", lang);
    }

    /** Starts the idle screen configured and waits until it stands by in the room. */
    ActivityController<IdleActivity> launch(boolean allowGrading, String lang) {
        // setup() runs the activity through create, start and resume; the wait then ends once the
        // app reports standby in the room.
        ActivityController<IdleActivity> idle = Robolectric.buildActivity(IdleActivity.class, configuration(allowGrading, lang)).setup();
        waitFor(() -> PiceaAssistant.getStatusInfo() == Constants.DGSHelperStatus.STATUS_STANDBY);
        return idle;
    }

    /** Starts the app and lets the desktop side join, so the connection is ready. */
    ActivityController<IdleActivity> launchReady(boolean allowGrading) throws Exception {
        ActivityController<IdleActivity> idle = launch(allowGrading, null);
        // The desktop side joining the room is what moves the status to connection ready.
        desktop = new DesktopSide(room.getUrl(), ROOM);
        waitFor(() -> PiceaAssistant.getStatusInfo() == Constants.DGSHelperStatus.STATUS_CONNECTION_READY);
        return idle;
    }

    /**
     * Walks from the preview of a picture of the device (with the marks) to the grading screen, as
     * the app does after a capture: a ready connection, a started session and the API clients.
     */
    GradingActivity openGrading(boolean training, boolean rightGradingKey, float[]... marks) throws Exception {
        // training is passed as allow_grading, the flag that shows the editor on the grading
        // screen.
        launchReady(training);
        desktop.start(SESSION, OPERATION_ID, "device-9");
        desktop.receive(10000);
        setApiInfo(rightGradingKey);
        // The picture has no session code, so only the marks on the body matter.
        File picture = Pictures.device(RuntimeEnvironment.getApplication().getCacheDir(), null, true, 0, 0, marks);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("path_data", picture.getAbsolutePath()).putExtra("region_data", Pictures.BODY)
                .putExtra("active_session_id", SESSION);
        preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // Drains earlier intents so that the intent taken after the accept click is the one for
        // the grading screen.
        while (nextStartedActivity() != null) { }
        preview.findViewById(R.id.acceptButton).performClick();
        gradingIntent = nextStartedActivity();
        return Robolectric.buildActivity(GradingActivity.class, gradingIntent).setup().get();
    }

    /** Runs the main looper (and its status polls) until the condition holds, 15 s at most. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is checked before each pump, so a timeout fails with the current status in
        // the message; a condition that already holds returns at once without running the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out, status " + PiceaAssistant.getStatusInfo(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Each call removes one intent from the application's started-activity queue and returns null
     * once it is empty.
     */
    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
