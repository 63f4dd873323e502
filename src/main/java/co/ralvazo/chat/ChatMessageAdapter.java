/*
 * Shows one conversation's Message2 list in a RecyclerView. Each chat_row_view row holds an
 * outgoing and an incoming bubble, and bindMessage makes one visible by direction, then fills in
 * text or an attachment preview. Outgoing attachments get cancel and retry buttons that write the
 * new status through DatabaseManager; retry also resends the file on a new thread. setupFileView
 * picks the preview from the file's MIME type and routes taps to openFile, which hands the file to
 * an app that handles ACTION_VIEW. addMessage changes the shared list in place and notifies only
 * the affected row.
 */
package co.ralvazo.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import co.ralvazo.database.DatabaseManager;
import co.ralvazo.model.Message2;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.network.FileTransferSender;
import co.ralvazo.play.R;
import co.ralvazo.utils.ContactUtils;
import co.ralvazo.utils.FileUtils;
import co.ralvazo.utils.image.AvatarLoader;
import co.ralvazo.utils.image.PhotoUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter {

  private Context context;
  /**
   * Held by reference and not copied, so addMessage changes the caller's own list.
   */
  private List<Message2> messages;
  private AvatarLoader imageLoader;
  UserPrefs session;


  public ChatMessageAdapter(Context context, List<Message2> messages) {
    this.context = context;
    this.messages = messages;
    imageLoader = new AvatarLoader(this.context);
    session = UserPrefs.getInstance(context);
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
  }

  public void addMessage(Message2 message) {
    Log.i("ChatMSGAdaptor", "Adding items ..");
    // indexOf matches by Message2.equals. A message equal to a listed one replaces it, and only
    // that row is redrawn; any other message is appended. For example, with three messages a new
    // one lands at index 3, and notifyItemInserted(3) animates just that row.
    int index = messages.indexOf(message);
    if (index >= 0) {
      messages.set(index, message);
      notifyItemChanged(index);
    } else {
      messages.add(message);
      notifyItemInserted(messages.size() - 1);
    }
  }

  @Override
  public int getItemCount() {
    return messages == null ? 0 : messages.size();
  }

  public ChatMessageViewHolder createHolder(ViewGroup parent,
                                            int viewType) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View itemView = inflater.inflate(R.layout.chat_row_view, parent, false);
    ChatMessageViewHolder holder = new ChatMessageViewHolder(itemView);
    return holder;
  }

  public void recycleHolder(ChatMessageViewHolder holder) {
    // Clears any long-click listener on the row before the holder returns to the pool.
    holder.itemView.setOnLongClickListener(null);
    super.onViewRecycled(holder);
  }

  public void bindMessage(ChatMessageViewHolder holder, int position) {
    if (messages.size() >= position) {
      try {
        final Message2 message = messages.get(position);
        Log.i("ChatMSGAdaptor", "Setting up " + message);
        // Direction 1 shows the group bubble and hides the item bubble, and direction 0 does the
        // reverse. Any other direction leaves both bubbles as the previous bind left them.
        if (message.direction == 1) {
          final String body = message.body;
          final String messageId = message.messageId;
          // All four status views are hidden first because holders are reused. At most one is then
          // shown: the sent icon for status 0, 1, 3 or 13, the progress bar for 2, the delivered
          // icon for 8, and none for any other status.
          holder.statusBar.setVisibility(View.INVISIBLE);
          holder.notSentIcon.setVisibility(View.INVISIBLE);
          holder.sentIcon.setVisibility(View.INVISIBLE);
          holder.deliveredIcon.setVisibility(View.INVISIBLE);
          //check out for message status
          if (message.status == 1) {
            holder.sentIcon.setVisibility(View.VISIBLE);
          } else if (message.status == 0 || message.status == 3 ||
              message.status == 13) {
            holder.sentIcon.setVisibility(View.VISIBLE);
          } else if (message.status == 2) {
            holder.statusBar.setVisibility(View.VISIBLE);
          } else if (message.status == 8) {
            holder.deliveredIcon.setVisibility(View.VISIBLE);
          }

          holder.itemBubble.setVisibility(View.GONE);
          holder.groupBubble.setVisibility(View.VISIBLE);
          holder.groupTextLayout.setVisibility(View.VISIBLE);
          holder.groupAttachLayout.setVisibility(View.GONE);
          // The last argument is withPreposition, false here; incoming rows pass true.
          holder.groupTime.setText(DateUtils.getRelativeTimeSpanString(context, message.timestamp, false));
          holder.groupBubble.setAlpha(1.0f);
          if (message.contentType == 0) {
            final String subject = message.subject;
            if (!TextUtils.isEmpty(subject)) {

            }
            // Emoji are drawn at 1.5 times the text size, truncated to int; for example, 16 px
            // text gives 24 px emoji.
            holder.groupText.setEmojiconSize((int) (1.5 * holder.groupText.getTextSize()));
            holder.groupText.setText(body);
          } else if (message.contentType == 34) {
            holder.groupTextLayout.setVisibility(View.GONE);
            holder.groupAttachLayout.setVisibility(View.VISIBLE);
            // status 2: file still being sent, 34: sending failed
            if (message.status == 2) {
              holder.attachProgress.setVisibility(View.VISIBLE);
              holder.attachCancel.setVisibility(View.VISIBLE);
              holder.attachRetry.setVisibility(View.GONE);
              // Cancel re-reads the stored status and marks the message 34 only if it is still 2,
              // so a send that finished in the meantime is not overwritten. notifyDataSetChanged
              // redraws every row, so this row now shows retry.
              holder.attachCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (DatabaseManager.getInstance(context).getStatus(messageId) == 2) {
                    DatabaseManager.getInstance(context).updateStatus(34, messageId);
                    message.status = 34;
                    notifyDataSetChanged();
                  }
                }
              });
            } else if (message.status == 34) {
              holder.attachRetry.setVisibility(View.VISIBLE);
              holder.attachProgress.setVisibility(View.GONE);
              holder.attachCancel.setVisibility(View.GONE);
              // Retry acts only when the stored status is not 2. It sets status 2 in memory and in
              // the database before redrawing, so a later tap that reads 2 back does nothing. The
              // send then runs off the main thread.
              holder.attachRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (DatabaseManager.getInstance(context).getStatus(messageId) != 2) {
                    message.status = 2;
                    DatabaseManager.getInstance(context).updateStatus(2, messageId);
                    notifyDataSetChanged();
                    new Thread(new Runnable() {
                      @Override
                      public void run() {
                        FileTransferSender sender = new FileTransferSender(context);
                        Log.i("ChatMSGAdaptor", "file transer manager created and sending file...");
                        sender.sendFileByPath(body, messageId, message.toId, message.toName, message.msgType);
                      }
                    }).start();

                  }
                }
              });
            } else {
              holder.attachRetry.setVisibility(View.GONE);
              holder.attachProgress.setVisibility(View.GONE);
              holder.attachCancel.setVisibility(View.GONE);
            }

            setupFileView(holder.groupAttach, message.subject, body);
          }
        } else if (message.direction == 0) {
          String body = message.body;

          holder.itemBubble.setVisibility(View.VISIBLE);
          holder.groupBubble.setVisibility(View.GONE);

          holder.itemTime.setText(DateUtils.getRelativeTimeSpanString(context, message.timestamp, true));

          //if we receive an sms, the from_id is a number
          if (message.msgType == 2) {
            String contactPhoto = PhotoUtils.getThumbPath(message.fromId);
            Log.i("ChatMSGAdaptor", "SMS image path has been set to " + contactPhoto);
            if (!TextUtils.isEmpty(contactPhoto)) {
              imageLoader.loadFileImage(holder.itemPic, contactPhoto);
            } else {
              holder.itemPic.setImageDrawable(this.imageLoader.buildLetterAvatar(message.fromId, message.fromName));
            }
          } else {
            // Non-SMS rows look up the thumbnail by the id ContactUtils.toContactId derives from
            // fromId. Both branches fall back to a letter avatar when no path is found.
            String filePath = PhotoUtils.getThumbPath(ContactUtils.toContactId(message.fromId));
            if (!TextUtils.isEmpty(filePath)) {
              imageLoader.loadFileImage(holder.itemPic, filePath);
            } else {
              holder.itemPic.setImageDrawable(this.imageLoader.buildLetterAvatar(message.fromId, message.fromName));
            }
          }

          holder.itemText.setVisibility(View.VISIBLE);
          holder.itemAttach.setVisibility(View.GONE);
          holder.itemText.setVisibility(View.VISIBLE);
          holder.itemBubble.setAlpha(1.0f);
          // Incoming rows treat any contentType other than 0 as an attachment, whereas outgoing
          // rows do so only for 34.
          if (message.contentType == 0) {
            if (!TextUtils.isEmpty(message.subject)) {
            }
            holder.itemText.setText(body);
          } else {
            holder.itemText.setVisibility(View.GONE);
            holder.itemAttach.setVisibility(View.VISIBLE);
            setupFileView(holder.itemAttach, message.subject, body);
          }

        }
      } catch (Exception ex) {
        // Any exception while binding is logged, and the row keeps whatever was set before it.
        Log.w("ChatMSGAdaptor", Log.getStackTraceString(ex));
      }
    }
  }

  public void setupFileView(ImageView fileView, String subject, String body) {

    String urlOrPath = body;
    if (urlOrPath.startsWith("http://") || urlOrPath.startsWith("https://")) {
      urlOrPath = subject;
    }
    final String path = urlOrPath;
    final String uri = "file://" + path;

    // Audio, or any type containing ogg, gets the audio icon with no URL. Images and videos load
    // from the file uri, with ic_file or ic_video as the resource. Other known types try a viewing
    // app's icon, and a null type gets ic_file.
    final String mimeType = FileUtils.getMimeType(new File(path));
    if (mimeType != null) {
      if (mimeType.contains("audio") || mimeType.contains("ogg")) {
        imageLoader.loadUrlOrResource(fileView, null, R.drawable.ic_audio);
      } else if (mimeType.contains("image")) {
        imageLoader.loadUrlOrResource(fileView, uri, R.drawable.ic_file);
      } else if (mimeType.contains("video")) {
        imageLoader.loadUrlOrResource(fileView, uri, R.drawable.ic_video);
      } else {
        Drawable icon = null;

        try {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(path));
          intent.setType(mimeType);
          // Every matching activity is walked, and the last one's icon wins. Any exception in the
          // lookup is ignored and leaves icon null, which falls back to ic_file.
          Iterator<ResolveInfo> iterator = context.getPackageManager().queryIntentActivities(intent, 0).iterator();
          while (iterator.hasNext()) {
            ResolveInfo resolveInfo = iterator.next();
            icon = resolveInfo.loadIcon(context.getPackageManager());
            Log.i("ChatMSGAdaptor", "File handler for " + path + " is " + resolveInfo.loadLabel(context.getPackageManager()));
          }
        } catch (Exception ex) {
        }

        if (icon != null) {
          fileView.setImageDrawable(icon);
        } else {
          imageLoader.loadUrlOrResource(fileView, null, R.drawable.ic_file);
        }
      }
    } else {
      imageLoader.loadUrlOrResource(fileView, null, R.drawable.ic_file);
    }

    fileView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // path, mimeType and uri are captured at bind time, so a tap opens the file this row
        // showed when it was bound.
        openFile(path, mimeType, uri);
      }
    });

  }

  View.OnClickListener clickListener = new View.OnClickListener() {
    public void onClick(View v) {
      int position = (Integer) v.getTag();
      if (position >= 0 && position < messages.size()) {
        Message2 info = messages.get(position);
        if (info.msgType == 2) {

        }
      }
    }
  };

  public void openFile(String path, String mimeType, String uri) {
    try {
      File file = new File(path);

      Log.i("ChatMSGAdaptor", "Attempting to open " + uri + " path=>" + file + " /uri=>" + Uri.fromFile(file) + " [" + mimeType);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setDataAndType(Uri.fromFile(file), mimeType);
      context.startActivity(intent);
    } catch (Exception ex) {
      // When no app handles the type, or anything else throws, the user sees a toast and the app
      // keeps running.
      Toast.makeText(context, "Sorry, Cannot open this file", Toast.LENGTH_LONG).show();
      Log.w("ChatMSGAdaptor", "Could not show file " + ex);
    }
  }

  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {
    recycleHolder((ChatMessageViewHolder) holder);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindMessage((ChatMessageViewHolder) holder, position);
  }
}
