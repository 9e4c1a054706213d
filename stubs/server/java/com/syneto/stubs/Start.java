package com.syneto.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.runner.JUnitCore;

/**
 * Starts the stand-in servers on loopback and the app under Robolectric (AppRunner), then reads
 * the desktop side's commands from the console:
 * start SESSION [OPERATION] | stop SESSION | setapiinfo [LANG] | quit; and, for the screen shown,
 * camera FILE (the camera stand-in shows the JPEG file) | click VIEW_ID (taps that view) |
 * cell X Y (touches that grid cell). It prints what the desktop side receives and what the
 * reporting stand-in stores.
 * The configuration intent's extras come from the system properties app.room, app.product_id,
 * app.picea_id, app.allow_grading and app.lang.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        String room = System.getProperty("app.room", "room-1");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("org.eclipse.jetty.LEVEL", "WARN");

        BootstrapServer bootstrap = new BootstrapServer();
        RoomServer roomServer = new RoomServer();
        GradingServer grading = new GradingServer();
        ReportingServer reporting = new ReportingServer() {
            @Override
            JSONObject handle(JSONObject request) throws Exception {
                JSONObject answer = super.handle(request);
                String fileId = request.getString("file_id");
                System.out.println("Reporting stored file " + fileId + " for operation " + getOperations().get(fileId)
                        + ", " + getFiles().get(fileId).length + " bytes");
                return answer;
            }
        };
        bootstrap.setService("assistant_socket_io", roomServer.getUrl());
        bootstrap.setService("screen_grading", grading.getUrl());
        bootstrap.setService("reporting_api", reporting.getUrl());
        System.setProperty("app.bootstrap", bootstrap.getUrl());
        BlockingQueue<String> screenCommands = new LinkedBlockingQueue<>();
        System.getProperties().put("app.screen.commands", screenCommands);

        Thread app = new Thread(() -> JUnitCore.runClasses(AppRunner.class), "App");
        app.setDaemon(true);
        app.start();

        DesktopSide desktop = new DesktopSide(roomServer.getUrl(), room);
        String gradingId = UUID.randomUUID().toString(), gradingKey = UUID.randomUUID().toString();
        String reportingId = UUID.randomUUID().toString(), reportingKey = UUID.randomUUID().toString();
        Thread received = new Thread(() -> {
            try {
                while (true) System.out.println("Desktop side received: " + desktop.receive(Long.MAX_VALUE));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "Desktop side");
        received.setDaemon(true);
        received.start();
        grading.addClient(gradingId, gradingKey);
        reporting.addClient(reportingId, reportingKey);
        System.out.println("Desktop side joined room " + room + ". Commands: start SESSION [OPERATION], stop SESSION,"
                + " setapiinfo [LANG], camera FILE, click VIEW_ID, cell X Y, quit");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            switch (words[0].toLowerCase()) {
                case "start":
                    if (words.length < 2) {
                        System.out.println("Usage: start SESSION [OPERATION]");
                        break;
                    }
                    desktop.start(words[1], words.length > 2 ? words[2] : UUID.randomUUID().toString(), UUID.randomUUID().toString());
                    break;
                case "stop":
                    if (words.length < 2) {
                        System.out.println("Usage: stop SESSION");
                        break;
                    }
                    desktop.stop(words[1]);
                    break;
                case "setapiinfo":
                    desktop.setApiInfo(gradingId, gradingKey, reportingId, reportingKey, words.length > 1 ? words[1] : "en");
                    break;
                case "camera":
                case "click":
                case "cell":
                    screenCommands.add(line.trim());
                    break;
                case "quit":
                    desktop.leave();
                    roomServer.stop();
                    bootstrap.stop();
                    grading.stop();
                    reporting.stop();
                    System.exit(0);
                    break;
                default:
                    System.out.println("Unknown command: " + line);
            }
        }
    }
}
