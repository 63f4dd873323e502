/*
 * Holds the views of one chat list row, plus the chat identity that ChatListAdapter fills in on
 * bind, so a click handler that reads the holder from the row's tag knows which chat was tapped.
 * The row also offers a one-item context menu for deleting the chat.
 */
package co.ralvazo.chat;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.ralvazo.play.R;

public class ChatListViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

  public ImageView avatar;
  public TextView name;
  public TextView message;
  public TextView time;
  public ImageView marker;
  public ImageView mapsIcon;
  public ImageView sharingIcon;
  public String contactName;
  public String contactJid;
  public int chatType;
  /**
   * Stays -1 unless the row is an msgType 2 chat, where it holds the number parsed from extra.
   */
  public long numericId = -1;


  public ChatListViewHolder(View rowView) {
    super(rowView);
    avatar = (ImageView) rowView.findViewById(R.id.user_pic);
    name = (TextView) rowView.findViewById(R.id.name);
    message = (TextView) rowView.findViewById(R.id.contact_message);
    time = (TextView) rowView.findViewById(com.rey.material.R.id.time);
    marker = (ImageView) rowView.findViewById(R.id.marker);
    mapsIcon = (ImageView) rowView.findViewById(R.id.maps_loc);
    sharingIcon = (ImageView) rowView.findViewById(R.id.sharing_loc);
    // Tagging the row with its holder lets click handlers get back to it from the View alone.
    rowView.setTag(this);
  }

  @Override
  public String toString() {
    return "contactName=" + contactName + "contactjid=" + contactJid;
  }

  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    contextMenu.add(0, R.id.delete_chat, 0, "Delete");
  }
}
