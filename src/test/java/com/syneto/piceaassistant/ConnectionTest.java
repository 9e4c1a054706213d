/*
 * Tests how the app connects, handles desktop commands and finds services. Launch configuration is
 * checked in shared preferences, with the product id stored encrypted. The idle screen is followed
 * through standby, ready and disconnected states as the desktop side joins and leaves and the room
 * server stops. START, STOP and SETAPIINFO commands are checked for the sessions they register,
 * the screens they open and the clients and language they set, and malformed or unknown messages
 * must change nothing. BootstrapService is checked for its cache of found services and its null
 * result for unknown ones.
 */
package com.syneto.piceaassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syneto.piceaassistant.ConnectedApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.syneto.bootstrapservice.BootstrapService;
import com.syneto.components.CryptoHelper;
import com.syneto.components.ResultBuilder;
import com.syneto.stubs.DesktopSide;

import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Rule
    public ConnectedApp app = new ConnectedApp();

    /**
     * Reads the idle screen's status line, which the tests poll with waitFor until it shows an
     * expected string.
     */
    private static String message(IdleActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusMessage)).getText().toString();
    }

    @Test
    public void configurationIsStoredWithTheProductIdEncrypted() throws Exception {
        // The language tag "SV-se" is expected to be stored as the bare lower-case language "sv".
        app.launch(true, "SV-se");
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("syneto.assistant.DATA", Context.MODE_PRIVATE);

        assertEquals(ConnectedApp.ROOM, preferences.getString("room_identifier", null));
        assertEquals(ConnectedApp.PICEA_ID, preferences.getString("picea_id", null));
        assertTrue(preferences.getBoolean("allow_grading", false));
        assertEquals("sv", preferences.getString("app_language", null));
        // The stored product id must differ from the plain value and decrypt back to it with the
        // key "picea_assistant".
        String stored = preferences.getString("product_identifier", null);
        assertNotEquals(ConnectedApp.PRODUCT_ID, stored);
        assertEquals(ConnectedApp.PRODUCT_ID, CryptoHelper.decrypt(stored, "picea_assistant"));
        // Each value gets its own salt and vector; a value stored by an earlier version still reads.
        assertNotEquals(stored, CryptoHelper.encrypt(ConnectedApp.PRODUCT_ID, "picea_assistant"));
        assertEquals(ConnectedApp.PRODUCT_ID, CryptoHelper.decrypt("nSB1bYeyVFx1+MzdnAYaWw==", "picea_assistant"));
    }

    @Test
    public void idleScreenFollowsTheRoom() throws Exception {
        // Standby first shows the connected status, with the standby title.
        IdleActivity idle = app.launch(false, null).get();
        waitFor(() -> message(idle).equals(idle.getString(R.string.connected_status)));
        assertEquals(idle.getString(R.string.app_standby_title), idle.getTitle().toString());

        // A desktop side joining the room switches to the ready status and title; its leaving goes
        // back to connected, and stopping the room server leads to the disconnected title.
        app.desktop = new DesktopSide(app.room.getUrl(), ConnectedApp.ROOM);
        waitFor(() -> message(idle).equals(idle.getString(R.string.comms_ready_status)));
        assertEquals(idle.getString(R.string.app_ready_title), idle.getTitle().toString());

        app.desktop.leave();
        waitFor(() -> message(idle).equals(idle.getString(R.string.connected_status)));

        app.room.stop();
        waitFor(() -> idle.getTitle().toString().equals(idle.getString(R.string.app_disconnected_title)));
    }

    @Test
    public void startRegistersTheSessionEchoesAndOpensSetup() throws Exception {
        app.launchReady(false);
        // Discards one started intent so the intent the START command opens is the next one in the
        // queue.
        ConnectedApp.nextStartedActivity();

        // The echo must carry the session id in its original case, the error code and the test
        // case. containsSessionId then finds the session under its lower-case form.
        app.desktop.send(new JSONObject().put("command", DesktopSide.START).put("session_id", "Session-A")
                .put("dp_session_id", "op-1").put("picea_id", "device-1").put("error_code", 7).put("test_case", 0xE0));
        JSONObject echo = app.desktop.receive(10000);

        assertEquals(DesktopSide.ECHO, echo.getInt("command"));
        assertEquals("Session-A", echo.getString("session_id"));
        assertEquals(7, echo.getInt("error_code"));
        assertEquals(0xE0, echo.getInt("test_case"));
        assertTrue(PiceaAssistant.containsSessionId("session-a"));
        assertEquals(SetupActivity.class.getName(), ConnectedApp.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stopReturnsToIdleAfterTheLastSessionOnly() throws Exception {
        app.launchReady(false);
        app.desktop.start("s1", "op-1", "device-1");
        app.desktop.receive(10000);
        app.desktop.start("s2", "op-2", "device-2");
        app.desktop.receive(10000);
        // Marks the setup screen as current; the drain then clears the intents the two starts
        // opened.
        PiceaAssistant.setCurrentActivityClass(SetupActivity.class);
        while (ConnectedApp.nextStartedActivity() != null) { }

        // With s2 still open, stopping s1 must remove s1 but open no screen within 300 ms.
        app.desktop.stop("s1");
        waitFor(() -> !PiceaAssistant.containsSessionId("s1"));
        Thread.sleep(300);
        assertNull(ConnectedApp.nextStartedActivity());

        // Only after the last session stops is IdleActivity started again; the second wait pops
        // queued intents until that one appears.
        app.desktop.stop("s2");
        waitFor(PiceaAssistant::sessionListIsEmpty);
        waitFor(() -> {
            android.content.Intent next = ConnectedApp.nextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(IdleActivity.class.getName());
        });
    }

    @Test
    public void setApiInfoInitialisesClientsAndLanguage() throws Exception {
        IdleActivity idle = app.launchReady(false).get();
        app.desktop.setApiInfo("0b4f7a9e-2c1d-4e5f-8a9b-0c1d2e3f4a5b", "grading-key",
                "1c5e8b0f-3d2e-4f60-9bac-1d2e3f405b6c", "reporting-key", "pl");

        // SETAPIINFO must enable reporting, store the language and set ResultBuilder's static
        // identifiers from the application name and PICEA_ID.
        waitFor(PiceaAssistant::hasReportingEnabled);
        waitFor(() -> "pl".equals(PiceaAssistant.getConfigurationData("app_language")));
        assertEquals("picea_assistant", ResultBuilder.applicationIdentifier);
        assertEquals(ConnectedApp.PICEA_ID, ResultBuilder.piceaIdentifier);

        // The next status poll re-creates the screen in the new language.
        waitFor(() -> "pl".equals(Locale.getDefault().getLanguage()));
        assertEquals("pl", idle.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // The same command with a grading id that is not a UUID must put the app into the invalid
        // configuration status.
        app.desktop.setApiInfo("not-a-uuid", "grading-key", "1c5e8b0f-3d2e-4f60-9bac-1d2e3f405b6c", "reporting-key", "pl");
        waitFor(() -> PiceaAssistant.getStatusInfo() == Constants.DGSHelperStatus.STATUS_ERROR_INVALID_CONFIGURATION);
    }

    @Test
    public void badMessagesChangeNothing() throws Exception {
        app.launchReady(false);
        ConnectedApp.nextStartedActivity();

        // Malformed JSON, an unknown command number and an ECHO sent by the desktop side each get
        // a fixed real-time pause, since no state change is expected to wait for. Afterwards there
        // must still be no session, no started screen and a ready connection.
        app.desktop.send("{not json");
        Thread.sleep(300);
        app.desktop.send(new JSONObject().put("command", 99).put("session_id", "s9"));
        Thread.sleep(300);
        app.desktop.send(new JSONObject().put("command", DesktopSide.ECHO).put("session_id", "s9"));
        Thread.sleep(500);

        assertTrue(PiceaAssistant.sessionListIsEmpty());
        assertNull(ConnectedApp.nextStartedActivity());
        assertEquals(Constants.DGSHelperStatus.STATUS_CONNECTION_READY, PiceaAssistant.getStatusInfo());
    }

    @Test
    public void bootstrapCachesFoundServicesAndRefusesUnknownOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<URL> found = new AtomicReference<>();
        AtomicReference<URL> again = new AtomicReference<>();
        // Starts non-null so that assertNull proves the lookup returned null and not that it never
        // ran.
        AtomicReference<URL> unknown = new AtomicReference<>(new URL("http://unset"));
        // The synchronous lookups run on their own thread, and join waits for all three before
        // anything is checked.
        Thread thread = new Thread(() -> {
            found.set(BootstrapService.getServiceSync(context, "assistant_socket_io", "p"));
            // Stopping the bootstrap server between the two lookups shows that the second URL
            // comes from the cache, because the server can no longer answer.
            app.bootstrap.stop();
            again.set(BootstrapService.getServiceSync(context, "assistant_socket_io", "p"));
            unknown.set(BootstrapService.getServiceSync(context, "no_such_service", "p"));
        });
        thread.start();
        thread.join();

        assertEquals(app.room.getUrl(), found.get().toString());
        assertEquals(found.get(), again.get());
        assertNull(unknown.get());
        // An unknown service is not cached; the key checked is the service name followed by the
        // product id "p".
        assertFalse(BootstrapService.serviceCache.containsKey("no_such_servicep"));

        // A host app without meta-data reads "" for its app type.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = null;
        assertEquals("", BootstrapService.getMetaDataString(context, "com.syneto.common.APP_TYPE"));
    }
}
