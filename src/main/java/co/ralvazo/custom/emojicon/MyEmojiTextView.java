/*
 * Adds nothing to EmojiconTextView but a constructor, and the only one takes (Context,
 * AttributeSet), so the view can be built when a layout is inflated but not from a Context alone.
 */
package co.ralvazo.custom.emojicon;

import android.content.Context;
import android.util.AttributeSet;

import com.rockerhieu.emojicon.EmojiconTextView;

/**
 * Chat bubble text that draws emoji as images, sized with setEmojiconSize.
 */
public class MyEmojiTextView extends EmojiconTextView {

    public MyEmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
