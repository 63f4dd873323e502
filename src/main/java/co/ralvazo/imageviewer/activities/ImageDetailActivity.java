/*
 * Shows one image after a shared element transition from the grid, using the bitmap that the grid
 * put in ImageGridFragment.bitmapCache under the tapped position. onCreate collapses the root
 * layout, and once the window's shared element enter transition ends, the layout expands and the
 * overlay fades in. Back presses run this in reverse: the overlay fades out, the root layout
 * collapses, and only when that animation ends does the normal back handling run. A Palette pass
 * over the bitmap tints the background, status bar and navigation bar when the bitmap has a
 * vibrant swatch.
 */
package co.ralvazo.imageviewer.activities;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.transition.Transition;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import co.ralvazo.imageviewer.loader.AnimationEndListener;
import co.ralvazo.imageviewer.loader.SharedElementTransitionListener;
import co.ralvazo.imageviewer.model.ImageFile;
import co.ralvazo.imageviewer.ui.Animations;
import co.ralvazo.imageviewer.grid.ImageGridFragment;
import co.ralvazo.play.R;

@SuppressWarnings("ResourceType")
public class ImageDetailActivity extends Activity {

    FrameLayout rootLayout;
    Toolbar toolbar;
    View overlay;
    private ImageFile image;

    /**
     * Retrieves all required information from the starting intent and initiates
     * the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        rootLayout = (FrameLayout) findViewById(R.id.root_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        overlay = findViewById(R.id.overlay);

        // The position must match the key the grid used in bitmapCache and in the transition name;
        // it is 0 when the extra is absent.
        int position = getIntent().getIntExtra("position", 0);
        image = (ImageFile) getIntent().getSerializableExtra("selected_image");

        // The bitmap comes from the static cache rather than the intent; SparseArray.get gives
        // null when no entry exists for this position.
        Bitmap bmp = ImageGridFragment.bitmapCache.get(position);
        ImageView coverView = (ImageView) findViewById(R.id.activity_detail_cover);

        coverView.setImageBitmap(bmp);

        // Collapsed here and expanded only by transitionListener, after the shared element has
        // arrived.
        Animations.hideVertically(rootLayout);

        // Must equal the name the grid passed to makeSceneTransitionAnimation; for example,
        // position 3 gives "image3" on both sides.
        toolbar.setTransitionName("image" + position);

        getWindow().getSharedElementEnterTransition().addListener(transitionListener);

        Palette.generateAsync(bmp, paletteListener);
    }

    /**
     * Fades out the overlay and plays the collapse animation before going back.
     */
    @Override
    public void onBackPressed() {
        overlay.startAnimation(AnimationUtils.loadAnimation(ImageDetailActivity.this, R.anim.alpha_off));
        overlay.setVisibility(View.INVISIBLE);

        // Back navigation is deferred to the end listener so that the collapse plays fully before
        // the activity finishes.
        ViewPropertyAnimator animator = Animations.animateCollapse(rootLayout);
        animator.setListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                performBackPress();
            }
        });
        animator.start();
    }

    /**
     * Called from the collapse animation's end listener, so the superclass back handling runs only
     * after the animation.
     */
    private void performBackPress() {
        try {
            super.onBackPressed();
        } catch (NullPointerException ex) {
            // Ignored.
        }
    }

    /**
     * After the shared element transition ends, expands the root layout and
     * fades in the overlay.
     */
    private SharedElementTransitionListener transitionListener = new SharedElementTransitionListener() {
        @Override
        public void onTransitionEnd(Transition transition) {
            super.onTransitionEnd(transition);
            ViewPropertyAnimator animator = Animations.animateExpand(rootLayout);
            animator.setListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The overlay appears only after the expand ends, mirroring onBackPressed,
                    // which fades it out before collapsing.
                    overlay.startAnimation(AnimationUtils.loadAnimation(ImageDetailActivity.this, R.anim.alpha_on));
                    overlay.setVisibility(View.VISIBLE);
                }
            });
            animator.start();
        }
    };

    /**
     * Receives the result of the generateAsync call in onCreate; when there is no vibrant swatch,
     * the layout and system bars keep their current colors.
     */
    private Palette.PaletteAsyncListener paletteListener = new Palette.PaletteAsyncListener() {
        @Override
        public void onGenerated(Palette palette) {

            if (palette.getVibrantSwatch() == null)
                return;
            Palette.Swatch vSwatch = palette.getVibrantSwatch();
            rootLayout.setBackgroundColor(vSwatch.getRgb());

            // Window.setStatusBarColor and setNavigationBarColor exist from API 21 onward, as do
            // the transition APIs used in this activity.
            getWindow().setStatusBarColor(vSwatch.getRgb());
            getWindow().setNavigationBarColor(vSwatch.getRgb());

        }
    };
}
