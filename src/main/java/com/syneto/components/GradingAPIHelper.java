/*
 * Sends signed JSON grading requests by HTTP POST and delivers each outcome to one shared static
 * listener. initClient stores the client id and key and starts an asynchronous base URL lookup
 * through BootstrapService. setListener must be called before submit. If submit runs before the
 * lookup's callback has set the URL, building the request URL fails and the listener receives
 * INTERNAL_ERROR. Each submit hashes key, id and body into a signature and runs the POST on a new
 * thread. That thread reports the HTTP status and body, or INTERNAL_ERROR and the exception.
 */
package com.syneto.components;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.syneto.bootstrapservice.BootstrapService;
import com.syneto.bootstrapservice.Constants;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * GradingAPIHelper class uses to make calls to the grading API.
 */
public class GradingAPIHelper {

    /**
     * volatile, so a URL written by the lookup callback is seen by submit calls on other threads.
     */
    private static volatile URL mGradingBaseUrl;
    private static String mClientId;
    private static String mClientKey;
    /**
     * Applies separately to connecting and to each read, in milliseconds.
     */
    private static final int SUBMISSION_TIMEOUT = 15000; //15 seconds
    private static final String CLASS_NAME = "GradingAPIHelper";

    /**
     * The request thread reads this field only when it finishes, so a later setListener also
     * redirects callbacks for requests still in flight.
     */
    private static GradingAPIResultCallback mListener;


    /**
     * Submit the JSON data describing the card grade request to the server.
     *
     * @param json JSON data describing the card grade request.
     */
    public static void submit(JSONObject json) {
        try {
            String jsonString = json.toString();
            // Resolved relative to the base, so a base ending in .../v2/ gives .../v2/primary;
            // without the trailing slash the last segment would be replaced.
            URL url = new URL(mGradingBaseUrl, "primary");
            // The signature covers exactly the jsonString that is later written as the body.
            Thread analyzeThread = new Thread(createRequest(url, mClientId, generateSignature(jsonString), jsonString));
            analyzeThread.setName("AnalyzerThread");
            analyzeThread.start();
        } catch (Exception e) {
            // Reached when URL or signature building throws before any thread starts, so the
            // listener runs on the caller's thread here.
            mListener.onResultsReceived(APIConstants.INTERNAL_ERROR, null, e);
            e.printStackTrace();
        }
    }

    public static void setListener(GradingAPIResultCallback listener) {
        mListener = listener;
    }

    /**
     * Each call restarts the URL lookup, and until its callback runs, submit uses the previous URL
     * or fails.
     */
    public static void initClient(Context context, String clientId, String clientKey, String serviceName) {
        Log.d(CLASS_NAME, "initClient", "Grading client initialized.");
        mClientId = clientId;
        mClientKey = clientKey;
        setGradingBaseUrl(context, serviceName);
    }

    /**
     * Creates the runnable object used to submit the HTTP request.
     *
     * @param url       the url of the target server.
     * @param clientID  the client ID assigned to the grading client.
     * @param signature the signature used to verity the request.
     * @param content   the content of the request.
     * @return the runnable request object.
     */
    private static Runnable createRequest(URL url, String clientID, String signature, String content) {
        Log.d(CLASS_NAME, "createRequest()", "Screen grading API url: " + url);
        return () -> {
            // Starts as INTERNAL_ERROR, so an exception before getResponseCode reports -1; once a
            // status is read, it is kept even if reading the body fails.
            int result = APIConstants.INTERNAL_ERROR;
            HttpURLConnection urlConnection = null;
            String response = null;
            Exception exception = null;
            try {
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setConnectTimeout(SUBMISSION_TIMEOUT);
                urlConnection.setReadTimeout(SUBMISSION_TIMEOUT);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("X-Syneto-Client-Id", clientID);
                urlConnection.setRequestProperty("X-Syneto-Signature", signature);
                urlConnection.setRequestMethod("POST");

                // Opening the output stream connects, so every request property must be set before
                // this line.
                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                writeToStream(outputStream, content);
                outputStream.flush();
                outputStream.close();

                result = urlConnection.getResponseCode();
                // Only 200 reads the normal stream; any other status, including other 2xx codes,
                // reads the error stream, which may be null and then gives an empty string.
                response = (result == HttpURLConnection.HTTP_OK)
                        ? readFromStream(urlConnection.getInputStream())
                        : readFromStream(urlConnection.getErrorStream());

            } catch (Exception e) {
                exception = e;
            } finally {
                // Runs exactly once per request on the worker thread, before disconnect; the
                // response is null whenever an exception occurred.
                mListener.onResultsReceived(result, response, exception);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        };
    }

    /**
     * Write the content to the specified output stream.
     *
     * @param stream  the output stream to write to.
     * @param content the data to write to the output stream.
     * @throws IOException if an error has occurred while writing to the stream.
     */
    private static void writeToStream(OutputStream stream, String content) throws IOException {
        // Uses the platform default charset, while createHash hashes UTF-8 bytes, so signature and
        // body agree only while the default is UTF-8.
        stream.write(content.getBytes());
    }

    /**
     * Read the content of the specified input stream and return a string object representing the data.
     *
     * @param stream the input stream to read from, null for a response without a body.
     * @return a string object representing the data read from the input stream.
     */
    static String readFromStream(InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        // A null stream, as getErrorStream gives when there is no body, yields an empty string.
        if (stream == null) return sb.toString();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
            // lines() drops line terminators, so a body of "a\nb" comes back as "ab".
            br.lines().forEach(sb::append);
        }

        return sb.toString();
    }

    /**
     * Generate a signature using the client key, client id and request data.
     *
     * @param json the request data used to generate a signature to verify the request.
     * @return the signature.
     */
    private static String generateSignature(String json) {
        // The order key, id, body is part of the signature: key k, id i and body {} hash the
        // string "ki{}".
        return CryptoHelper.createHash(mClientKey + mClientId + json);
    }

    /**
     * Set the base url to use for grading API calls.
     */
    private static void setGradingBaseUrl(Context context, String serviceName) {
        Log.d(CLASS_NAME, "setGradingBaseUrl", "Calling BootstrapService.getServiceASync()");
        BootstrapService.getServiceASync(context, Constants.Service.SCREEN_GRADING, serviceName, url -> {
            try {
                // Resolving "v2/" appends a segment only when the base ends with a slash; if
                // resolution fails, the base is used unchanged.
                mGradingBaseUrl = new URL(url, "v2/");
            } catch (MalformedURLException e) {
                mGradingBaseUrl = url;
                e.printStackTrace();
            }
            Log.d(CLASS_NAME, "setGradingBaseUrl", "Callback result: %s", mGradingBaseUrl);
        });
    }

    /**
     * Receives an HTTP status or INTERNAL_ERROR, the response body or null, and the exception or
     * null.
     */
    public interface GradingAPIResultCallback {
        void onResultsReceived(int responseCode, String message, Exception e);
    }
}
