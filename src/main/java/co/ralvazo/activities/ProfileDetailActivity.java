/*
 * Shows one contact's details under a collapsing toolbar, with a slide transition on Lollipop and
 * later. The contact is read from the launching intent in onResume, so it is redrawn each time the
 * activity comes back to the front. A contact marked inTouch gets its image loaded by Glide and
 * cropped to a circle; any other contact gets an avatar built from its number.
 */
package co.ralvazo.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import co.ralvazo.SmsMms.data.AvatarFactory;
import co.ralvazo.model.Contact;
import co.ralvazo.play.R;

import com.bumptech.glide.Glide;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ProfileDetailActivity extends AppCompatActivity {
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    ImageView avatarView;
    private Contact contact;
    private int memberType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTransitions();
        setContentView(R.layout.activity_profile_detail);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        avatarView = (ImageView) findViewById(R.id.avatar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.inflateMenu(R.menu.menu_profile_detail);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        memberType = intent.getIntExtra("extra_member_type", 0);
        // With no contact extra nothing is drawn, and the title stays as the layout sets it.
        contact = (Contact) intent.getSerializableExtra("extra_member_contact");

        if (null != contact) {
            if (contact.inTouch) {
                // The placeholder shows until the load completes, and the circle crop is done by
                // the transformation rather than by the view.
                Glide.with(this).load(contact.imageUri)
                        .bitmapTransform(new CropCircleTransformation(this))
                        .placeholder(R.drawable.profilepic).into(avatarView);
            } else {
                // Contacts that are not inTouch get a generated avatar from their number, so Glide
                // is not used for them at all.
                Drawable drawable = AvatarFactory.create(contact.number,
                        true).toDrawable(this,
                        getDrawable(R.drawable.profile));
                avatarView.setImageDrawable(drawable);
            }

            collapsingToolbar.setTitle(contact.name);
        }
    }

    private void setupTransitions() {
        // Slide transitions for entering and returning, on Lollipop and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slideTransition = new Slide();
            // The status bar background is excluded so that it does not slide with the content.
            slideTransition.excludeTarget(android.R.id.statusBarBackground, true /* exclude */);
            getWindow().setEnterTransition(slideTransition);
            getWindow().setReturnTransition(slideTransition);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any further action; every other item goes to the
        // default handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
