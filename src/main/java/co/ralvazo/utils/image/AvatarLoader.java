/*
 * Loads avatar and file images into ImageViews through Glide, and builds round one-letter
 * placeholders. File images are cropped to circles at 100x100. loadImageOrLetter shows the letter
 * avatar while loading and ties the cache entry to a signature that changes with the day of the
 * month.
 */
package co.ralvazo.utils.image;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.ImageView;

import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.util.Calendar;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class AvatarLoader {

    Context context;
    UserPrefs userPrefs;
    ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
    String signature="1";

    public AvatarLoader(Context context) {
        this.context = context;
        userPrefs = UserPrefs.getInstance(context);

        // On the 7th the signature is "SIG7". Because it goes into loadImageOrLetter's cache key,
        // cached images from a loader built on another day of the month are not reused, and each
        // value recurs the following month.
        long dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        signature = "SIG"+dayOfMonth;


    }


    public TextDrawable buildLetterAvatar(String id, String name) {
        // The colour depends only on id, so one contact always keeps one colour. name must be
        // non-empty, because charAt(0) throws on an empty string.
        int color = colorGenerator.getColor(id);
        String firstLetter = String.valueOf(name.charAt(0));
        TextDrawable textDrawable = TextDrawable.builder().beginConfig()
                .textColor(Color.WHITE)
                .useFont(Typeface.MONOSPACE)
                .bold()
                .toUpperCase()
                .endConfig()
                .buildRound(firstLetter, color);
        return textDrawable;
    }

    public void loadFileImage(final ImageView imageHolder, final String imagePath) {
        Glide.with(context).load("file://" + imagePath)
                .override(100, 100)
                .thumbnail(0.6f)
                .bitmapTransform(new CropCircleTransformation(context))
                .error(R.drawable.smiles)
                .into(imageHolder);
    }

    public void loadUrlOrResource(final ImageView imageHolder, final String url , int resource) {
        // A null url skips Glide and shows the resource directly.
        if(url == null){
            imageHolder.setImageResource(resource);
        }else {
        Glide.with(context).load(url)
                .dontAnimate()
                .skipMemoryCache(false)
                .thumbnail(0.1f)
                .error(R.drawable.ic_file)
                .into(imageHolder);
         }
    }


    public void loadImageOrLetter(final ImageView imageHolder, final String imagePath, final String id, final String name) {
        Glide.with(context).load("file://" + imagePath)
                .override(100, 100)
                .dontAnimate()
                .thumbnail(0.6f)
                .signature(new StringSignature(signature))
                .placeholder(buildLetterAvatar(id, name))
                .bitmapTransform(new CropCircleTransformation(context))
                .error(R.drawable.smiles)
                .into(imageHolder);
    }

}
