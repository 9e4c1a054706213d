/*
 * Static helpers that load files from the app's private files directory, extract zip archives, and
 * fetch JSON or bitmaps over HTTPS. getAsDrawable and getAsTypeface both resolve a name through
 * getAsFile, which depends on PBKService supplying a context. downloadJSON and downloadBitmap
 * follow one pattern: open a Firebase-instrumented connection, branch on the response code, and on
 * 400 or above read the error body through parseInputStream only to log it. Download failures are
 * logged and returned as null, while unzip throws IOException to its caller.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class PBKUtils {

    private static final String CLASS_NAME = "PBKUtils";

    /**
     * Resolves name inside the context's files directory; yields null while PBKService has no
     * context, so both callers check for null before use.
     */
    private static File getAsFile(String name) {

        Context ctx = PBKService.getContext();
        if (ctx != null) return new File(ctx.getFilesDir(), name);

        return null;
    }

    static Drawable getAsDrawable(String name) {

        Drawable drawable = null;
        File savedFile = getAsFile(name);
        if (savedFile != null) {
            // Drawable.createFromPath returns null when the file can't be decoded, so a null
            // drawable can also mean a missing or unreadable file.
            drawable = Drawable.createFromPath(savedFile.getPath());
        }

        return drawable;
    }

    static Typeface getAsTypeface(String name) {

        Typeface typeface = null;
        File savedFile = getAsFile(name);
        if (savedFile != null) {
            typeface = Typeface.createFromFile(savedFile);
        }

        return typeface;
    }

    /**
     * Extracts every entry of archive into output, creating directories as needed and overwriting
     * existing files. Any entry resolving outside output, or any directory that can't be created,
     * aborts with an exception, and files already written stay in place.
     */
    static void unzip(File archive, File output) throws IOException {

        ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));

        try {
            ZipEntry entry;
            String entryName;

            byte[] buffer = new byte[8192];

            while ((entry = zipStream.getNextEntry()) != null) {

                entryName = entry.getName();
                // Canonical paths resolve ".." and symlinks, so an entry like ../x.txt lands
                // outside output and fails the check; the separator appended to the prefix stops a
                // sibling such as outputX/ from matching output.
                File outputFile = new File(output, entryName);

                // Reject entries that would be written outside the output directory
                if (!outputFile.getCanonicalPath().startsWith(output.getCanonicalPath() + File.separator)) {
                    throw new IOException("Entry outside target directory: " + entryName);
                }

                if (entry.isDirectory()) {

                    // isDirectory is tested first because mkdirs returns false when the directory
                    // already exists.
                    if (!outputFile.isDirectory() && !outputFile.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " + outputFile.getAbsolutePath());
                    }
                }
                else {

                    // Archives may omit directory entries or list files before them, so each
                    // file's parent is created here too.
                    File parent = outputFile.getParentFile();

                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " + parent.getAbsolutePath());
                    }

                    FileOutputStream outputStream = new FileOutputStream(outputFile);

                    int count;

                    try {

                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the archive, so this loop copies exactly one file.
                        while ((count = zipStream.read(buffer)) != -1) {

                            outputStream.write(buffer, 0, count);
                        }

                    } finally {

                        outputStream.close();
                    }
                }
            }

        } finally {

            zipStream.close();
        }
    }

    /**
     * Returns the body parsed as a JSONObject, or null on a response code of 400 or more, an I/O
     * failure, or a body that isn't a JSON object; an empty body parses as "" and the
     * JSONException also ends in null.
     */
    static JSONObject downloadJSON(URL url) {

        HttpsURLConnection connection;

        try {

            connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.connect();
            int responseCode = connection.getResponseCode();

            Log.d(CLASS_NAME + " downloadJSON", "JSON url: " + url);
            Log.d(CLASS_NAME + " downloadJSON", "Response code: " + responseCode);

            String jsonTxt = null;
            if (responseCode >= 400) {
                // getErrorStream can be null when the server sent no body; parseInputStream then
                // returns null and the log shows null.
                Log.e(CLASS_NAME + " downloadJSON", "Error stream response: " + parseInputStream(connection.getErrorStream()));
                jsonTxt = null;
            } else {
                jsonTxt = parseInputStream(connection.getInputStream());
                Log.d(CLASS_NAME + " downloadJSON", "Response: " + jsonTxt);
            }

            if (jsonTxt != null) return new JSONObject(jsonTxt);

        } catch (JSONException | IOException e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the decoded body, or null when the code is 400 or more, the request fails, or
     * BitmapFactory can't decode the stream.
     */
    static Bitmap downloadBitmap(URL url) {


        Bitmap bitmap = null;

        HttpsURLConnection connection;

        try {

            connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.connect();
            int responseCode = connection.getResponseCode();

            Log.d(CLASS_NAME + " downloadBitmap", "Bitmap url: " + url);
            Log.d(CLASS_NAME + " downloadBitmap", "Response code: " + responseCode);

            if (responseCode < 400) {

                try (InputStream stream = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }

            } else {

                String jsonTxt = parseInputStream(connection.getErrorStream());
                Log.e(CLASS_NAME + " downloadBitmap", "Error stream response: " + jsonTxt);
            }

        } catch (IOException e) {

            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Joins lines without separators, so line breaks are dropped; this is harmless for JSON.
     * Returns null when there is no stream (an error without a body) or reading fails.
     */
    private static String parseInputStream(InputStream stream) {

        String line;
        StringBuilder builder;

        if (stream == null) return null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {

            builder = new StringBuilder();
            while ((line = reader.readLine()) != null) builder.append(line);

            return builder.toString();

        } catch (IOException e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * GONE, unlike INVISIBLE, also frees the view's layout space.
     */
    static int getVisibility(boolean isVisible) {

        return isVisible ? View.VISIBLE : View.GONE;
    }
}
