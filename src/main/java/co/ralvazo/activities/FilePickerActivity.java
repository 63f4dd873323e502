/*
 * Full-screen picker that hands back the absolute path of one chosen file in the "file" extra with
 * RESULT_OK. The image, video and audio icons each start a FileLoaderTask, which queries the media
 * store by type and feeds entries in batches. The file icon browses the external storage directory
 * one folder at a time through browse. entries is the one list shared by FileAdapter, browse and
 * the loader, and at most one loader is tracked in the static currentLoader. That loader is
 * cancelled before a new mode or folder is shown. onCreate clicks the image icon, so the picker
 * opens showing images.
 */
package co.ralvazo.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import co.ralvazo.main.KronosApplication;
import co.ralvazo.network.FileTransferSender;
import co.ralvazo.play.R;
import co.ralvazo.utils.FileComparator;
import co.ralvazo.utils.FileItem;
import co.ralvazo.utils.FileUtils;
import co.ralvazo.utils.image.AvatarLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File picker acitivity
 */
// Item types: 0 parent folder, 1 folder, 2 image, 3 audio, 4 video, 5 other file
public class FilePickerActivity extends Activity implements View.OnClickListener
{
        /**
         * Static, so it is shared by every instance of the picker. Each new mode or grid
         * navigation cancels it first, so that two loaders never append to entries at once.
         */
        private static FileLoaderTask         currentLoader;
        FileTransferSender                    fileHelper;

        FileAdapter                           fileAdapter;
        GridView                              fileGrid;
        String                                mediaFilter  =  "";
        /**
         * browse leaves out the ".." row when it is showing this folder.
         */
        String                                rootPath     =  "";
        /**
         * Backing list of FileAdapter, passed to ArrayAdapter in its constructor. Every change
         * must happen on the main thread and be followed by notifyDataSetChanged.
         */
        ArrayList<FileItem>                   entries      = new ArrayList<>();
        /**
         * Each group (folders, then files) is sorted separately with this comparator in browse.
         */
        FileComparator                        sorter       = new FileComparator();

        @Override
        protected void onCreate( Bundle savedInstanceState )
        {
                super.onCreate(savedInstanceState);
                overridePendingTransition(R.anim.bottom_to_top, 0);
                ((KronosApplication) getApplication()).applyTheme(this);
                setContentView( R.layout.activity_file_picker );

                fileHelper = new FileTransferSender(this);
                rootPath   = Environment.getExternalStorageDirectory().getAbsolutePath();

                // Listen to attachment icons' click events
                findViewById( R.id.iv_attach_audio ).setOnClickListener( this );
                findViewById( R.id.iv_attach_image ).setOnClickListener( this );
                findViewById( R.id.iv_attach_file ).setOnClickListener( this );
                findViewById( R.id.iv_attach_video ).setOnClickListener( this );

                Display display = getWindowManager().getDefaultDisplay();
                Point size      = new Point();
                display.getSize(size);
                int   width = size.x;
                int   height = size.y;

                // Column count is the screen width divided by the item width, with integer
                // division. For example, 1080 px / 270 px gives 4 columns, and 1000 px / 270 px
                // gives 3.
                int  spc     = getResources().getDimensionPixelSize(R.dimen.file_picker_item_width);
                int  cols    = width / spc;

                fileAdapter = new FileAdapter();
                fileGrid = (GridView)findViewById(R.id.filegrids);
                fileGrid.setNumColumns( cols);
                fileGrid.setAdapter(fileAdapter);
                fileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {               Log.i("gridfs", "Clicked grid");
                                // The loader is stopped before navigating because browse replaces
                                // entries, and a running loader would keep adding items to it.
                                if (currentLoader != null)
                                    { Log.w("FileUPicker", "MAUNAL cancelling existing files loader .."); currentLoader.cancel(true); currentLoader = null;}

                                // The position indexes entries directly. browse opens folders,
                                // including "..", and returns any other item as the result.
                                FileItem item = entries.get(position);
                                browse(new File(item.path));
                }});

                // Children get touches first; this listener takes the touches that reach the
                // content root and consumes them, so they go no further.
                findViewById(android.R.id.content).setOnTouchListener( new TouchBlocker() ); // Consume all touch events
                // Simulates a tap on the image icon, which runs onClick and starts the image
                // loader as soon as the picker opens.
                findViewById(R.id.iv_attach_image).performClick();
        }

        @Override
        public void onBackPressed() {
                // Back goes through onCancel so that the slide-down animation plays and any loader
                // is cancelled.
                onCancel(null);
        }

        public void onSelect(View view) {
        }

        public void onCancel(View view) {
                // Also reached from selectFile after setResult, so a chosen path is still
                // delivered when the activity finishes here.
                finish();
                overridePendingTransition(0, R.anim.top_to_bottom);
                if (currentLoader != null)
                    { currentLoader.cancel(true); }
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
                overridePendingTransition(0, R.anim.top_to_bottom);
                if (currentLoader != null)
                    { currentLoader.cancel(true);}
        }

        private static class TouchBlocker implements View.OnTouchListener {
                @Override
                public boolean onTouch(View v, MotionEvent event) { return true; }                        // returning true consumes the event
        }

        public void browse(File path)
        {
                // Anything that is not a directory ends the picker with that file as the result.
                if (!path.isDirectory())
                    { selectFile(path); }
                else {
                        entries.clear();
                        // listFiles returns null for a folder that cannot be read; that folder is
                        // shown as empty instead of failing.
                        File[]      files = path.listFiles();
                        if (files == null)
                            { files = new File[0]; }
                        // Files are collected apart from folders so that, after each group is
                        // sorted, folders come first and files follow.
                        ArrayList<FileItem> orphans = new ArrayList<>();

                        for( File f : files ) {
                                if( !f.isHidden() ) {
                                        if( f.isDirectory() )
                                            { entries.add(new FileItem(f.getName(), f.getAbsolutePath(), 1, null)); }
                                        else {
                                                String mimeType = FileUtils.getMimeType(f);
                                                mimeType = mimeType == null ? "" : mimeType;

                                                // MIME tests run in this order: audio or ogg, then
                                                // image, then video, then everything else. For
                                                // example, "application/ogg" contains "ogg" and
                                                // becomes type 3, and an unknown type ("") becomes
                                                // type 5.
                                                if (mimeType.contains("audio") || mimeType.contains("ogg")) {
                                                        orphans.add(new FileItem(f.getName(), f.getAbsolutePath(),3,mimeType));
                                                } else {
                                                        if (mimeType.contains("image"))
                                                            { orphans.add(new FileItem(f.getName(), f.getAbsolutePath(),2, mimeType)); }
                                                        else {
                                                                if (mimeType.contains("video"))
                                                                    { orphans.add(new FileItem(f.getName(), f.getAbsolutePath(),4,mimeType));}
                                                                else
                                                                    { orphans.add(new FileItem(f.getName(), f.getAbsolutePath(),5,mimeType));}
                                                        }
                                                }
                                        }
                                }
                        }

                        Collections.sort(entries, sorter);
                        Collections.sort(orphans, sorter);
                        entries.addAll(orphans);

                        // The ".." row goes to index 0 and carries the parent path, so tapping it
                        // browses up. It is left out at rootPath and at the filesystem root.
                        if (!path.getAbsolutePath().equals(rootPath) && path.getParentFile()!=null)
                            { entries.add(0, new FileItem("..", path.getParent(), 0, null)); }
                        this.fileAdapter.notifyDataSetChanged();
                }
        }

        public void selectFile(File file) {
                Intent intent = new Intent();
                intent.putExtra("file", file.getAbsolutePath());
                setResult(RESULT_OK, intent);
                onCancel(null);
        }

        @Override
        public void onClick( View view )
        {               if (view.isSelected()) return;
                        if (currentLoader != null)
                            { Log.w("FileUPicker", "cancelling existing files loader ..");  currentLoader.cancel(true); currentLoader = null;}

                        // All four icons are cleared and then the tapped one is marked, so exactly
                        // one mode is highlighted.
                        findViewById(R.id.iv_attach_audio).setSelected(false);
                        findViewById(R.id.iv_attach_image).setSelected(false);
                        findViewById(R.id.iv_attach_file).setSelected(false);
                        findViewById(R.id.iv_attach_video).setSelected(false);
                        view.setSelected(true);

                        int mediaType = 0;
                        switch ( view.getId() )
                        {
                                case R.id.iv_attach_image:
                                        mediaFilter = "image";
                                        mediaType = 2;
                                        break;

                                case R.id.iv_attach_video:
                                        mediaFilter = "video";
                                        mediaType = 4;
                                        break;

                                case R.id.iv_attach_audio:
                                        mediaFilter = "audio";
                                        mediaType = 3;
                                        break;

                                // File mode lists the storage root synchronously through browse
                                // and returns before any loader is created.
                                case R.id.iv_attach_file: {
                                        File root = Environment.getExternalStorageDirectory();
                                        browse(root);
                                        return;
                                }
                        }
                        // mediaType selects the media store query and also becomes each loaded
                        // item's type code.
                        currentLoader = new FileLoaderTask(mediaType);
                        currentLoader.execute();
        }
        // ======================================================================================
        class FileLoaderTask extends AsyncTask
        {
                int                    mediaType;
                /**
                 * Written on the main thread in onCancelled and read in doInBackground, hence
                 * volatile. The loop also checks isCancelled() itself.
                 */
                private volatile boolean running = true;

                public FileLoaderTask( int type )  {this.mediaType = type; }

                @Override
                protected void onPreExecute()   {
                         super.onPreExecute();
                         // Empties the grid on the main thread before loading starts.
                         entries.clear();
                         fileAdapter.notifyDataSetChanged();
                }
                // Inform main thread that asynctask has been cancelled
                @Override
                protected void onCancelled() { running = false; }

                @Override
                protected void onPostExecute(Object result) {
                          super.onPostExecute(result);
                          // The result is an ArrayList holding the last partial batch, or a
                          // Boolean false when the query returned no cursor; the type check tells
                          // these apart.
                          if (result instanceof ArrayList)
                              { entries.addAll((ArrayList<FileItem>) result); }
                          fileAdapter.notifyDataSetChanged();
                }

                @Override
                protected Object doInBackground(Object[] objects) {
                        Cursor cursor = FileUtils.queryMedia(getApplicationContext(), mediaType);
                        // Returns false instead of a list, which onPostExecute ignores, so the
                        // grid stays empty.
                        if (cursor == null)
                            { return false;}

                        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop
                        // never runs and an empty list is returned.
                        cursor.moveToFirst();
                        int  numFiles = 0;
                        // Files found here reach entries only on the main thread, in
                        // onProgressUpdate and onPostExecute, as the grid reads entries there.
                        ArrayList<FileItem> found = new ArrayList<>();
                        while( !cursor.isAfterLast() ) {
                                if(isCancelled() || !running)
                                    { Log.i("FileUPicker", "Current execution has been cancelled"); break; }

                                String name     = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                                String path     = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));

                                // Hidden files are skipped and not counted toward the batch size.
                                if (!new File(path).isHidden() ){
                                        FileItem file = new FileItem(name, path, mediaType, null);
                                        found.add(file);
                                        numFiles++;

                                        // Every 25 visible files, the batch is published and
                                        // cleared, then the thread pauses for one second. For
                                        // example, 60 files give two published batches of 25, and
                                        // the last 10 are returned. cancel(true) interrupts the
                                        // sleep, and the next pass then sees isCancelled and
                                        // stops.
                                        if (numFiles%25==0) {
                                               Log.i("FileUPicker", "Publishing notifications ..");
                                               // toArray copies into a new array, so clearing found
                                               // right after does not empty the values sent to
                                               // onProgressUpdate.
                                               publishProgress(found.toArray());
                                               found.clear();
                                               try {
                                                        Thread.sleep(1000);
                                                    }
                                               catch (InterruptedException e) {
                                                }
                                        }
                                }
                                cursor.moveToNext();
                        }  cursor.close();
                        // Only the items after the last full batch of 25 remain here, because
                        // published items were cleared.
                        return found;
                }

                @Override
                protected void onProgressUpdate(Object[] values) {
                        super.onProgressUpdate(values);
                        // Runs on the main thread, so appending to the adapter's backing list here
                        // is in step with the grid.
                        for (Object file : values)
                            { entries.add((FileItem) file); }
                        fileAdapter.notifyDataSetChanged();
                }
        }
        // ======================================================================================
        class FileAdapter extends ArrayAdapter<FileItem>
        {
                /**
                 * Fills the icon from a URL when one is given, or else from the fallback drawable
                 * resource.
                 */
                AvatarLoader avatarLoader = new AvatarLoader(getApplicationContext());

                public FileAdapter() {
                        // entries is the backing list; getView inflates its own layout instead of
                        // the one named here.
                        super(FilePickerActivity.this, android.R.layout.simple_list_item_1, entries);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {       if (convertView == null)    { convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_file_picker_item,null);  }

                        if (position <= getCount())     {
                                ImageView   icon     = (ImageView)   convertView.findViewById(com.rey.material.R.id.icon);
                                TextView    filename = (TextView)    convertView.findViewById(R.id.filename);
                                FileItem    fileItem = getItem(position);

                                switch (fileItem.type)
                                {
                                        case 0:
                                                avatarLoader.loadUrlOrResource(icon, null, R.drawable.ic_folder_back);
                                                break;

                                        case 1:
                                                avatarLoader.loadUrlOrResource(icon, null, R.drawable.ic_folder);
                                                break;

                                        case 2: {
                                                String filepath = "file://" + fileItem.path;
                                                avatarLoader.loadUrlOrResource(icon, filepath, R.drawable.ic_image);
                                                break;
                                        }
                                        case 3:
                                                avatarLoader.loadUrlOrResource(icon, null, R.drawable.ic_audio);
                                                break;

                                        case 4: {
                                                String filepath = "file://" + fileItem.path;
                                                avatarLoader.loadUrlOrResource(icon, filepath, R.drawable.ic_video);
                                                break;
                                        }
                                        // Other files ask the package manager which activities can
                                        // VIEW this path with its MIME type. The icon of the last
                                        // handler in the list is used, and ic_file is the fallback
                                        // when none is found or the lookup throws.
                                        default: {
                                                Drawable d = null;
                                                try {
                                                        String path = fileItem.path;
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        Uri data = Uri.parse(path);
                                                        intent.setData(data);
                                                        intent.setType(fileItem.mimeType);

                                                        List<ResolveInfo> handlers = getPackageManager().queryIntentActivities(intent, 0);
                                                        for (ResolveInfo h : handlers) {
                                                                d = h.loadIcon(getPackageManager());
                                                                Log.i("FileUPicker", "File handler for " + path + " is " + h.loadLabel(getPackageManager()));
                                                        }
                                                }
                                                catch( Exception e ) { }

                                                if( d != null )
                                                    { icon.setImageDrawable(d); }
                                                else {
                                                        avatarLoader.loadUrlOrResource(icon, null, R.drawable.ic_file);
                                                }

                                                break;
                                        }
                                }
                                filename.setText(fileItem.name);
                        }
                        return convertView;
                }

        }
}
