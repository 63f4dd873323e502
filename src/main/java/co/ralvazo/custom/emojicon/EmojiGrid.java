/*
 * Builds one emoji page as a GridView. Its adapter shows each Emojicon's emoji string, and an item
 * click hands that Emojicon to the given listener.
 */
package co.ralvazo.custom.emojicon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rockerhieu.emojicon.R;
import com.rockerhieu.emojicon.emoji.Emojicon;

/**
 * One page of the emoji popup: a grid of emoji that reports the one tapped.
 */
public class EmojiGrid {

    public interface EmojiSelectListener {
        void onEmojiSelected(Emojicon emojicon);
    }

    /**
     * The listener is called without a null check, so it must not be null; EmojiPopup always
     * passes its forwarding listener.
     */
    static GridView create(Context context, ViewGroup parent, Emojicon[] emojicons,
                           final EmojiSelectListener listener) {
        // Inflated against the parent for its layout params but not attached; the caller adds it.
        GridView grid = (GridView) LayoutInflater.from(context).inflate(R.layout.emojicon_grid, parent, false);
        grid.setAdapter(new ArrayAdapter<Emojicon>(context, R.layout.emojicon_item, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView, so only the text is set for each position.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.emojicon_item, parent, false);
                ((TextView) view.findViewById(R.id.emojicon_icon)).setText(getItem(position).getEmoji());
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the array element at that position, so the cast always holds.
                listener.onEmojiSelected((Emojicon) parent.getItemAtPosition(position));
            }
        });
        return grid;
    }
}
