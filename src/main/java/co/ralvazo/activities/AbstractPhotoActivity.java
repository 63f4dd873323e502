/*
 * Lets a subclass get a cropped photo from the camera or the gallery and be told when it is ready.
 * showImageSourceDialog offers the two sources. launchImagePicker fixes the target file in
 * photoUri and starts the chosen activity. onActivityResult moves each result along: camera and
 * gallery results are written to that file and passed to startCrop, and the crop result decodes
 * the file into photoBitmap before onPhotoReady is called. photoUri, imagePath and photoBitmap
 * carry the state along that path, and subclasses read them in onPhotoReady.
 */
package co.ralvazo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import co.ralvazo.utils.ContactUtils;
import co.ralvazo.utils.IdUtils;
import co.ralvazo.utils.image.PhotoUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * This activity takes care of listening for the user input when
 * prompting the user for an image
 */

public abstract class AbstractPhotoActivity extends Activity {

    /**
     * File Uri that the camera writes into, that the gallery copy goes to and that the crop
     * activity is given; results that arrive while it is null are ignored.
     */
    protected Uri photoUri;
    protected String imagePath;
    protected Bitmap photoBitmap;
    /**
     * Base name of the target file; once set it is reused for every pick, so repeated picks
     * overwrite the same file.
     */
    String photoName;

    protected void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    /**
     * Called only after a crop returns a non-null image path, with photoBitmap and imagePath
     * already set.
     */
    public abstract void onPhotoReady();


    /**
     * This creates a dialog showing the appropriate sources of images
     * available for selecting the user's avatar
     */
    protected void showImageSourceDialog() {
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


    /**
     * Picker code 0 starts the camera with request code 1, and picker code 1 starts the gallery
     * chooser with request code 2; any other code only sets photoUri.
     */
    private void launchImagePicker(int code) {

        if (photoName == null) {
            photoName = IdUtils.newId();
        }
        photoUri = Uri.fromFile(PhotoUtils.getThumbFile(photoName));


        Log.i("TAKEPICTURE.class", "created picture at " + photoUri);
        if (code == 0) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 1);
        } else if (code == 1) {

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(
                    Intent.createChooser(intent, "Select Picture"), 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && photoUri != null) {

            if (requestCode == 1) // camera
            {

                imagePath = photoUri.getPath();

                // The rotation is read from the camera file first, then handed to
                // compressAndRotate together with the path and the Uri of that same file.
                int rotation = PhotoUtils.getExifRotation(imagePath);
                PhotoUtils.compressAndRotate(imagePath, photoUri, rotation, this);

                startCrop();
            } else if (requestCode == 2) // gallery
            {
                // Both streams are closed also when the copy fails.
                try (final InputStream mediaInputStream = getContentResolver()
                            .openInputStream(data.getData());
                    FileOutputStream fos = new FileOutputStream(
                            photoUri.getPath())) {
                    ContactUtils.copyStream(mediaInputStream, fos);

                    fos.close();
                    mediaInputStream.close();

                    startCrop();

                } catch (Exception e) {
                    Log.e("TAKEPICTURE.class",
                            "Error while creating temp file", e);
                }

            } else if (requestCode == 3) // CropImage Activity
            {

                imagePath = data.getStringExtra("image-path");

                if (imagePath != null) {
                    // The bitmap comes from photoUri's file, not from the returned path, and is
                    // decoded sampled for a 100 by 100 target.
                    photoBitmap = PhotoUtils.decodeSampledBitmap(photoUri.getPath(), 100, 100);
                    onPhotoReady();
                }
            }
        }
    }

    /**
     * Request code 3 brings the crop result back to onActivityResult; the same file path is sent
     * in, and the aspect values 3 and 3 ask for a square.
     */
    private void startCrop() {


        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", photoUri.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("circleCrop", "true");

        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);

        startActivityForResult(intent, 3);
    }

}
