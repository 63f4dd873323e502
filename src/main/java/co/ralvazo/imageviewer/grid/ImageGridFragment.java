/*
 * Shows the loaded image collection in a RecyclerView grid and opens ImageDetailActivity with a
 * shared element transition when an image is tapped. onCreateView builds the grid and calls
 * loadImages. That call either reuses images from an earlier load, or shows a progress dialog
 * while ImageLoader fetches them, and only then hands them to the adapter and attaches the click
 * listener. A tap stores the tapped view's drawing cache in the static bitmapCache under its
 * position, and the detail activity reads it back using the same key. A scroll listener hides or
 * shows the toolbar on scroll steps past a threshold.
 */
package co.ralvazo.imageviewer.grid;

import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import co.ralvazo.imageviewer.ItemClickListener;
import co.ralvazo.imageviewer.activities.ImageDetailActivity;
import co.ralvazo.imageviewer.model.ImageFile;
import co.ralvazo.imageviewer.loader.ImageLoader;
import co.ralvazo.imageviewer.ui.adapter.ImageAdapter;
import co.ralvazo.imageviewer.ui.decoration.GridSpacingDecoration;
import co.ralvazo.play.R;

import java.util.ArrayList;

@SuppressWarnings("ResourceType")
public class ImageGridFragment extends Fragment {

    /**
     * Span count for the GridLayoutManager created in onCreateView.
     */
    private static int columnCount = 2;

    private RecyclerView recyclerView;

    private ImageAdapter adapter;
    private ProgressDialog loadingDialog;

    /**
     * Set by showImages to the list last handed to the adapter.
     */
    private ArrayList<ImageFile> displayedImages;
    /**
     * Static bitmap cache for shared element transition
     */
    public static SparseArray<Bitmap> bitmapCache = new SparseArray<>(1);

    /**
     * Stores the loaded image collection.
     */
    private ArrayList<ImageFile> images;

    /**
     * scrollListener checks this for null before starting any animation on it.
     */
    private Toolbar toolbar;

    private int accentColor;
    private int accentColorTrans;

    /**
     * Triggered by an image tap. Starts the {@link ImageDetailActivity} and
     * feeds it with information.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int pos) {

            // pos indexes images, so the listener is attached to the adapter only after images has
            // been filled (see loadImages).
            ImageFile selectedImage = images.get(pos);

            Intent imageDetailIntent = new Intent(getActivity(), ImageDetailActivity.class);
            imageDetailIntent.putExtra("position", pos);
            imageDetailIntent.putExtra("selected_image", selectedImage);

            ImageView image = (ImageView) v.findViewById(R.id.item_image_img);
            ((ViewGroup) image.getParent()).setTransitionGroup(false);
            // Keyed by position, so a repeated tap on the same position overwrites the entry;
            // ImageDetailActivity reads it in onCreate.
            ImageGridFragment.bitmapCache.put(pos, image.getDrawingCache());

            // The name "image" + pos, for example "image5" for position 5, must match the one
            // ImageDetailActivity gives its toolbar.
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), new Pair<View, String>(image, "image" + pos));

            ImageGridFragment.this.startActivity(imageDetailIntent, options.toBundle());
        }
    };

    /**
     * The framework needs this empty public constructor to re-create the fragment.
     */
    public ImageGridFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_images, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_images_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
        recyclerView.addItemDecoration(new GridSpacingDecoration(getActivity()));
        recyclerView.setOnScrollListener(scrollListener);
        // Returning false leaves touches unconsumed, so they still reach the RecyclerView's own
        // scrolling.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage(getResources().getString(R.string.loading_images));

        accentColor = getResources().getColor(R.color.color_primary);
        accentColorTrans = getResources().getColor(R.color.color_primary_trans);

        adapter = new ImageAdapter();

        recyclerView.setAdapter(adapter);

        // Runs here rather than in onCreate because it needs recyclerView, adapter and
        // loadingDialog, which are created just above.
        loadImages();

        return view;
    }

    /**
     * Hides the main toolbar.
     */
    private void hideToolbar() {
        Animation translate = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_up_off);
        toolbar.startAnimation(translate);
    }

    private void showToolbar() {
        Animation translate = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_up_on);
        toolbar.startAnimation(translate);

    }


    /**
     * Loads the image collection using the {@link ImageLoader} and feeds the
     * acquired results to the recycler view adapter.
     */
    private void loadImages() {
        // images persists on the fragment instance, so a re-created view shows it again without a
        // new load.
        if (images != null) {
            showImages(images);
            adapter.setItemClickListener(itemClickListener);
        } else {
            loadingDialog.show();
            recyclerView.setVisibility(View.GONE);

            // The grid stays hidden behind the dialog until the callback fills images, and the
            // click listener is attached only at that point.
            ImageLoader.startLoading(getActivity(), new ImageLoader.OnImagesLoadedListener() {
                @Override
                public void onImagesLoaded(ArrayList<ImageFile> loadedImages) {
                    images = loadedImages;

                    showImages(images);

                    loadingDialog.hide();
                    recyclerView.setVisibility(View.VISIBLE);

                    adapter.setItemClickListener(itemClickListener);
                }
            });
        }
    }

    private void showImages(ArrayList<ImageFile> images) {
        displayedImages = images;
        adapter.setImages(displayedImages);
        // Every call returns the grid to the first item.
        recyclerView.scrollToPosition(0);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        private int lastDy;
        // Tracks the toolbar's state so that each hide or show animation starts once per change of
        // direction, rather than on every scroll event.
        private boolean toolbarHidden;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (toolbar != null) {
                // Only steps of more than 10 pixels switch the toolbar: for example, dy 25 hides
                // it, dy -4 changes nothing, and dy -15 shows it again.
                if (dy > 10) {
                    if (!toolbarHidden) {
                        hideToolbar();
                        toolbarHidden = true;
                    }
                } else if (dy < -10) {
                    if (toolbarHidden) {
                        showToolbar();
                        toolbarHidden = false;
                    }
                }
                lastDy = dy;

            }
        }

    };
}
