/*
 * Scans one folder under external storage on a background thread for files whose names end in an
 * image extension from resources, and hands the list of ImageFile to a listener on the main
 * thread. startLoading is the entry point: it builds the filters, creates a task and runs it. The
 * loadImages result then reaches onImagesLoaded through onPostExecute. The static loading flag and
 * instance are shared by all callers, so only one scan runs at a time.
 */
package co.ralvazo.imageviewer.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import co.ralvazo.imageviewer.model.ImageFile;
import co.ralvazo.play.R;
import co.ralvazo.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class ImageLoader extends AsyncTask {

    public interface OnImagesLoadedListener {

        public void onImagesLoaded(ArrayList<ImageFile> images);
    }

    private static Context appContext;

    /**
     * Set true in startLoading before execute and cleared only in onImagesLoaded, so every
     * startLoading call between those two points does nothing.
     */
    public static boolean loading = false;
    public static ImageLoader instance = null;


    /**
     * Built on the first initFilters call and then kept for the life of the process, so later
     * calls reuse the same extension list.
     */
    private static FilenameFilter[] filters = null;
    private OnImagesLoadedListener listener = null;
    private String storageRoot =
            Environment.getExternalStorageDirectory().toString();
    private final String appFolder = "/Intouch";

    @Override
    protected Object doInBackground(Object[] params) {
        // startLoading always executes with a Void[] array, so this cast holds.
        return loadImages((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // result is always the list built by loadImages, so this cast holds.
        onImagesLoaded((ArrayList<ImageFile>) result);
    }

    public static void startLoading(
            Context ctx, OnImagesLoadedListener listener) {
        // A call made while a scan is running is ignored, and its listener is never notified.
        if (loading == false) {
            loading = true;
            initFilters(ctx);
            instance = new ImageLoader();
            instance.listener = listener;
            instance.execute(new Void[0]);
        }
    }

    private static void initFilters(Context ctx) {
        // Replaced on every call, but it is read only when the filters are first built.
        appContext = ctx;
        if (filters == null) {
            String[] tempImgType =
                    appContext.getResources().getStringArray(R.array.image_types);
            filters = new FilenameFilter[tempImgType.length];
            int count = 0;
            for (final String extension : tempImgType) {
                // One filter per extension: with "jpg" the name "a.jpg" passes, but "a.JPG" fails
                // because endsWith is case-sensitive.
                filters[count] = new FilenameFilter() {
                    @Override
                    public boolean accept(final File dir, final String name) {
                        return name.endsWith("." + extension);
                    }
                };
                count++;
            }
        }
    }

    protected ArrayList<ImageFile> loadImages(Void... params) {
        ArrayList<ImageFile> imageList = new ArrayList<>();
        File folder = new File(storageRoot + appFolder);
        // If the folder is missing, the list stays empty and the listener still receives it.
        if (folder.exists()) {
            File[] files = FileUtils.listFiles(folder, filters, -1);
            for (int i = 0; i < files.length; i++) {
                ImageFile file = new ImageFile();
                file.setPath(files[i].getAbsolutePath());
                imageList.add(file);
            }
        }
        return imageList;
    }

    protected void onImagesLoaded(ArrayList<ImageFile> output) {
        super.onPostExecute(output);
        // The flag is cleared before the listener runs, so the listener can start a new scan
        // straight away.
        loading = false;
        if (listener != null) {
            listener.onImagesLoaded(output);
        }
    }
}
