package co.ralvazo.chat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.ralvazo.SmsMms.SmsTextFormatter;
import co.ralvazo.SmsMms.data.AvatarFactory;
import co.ralvazo.play.R;
import co.ralvazo.ui.message.ChatMessages;
import co.ralvazo.ui.message.MessageItem;
import co.ralvazo.ui.message.MessageItemCache;
import co.ralvazo.utils.CursorUtils;
import co.ralvazo.utils.image.AvatarLoader;

import java.util.regex.Pattern;

/**
 * Binds a chat message cursor to RecyclerView rows. changeCursor builds a MessageCursor, which
 * holds the column indexes, and a MessageItemCache. Binding moves the cursor to the row, reads its
 * type and id, gets a MessageItem from the cache, and fills one of the row's two bubble layouts.
 * Box types 0 and 1 use the item bubble with an avatar, and all others use the group bubble. A
 * valid cursor must be passed to changeCursor before any row is bound, because getMessage reads
 * messageCursor and messageFactory.
 */
public class ChatAdapter extends CursorRecyclerAdapter<ChatMessageViewHolder, MessageItem>
{
        Context                              context;
        private AvatarFactory                avatarFactory;
        private ChatMessages.MessageCursor   messageCursor;
        private Pattern                      filterPattern    = null;
        private MessageItemCache             messageFactory;
        /**
         * Built once from the first item-bubble message bound and then reused for every such row.
         */
        private Drawable                     defaultAvatar;
        /**
         * Letter avatar built in the constructor from the placeholder and statusIcon strings; it
         * is passed to avatarFactory.getAvatar.
         */
        Drawable                             placeholderIcon    = null;

        private View.OnClickListener rowClickListener    = new View.OnClickListener()
        {
                @Override
                public void onClick(View view) {
                    long messageId = (long) view.getTag();
                }
        };
        @Override
        public void onBindViewHolder(ChatMessageViewHolder viewHolder, int position) { bindRow(viewHolder, position); }
        @Override
        public ChatMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return inflateViewHolder(parent, viewType); }
        @Override
        public void onViewRecycled(ChatMessageViewHolder viewholder) { clearViewHolder(viewholder); }

        // Constructor
        public ChatAdapter(Context context, String placeholder, String statusIcon)
        {
                super();
                this.context = context;
                this.placeholderIcon = new AvatarLoader(context).buildLetterAvatar(placeholder,statusIcon);
        }

        public ChatMessageViewHolder inflateViewHolder(ViewGroup parent, int viewType)
        {
                // With no context, no holder is made and null is returned.
                if (context == null)
                    { return null; }
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The parent is passed for its layout params, but the view is not attached, since
                // RecyclerView adds it itself.
                View itemView           = inflater.inflate(R.layout.chat_row_view, parent, false);
                ChatMessageViewHolder viewholder   = new ChatMessageViewHolder(itemView);
                return viewholder;
        }

        public void bindRow(ChatMessageViewHolder viewholder,  int position)
        {
                MessageItem msgItem = getMessage(position);
                bindMessage(viewholder, msgItem);
        }

        protected MessageItem getMessage(int position)
        {
                // The cursor is shared by all rows, so it must be moved to this position before
                // any column is read.
                cursor.moveToPosition(position);
                String type = cursor.getString(messageCursor.columnType);
                long   msgId= cursor.getLong(messageCursor.columnId);

                // The cache is given the type and id, along with the cursor sitting on this row.
                return messageFactory.getMessageItem(type, msgId, cursor);
        }

        private void bindMessage( ChatMessageViewHolder viewholder, MessageItem msgItem )
        {
                // Recycled holders keep their old state, so every status icon is first reset to
                // INVISIBLE. notSentIcon and deliveredIcon stay that way in this method.
                viewholder.statusBar.setVisibility(View.INVISIBLE);
                viewholder.notSentIcon.setVisibility(View.INVISIBLE);
                viewholder.sentIcon.setVisibility(View.INVISIBLE);
                viewholder.deliveredIcon.setVisibility(View.INVISIBLE);

                MessageItem.DeliveryStatus deliveryStatus = msgItem.deliveryStatus;
                String body = msgItem.body;

                // A pending message shows the status bar in place of the sent icon; any other
                // status shows the sent icon.
                if (deliveryStatus == MessageItem.DeliveryStatus.PENDING) {
                        viewholder.sentIcon.setVisibility(View.GONE);
                        viewholder.statusBar.setVisibility(View.VISIBLE);
                } else {
                        viewholder.sentIcon.setVisibility(View.VISIBLE);
                        viewholder.statusBar.setVisibility(View.GONE);
                }

                boolean groupBubbleShown  = false;
                if (isRegularMessage( msgItem )) {
                        viewholder.groupBubble.setVisibility(View.VISIBLE);
                        viewholder.groupBubble.setAlpha(1.0f);
                        viewholder.itemBubble.setVisibility(View.GONE);
                        groupBubbleShown = true;
                }
                else {
                        viewholder.groupBubble.setVisibility(View.GONE);
                        viewholder.itemBubble.setVisibility(View.VISIBLE);
                        groupBubbleShown = false;
                }

                if (groupBubbleShown) {
                        // The group bubble's time is shown without a preposition, and the item
                        // bubble's below is shown with one.
                        viewholder.groupTime.setText(DateUtils.getRelativeTimeSpanString(context, msgItem.date, false) );
                        // A null body is treated as an attachment, so the attachment layout is
                        // shown in place of the text.
                        if (body != null) {
                                viewholder.groupTextLayout.setVisibility(View.VISIBLE);
                                viewholder.groupAttachLayout.setVisibility(View.GONE);

                                CharSequence formattedMessage = SmsTextFormatter.format(body);
                                viewholder.groupText.setVisibility(View.VISIBLE);
                                // Emoji are drawn at 1.5 times the text size, cut to an int. For
                                // example, 30 px text gives 45 px emoji.
                                viewholder.groupText.setEmojiconSize((int) (viewholder.groupText.getTextSize() * 1.5));
                                viewholder.groupText.setText(formattedMessage);
                        } else {
                                viewholder.groupTextLayout.setVisibility(View.GONE);
                                viewholder.groupAttachLayout.setVisibility(View.VISIBLE);
                        }
                } else {
                        viewholder.itemTime.setText(DateUtils.getRelativeTimeSpanString(context, msgItem.date, true) );

                        // The factory is created from the address of the first item-bubble message
                        // bound and is never reset, not even by changeCursor.
                        if (avatarFactory == null)
                            { this.avatarFactory = AvatarFactory.create(msgItem.address,true); }
                        if (defaultAvatar == null)
                            { defaultAvatar = avatarFactory.getAvatar(context, this.placeholderIcon); }
                        viewholder.itemPic.setImageDrawable(defaultAvatar);
                        viewholder.itemBubble.setAlpha(1.0f);

                        if( body != null ) {
                                viewholder.itemText.setVisibility(View.VISIBLE);
                                viewholder.itemAttach.setVisibility(View.GONE);
                                CharSequence formattedMessage = SmsTextFormatter.format(body);
                                viewholder.itemText.setText(formattedMessage);
                        } else {
                                viewholder.itemText.setVisibility(View.GONE);
                                viewholder.itemAttach.setVisibility(View.VISIBLE);
                        }
                        // The message id is stored as a Long tag on the avatar for
                        // rowClickListener to read.
                        viewholder.itemPic.setTag(Long.valueOf(msgItem.msgId));
                        viewholder.itemPic.setOnClickListener(rowClickListener);
                }
                viewholder.itemView.requestLayout();
        }

        public void clearViewHolder(ChatMessageViewHolder viewholder)
        {
                // Clears any long-click listener on the row before handing the holder to the base
                // class.
                viewholder.itemView.setOnLongClickListener(null);
                super.onViewRecycled(viewholder);
        }

        @Override
        public void changeCursor(Cursor cursor ) {
                super.changeCursor(cursor);
                // Only a valid cursor rebuilds the column map and the cache, which keeps up to 50
                // items. Otherwise the previous ones are kept.
                if( CursorUtils.isValid(cursor)) {
                        messageCursor = new ChatMessages.MessageCursor(cursor);
                        messageFactory = new MessageItemCache(context, messageCursor, filterPattern, 50);
                }
        }

        // Box types 0 and 1 are shown in the item bubble, all others in the group bubble
        private boolean isRegularMessage(MessageItem msgItem)
        {
                int type = msgItem.getBoxType();
                return type != 1 && type != 0;
        }
}
