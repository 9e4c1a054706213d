/*
 * Manages app-private files. It caches bitmaps as JPEGs with random UUID names in a captures
 * folder under the app's files directory, deletes them, copies whole files and reads files as
 * Base64. It also pairs JSON ".meta" files with data files by name. saveBitmapToCache creates the
 * folder on demand and wipeCache empties it, so captures remain until wiped. getFile maps between
 * a data name and its meta name, and createMetaFile never overwrites an existing meta file. Errors
 * are caught inside each method and turn into null, false, zero or work that is silently skipped.
 */
package com.syneto.components;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

public final class FileManager {

    private static final String CLASS_NAME = "FileManager";
    /**
     * The leading slash still resolves beneath the parent given to new File, so the folder is
     * filesDir/storage/captures.
     */
    private static final String CACHED_IMAGES = "/storage/captures/";
    /**
     * META_FILES adds the extension to a name through String.format; META_FILE_EXTENSION is the
     * suffix that isMetaFile tests and getFile strips.
     */
    private static final String META_FILES = "%s.meta";
    private static final String META_FILE_EXTENSION = ".meta";

    /**
     * Save bitmap to a temporary cache.
     *
     * @param context the application context.
     * @param bitmap     the bitmap to save to storage.
     * @return a file reference to the newly stored bitmap.
     */
    public static File saveBitmapToCache(Context context, Bitmap bitmap) {
        // A random UUID name gives each call a new file, so repeated saves do not overwrite one
        // another.
        return saveBitmapToCache(context, bitmap, UUID.randomUUID());
    }

    /**
     * Copy file to destination.
     *
     * @param src  the source file.
     * @param dest the destination file.
     */
    public static void copyFile(File src, File dest) {
        // Every failure is caught and the method returns normally, so check dest afterwards if the
        // outcome matters.
        try (FileInputStream in = new FileInputStream(src)) {
            FileChannel inChannel = in.getChannel();
            try (FileOutputStream out = new FileOutputStream(dest)) {
                // Copies from position 0 for the source's full size, into a dest that
                // FileOutputStream has created or truncated.
                inChannel.transferTo(0, inChannel.size(), out.getChannel());
            }
        } catch (IOException e) {
            Log.e(CLASS_NAME, "copyFile", "Could not copy file: " + src.getName());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wipe specified files.
     *
     * @param files the files to be wiped from storage.
     * @return the number of files wiped from storage.
     */
    public static int wipeFile(File... files) {
        int count = 0;
        // A null array, which listFiles returns when the directory cannot be read, yields 0; null
        // or missing elements are not counted.
        if (files != null) {
            for (File file : files) {
                // Overload resolution picks the private single-file version, because a non-varargs
                // match wins over varargs, so this call is not recursion.
                if (wipeFile(file)) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Wipe the capture cache.
     *
     * @param context the application context.
     */
    public static void wipeCache(Context context) {
        File targetPath = new File(context.getFilesDir(), CACHED_IMAGES);
        if (targetPath.isDirectory()) {
            // The deletion runs as an argument to Log.d and is evaluated even though Log prints
            // nothing, so removing this log line would stop the wipe. Only direct entries are
            // deleted, and a non-empty subdirectory fails to delete and is not counted.
            Log.d(CLASS_NAME, "wipeCache", "Cleared %d image(s) from cache path", wipeFile(targetPath.listFiles()));
        } else {
            Log.d(CLASS_NAME, "wipeCache", "Cache path is not a directory");
        }
    }

    /**
     * Read the content of a file and encode it is a Base64 string.
     *
     * @param file a file to be read.
     * @return The file's content encoded in a base64 string.
     */
    public static String readFileToBase64(File file) {
        String textFileInBase64 = null;
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream byos = new ByteArrayOutputStream();
            int i;
            while ((i = fis.read()) != -1) {
                byos.write(i);
            }

            // The whole file is held in memory before encoding, and the Base64 text adds about a
            // third: 3 bytes become 4 characters.
            byte[] encodedBytes = Base64.encodeBase64(byos.toByteArray(), false);
            textFileInBase64 = new String(encodedBytes);
        } catch (Exception e) {
            Log.e(CLASS_NAME, "fileToBase64", "Cannot convert file to Base64");
            e.printStackTrace();
        }
        return textFileInBase64;
    }

    /**
     * Creates a .meta file with the given id in the given path, unless it already exists.
     *
     * @param path the path containing the file or tile.
     * @param id   the name of the meta file without its extension.
     * @param json the meta data to write into the meta file.
     */
    static void createMetaFile(File path, String id, String json) {
        try {
            File metaFile = new File(path, String.format(META_FILES, id));
            // createNewFile returns false when the file already exists, so the existing meta data
            // is kept and this json is discarded.
            if (metaFile.createNewFile()) {
                try (FileOutputStream fos = new FileOutputStream(metaFile)) {
                    fos.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            Log.e(CLASS_NAME, "createMetaFile", "Cannot save meta data.");
            e.printStackTrace();
        }
    }

    /**
     * Check if the passed in file is a meta file.
     *
     * @param file a file to be tested.
     * @return true if the file is a meta file, otherwise false.
     */
    static boolean isMetaFile(File file) {
        // Checks only the name's suffix, not whether the file exists.
        return (file != null) && file.getName().endsWith(META_FILE_EXTENSION);
    }

    /**
     * Get the meta file if the passed in file is not a meta file or vice versa.
     *
     * @param file   the file to use to look for its partner.
     * @param isMeta true to get the meta file of the passed in file, false to get the data file of a meta file.
     * @return the partner file of the one passed in or null if there is none to return.
     */
    static File getFile(File file, boolean isMeta) {
        // Meta to data strips every ".meta" in the name, so photo.jpg.meta becomes photo.jpg. Data
        // to meta appends the suffix to the full name. A meta file with isMeta true gains a second
        // suffix, and a data file with isMeta false returns null.
        if (isMetaFile(file) && !isMeta) {
            return new File(file.getParent(), file.getName().replace(META_FILE_EXTENSION, ""));
        } else if (isMeta) {
            return new File(file.getParent(), String.format(META_FILES, file.getName()));
        }
        return null;
    }

    /**
     * Read the content of a file as a string, one character per byte.
     *
     * @param file a file to be read.
     * @return The file's content, or null if it cannot be read.
     */
    static String readFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            StringBuilder buffer = new StringBuilder();
            int i;
            while ((i = fis.read()) != -1) {
                // Each byte becomes the char with the same value, 0-255, so ASCII reads back
                // unchanged, but each byte of a multi-byte UTF-8 sequence becomes a separate char.
                buffer.append((char) i);
            }
            return buffer.toString();

        } catch (Exception e) {
            // Any failure gives null rather than an empty string.
            return null;
        }
    }

    /**
     * Wipe the specified file.
     *
     * @param file the file to be wiped.
     */
    private static boolean wipeFile(File file) {
        // A null or missing file counts as not wiped and logs nothing.
        if (file != null && file.exists()) {
            if (file.delete()) {
                Log.d(CLASS_NAME, "wipeFile", "Wiped file: %s", file);
                return true;
            } else {
                Log.d(CLASS_NAME, "wipeFile", "Cannot wipe file: %s", file);
            }
        }
        return false;
    }

    /**
     * Save bitmap to a temporary cache.
     *
     * @param context the application context.
     * @param bitmap     the bitmap to save to storage.
     * @return a file reference to the newly stored bitmap.
     */
    private static File saveBitmapToCache(Context context, Bitmap bitmap, UUID uuid) {
        File targetPath = new File(context.getFilesDir(), CACHED_IMAGES);
        // If the folder neither exists nor can be created, the method returns null.
        if ((targetPath.exists() || targetPath.mkdirs())) {

            File cache = new File(targetPath, uuid.toString());
            try {
                // An existing file with the same name is reused and overwritten by saveBitmap.
                if (cache.exists() || cache.createNewFile()) {
                    saveBitmap(bitmap, cache);
                    return cache;
                }

            } catch (IOException e) {
                Log.e(CLASS_NAME, "saveBitmapToCache", "Cannot save file to temporary storage");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Save bitmap as a JPEG image to the target file.
     *
     * @param bitmap     the bitmap to be compressed and saved to storage.
     * @param targetFile the targetFile file to be saved.
     * @throws IOException if an error occurred while creating the image.
     */
    private static void saveBitmap(Bitmap bitmap, File targetFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            // 100 is the highest JPEG quality; try-with-resources closes the stream even if
            // compression throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        }
    }
}
