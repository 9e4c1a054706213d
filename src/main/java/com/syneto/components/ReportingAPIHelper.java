package com.syneto.components;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.syneto.bootstrapservice.BootstrapService;
import com.syneto.bootstrapservice.Constants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReportingAPIHelper class uploads result files to the reporting API. Each file is queued in the
 * app's files with a meta file holding its operation id, and both go once the server has taken it.
 */
public class ReportingAPIHelper {

    private static final String CLASS_NAME = "ReportingAPIHelper";
    private static final String QUEUE_PATH = "reporting";
    private static final int SUBMISSION_TIMEOUT = 15000; //15 seconds
    private static final int CLIENT_POLLING_DELAY = 1000;

    private static final ExecutorService mUploader = Executors.newSingleThreadExecutor();
    private static File mQueuePath;
    private static volatile URL mReportingBaseUrl;
    private static String mClientId;
    private static String mClientKey;

    /**
     * Prepares the queue in the app's files.
     */
    public static void initReporting(Context context) {
        mQueuePath = new File(context.getFilesDir(), QUEUE_PATH);
        if (!mQueuePath.isDirectory() && !mQueuePath.mkdirs()) {
            Log.e(CLASS_NAME, "initReporting", "Cannot create the reporting queue");
        }
    }

    public static void initClient(Context context, String clientId, String clientKey, String serviceName) {
        Log.d(CLASS_NAME, "initClient", "Reporting client initialized.");
        mClientId = clientId;
        mClientKey = clientKey;
        BootstrapService.getServiceASync(context, Constants.Service.REPORTING_API, serviceName, url -> {
            try {
                mReportingBaseUrl = new URL(url, "v1/");
            } catch (MalformedURLException e) {
                mReportingBaseUrl = url;
                e.printStackTrace();
            }
            Log.d(CLASS_NAME, "initClient", "Callback result: %s", mReportingBaseUrl);
        });
    }

    /**
     * Sends or clears what earlier runs left in the queue, once a client is known: a file with its
     * meta file is uploaded, either one alone is wiped.
     */
    public static void startCacheClearing() {
        Thread thread = new Thread(() -> {
            try {
                while (mReportingBaseUrl == null) Thread.sleep(CLIENT_POLLING_DELAY);
            } catch (InterruptedException e) {
                return;
            }
            mUploader.execute(ReportingAPIHelper::clearCache);
        });
        thread.setName("ReportingCacheThread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Queues the file for the operation and uploads it in the background.
     *
     * @return the path of the queued file, which exists until the server has taken it.
     */
    public static String submit(String operationId, File file) {
        File queued = new File(mQueuePath, file.getName());
        FileManager.copyFile(file, queued);
        try {
            FileManager.createMetaFile(mQueuePath, queued.getName(),
                    new JSONObject().put("operation_id", operationId).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mUploader.execute(() -> upload(queued));
        return queued.getAbsolutePath();
    }

    private static void clearCache() {
        File[] files = mQueuePath.listFiles();
        if (files == null) return;
        for (File file : files) {
            File partner = FileManager.getFile(file, !FileManager.isMetaFile(file));
            if (!partner.exists()) {
                FileManager.wipeFile(file);
            } else if (!FileManager.isMetaFile(file)) {
                upload(file);
            }
        }
    }

    private static void upload(File file) {
        File metaFile = FileManager.getFile(file, true);
        if (mReportingBaseUrl == null || !file.exists() || !metaFile.exists()) {
            Log.d(CLASS_NAME, "upload", "Not sent: %s", file.getName());
            return;
        }
        HttpURLConnection urlConnection = null;
        try {
            JSONObject meta = new JSONObject(FileManager.readFile(metaFile));
            String content = new JSONObject()
                    .put("operation_id", meta.optString("operation_id"))
                    .put("file_id", file.getName())
                    .put("file_mime_type", "image/jpeg")
                    .put("file", FileManager.readFileToBase64(file)).toString();

            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(
                    new URL(mReportingBaseUrl, "upload").openConnection());
            urlConnection.setConnectTimeout(SUBMISSION_TIMEOUT);
            urlConnection.setReadTimeout(SUBMISSION_TIMEOUT);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("X-Syneto-Client-Id", mClientId);
            urlConnection.setRequestProperty("X-Syneto-Signature", CryptoHelper.createHash(mClientKey + mClientId + content));
            urlConnection.setRequestMethod("POST");
            try (OutputStream stream = urlConnection.getOutputStream()) {
                stream.write(content.getBytes(StandardCharsets.UTF_8));
            }

            int result = urlConnection.getResponseCode();
            if (result == HttpURLConnection.HTTP_OK
                    && new JSONObject(GradingAPIHelper.readFromStream(urlConnection.getInputStream())).getInt("status") == APIConstants.SUCCESS) {
                Log.d(CLASS_NAME, "upload", "Sent: %s", file.getName());
                FileManager.wipeFile(file, metaFile);
            } else {
                Log.e(CLASS_NAME, "upload", "Upload refused (%d): %s", result, file.getName());
            }
        } catch (IOException | JSONException e) {
            Log.e(CLASS_NAME, "upload", "Upload failed: %s", file.getName());
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }
}
