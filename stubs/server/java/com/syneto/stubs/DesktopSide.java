package com.syneto.stubs;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the desktop side: a member of the room that sends the START, STOP and SETAPIINFO
 * commands and keeps the messages the assistant sends back.
 */
public class DesktopSide {

    public static final int START = 1, STOP = 2, FINISH = 3, ECHO = 4, SETAPIINFO = 5;
    public static final int SCREEN_SCRATCH = 0xE0;

    private final Socket mSocket;
    private final BlockingQueue<JSONObject> mReceived = new LinkedBlockingQueue<>();
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    public DesktopSide(String roomServerUrl, String room) throws Exception {
        String base = roomServerUrl.replace("/socket.io", "");
        IO.Options options = new IO.Options();
        options.path = "/socket.io";
        mSocket = IO.socket(base, options);
        CountDownLatch joined = new CountDownLatch(1);
        mSocket.on("onSocketJoinedRoom", args -> {
            mEvents.add("joined " + args[0]);
            joined.countDown();
        });
        mSocket.on("onSocketDisconnected", args -> mEvents.add("disconnected " + args[0]));
        mSocket.on("new message", args -> {
            try {
                mReceived.add(new JSONObject(String.valueOf(args[0])));
            } catch (JSONException e) {
                mEvents.add("bad message " + args[0]);
            }
        });
        mSocket.on(Socket.EVENT_CONNECT, args -> mSocket.emit("joinRoom", room));
        mSocket.connect();
        if (!joined.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("Cannot join room " + room);
    }

    public void start(String sessionId, String dpSessionId, String piceaId) throws JSONException {
        send(new JSONObject().put("command", START).put("session_id", sessionId).put("dp_session_id", dpSessionId)
                .put("picea_id", piceaId).put("error_code", 0).put("test_case", SCREEN_SCRATCH));
    }

    public void stop(String sessionId) throws JSONException {
        send(new JSONObject().put("command", STOP).put("session_id", sessionId));
    }

    public void setApiInfo(String gradingId, String gradingKey, String reportingId, String reportingKey, String lang)
            throws JSONException {
        send(new JSONObject().put("command", SETAPIINFO).put("grading_id", gradingId).put("grading_key", gradingKey)
                .put("reporting_id", reportingId).put("reporting_key", reportingKey).put("lang", lang));
    }

    public void send(Object message) {
        mSocket.emit("new message", message.toString());
    }

    /**
     * @return the next message the assistant sent, or null after the timeout.
     */
    public JSONObject receive(long timeoutMillis) throws InterruptedException {
        return mReceived.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public List<String> getEvents() {
        return mEvents;
    }

    public void leave() {
        mSocket.disconnect();
        mSocket.close();
    }
}
