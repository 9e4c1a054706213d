package com.syneto.stubs;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONObject;

/**
 * Stand-in for the desktop side's socket.io server, on loopback, at /socket.io. "joinRoom" puts
 * the sender in the room and tells every member {"clients": n}; "new message" goes to the room's
 * other members; when a member leaves, the others get "onSocketDisconnected".
 */
public class RoomServer {

    private final Server mServer;
    private final SocketIoNamespace mNamespace;
    private final Map<SocketIoSocket, String> mRooms = new ConcurrentHashMap<>();

    public RoomServer() throws Exception {
        EngineIoServer engine = new EngineIoServer(EngineIoServerOptions.newFromDefault()
                .setAllowedCorsOrigins(EngineIoServerOptions.ALLOWED_CORS_ORIGIN_ALL).setAllowSyncPolling(true));
        mNamespace = new SocketIoServer(engine).namespace("/");
        mNamespace.on("connection", args -> onConnection((SocketIoSocket) args[0]));

        mServer = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engine.handleRequest(new HttpServletRequestWrapper(request) {
                    @Override
                    public boolean isAsyncSupported() {
                        return false;
                    }
                }, response);
            }
        }), "/socket.io/*");
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, configuration) ->
                configuration.addMapping("/socket.io/*", (request, response) -> new JettyWebSocketHandler(engine)));
        WebSocketUpgradeFilter.configure(context);
        mServer.setHandler(context);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + ((ServerConnector) mServer.getConnectors()[0]).getLocalPort() + "/socket.io";
    }

    public int getClientCount(String room) {
        return mNamespace.getAdapter().listClients(room).length;
    }

    /** Closes every member's connection and stops the server. */
    public void stop() throws Exception {
        for (SocketIoSocket socket : mRooms.keySet()) socket.disconnect(true);
        mServer.stop();
    }

    private void onConnection(SocketIoSocket socket) {
        socket.on("joinRoom", args -> {
            String room = String.valueOf(args[0]);
            mRooms.put(socket, room);
            socket.joinRoom(room);
            mNamespace.broadcast(room, "onSocketJoinedRoom", clients(room));
        });
        socket.on("new message", args -> {
            String room = mRooms.get(socket);
            if (room != null) socket.broadcast(room, "new message", args);
        });
        socket.on("disconnect", args -> {
            String room = mRooms.remove(socket);
            if (room != null) mNamespace.broadcast(room, "onSocketDisconnected", clients(room));
        });
    }

    private JSONObject clients(String room) {
        return new JSONObject(Map.of("clients", getClientCount(room)));
    }
}
