/*
 * Looks up an image item's views once and sends taps on its image to an ItemClickListener together
 * with the holder's position.
 */
package co.ralvazo.imageviewer.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ralvazo.imageviewer.ItemClickListener;
import co.ralvazo.play.R;

class ImageViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    private final ItemClickListener listener;

    /* UI elements */
    protected final LinearLayout container;
    protected final RelativeLayout textContainer;
    protected final ImageView image;
    protected final TextView title;
    protected final TextView date;

    /**
     * Not read or written in this class.
     */
    public boolean selected;

    public ImageViewHolder(View v, ItemClickListener listener) {
        super(v);
        this.listener = listener;
        container = (LinearLayout)v.findViewById(R.id.item_image_container);
        textContainer =
                (RelativeLayout)v.findViewById(R.id.item_image_text_container);
        image = (ImageView)v.findViewById(R.id.item_image_img);
        title = (TextView)v.findViewById(R.id.item_image_title);
        date = (TextView)v.findViewById(R.id.item_image_date);
        // Only the image is clickable, so taps elsewhere in the row are not reported.
        image.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The position is read when the tap happens, not when the holder was bound; the
        // constructor does not check listener for null.
        listener.onItemClick(view, getPosition());
    }
}
