/*
 * A PopupWindow that shows emoji pages in a ViewPager, one page per category, over the area the
 * soft keyboard covers. trackKeyboardSize installs a layout listener on the root view that tells
 * from the visible frame whether the keyboard is open, sizes the popup to it and reports opens and
 * closes. showWhenKeyboardOpens either shows the popup at once or leaves a pending request that
 * only that listener serves, so the listener must be installed. Emoji taps and backspace go
 * through listeners that can be set after construction and are read at event time.
 */
package co.ralvazo.custom.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.rockerhieu.emojicon.R;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoji.Nature;
import com.rockerhieu.emojicon.emoji.Objects;
import com.rockerhieu.emojicon.emoji.People;
import com.rockerhieu.emojicon.emoji.Places;
import com.rockerhieu.emojicon.emoji.Symbols;

/**
 * Emoji panel laid over the soft keyboard, as tall as the keyboard: one page per emoji category,
 * tabs to switch pages, and a backspace key. The keyboard is seen from the root view's visible
 * frame once trackKeyboardSize has run.
 */
public class EmojiPopup extends PopupWindow {

    public interface EmojiPopupListener {
        void onKeyboardOpen(int keyboardHeight);

        void onKeyboardClose();
    }

    public interface EmojiBackspaceListener {
        void onBackspace(View v);
    }

    /**
     * PAGES and TABS are parallel: tab i switches to page i, so both must keep the same order and
     * length.
     */
    private static final Emojicon[][] PAGES = {People.DATA, Nature.DATA, Objects.DATA, Places.DATA, Symbols.DATA};
    private static final int[] TABS = {R.id.emojis_tab_1_people, R.id.emojis_tab_2_nature,
            R.id.emojis_tab_3_objects, R.id.emojis_tab_4_cars, R.id.emojis_tab_5_punctuation};

    private final View rootView;
    private EmojiGrid.EmojiSelectListener selectListener;
    private EmojiBackspaceListener backspaceListener;
    private EmojiPopupListener keyboardListener;
    /**
     * Set and cleared only by the layout listener, so it stays false until trackKeyboardSize has
     * run.
     */
    private boolean keyboardOpen;
    /**
     * A show request waiting for the next layout pass that finds the keyboard open.
     */
    private boolean pendingOpen;

    public EmojiPopup(View rootView, final Context context) {
        super(context);
        this.rootView = rootView;
        View view = LayoutInflater.from(context).inflate(R.layout.emojicons, null);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.emojis_pager);
        // Forwards to whatever selectListener holds at tap time, so a listener set after the pages
        // exist still gets taps, and a null one drops them.
        final EmojiGrid.EmojiSelectListener gridListener = new EmojiGrid.EmojiSelectListener() {
            @Override
            public void onEmojiSelected(Emojicon emojicon) {
                if (selectListener != null) {
                    selectListener.onEmojiSelected(emojicon);
                }
            }
        };
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are built only when the pager asks for them and are added to the pager
                // here, so isViewFromObject can compare the view with itself.
                View grid = EmojiGrid.create(context, container, PAGES[position], gridListener);
                container.addView(grid);
                return grid;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        for (int i = 0; i < TABS.length; i++) {
            final int page = i;
            view.findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
        }
        // No recent emoji are kept, so the recents tab is not shown.
        view.findViewById(R.id.emojis_tab_0_recents).setVisibility(View.GONE);
        view.findViewById(R.id.emojis_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) {
                    backspaceListener.onBackspace(v);
                }
            }
        });
        setContentView(view);
        // The height is left to trackKeyboardSize, which sets it to the keyboard's height.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Watches the root view's layout: a visible frame more than 100 dp short of the window means
     * the keyboard is open, and the popup takes its height.
     */
    public void trackKeyboardSize() {
        final float density = rootView.getResources().getDisplayMetrics().density;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                // The root view's height minus the visible frame's bottom is the part the keyboard
                // covers; for example, 1920 minus 1200 is 720 pixels.
                int keyboardHeight = rootView.getRootView().getHeight() - visible.bottom;
                // At density 3.0 the threshold is 300 pixels, so a 720-pixel gap counts as open
                // and any gap of 300 pixels or less counts as closed.
                if (keyboardHeight > 100 * density) {
                    // Worked out before setHeight, so the listener fires on the first open or when
                    // the keyboard's height changes, not on every layout pass.
                    boolean changed = !keyboardOpen || keyboardHeight != getHeight();
                    keyboardOpen = true;
                    setHeight(keyboardHeight);
                    if (changed && keyboardListener != null) {
                        keyboardListener.onKeyboardOpen(keyboardHeight);
                    }
                    // A request from showWhenKeyboardOpens is served once, after the height has
                    // been set.
                    if (pendingOpen) {
                        pendingOpen = false;
                        showOverKeyboard();
                    }
                } else if (keyboardOpen) {
                    // Reached only on the change from open to closed, so each close is reported
                    // once.
                    keyboardOpen = false;
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardClose();
                    }
                }
            }
        });
    }

    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    public void showOverKeyboard() {
        // Placed at the bottom of the root view's window with no offset.
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /** Shows the popup now if the keyboard is open, else as soon as it opens. */
    public void showWhenKeyboardOpens() {
        if (keyboardOpen) {
            showOverKeyboard();
        } else {
            pendingOpen = true;
        }
    }

    public void setOnEmojiSelectedListener(EmojiGrid.EmojiSelectListener listener) {
        selectListener = listener;
    }

    public void setOnBackspaceListener(EmojiBackspaceListener listener) {
        backspaceListener = listener;
    }

    public void setOnKeyboardListener(EmojiPopupListener listener) {
        keyboardListener = listener;
    }
}
