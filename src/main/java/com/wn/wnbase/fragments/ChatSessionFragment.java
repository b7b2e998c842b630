/*
 * Lists the signed-in account's private chat sessions with customers for the current shop, and
 * opens a chat on a tap. onResume rebuilds the list from local storage every time the tab shows,
 * and sets a fresh adapter over it. The same sessions list backs both the rows and the tap
 * handler, so a row's position indexes the right session.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;

import java.util.ArrayList;

import merchant.account.AccountInfo;
import merchant.chat.ChatSession;
import merchant.session.AppState;
import merchant.storage.ChatSessionAdapter;

/**
 * The Messages tab: the shop's chat sessions with customers, the latest first, each with its last
 * message and unread count; a tap opens the chat.
 */
public class ChatSessionFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * At most this many sessions are read from storage on each refresh.
     */
    private static final int MAX_SESSIONS = 100;

    private ListView sessionList;
    private ArrayList<ChatSession> sessions = new ArrayList<ChatSession>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sessionList = new ListView(getActivity());
        sessionList.setOnItemClickListener(this);
        return sessionList;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first, so with no account the tab shows an empty list.
        sessions.clear();
        AccountInfo account = AppState.getInstance().getAccountInfo();
        if (account != null) {
            // With no current shop, the query uses entity id 0.
            int entityId = AppState.getInstance().getEntity() == null ? 0 : AppState.getInstance().getEntity().getEntity_id();
            sessions.addAll(ChatSessionAdapter.getInstance().getPrivateSessions(
                    Integer.parseInt(account.getAccountId()), "customer", entityId, MAX_SESSIONS));
        }
        sessionList.setAdapter(new ArrayAdapter<ChatSession>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1, sessions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // A session with 3 unread messages shows as the remote account id followed by
                // "(3)". With none unread, it shows just the id.
                ChatSession session = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(session.mSessionNewMsgCount > 0
                        ? session.mSessionRemoteAccountId + " (" + session.mSessionNewMsgCount + ")"
                        : String.valueOf(session.mSessionRemoteAccountId));
                ((TextView) row.findViewById(android.R.id.text2)).setText(session.mSessionLastMsgCnt); // the last message's text as the chat manager keeps it
                return row;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), ChattingActivity.class);
        // The whole session object travels in the intent. remote_name carries the remote account
        // id as text, the same label the row shows.
        intent.putExtra("chat_session", sessions.get(position));
        intent.putExtra("remote_name", String.valueOf(sessions.get(position).mSessionRemoteAccountId));
        startActivity(intent);
    }
}
