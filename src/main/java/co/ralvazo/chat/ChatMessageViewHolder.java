/*
 * Caches the views of one chat_row_view row for ChatMessageAdapter. The row carries two bubbles.
 * The group bubble has text, time, delivery status and an attachment area with progress, cancel
 * and retry controls. The item bubble has an avatar, text, time and an attachment image. The
 * adapter shows one bubble and hides the other on each bind. The row view is tagged with its
 * holder, and its context menu has a single Delete entry.
 */
package co.ralvazo.chat;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ralvazo.custom.emojicon.MyEmojiTextView;
import co.ralvazo.play.R;

public class ChatMessageViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

  /**
   * Shown by the adapter for direction 1 messages; itemBubble is shown for direction 0.
   */
  public LinearLayout groupBubble;

  public LinearLayout groupTextLayout;
  public MyEmojiTextView groupText;
  public TextView groupTime;

  /**
   * Shown instead of groupTextLayout for contentType 34 messages; the progress, cancel and retry
   * controls inside it are toggled by message status.
   */
  public RelativeLayout groupAttachLayout;
  public ImageView groupAttach;
  public ProgressBar attachProgress;
  public ImageView attachCancel;
  public ImageView attachRetry;

  /**
   * The adapter hides all four on each bind, then shows at most one, chosen from the message
   * status.
   */
  public ProgressBar statusBar;
  public ImageView notSentIcon;
  public ImageView sentIcon;
  public ImageView deliveredIcon;

  public LinearLayout itemBubble;
  public ImageView itemPic;
  public MyEmojiTextView itemText;
  public TextView itemTime;
  public ImageView itemAttach;

  public ChatMessageViewHolder(View rowView) {
    super(rowView);
    groupBubble = (LinearLayout) rowView.findViewById(R.id.group_chat_screen_list_item2_layout);
    groupText = (MyEmojiTextView) rowView.findViewById(R.id.chat_screen_list_item2_chat);
    groupTime = (TextView) rowView.findViewById(R.id.chat_screen_list_item2_time);
    statusBar = (ProgressBar) rowView.findViewById(R.id.message_status);
    notSentIcon = (ImageView) rowView.findViewById(R.id.chat_notsent);
    sentIcon = (ImageView) rowView.findViewById(R.id.chat_sent);
    deliveredIcon = (ImageView) rowView.findViewById(R.id.chat_delivered);

    itemBubble = (LinearLayout) rowView.findViewById(R.id.group_chat_screen_list_item_layout);
    itemPic = (ImageView) rowView.findViewById(R.id.chat_screen_list_item_pic);
    itemText = (MyEmojiTextView) rowView.findViewById(R.id.chat_screen_list_item_chat);
    itemTime = (TextView) rowView.findViewById(R.id.chat_screen_list_item_time);
    itemAttach = (ImageView) rowView.findViewById(R.id.chat_screen_list_item_attach);

    groupAttach = (ImageView) rowView.findViewById(R.id.chat_screen_list_item2_attach);
    groupTextLayout = (LinearLayout) rowView.findViewById(R.id.chat_screen_list_item2_text_layout);
    groupAttachLayout = (RelativeLayout) rowView.findViewById(R.id.chat_screen_list_item2_attach_layout);
    attachProgress = (ProgressBar) rowView.findViewById(R.id.chat_screen_list_item2_attach_status);
    attachCancel = (ImageView) rowView.findViewById(R.id.chat_screen_list_item2_attach_cancel);
    attachRetry = (ImageView) rowView.findViewById(R.id.chat_screen_list_item2_attach_retry);

    rowView.setTag(this);
  }

  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    // Group 0, order 0 and item id R.id.delete_chat, so a selection handler can match on that id.
    contextMenu.add(0, R.id.delete_chat, 0, "Delete");
  }
}
