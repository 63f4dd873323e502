/*
 * Asks for a photo source as soon as it is created and brings the chosen image into a new file in
 * the thumb location. launchImagePicker names that file and starts the camera or the gallery
 * chooser. onActivityResult fills the file: the camera result is passed with its EXIF rotation to
 * compressAndRotate, the gallery result is copied in, and a crop result decodes the file into
 * photoBitmap. photoFile links each request to its result, and it is saved in the instance state
 * so that a recreated activity can still accept the result.
 */
package co.ralvazo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import co.ralvazo.utils.ContactUtils;
import co.ralvazo.utils.IdUtils;
import co.ralvazo.utils.image.PhotoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Lets the user pick a picture from the gallery or take one with the camera.
 */

public class SelectPhotoActivity extends Activity {

    protected File photoFile;
    protected String photoPath;
    /**
     * Set only from a result with request code 3.
     */
    protected Bitmap photoBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A pick under way when the activity was recreated keeps its target file.
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photo_file");
        }
        // The dialog is shown on every creation, including after recreation while a pick is under
        // way.
        showImageSourceDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, which lets the target file survive a result that arrives in a new
        // instance.
        outState.putSerializable("photo_file", photoFile);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void showImageSourceDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);

        // set title
        alertDialogBuilder.setTitle("Select Image from ");

        // set dialog message
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton("Gallery",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                launchImagePicker(1);
                            }
                        })
                .setNegativeButton("Camera",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                launchImagePicker(0);
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }


    private void launchImagePicker(int code) {

        // Each pick gets a new id, so earlier files are not overwritten; the gallery branch also
        // sets photoFile before the chooser starts, because the result handler needs it.
        String randomPictureId = IdUtils.newId();
        if (code == 0) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoFile = PhotoUtils.getThumbFile(randomPictureId);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 1);

            Log.i("SelectPhotoActivity", photoFile.getPath());
        } else if (code == 1) {
            photoFile = PhotoUtils.getThumbFile(randomPictureId);
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(
                    Intent.createChooser(intent, "Select Picture"), 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, and results that arrive with no target file, change nothing.
        if (resultCode == Activity.RESULT_OK && photoFile != null) {

            if (requestCode == 1) // camera
            {

                photoPath = photoFile.getPath();

                // Failures in reading the rotation or rewriting the file are only logged, and
                // photoPath stays set to the file as the camera wrote it.
                try {
                    int rotation = PhotoUtils.getExifRotation(photoPath);
                    PhotoUtils.compressAndRotate(photoPath, Uri.fromFile(photoFile), rotation, this);
                } catch (Exception e) {
                    Log.w("SelectPhotoActivity", Log.getStackTraceString(e));
                }

            } else if (requestCode == 2) // gallery
            {
                // A null data intent or Uri throws here and is only logged. Both streams are
                // closed also when the copy fails.
                try (final InputStream mediaInputStream = getContentResolver()
                            .openInputStream(data.getData());
                    FileOutputStream fos = new FileOutputStream(
                            photoFile.getPath())) {
                    ContactUtils.copyStream(mediaInputStream, fos);
                    fos.close();
                    mediaInputStream.close();
                } catch (Exception e) {
                    Log.e("SelectPhotoActivity",
                            "Error while creating temp file", e);
                }

            } else if (requestCode == 3) // CropImage Activity
            {

                photoPath = data.getStringExtra("image-path");
                // As in the camera case, the bitmap is decoded from photoFile sampled for a 100 by
                // 100 target, not from the returned path.
                if (photoPath != null) {
                    photoBitmap = PhotoUtils.decodeSampledBitmap(photoFile.getPath(), 100, 100);
                }
            }
        }
    }
}
