/*
 * Binds chat rows held in a SortedList of MessageItem to RecyclerView rows built from
 * adapter_chat_list_item. bindItem reads each row's Message2 and picks the title, preview text,
 * avatar and map icons by msgType, storing the chat's identity on the ChatListViewHolder. Rows
 * appear only after setItems; until then getItemCount reports zero. Clicks on a row come back to
 * this adapter, which forwards the holder stored in the view's tag to the listener set through
 * setListener.
 */
package co.ralvazo.chat;

import android.content.Context;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.database.MessageItem;
import co.ralvazo.model.Message2;
import co.ralvazo.listeners.OnViewHolderClickListener;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;
import co.ralvazo.utils.FileUtils;
import co.ralvazo.utils.image.AvatarLoader;
import co.ralvazo.utils.image.PhotoUtils;

import java.io.File;
import java.util.Calendar;

public class ChatListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

  private Context context;
  AvatarLoader imageLoader;
  final String logTag = "FragmentChatsAdapter";
  OnViewHolderClickListener listener;
  /**
   * Supplied by setItems and only read here.
   */
  SortedList<MessageItem> items;

  DatabaseManager database;

  public ChatListAdapter(Context context) {
    this.context = context;
    database = DatabaseManager.getInstance(context);
    imageLoader = new AvatarLoader(context);
  }

  public void setItems(SortedList<MessageItem> items) {
    this.items = items;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((ChatListViewHolder) holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemHolder(parent, viewType);
  }

  public ChatListViewHolder createItemHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The holder's constructor tags rowView with itself, and onClick depends on that tag.
    final View rowView = inflater.inflate(R.layout.adapter_chat_list_item, null, true);
    ChatListViewHolder holder = new ChatListViewHolder(rowView);
    return holder;
  }

  public void bindItem(ChatListViewHolder holder, int position) {
    if (items.size() >= position) {
      try {
        Message2 item = items.get(position).getMessage();

        final String displayName, _extra;
        int _msgType = item.msgType;
        long _timestamp = item.timestamp;
        _extra = item.extra;
        holder.numericId = -1; // set again below for an SMS thread
        // msgType 2 takes its title from toName and parses extra into numericId, so a non-numeric
        // extra throws into the catch below and the rest of the row is left unbound. Other types
        // that have an extra, except msgType 1, use the contact name for extra. All remaining rows
        // use toName when direction is 1, else fromName.
        if (_msgType == 2) {
          displayName = item.toName;
          //extra in this case will be a number
          holder.numericId = Integer.parseInt(_extra);
        } else if (_extra != null && _msgType != 1) {
          displayName = database.getContactName(_extra);
        } else {
          if (item.direction == 1) {
            displayName = item.toName;
          } else {
            displayName = item.fromName;
          }
        }

        if (_msgType == 2) {
          holder.contactJid = item.toId;
        } else {
          holder.contactJid = item.extra;
        }

        String _message = item.body;
        String subject = item.subject;
        // Attachments (contentType 34) whose subject is an absolute path show a label chosen by
        // MIME type instead of the body; for example, a type of image/jpeg shows "Attached Image",
        // and a null type keeps "Attached File". The separate ogg check also counts types such as
        // application/ogg as audio.
        if (item.contentType == 34 && subject != null && subject.startsWith("/")) {
          final String mimeType = FileUtils.getMimeType(new File(subject));
          _message = "Attached File";
          if (mimeType != null) {
            if (mimeType.contains("audio") || mimeType.contains("ogg")) {
              _message = "Attached Audio";
            } else if (mimeType.contains("image")) {
              _message = "Attached Image";
            } else if (mimeType.contains("video")) {
              _message = "Attached Video";
            }
          }
        }

        holder.chatType = _msgType;
        if (_timestamp > 0) {
          holder.time.setVisibility(View.VISIBLE);
          holder.time.setText(DateUtils.getRelativeTimeSpanString(context, _timestamp, false));
        } else {
          holder.time.setVisibility(View.GONE);
        }

        if (_msgType == 1) {
          // The group info JSON falls back to "Group" when group_name is missing, and the preview
          // becomes fromName, a colon, then the text.
          final String gname = database.getGroupInfoJson(item.extra).optString("group_name", "Group");
          holder.name.setText(gname);
          holder.contactName = gname;
          holder.message.setText(item.fromName + ":" + _message);
        } else {
          holder.name.setText(displayName);
          holder.message.setText(_message);
          holder.contactName = displayName;
        }

        // msgType 2 rows always get a letter avatar and hide both map icons. Other rows load the
        // thumbnail stored under extra and build a letter avatar only when no path exists.
        if (_msgType == 2) {
          holder.avatar.setImageDrawable(this.imageLoader.buildLetterAvatar(item.toId, displayName));
          holder.mapsIcon.setVisibility(View.GONE);
          holder.sharingIcon.setVisibility(View.GONE);
        } else {
          final String filePath = PhotoUtils.getThumbPath(item.extra);
          if (!TextUtils.isEmpty(filePath)) {
            imageLoader.loadFileImage(holder.avatar, filePath);
          } else {
            //if there is no photo, let's create a fake one with the users name
            holder.avatar.setImageDrawable(this.imageLoader.buildLetterAvatar(holder.contactJid, displayName));
          }

          // Each icon is shown only while the time UserPrefs holds for this chat is later than the
          // current wall-clock milliseconds.
          if (UserPrefs.getOpenMapTimeForChat(item.extra) > Calendar.getInstance().getTimeInMillis()) {
            holder.mapsIcon.setVisibility(View.VISIBLE);
          } else {
            holder.mapsIcon.setVisibility(View.GONE);
          }
          if (UserPrefs.getSecMapChat(item.extra) > Calendar.getInstance().getTimeInMillis()) {
            holder.sharingIcon.setVisibility(View.VISIBLE);
          } else {
            holder.sharingIcon.setVisibility(View.GONE);
          }
        }
        holder.itemView.setOnClickListener(this);
      } catch (Exception ex) {
        // A failure in any step above is logged, and the row keeps whatever was set before it.
        Log.w(logTag, Log.getStackTraceString(ex));
      }
    }
  }

  @Override
  public int getItemCount() {
    return items != null ? items.size() : 0;
  }

  @Override
  public void onClick(View v) {
    if (listener != null) {
      // A null listener drops the click.
      listener.onItemClicked((ChatListViewHolder) v.getTag());
    }
  }

  public void setListener(OnViewHolderClickListener listener) {
    this.listener = listener;
  }

}
