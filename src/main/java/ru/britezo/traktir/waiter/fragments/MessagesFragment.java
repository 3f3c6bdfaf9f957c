/*
 * Shows the waiter's messages through MessagesAdapter and applies the user's actions through
 * TraktirLogic. The list is filled in onCreateView, again on each onResume, and whenever a
 * database-update broadcast names the messages table; the receiver is registered only between
 * onResume and onPause. Taps go to onClickMessage and on to a host implementing Callback, long
 * taps go to hideMessage with an undo notice, and scrolling to the last row calls loadOldMessages.
 * That method sends a local broadcast with the oldest shown message as anchor, and requestedAnchor
 * keeps it from repeating for the same or a newer row.
 */
package ru.britezo.traktir.waiter.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.adapters.MessagesAdapter;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Message;

/**
 * Messages of the waiter, newest first. A tap marks the message (and the other messages of its
 * order) read and hands it to the host, a long tap hides it (a tap on the notice brings it back),
 * the options menu marks all read or hides all. Reaching the end of the list asks MainService for
 * older messages.
 */
public class MessagesFragment extends TraktirFragment {

    private ListView listView;
    private MessagesAdapter adapter;
    private TraktirLogic logic;

    /**
     * The message older ones were last asked for. Only an anchor older in the list's order is sent:
     * the row that becomes the last one when the oldest is hidden would bring it back unhidden.
     */
    private Message requestedAnchor;

    /**
     * Stores the content type, title and icon under the ARGS_ keys inherited from TraktirFragment.
     */
    public static MessagesFragment newInstance() {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_CONTENT_TYPE, CONTENT_TYPE_MESSAGES);
        args.putInt(ARGS_TITLE, R.string.messages);
        args.putInt(ARGS_ICON, R.drawable.ic_side_menu_messages);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Kept for the fragment's life and used by the menu, tap and hide actions.
        logic = TraktirLogic.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_messages, container, false);
        listView = (ListView) contentView.findViewById(R.id.list);
        adapter = new MessagesAdapter(getActivity());
        // Filled before it is attached, so the first layout already shows rows.
        adapter.update();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListener);
        listView.setOnScrollListener(onScrollListener);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; changes made while paused are picked up by the update
        // that follows.
        BroadcastManager.registerLocalReceiver(broadcastReceiver, BroadcastManager.BROADCAST_DATABASE_UPDATED);
        adapter.update();
    }

    @Override
    public void onPause() {
        super.onPause();
        BroadcastManager.unregisterLocalReceiver(broadcastReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is added only when showMenuNeeded allows, so the two items handled in
        // onOptionsItemSelected exist only then.
        if (showMenuNeeded()) {
            inflater.inflate(R.menu.messages, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than the two message actions go to the superclass, whose answer is returned.
        boolean result = true;
        if (item.getItemId() == R.id.menu_messages_read_all) {
            logic.setAllMessagesRead();
        } else if (item.getItemId() == R.id.menu_messages_hide_all) {
            logic.hideAllMessages();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void onClickMessage(Message message) {
        // Marked read first; the host is told only when it implements Callback, and its boolean
        // result is ignored.
        logic.setMessageRead(message);
        Object parent = getHostParent();
        if (parent instanceof Callback) {
            ((Callback) parent).onClickMessage(message);
        }
    }

    /**
     * Hides the message at once; a tap on the notice shown then restores its former status.
     */
    private void hideMessage(final int position) {
        final Message message = adapter.getItem(position);
        // Saved so undo puts back exactly the status the message had, not a fixed one.
        final int oldStatus = message.status;
        // Only when setStatus returns true is the row removed, the change stored and the notice
        // shown.
        if (message.setStatus(Message.STATUS_HIDE)) {
            adapter.remove(position);
            logic.updateMessage(message);

            final Crouton crouton = Crouton.makeText(getActivity(), getString(R.string.messages_hidden_undo), Style.INFO);
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    message.setStatus(oldStatus);
                    logic.updateMessage(message);
                    // The list may have shrunk since the hide, so the old position is capped at
                    // the count: with 3 rows left, a message hidden at position 5 comes back at
                    // position 3, the end.
                    adapter.insert(Math.min(position, adapter.getCount()), message);
                    Crouton.hide(crouton);
                }
            });
            crouton.show();
        }
    }

    /**
     * MainService loads the messages before the first element of the list (the oldest shown).
     */
    private void loadOldMessages() {
        // Rows are newest first, so the last row is the oldest shown.
        Message oldest = adapter.getItem(adapter.getCount() - 1);
        // Sends only for a row strictly older than the last anchor, by date and then by id: after
        // asking with date 100 and id 7, a last row with date 100 and id 5 is sent, while date 100
        // and id 7, or date 120, is not.
        if (oldest != null && (requestedAnchor == null || oldest.date < requestedAnchor.date
                || oldest.date == requestedAnchor.date && oldest.id < requestedAnchor.id)) {
            // Stored before sending, so further onScroll calls while the list stays at the end
            // send nothing more.
            requestedAnchor = oldest;
            ArrayList<Message> anchor = new ArrayList<>();
            anchor.add(oldest);
            Intent intent = new Intent(BroadcastManager.BROADCAST_LOAD_OLD_MESSAGES);
            // The anchor travels as a one-element list under EXTRA_MESSAGES, which needs Message
            // to be Parcelable.
            intent.putParcelableArrayListExtra(BroadcastManager.EXTRA_MESSAGES, anchor);
            BroadcastManager.sendLocalBroadcast(intent);
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onClickMessage(adapter.getItem(position));
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            hideMessage(position);
            // Returning true consumes the long tap, so no ordinary tap follows it.
            return true;
        }
    };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires whenever the last row is visible, which happens on many scroll events, so
            // loadOldMessages checks for duplicates itself; totalItemCount > 0 keeps getItem off
            // an empty list.
            if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                loadOldMessages();
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> tables = intent.getStringArrayListExtra(BroadcastManager.EXTRA_UPDATED_TABLES);
            // Updates that do not name the messages table leave the list as it is.
            if (tables.contains("messages")) {
                adapter.update();
            }
        }
    };

    /**
     * Implemented by the host; the returned boolean is not used here.
     */
    public interface Callback {
        boolean onClickMessage(Message message);
    }
}
