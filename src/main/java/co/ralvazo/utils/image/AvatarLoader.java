package co.ralvazo.utils.image;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.ImageView;

import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;

import com.b.a.g_2;

import java.util.Calendar;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class AvatarLoader {

    Context context;
    UserPrefs app;
    com.a.a.a.a_2 colorGenerator = com.a.a.a.a_2.b;
    String signature="1";

    public AvatarLoader(Context context) {
        this.context = context;
        app = app.getInstance(context);

        long unixTime = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        signature = "SIG"+unixTime;


    }


    public com.a.a.a_2 buildLetterAvatar(String fromIdviaExtra, String fromNameviaExtra) {
        int color = colorGenerator.a(fromIdviaExtra);
        String firstLetter = String.valueOf(fromNameviaExtra.charAt(0));
        com.a.a.a_2 textDrawable = com.a.a.a_2.a().c()
                .a(Color.WHITE)
                .a(Typeface.MONOSPACE)
                .a()
                .b()
                .d()
                .a(firstLetter, color);
        return textDrawable;
    }

    public void loadFileImage(final ImageView imageHolder, final String imagePath) {
        g_2.b(context).a("file://" + imagePath)
                .a(100, 100)
                .a(0.6f)
                .a(new CropCircleTransformation(context))
                .b(R.drawable.smiles)
                .a(imageHolder);
    }

    public void load(final ImageView imageHolder, final String imagePath) {
        loadFileImage(imageHolder, imagePath);
    }

    public void loadUrlOrResource(final ImageView imageHolder, final String url , int resource) {
        if(url == null){
            imageHolder.setImageResource(resource);
        }else {
        g_2.b(context).a(url)
                .c()
                .a(false)
                .a(0.1f)
                .b(R.drawable.ic_file)
                .a(imageHolder);
         }
    }


    public void loadImageOrLetter(final ImageView imageHolder, final String imagePath, final String fromIdviaExtra, final String fromNameViaExtra) {
        g_2.b(context).a("file://" + imagePath)
                .a(100, 100)
                .c()
                .a(0.6f)
                .a(new com.b.a.i.b_2(signature))
                .a(buildLetterAvatar(fromIdviaExtra, fromNameViaExtra))
                .a(new CropCircleTransformation(context))
                .b(R.drawable.smiles)
                .a(imageHolder);
    }

}
