/*
 * Binds a list of ImageFile paths to grid cells inflated from item_image. onBindViewHolder reads
 * each file's name and modification date from disk and has Glide load the picture. Holders report
 * taps through one shared forwarding listener, which hands them to whatever ItemClickListener is
 * current at tap time.
 */
package co.ralvazo.imageviewer.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.ralvazo.imageviewer.ItemClickListener;
import co.ralvazo.imageviewer.model.ImageFile;
import co.ralvazo.play.R;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Grid of image files: the picture, its file name and date. Taps reach the item click listener
 * once one is set.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {

    private ArrayList<ImageFile> images = new ArrayList<>();
    private ItemClickListener itemClickListener;

    /**
     * One instance serves all holders; because it reads itemClickListener at tap time, a listener
     * set after holders exist still gets taps, and taps while it is null are dropped.
     */
    private final ItemClickListener holderListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int pos) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, pos);
            }
        }
    };

    /**
     * The list is kept by reference, not copied, and everything is rebound; changing it afterwards
     * without another notify leaves the grid out of step with it.
     */
    public void setImages(ArrayList<ImageFile> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        ImageViewHolder holder = new ImageViewHolder(view, holderListener);
        // The grid hands the tapped picture's drawing cache to the detail screen.
        holder.image.setDrawingCacheEnabled(true);
        return holder;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        File file = new File(images.get(position).getPath());
        holder.title.setText(file.getName());
        // getDateInstance uses the default locale's default style; a file that is missing gives
        // lastModified 0, so the epoch date is shown.
        holder.date.setText(DateFormat.getDateInstance().format(new Date(file.lastModified())));
        // Loading into the view replaces any earlier Glide request on it, so a recycled cell never
        // ends up showing the picture of its previous position.
        Glide.with(holder.image.getContext()).load(file).centerCrop().into(holder.image);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
