/*
 * Connects a Socket.IO client to a server address obtained from the bootstrap service and handles
 * the commands the server sends. createSocket builds the socket with an HTTP client that uses the
 * platform trust store and a hostname check, then hands it to the caller's listener.
 * waitForConnection then polls until the socket connects and sends the room join. Incoming
 * messages go to createMessageProcessorThread, which handles one message at a time on a background
 * thread, updates PiceaAssistant session, client and language state, and starts activities as
 * needed. A transport hook copies a matching Set-Cookie value from responses into later requests.
 */
package com.syneto.piceaassistant;

import android.content.Context;
import android.content.Intent;

import com.syneto.bootstrapservice.BootstrapService;
import com.syneto.bootstrapservice.Constants.Service;
import com.syneto.components.Log;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes all data received from the server. Responsible for generating a valid response and
 * ensuring a healthy connection to the server.
 */
class SocketService
{
    private final static String CLASS_NAME = "SocketService";
    /**
     * Non-null while a message is being processed; createMessageProcessorThread drops new data
     * until the thread clears it.
     */
    private static volatile Thread activeThread;
    /**
     * Built once from the default trust store and reused by every later client.
     */
    private static X509TrustManager x509TrustManager;
    /**
     * Created on first use and reused for all later clients.
     */
    private static HostnameVerifier hostnameVerifier;

    /**
     * Used to connect to the server. The server's IP is not set in the app's configuration so
     * the socket could be unassigned at the end of this method if the URL given by the bootstrap
     * service is incorrect.
     *
     * @param context The context to pass into the bootstrap service.
     * @param productId The productID to pass into the bootstrap service.
     * @param listener A listener object for when the setup is complete.
     */
    static void createSocket(Context context, String productId, SocketSetupListener listener)
    {
        Log.d(CLASS_NAME, "createSocket", "Creating socket, product id is: " + productId);
        BootstrapService.getServiceASync(context, Service.CONNECT, productId, (url) ->
        {
            Socket socket = null;
            try
            {
                Log.d(CLASS_NAME, "createSocket", "URL from bootstrap server: " + url.toString());
                String urlPathRemoved = url.toString().replace(url.getPath(), "");

                Log.d(CLASS_NAME, "createSocket", "Server URL: " + urlPathRemoved);

                socket = IO.socket(urlPathRemoved, getSocketOptions(url));
                // Registers the cookie hook on each new transport the manager opens.
                socket.io().on(Manager.EVENT_TRANSPORT, SocketService::onTransportResendCookies);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
            finally
            {
                // Runs whether or not creation succeeded, so the listener receives null after any
                // exception.
                listener.onSetupComplete(socket);
            }
        });
    }

    /**
     * Generates a new thread to handle the data received from the server.
     *
     * @param context The context to pass into the application.
     * @param data The received data.
     */
    static void createMessageProcessorThread(final Context context, final String data)
    {
        // Only one message is processed at a time; data that arrives while a thread is active is
        // logged and dropped, not queued.
        if (activeThread == null)
        {
            Log.d(CLASS_NAME, "createMessageProcessorThread", "Processing data.");

            activeThread = new Thread(() ->
            {
                try
                {
                    JSONObject receivedData = new JSONObject(data);
                    Constants.DGSHelperCommands command =
                            Constants.DGSHelperCommands.fromInteger(receivedData.getInt(Constants.KEY_COMMAND));

                    Log.d(CLASS_NAME, "createMessageProcessorThread", receivedData.toString());

                    // fromInteger can yield null for a number it does not map, which the else
                    // branch handles.
                    if (command != null)
                    {
                        switch (command) {
                            case DHC_START:
                                Log.d(CLASS_NAME, "createMessageProcessorThread", "Start received.");

                                String sessionId = receivedData.getString(Constants.KEY_SESSION);
                                String dpSessionId = receivedData.getString(Constants.KEY_DP_SESSIONID);
                                String piceaId = receivedData.getString(Constants.KEY_PICEA_ID);

                                Log.d(CLASS_NAME, "createMessageProcessorThread", "DP session id got: " + dpSessionId);

                                // The setup screen opens only when isNotCurrentActivityClass
                                // reports false for IdleActivity; the session is recorded and
                                // echoed in every case.
                                if (!PiceaAssistant.isNotCurrentActivityClass(IdleActivity.class))
                                {
                                    Intent newIntent = new Intent(context, SetupActivity.class);
                                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(newIntent);
                                }

                                // The session is keyed by the server session id; a missing key
                                // among the three reads above throws JSONException before anything
                                // is recorded.
                                PiceaAssistant.addDiagnosticsSession(sessionId, new PiceaAssistant.SessionData(dpSessionId, piceaId));

                                sendStartCommandReceivedSignal(receivedData);
                                break;
                            case DHC_STOP:
                                Log.d(CLASS_NAME, "createMessageProcessorThread", "Stop received.");
                                // The idle screen is shown only once no sessions remain and the
                                // current screen is neither idle nor completion, so the completion
                                // screen is not replaced.
                                PiceaAssistant.setSessionDone(receivedData.getString(Constants.KEY_SESSION));

                                if (PiceaAssistant.sessionListIsEmpty())
                                {
                                    if (PiceaAssistant.isNotCurrentActivityClass(
                                            IdleActivity.class, CompletionActivity.class))
                                    {
                                        Intent intent = new Intent(context, IdleActivity.class);
                                        // CLEAR_TASK combined with NEW_TASK replaces the whole
                                        // task with the idle screen.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        context.startActivity(intent);
                                    }
                                }
                                else
                                {
                                    Log.d(CLASS_NAME, "createMessageProcessorThread", "Session list is not empty.");
                                }
                                break;
                            case DHC_SETAPIINFO:
                                Log.d(CLASS_NAME, "createMessageProcessorThread", "Client information received");
                                PiceaAssistant.setGradingClientData(
                                        receivedData.getString(Constants.KEY_GRADING_ID), receivedData.getString(Constants.KEY_GRADING_KEY));
                                PiceaAssistant.setReportingClientData(
                                        receivedData.getString(Constants.KEY_REPORTING_ID), receivedData.getString(Constants.KEY_REPORTING_KEY));
                                // The language is optional: optString does not throw when the key
                                // is missing, unlike the getString calls above.
                                PiceaAssistant.setupLanguage(receivedData.optString(Constants.KEY_LANGUAGE));
                                break;
                            default:
                                Log.d(CLASS_NAME, "createMessageProcessorThread", "Unknown command (%s).", command);
                                break;
                        }
                    }
                    else
                    {
                        Log.d(CLASS_NAME, "createMessageProcessorThread", "Command was not found.");
                    }
                }
                catch (JSONException exception)
                {
                    Log.d(CLASS_NAME, "createMessageProcessorThread", "Invalid JSON data.");
                    exception.printStackTrace();
                }

                // Cleared after each message, including invalid JSON, so the next message can be
                // processed.
                activeThread = null;
            });

            activeThread.setName("MessageProcessor");
            activeThread.start();
        }
        else
        {
            Log.d(CLASS_NAME, "createMessageProcessorThread", "Cannot process given data.");
        }
    }

    /**
     * Starts a thread that keeps trying to send the hello signal until the socket is connected.
     */
    static void waitForConnection(Socket socket)
    {
        Thread thread = new Thread(() ->
        {
            // sendHelloSignal returns true once the socket is connected, even when the room key is
            // missing and it disconnects, so the loop ends either way. Until then it retries every
            // 100 ms.
            while(!SocketService.sendHelloSignal(socket))
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException exception)
                {
                    // An interrupt is logged and polling continues.
                    exception.printStackTrace();
                }
            }
        });

        thread.setName("SignalingThread");
        thread.start();
    }

    /**
     * Joins the configured room when the socket is connected; returns false only when the socket
     * is null or not yet connected.
     */
    private static boolean sendHelloSignal(Socket socket)
    {
        if (socket != null && socket.connected())
        {
            String roomKey = PiceaAssistant.getConfigurationData(Constants.SETTING_ROOM_KEY);

            if (roomKey != null)
            {
                socket.emit(Constants.EVENT_JOIN_ROOM, roomKey);
                Log.d(CLASS_NAME, "sendHelloSignal", "Hello signal was sent to server.");
            }
            else
            {
                // Without a room key the connection is dropped.
                socket.disconnect();
                Log.d(CLASS_NAME, "sendHelloSignal", "Room key is missing.");
            }

            return true;
        }

        Log.d(CLASS_NAME, "sendHelloSignal", "Cannot send hello signal to server.");
        return false;
    }

    /**
     * Acknowledges DHC_START by echoing its session, error and test values under DHC_ECHO. A
     * missing error or test key throws JSONException, which is logged, and nothing is sent.
     */
    private static void sendStartCommandReceivedSignal(JSONObject receivedData)
    {
        try
        {
            JSONObject root = new JSONObject();

            root.put(Constants.KEY_COMMAND, Constants.DGSHelperCommands.DHC_ECHO.toInteger());
            root.put(Constants.KEY_SESSION, receivedData.getString(Constants.KEY_SESSION));
            root.put(Constants.KEY_ERROR, receivedData.getInt(Constants.KEY_ERROR));
            root.put(Constants.KEY_TEST, receivedData.getInt(Constants.KEY_TEST));

            PiceaAssistant.sendData(root);
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }
    }

    private static IO.Options getSocketOptions(URL url) throws NoSuchAlgorithmException
    {
        OkHttpClient httpClient = SocketService.getSocketConfigOverrides(url.getHost());
        IO.Options options = new IO.Options();

        // The path that createSocket removed from the server URL is supplied here.
        options.path = url.getPath();

        // These set process-wide defaults on IO in addition to this socket's own options, so
        // sockets created afterwards share the same client.
        IO.setDefaultOkHttpWebSocketFactory(httpClient);
        IO.setDefaultOkHttpCallFactory(httpClient);

        options.callFactory = httpClient;
        options.webSocketFactory = httpClient;
        options.reconnection = true;

        return options;
    }

    private static OkHttpClient getSocketConfigOverrides(final String httpUrl) throws NoSuchAlgorithmException
    {
        if (hostnameVerifier == null)
        {
            // Accepts a host only when it equals the host given here and the platform default
            // verifier also accepts it.
            hostnameVerifier = (hostname, session) -> hostname.equals(httpUrl)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

        if (x509TrustManager == null)
        {
            // Use the platform's default trust store so server certificates are validated
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            try
            {
                trustManagerFactory.init((KeyStore) null);
            }
            catch (KeyStoreException exception)
            {
                // A key store failure is rethrown as NoSuchAlgorithmException, so callers deal
                // with one checked exception.
                throw new NoSuchAlgorithmException(exception);
            }

            // Takes the first X509 trust manager the factory returns.
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers())
            {
                if (trustManager instanceof X509TrustManager)
                {
                    x509TrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
        }

        // SSLContext.getDefault supplies the socket factory, paired with the trust manager found
        // above.
        return new OkHttpClient.Builder()
                .sslSocketFactory(SSLContext.getDefault().getSocketFactory(), x509TrustManager)
                .hostnameVerifier(hostnameVerifier).build();
    }

    private static void onTransportResendCookies(Object... args)
    {
        // The first argument of EVENT_TRANSPORT is the newly created transport.
        final Transport transport = (Transport)args[0];

        transport.on(Transport.EVENT_RESPONSE_HEADERS, new Emitter.Listener()
        {
            @Override
            public void call(Object... args)
            {
                Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                String albCookie = null;

                if (headers.containsKey("Set-Cookie"))
                {
                    List<String> cookies = headers.get("Set-Cookie");

                    if (cookies != null)
                    {
                        // When several cookies match, the last one wins.
                        for (String cookie : cookies)
                        {
                            if (cookie.contains("AWSALB"))
                            {
                                albCookie = cookie;
                            }
                        }
                    }
                }

                if (albCookie != null)
                {
                    final String finalCookie = albCookie;

                    // Each response that carries the cookie replaces the request listener.
                    transport.off(Transport.EVENT_REQUEST_HEADERS);
                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener()
                    {
                        @Override
                        public void call(Object... args)
                        {
                            Map<String, List<String>> requestHeaders = (Map<String, List<String>>) args[0];
                            List<String> newCookies = new ArrayList<>();

                            // The stored value is the whole Set-Cookie entry, attributes included.
                            newCookies.add(finalCookie);
                            // put replaces any existing Cookie list.
                            requestHeaders.put("Cookie", newCookies);
                        }
                    });
                }
            }
        });
    }

    /**
     * A listener object for when the socket setup is complete.
     */
    public interface SocketSetupListener
    {
        /**
         * Called once from the bootstrap callback, with the new socket, or with null if creation
         * failed.
         */
        void onSetupComplete(Socket socket);
    }
}
