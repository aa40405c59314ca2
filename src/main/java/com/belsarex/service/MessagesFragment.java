/*
 * Hosts the message list: it inflates the layout, creates a MessageTable and a Connections dialog
 * over it, and rebuilds the table on each resume. While resumed, a local broadcast receiver passes
 * message events to MessageTable. The receiver listens for the action string "MessagesFragment"
 * and maps the ACTION extra to a table update for the messageid in "var".
 */
package com.belsarex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

public class MessagesFragment extends Fragment {

    private View swipeView;
    private MessageTable messageTable;
    private Connections connections;
    private ImageButton bt_newmessage;
    private BroadcastReceiver messageReceiver;

    /**
     * The new-message button opens the Connections list, which is created with the same
     * MessageTable.
     */
    final View.OnClickListener myOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v) {
            connections.showConnections(swipeView,false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        swipeView = inflater.inflate(R.layout.messages_fragment, container, false);
        messageTable = new MessageTable(getActivity(), swipeView);
        messageReceiver = new UIReceiver();
        connections = new Connections(getActivity(), messageTable);

        bt_newmessage = swipeView.findViewById(R.id.imageButton100);
        bt_newmessage.setOnClickListener(myOnClickListener);

        // ADJUST_PAN moves the window up so a focused input row stays visible above the keyboard
        // instead of the layout being resized.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return swipeView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding before registering draws every stored row first, and then only changes that
        // arrive while the fragment is visible are applied.
        messageTable.buildTable();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter(getClass().getSimpleName())
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        // The Connections dialog is closed and the receiver is unregistered, so no table updates
        // run while the fragment is paused.
        connections.dismiss();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
    }

    public class UIReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("AcmeServices","Fragment broadcast received");

            // Broadcasts without an ACTION extra are ignored, and an unknown action code matches
            // no case.
            if(intent != null && intent.hasExtra("ACTION")) {

                Log.d("AcmeServices","ACTION = "+intent.getIntExtra("ACTION",0));
                int action = intent.getIntExtra("ACTION",0);
                // The message id comes in the "var" extra, and each update method looks the row up
                // by it.
                String messageid = intent.getStringExtra("var");

                switch(action)
                {
                    case MQTTMessageHandler.NEW_MESSAGE:
                        messageTable.newMessage(messageid);
                        break;
                    case MQTTMessageHandler.UPDATE_VIEW:
                        messageTable.updateView(messageid);
                        break;
                    case MQTTMessageHandler.UPDATE_STATUS:
                        messageTable.updateStatus(messageid);
                        break;
                    case MQTTMessageHandler.UPDATE_NAME:
                        messageTable.updateName(messageid);
                        break;
                }
            }
        }
    }

    /**
     * Stores the page position in the fragment's arguments, so it is kept when the system
     * recreates the fragment.
     */
    public static MessagesFragment newInstance(int position) {
        MessagesFragment swipeFragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        swipeFragment.setArguments(args);
        return swipeFragment;
    }
}
