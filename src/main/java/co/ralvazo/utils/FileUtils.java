/*
 * File helpers for the picker and for received files. They guess MIME types from extensions, query
 * the media store by FileItem type (2 images, 3 audio, 4 video), walk folders through name filters
 * to a depth, turn names and fetch URLs into safe file names, copy files, and tell the media
 * scanner about new ones.
 */
package co.ralvazo.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import co.ralvazo.main.KronosApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public final class FileUtils {

    /**
     * The MIME type of the file's extension, or null when it has none or it is unknown.
     */
    public static String getMimeType(File file) {
        // The extension is the text after the last dot, lower-cased because MimeTypeMap keys are
        // lower case: "Photo.JPG" looks up "jpg".
        String name = file.getName();
        // A name with no dot has lastIndexOf -1, so the whole name is looked up as if it were an
        // extension.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
    }

    /**
     * The media store rows (DISPLAY_NAME, DATA) of type 2 images, 3 audio or 4 videos; null for any
     * other type.
     */
    public static Cursor queryMedia(Context context, int type) {
        Uri uri = type == 2 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type == 3 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : type == 4 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : null;
        if (uri == null) {
            return null;
        }
        // No selection or sort order, so every row comes back in the provider's order; the caller
        // owns the cursor and must close it, and query itself may return null.
        return context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA}, null, null, null);
    }

    /**
     * The files under folder that any of the filters accepts, going depth folder levels down
     * (a negative depth has no limit).
     */
    public static File[] listFiles(File folder, FilenameFilter[] filters, int depth) {
        ArrayList<File> found = new ArrayList<>();
        // listFiles returns null when folder is not a directory or cannot be read, which yields an
        // empty array rather than an error.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                // Folders are never added themselves; only their matching files are.
                if (child.isDirectory()) {
                    // depth 0 stops at this folder and depth 1 goes one level down; a negative
                    // depth keeps decreasing without reaching 0, so the walk has no limit.
                    if (depth != 0) {
                        for (File file : listFiles(child, filters, depth - 1)) {
                            found.add(file);
                        }
                    }
                } else {
                    for (FilenameFilter filter : filters) {
                        // The filter is given the parent folder and the bare name; break makes a
                        // file accepted by several filters appear only once.
                        if (filter.accept(folder, child.getName())) {
                            found.add(child);
                            break;
                        }
                    }
                }
            }
        }
        return found.toArray(new File[found.size()]);
    }

    /**
     * A file name made of letters, digits, '.', '-' and '_' only: "my photo(1).jpg" gives
     * "my_photo_1_.jpg".
     */
    public static String getSafeName(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static String sanitizeFileName(String name) {
        return getSafeName(name);
    }

    /**
     * The safe name of a URL's "file" parameter (the fetch links FileTransferSender sends), else of
     * its last path segment.
     */
    public static String fileNameFor(String url) {
        Uri uri = Uri.parse(url);
        // getQueryParameter returns the value decoded, so "%20" in it becomes a space, which
        // getSafeName then turns into '_'.
        String file = uri.getQueryParameter("file");
        return getSafeName(file != null ? file : uri.getLastPathSegment());
    }

    public static void copyFile(File source, File target) throws IOException {
        // The target is created or truncated and overwritten.
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(target);
        try {
            ContactUtils.copyStream(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Has the media scanner add the file, so it shows in the device's media apps.
     */
    public static void registerFile(File file) {
        // The application context is used so no activity is needed; a null MIME type lets the
        // scanner go by the extension, and with a null callback nothing reports when the scan is
        // done.
        MediaScannerConnection.scanFile(KronosApplication.getAppContext(),
                new String[]{file.getAbsolutePath()}, null, null);
    }
}
