/*
 * Stores contact thumbnails on disk and prepares photos for display. getThumbDir picks external
 * storage when it is mounted writable, otherwise the app's thumbs folder. getThumbFile maps a jid
 * to a .png inside that folder and rejects names that would resolve outside it; getThumbPath,
 * saveThumbnail and copyUriToFile all go through it. The bitmap helpers read bounds first to pick
 * a power-of-two sample size, map the EXIF orientation tag to degrees, rewrite a photo downscaled
 * and rotated as JPEG, and mask a bitmap to a circle.
 */
package co.ralvazo.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import co.ralvazo.main.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PhotoUtils {

    public static File getThumbDir() {
        File folder;

        if (isExternalStorageAvailable()) {
            String path = Environment.getExternalStorageDirectory()+"/InTouch/thumbs";
            folder = new File(path);
        } else {
            String path = AppConfig.thumbsDir+"/thumbs";
            folder = new File(path);
        }
        // Runs before every thumbnail access, so a deleted folder is recreated.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    private static boolean isExternalStorageAvailable() {
        boolean isAvailable = false;
        String state = Environment.getExternalStorageState();

        // Only a mounted, writable state counts. Read-only media falls back to the internal
        // folder, since thumbnails are written there.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Storage available
            isAvailable = true;
            long availableSpace = Environment.getExternalStorageDirectory().getFreeSpace() / 1024 / 1024;
        }  else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Read only
        } else {
            // Storage not available
        }
        return isAvailable;
    }

    public static File getThumbFile(final String jid) {
        File thumbDir = getThumbDir().getAbsoluteFile();
        File thumbFile = new File(thumbDir + "/" + jid + ".png");
        try {
            String dirPath = thumbDir.getCanonicalPath() + File.separator;
            if (!thumbFile.getCanonicalPath().startsWith(dirPath)) {
                throw new IllegalArgumentException("Invalid thumbnail name: " + jid);
            }
        } catch (IOException exception) {
            throw new IllegalArgumentException("Invalid thumbnail name: " + jid, exception);
        }
        return thumbFile;
    }

    public static String getThumbPath(final String jid) {
        File thumbFile;
        try {
            thumbFile = getThumbFile(jid);
        } catch (IllegalArgumentException exception) {
            return "";
        }
        String fileName = "";
        if (thumbFile.exists()) {
            fileName = thumbFile.getAbsolutePath();
        }
        return fileName;
    }

    public static String saveThumbnail(final String jid, final byte[] bytes) {
        String thumbPath = null;
        // Null or empty bytes return null without touching disk. An invalid jid is not caught
        // here, so its IllegalArgumentException reaches the caller, while write failures are
        // logged and give null.
        if (bytes != null && bytes.length > 0) {
            File thumbFile = getThumbFile(jid);
            Log.i("PhtoUtils", " saving thumbnail of " + jid + " to " + thumbFile);
            try (FileOutputStream outputStream = new FileOutputStream(thumbFile)) {
                outputStream.write(bytes);
                outputStream.close();

                thumbPath = thumbFile.getAbsolutePath();
            } catch (Exception exception) {
                Log.w("PhtoUtils", Log.getStackTraceString(exception));
            }
        }

        return thumbPath;
    }

    /**
     * Copies the content at uri byte for byte into the jid's thumbnail file, 1 KB at a time. Any
     * failure, including a rejected jid or an unreadable uri, is logged and returns null instead
     * of the path.
     */
    public static String copyUriToFile(final Context context, String uri, String jid) {
        String savedPath = null;
        Uri imageUri = Uri.parse(uri);
        try {
            File file = getThumbFile(jid);
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int size;
            while ((size = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, size);
            }
            inputStream.close();
            fileOutputStream.close();
            savedPath = file.getAbsolutePath();
        } catch (Exception exception) {
            Log.w("PhtoUtils", Log.getStackTraceString(exception));
        }
        return savedPath;
    }

    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Reads outHeight and outWidth, so options must come from a bounds-only decode, as in
        // decodeSampledBitmap.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Halving continues while both halves still exceed the request, so the decoded image stays
        // at least the requested size. For 4000x3000 and 500x500, the halves 2000x1500 pass at 1
        // and 2 and fail at 4 (500 is not above 500), giving 4 and a 1000x750 bitmap.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only the dimensions and allocates no pixels; the second decodes at
        // the chosen sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    public static int getExifRotation(String photoPath) {
        int rotationBy = 0;
        try {
            Matrix matrix = new Matrix(); // used for rotation

            ExifInterface exif = new ExifInterface(photoPath);
            String ori = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            // Any failure, including a file without the orientation tag, lands in the empty catch
            // and yields 0. Otherwise a tag equal to one of the three rotate constants gives 90,
            // 180 or 270.
            if (!ori.equals(ExifInterface.ORIENTATION_NORMAL)) {
                if (ori.equals(ExifInterface.ORIENTATION_ROTATE_90 + "")) {
                    rotationBy = 90;
                    matrix.postRotate(90);
                } else if (ori.equals(ExifInterface.ORIENTATION_ROTATE_180 + "")) {
                    rotationBy = 180;
                    matrix.postRotate(180);
                } else if (ori.equals(ExifInterface.ORIENTATION_ROTATE_270 + "")) {
                    rotationBy = 270;
                    matrix.postRotate(270);
                }
            }
        } catch (Exception exception) { }

        return rotationBy;
    }

    /**
     * Bounds come from the file at photoPath but pixels come from imageUri, so both must refer to
     * the same image. The result overwrites photoPath.
     */
    public static void compressAndRotate(final String photoPath, Uri imageUri, final int rotateBy, final Context context) {
        final int TARGET_SIZE = 700;
        //Decode image size only
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inTempStorage = new byte[16 * 1024];
        o.inJustDecodeBounds = true;

        try (FileInputStream fis = new FileInputStream(photoPath)) {
            BitmapFactory.decodeStream(fis, null, o);
        } catch (IOException exception) {
            Log.w("PhtoUtils", Log.getStackTraceString(exception));
        }
        int scale = 1;
        if (o.outHeight > TARGET_SIZE || o.outWidth > TARGET_SIZE) {
            // Picks the power of two nearest to longest side / 700 on a log scale. A 4000 px side
            // gives log2(5.71) ≈ 2.5, rounded to 3, so scale 8 and 500 px; a 2800 px side gives
            // exactly 4 and 700 px.
            scale = (int) Math.pow(2, (int) Math.round(Math.log(TARGET_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = scale;
        opt.inPurgeable = true;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        opt.outHeight = display.getHeight();
        opt.outWidth = display.getWidth();

        Bitmap scaledBitmap = null;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            scaledBitmap = BitmapFactory.decodeStream(inputStream, null, opt);
            inputStream.close();
        } catch (FileNotFoundException exception) {
            Log.w("PhtoUtils", Log.getStackTraceString(exception));
        } catch (IOException exception) {
            Log.w("PhtoUtils", Log.getStackTraceString(exception));
        }
        if (rotateBy != 0 && scaledBitmap != null) {
            Matrix m = new Matrix();
            // Rotation is about the centre. createBitmap may return the same bitmap, so the source
            // is recycled only when a new one came back.
            m.setRotate(rotateBy, scaledBitmap.getWidth() / 2.0f, scaledBitmap.getHeight() / 2.0f);
            try {
                Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), m, true);
                if (!scaledBitmap.equals(rotatedBitmap)) {
                    scaledBitmap.recycle();
                    scaledBitmap = rotatedBitmap;
                }
            } catch (OutOfMemoryError exception) {
                throw exception;
            }
        }
        // An image that could not be read or decoded leaves the photo file as it is.
        if (scaledBitmap == null) {
            return;
        }

        File outputFile = new File(photoPath);
        // If the delete fails, the file still exists and nothing is written, leaving the old
        // photo.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(outputFile.getPath());
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream); //100-best quality
                outputStream.flush();
                outputStream.close();
                scaledBitmap.recycle();
            } catch (IOException exception) {
                Log.w("PhtoUtils", Log.getStackTraceString(exception));
            }
        }
    }

    public static Bitmap toCircle(Bitmap bitmap) {
        // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn; the circle is centred
        // on the bitmap with a radius of half the width.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
