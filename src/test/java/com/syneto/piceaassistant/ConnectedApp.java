package com.syneto.piceaassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syneto.bootstrapservice.BootstrapService;
import com.syneto.stubs.BootstrapServer;
import com.syneto.stubs.DesktopSide;
import com.syneto.stubs.RoomServer;

import io.socket.client.Socket;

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

    static final String ROOM = "room-1";
    static final String PRODUCT_ID = "product-1";
    static final String PICEA_ID = "assistant-1";

    BootstrapServer bootstrap;
    RoomServer room;
    DesktopSide desktop;

    @Override
    protected void before() throws Throwable {
        Field socket = PiceaAssistant.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        Socket old = (Socket) socket.get(null);
        if (old != null) {
            old.off();
            old.disconnect();
        }
        socket.set(null, null);
        BootstrapService.serviceCache.clear();

        bootstrap = new BootstrapServer();
        room = new RoomServer();
        bootstrap.setService("assistant_socket_io", room.getUrl());
        BootstrapService.setBootstrapServerURL(bootstrap.getUrl());
    }

    @Override
    protected void after() {
        try {
            if (desktop != null) desktop.leave();
            room.stop();
        } catch (Exception ignored) {
        }
        bootstrap.stop();
    }

    static Intent configuration(boolean allowGrading, String lang) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), IdleActivity.class)
                .putExtra("room", ROOM).putExtra("product_id", PRODUCT_ID).putExtra("picea_id", PICEA_ID)
                .putExtra("allow_grading", allowGrading);
        return lang == null ? intent : intent.putExtra("lang", lang);
    }

    /** Starts the idle screen configured and waits until it stands by in the room. */
    ActivityController<IdleActivity> launch(boolean allowGrading, String lang) {
        ActivityController<IdleActivity> idle = Robolectric.buildActivity(IdleActivity.class, configuration(allowGrading, lang)).setup();
        waitFor(() -> PiceaAssistant.getStatusInfo() == Constants.DGSHelperStatus.STATUS_STANDBY);
        return idle;
    }

    /** Starts the app and lets the desktop side join, so the connection is ready. */
    ActivityController<IdleActivity> launchReady(boolean allowGrading) throws Exception {
        ActivityController<IdleActivity> idle = launch(allowGrading, null);
        desktop = new DesktopSide(room.getUrl(), ROOM);
        waitFor(() -> PiceaAssistant.getStatusInfo() == Constants.DGSHelperStatus.STATUS_CONNECTION_READY);
        return idle;
    }

    /** Runs the main looper (and its status polls) until the condition holds, 15 s at most. */
    static void waitFor(BooleanSupplier condition) {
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

    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
