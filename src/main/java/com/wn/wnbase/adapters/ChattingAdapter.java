/*
 * Shows chat messages newest-first by reading the backing list from its end, so position 0 is the
 * last element. getView parses each message's payload and inflates a left-side container for
 * incoming messages or a right-side one otherwise. MessageHolderFactory then builds a
 * type-specific holder, which is kept in the view tag and rebound with avatar ids and the message
 * when the view is reused. View types combine message type and direction, so a recycled view only
 * returns to a row of the same kind.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.wn.wnbase.activities.ChattingActivity;

import java.util.List;

import com.wn.merchant.R;
import merchant.chat.ChatMessage;
import merchant.chat.holder.MessageHolderFactory;
import merchant.chat.holder.MessageViewHolder;
import merchant.storage.EntityStore;

public class ChattingAdapter extends BaseAdapter {

    private String selfId;
    private String peerId;

    private ChattingActivity activity;
    private LayoutInflater inflater;
    private List<ChatMessage> messages;

    public ChattingAdapter(ChattingActivity activity, List<ChatMessage> list, String fromId, String remoteChatId) {
        this.messages = list;
        this.activity = activity;
        selfId = remoteChatId;
        peerId = fromId;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // With 5 messages, position 0 maps to index 4 and position 4 to index 0.
        return messages.get(getCount() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        // 倒序显示
        ChatMessage message = messages.get(getCount() - 1 - position);
        // Parsing happens before a holder is created or bound, since both the factory and bind
        // receive this message.
        message.parseMessageObject();

        if (message.mMessageRemoteEntityId > 0) {
            EntityStore.getInstance().getEntity(message.mMessageRemoteEntityId);
        }
        getItemViewType(position);
        // Direction 0 marks an incoming message; any other value is treated as outgoing.
        final boolean incomeMessage = message.mMessageDirection == 0;
        if (convertView == null) {
            View msgView;
            if (incomeMessage) {
                msgView = inflater.inflate(R.layout.chat_message_item_left_container, null);
            } else {
                msgView = inflater.inflate(R.layout.chat_message_item_right_container, null);
            }
            holder = MessageHolderFactory.create(activity, inflater, msgView, message, message.mMessageDirection);
            msgView.setTag(holder);
            convertView = msgView;
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }
        holder.setAvatarUrls(peerId, selfId);
        holder.bind(message);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(getCount() - 1 - position);
        int messageType = message.getMessageType();
        // Outgoing messages are shifted by 10, so a type 3 message gives 3 when incoming and 13
        // when outgoing. The result must stay below getViewTypeCount, 22, for the list view's
        // recycler.
        int i = message.mMessageDirection == 0 ? 0 : 1;
        if (i != 0) {
            messageType += 10;
        }
        return messageType;
    }

    @Override
    public int getViewTypeCount() {
        return 22;
    }
}
