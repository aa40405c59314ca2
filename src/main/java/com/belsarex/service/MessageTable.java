/*
 * Builds and maintains a scrollable list of message cards from the rows that MessageDatabaseHelper
 * returns, and turns taps in those cards into database writes and MQTTService requests. Each card
 * is a RelativeLayout whose tag holds the row's auto_id and whose view id is recorded in sam, so
 * the update methods can find a card again from a messageid. Sending works in two steps:
 * respondMessage appends an input row, and the send button's id (NEW_MESSAGE or REPLY_MESSAGE)
 * routes the click to sendNewMessage or sendReplyMessage. Those methods insert a row, draw it with
 * addMessage and hand its auto_id to MQTTService.
 */
package com.belsarex.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.v4.util.SimpleArrayMap;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MessageTable {

    private LinearLayout linearLayout;
    private ScrollView scrollView;
    final Context context;
    private MessageDatabaseHelper messageDbHelper;
    final View swipeView;
    private SimpleDateFormat sdf;
    private SharedPreferences sharedPreferences;
    /**
     * Maps a row's auto_id to the view id of the card drawn for it; it is filled by addMessage and
     * cleared only by buildTable.
     */
    private SimpleArrayMap<Integer,Integer> sam;
    /**
     * Next card view id, incremented per card and never reset. Starting at 10 keeps card ids clear
     * of the child ids 1 to 8 used inside each card, which swipeView.findViewById would otherwise
     * also match.
     */
    private int viewid = 10;
    private int screenWidth = 0;
    private float screenDensity = 0;
    private int margin10,margin20,margin30;
    /**
     * These values serve as view ids of the send and reply buttons, and myOnClickListener switches
     * on them to pick the action.
     */
    private final int NEW_MESSAGE = 6;
    private final int REPLY_MESSAGE = 7;
    private final int REPLY = 8;

    /**
     * Needs an Activity rather than a plain Context because the screen metrics come from its
     * WindowManager; the view must contain linearLayout100 and scrollView100.
     */
    @SuppressLint("SimpleDateFormat")
    public MessageTable(Activity msgctx, View view)
    {
        context = msgctx;
        sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        swipeView = view;
        linearLayout = swipeView.findViewById(R.id.linearLayout100);
        scrollView = swipeView.findViewById(R.id.scrollView100);
        messageDbHelper = new MessageDatabaseHelper(context);
        sam = new SimpleArrayMap<>();
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both parsing and formatting in showDate use this zone, so the hour and minute shown
        // equal those stored in ts.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        DisplayMetrics displaymetrics = new DisplayMetrics();
        msgctx.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenDensity = displaymetrics.density;

        // Converts 2.5, 5 and 7.5 dp to pixels, with the cast truncating: at density 1.5 the
        // margins are 3, 7 and 11 pixels.
        margin10 = (int)(2.5 * screenDensity);
        margin20 = (int)(5 * screenDensity);
        margin30 = (int)(7.5 * screenDensity);

        Log.d("AcmeServices","Screen width: "+screenWidth);
        Log.d("AcmeServices","Screen density: "+screenDensity);
    }

    private void showKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the soft keyboard even when the system would not open it on its own.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,1);
    }

    private void hideKeyboard(View hidekeyview) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(hidekeyview.getWindowToken(), 0);
    }

    /**
     * One listener is shared by every button and EditText that MessageTable creates, and the view
     * id chooses the action. Any other id, such as the tick button's 3, falls through and does
     * nothing.
     */
    final View.OnClickListener myOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            int id = v.getId();
            switch(id)
            {
                // Id 1 is the EditText made in respondMessage, so tapping the input field brings
                // up the keyboard.
                case 1:
                    showKeyboard();
                    break;
                case NEW_MESSAGE:
                    hideKeyboard(v);
                    sendNewMessage(v);
                    break;
                case REPLY_MESSAGE:
                    hideKeyboard(v);
                    sendReplyMessage(v);
                    break;
                case REPLY:
                    hideKeyboard(v);
                    reply(v);
                    break;
            }
        }
    };

    /**
     * Only message text views (id 4) get this listener, and only when addMessage marks them
     * mustview, so focusing an urgent message marks it read. Any other view toggles the keyboard
     * with its focus.
     */
    final View.OnFocusChangeListener myOnFocusChangeListener = new View.OnFocusChangeListener()
    {
        //Gets called when a message or input view gets focus or loses focus
        @Override
        public void onFocusChange(final View v, boolean hasFocus)
        {
            Log.d("AcmeServices", "Focus: "+hasFocus);
            if (v.getId() == 4) {
                messageClicked(v);
            }
            else {
                if (hasFocus) {
                    showKeyboard();
                }
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        }
    };

    /**
     * The reply button sits directly inside the card, so its parent carries the auto_id tag. The
     * message is marked read first, and the input row is opened only when the row's orig has more
     * than 5 characters.
     */
    private void reply(View v)
    {
        messageClicked(v);
        RelativeLayout rl = (RelativeLayout) v.getParent();
        int auto_id = (int) rl.getTag();
        ContentValues row = getRow(auto_id);
        String orig = row.getAsString("orig");
        if (orig != null) { // only reply legitimate non-null orig
            if (orig.length() > 5) {
                int children = rl.getChildCount();
                Log.d("AcmeServices", "Children: " + children);
                // addMessage adds six children (indices 0 to 5), so a child at index 6 is an input
                // row left by an earlier tap. Removing it keeps a card from stacking two input
                // rows.
                if (children > 6) {
                    rl.removeViewAt(6);
                }
                respondMessage(rl, REPLY_MESSAGE);
            }
        }
    }

    /**
     * Reads urgency from the database rather than from the view, so a card already marked read is
     * not processed again.
     */
    private void messageClicked(View v)
    {
        //only change urgency of clicked message
        RelativeLayout rl = (RelativeLayout) v.getParent();
        int auto_id = (int) rl.getTag();
        ContentValues row = getRow(auto_id);
        int urgency = row.getAsInteger("urgency");
        // A positive urgency is cleared in the database and recolored blue. The badge count is
        // then refreshed and MQTTService is asked to report the view.
        if (urgency > 0) {
            messageDbHelper.setViewed(auto_id);
            updateMessageView(0,rl);
            BadgeManager bManager = new BadgeManager(context);
            bManager.setBadgeCount();
            MQTTService.requestAction(context,MQTTMessageHandler.UPDATE_VIEW,auto_id);
        }
    }

    /**
     * The send button lives in the input row built by respondMessage inside the compose card from
     * newMessage(ContentValues). The row's parent is that compose card, and the row's tag is the
     * full ContentValues copied from it.
     */
    private void sendNewMessage(View v)
    {
        //when send button is clicked
        RelativeLayout rl = (RelativeLayout) v.getParent();
        RelativeLayout parent = (RelativeLayout) rl.getParent();
        EditText et = (EditText) rl.getChildAt(0);
        String message = et.getText().toString();
        Log.d("AcmeServices","Edittext = "+message);

        // The compose card is hidden before the text is checked, so sending an empty text just
        // closes it without writing anything.
        parent.setVisibility(View.GONE);

        if (message.length() > 0) {

            // This cast depends on newMessage(ContentValues) tagging the compose card with the row
            // itself rather than with an auto_id Integer.
            ContentValues row = (ContentValues) rl.getTag();

            String clientid = sharedPreferences.getString("MQTT_CLIENTID", "");
            String from = sharedPreferences.getString("DEVICE_NAME", "");

            String orig = clientid;
            String recip = row.getAsString("recip");
            String name = row.getAsString("name");

            String status = "MESSAGE_PENDING";
            // In a package whose name contains "office", the sender identity is replaced by the
            // fixed desk values instead of this device's client id and name.
            if(context.getPackageName().contains("office"))
            {
                //office app
                orig = "office";
                from = "Acme Desk";
            }

            // The row is inserted with urgency 0 and a pending status. The returned row carries
            // the new auto_id, which addMessage and MQTTService both need.
            ContentValues newrow = messageDbHelper.insertNewmessage(from,orig,recip,name,message,status,0);
            addMessage(newrow);
            int auto_id = newrow.getAsInteger("auto_id");
            MQTTService.requestAction(context,MQTTMessageHandler.NEW_MESSAGE,auto_id);
        }
    }

    /**
     * Here the input row's tag is an auto_id Integer inherited from a message card, not a
     * ContentValues. Only the input row is hidden, so the original message card stays visible.
     */
    private void sendReplyMessage(View v)
    {
        //when send button is clicked
        RelativeLayout rl = (RelativeLayout) v.getParent();
        EditText et = (EditText) rl.getChildAt(0);
        String message = et.getText().toString();
        Log.d("AcmeServices","Edittext = "+message);

        rl.setVisibility(View.GONE);

        if(message.length() > 0)
        {
            int auto_id = (int) rl.getTag();
            ContentValues row = getRow(auto_id);

            String orig = "";
            // A reply goes back to the original sender, so that message's orig becomes the new
            // recipient.
            String recip = row.getAsString("orig");
            String status;
            String name;
            String from;

            // A message whose status contains "SMS" is answered as SMS_PENDING from the desk with
            // an empty orig. Any other message is answered over MQTT with the office or handheld
            // identity.
            if(row.getAsString("status").contains("SMS")) {
                status = "SMS_PENDING";
                name = row.getAsString("name");
                from = "Acme Desk";
            }
            else
            {
                status = "MESSAGE_PENDING";
                name = row.getAsString("fromname");
                if (context.getPackageName().contains("office")) {
                    //office app
                    orig = "office";
                    from = "Acme Desk";
                }
                else {
                    orig = sharedPreferences.getString("MQTT_CLIENTID", ""); //handheld app
                    from = sharedPreferences.getString("DEVICE_NAME", ""); //handheld app
                }
            }

            ContentValues newrow = messageDbHelper.insertNewmessage(from,orig,recip,name,message,status,0);
            addMessage(newrow);
            // Reuses auto_id for the new row's id, which MQTTService receives as the message to
            // send.
            auto_id = newrow.getAsInteger("auto_id");
            MQTTService.requestAction(context,MQTTMessageHandler.NEW_MESSAGE,auto_id);
        }
    }

    /**
     * Handles a broadcast for an incoming message: its row is looked up by messageid, appended as
     * a card and the list scrolled to the end.
     */
    public void newMessage(String messageid)
    {
        ContentValues row = getRow(messageid);
        addMessage(row);
        scrollDown(null);
    }

    /**
     * Recolors an existing card to the urgency now stored in the database, for example after
     * another client marks it viewed.
     */
    public void updateView(String messageid)
    {
        ContentValues row = getRow(messageid);
        int auto_id = row.getAsInteger("auto_id");

        //update the urgency
        Integer id = sam.get(auto_id);
        try
        {
            RelativeLayout rl = swipeView.findViewById(id);
            int urgency = row.getAsInteger("urgency");
            updateMessageView(urgency,rl);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides a card's blue tick depending on whether the stored status now contains
     * "DELIVERED".
     */
    public void updateStatus(String messageid)
    {
        ContentValues row = getRow(messageid);
        int auto_id = row.getAsInteger("auto_id");

        //update the tick according to status
        Integer id = sam.get(auto_id);
        try
        {
            RelativeLayout rl = swipeView.findViewById(id);
            String status = row.getAsString("status");
            Log.d("AcmeServices","Update status = "+status);
            // Index 2 is the tick button, because addMessage adds the name, the timestamp, the
            // ticks, the reply button, the sender line and the message text, in that order.
            ImageButton img = (ImageButton) rl.getChildAt(2); //blue tick
            if(status.contains("DELIVERED"))
            {
                img.setVisibility(View.VISIBLE);
            }
            else
            {
                img.setVisibility(View.GONE);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites a card's header (child 0) with the row's current name column.
     */
    public void updateName(String messageid)
    {
        ContentValues row = getRow(messageid);
        int auto_id = row.getAsInteger("auto_id");

        //update the texview name according display_name
        Integer id = sam.get(auto_id);
        try
        {
            RelativeLayout rl = swipeView.findViewById(id);
            String name = row.getAsString("name");
            TextView tv = (TextView) rl.getChildAt(0);
            tv.setText(name);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Index 5 is the message text view in addMessage's child order. A positive urgency colors it
     * orange and also starts a notification through Notifier, while zero or less turns it blue.
     */
    public void updateMessageView(int urgency, RelativeLayout rl)
    {
        try {
            TextView tv4 = (TextView) rl.getChildAt(5); //message textview

            if (urgency > 0) {
                tv4.setTextColor(Color.parseColor("#FF2B00")); //orange
                Notifier notifier = new Notifier(context);
                notifier.startNotification(urgency);
            } else {
                tv4.setTextColor(Color.parseColor("#2B00AA")); //blue
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Appends an input row below the last child of layout. mode becomes the send button's id, and
     * therefore the action myOnClickListener runs when it is tapped.
     */
    public void respondMessage(RelativeLayout layout, int mode)
    {

        RelativeLayout layout0 = new RelativeLayout(context);
        layout0.setBackgroundColor(0); //transparent background
        // Copying the card's tag lets the send handlers find the row from the input row alone.
        layout0.setTag(layout.getTag()); //inherit parent tag

        RelativeLayout.LayoutParams rlp0 = Layout.getRelativeLayoutParams(0, 0);
        rlp0.setMargins(0, 0, 0, 0);
        rlp0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // LEFT_OF mode works because the button in this same input row gets id mode.
        rlp0.addRule(RelativeLayout.LEFT_OF, mode);

        EditText et = new EditText(context);
        et.setLayoutParams(rlp0);
        et.setId(1);
        et.setMinimumWidth(300);
        et.setTextSize(16);
        et.setBackgroundColor(Color.WHITE);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setHorizontallyScrolling(false);
        et.setFocusable(true);
        et.setOnClickListener(myOnClickListener);
        et.setTextIsSelectable(true);
        layout0.addView(et);

        RelativeLayout.LayoutParams rlp1 = Layout.getRelativeLayoutParams(0, 0);
        rlp1.setMargins(margin20, 0, 0, 0);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp1.addRule(RelativeLayout.CENTER_VERTICAL);
        ImageButton bt3 = Layout.MyImageButton(context, R.drawable.ic_send, myOnClickListener);
        bt3.setLayoutParams(rlp1);
        bt3.setId(mode);
        layout0.addView(bt3);

        // The last child's id is taken when the method is called, so on a message card the row
        // lands below the message text (id 4).
        int children = layout.getChildCount();
        View v = layout.getChildAt(children-1);
        int id = v.getId();
        RelativeLayout.LayoutParams rlp2 = Layout.getRelativeLayoutParams(0, 0);
        rlp2.setMargins(0, margin10, 0, margin10);
        rlp2.addRule(RelativeLayout.BELOW, id);
        layout.addView(layout0, rlp2);
        // Scrolls 200 pixels further after the delay so the new input field comes into view.
        scrollDown(200);
    }

    private ContentValues getRow(int auto_id)
    {
        // An auto_id is an int, so it can be concatenated into the selection as is. An empty
        // result gives null.
        List<ContentValues> rows = messageDbHelper.getRows("auto_id = "+auto_id,null);
        if(rows.size() != 0 ) {
            return rows.get(0);
        }
        else {
            return null;
        }
    }

    private ContentValues getRow(String messageid)
    {
        // messageid is a String, so it is quoted and escaped as an SQL literal before it goes into
        // the selection.
        List<ContentValues> rows = messageDbHelper.getRows("messageid = "+DatabaseUtils.sqlEscapeString(String.valueOf(messageid)),null);
        if(rows.size() != 0 ) {
            return rows.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * Rebuilds the whole list from the database. Clearing sam together with the views keeps it
     * from pointing at cards that are gone.
     */
    public void buildTable()
    {
        sam.clear();

        linearLayout.removeAllViews();
        linearLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // Rows are sorted by urgency and then by time, so the most urgent and newest messages end
        // up at the bottom.
        List<ContentValues> rows = messageDbHelper.getRows(null,"ORDER BY urgency, ts ASC");
        Log.d("AcmeServices","message rows = "+rows.size());
        if(rows.size() > 0) //have initial table
        {
            int min = 0;
            if(rows.size() > 40)
            {
                // With 55 rows, min is 15 and rows 15 to 54 are drawn. Only the last 40 of the
                // sorted list are shown.
                min = rows.size() - 40; //show max of only 40 messages
            }
            for (int i = min; i < rows.size(); i++) //show in ascending order
            {
                ContentValues row = rows.get(i);
                addMessage(row);
            }
        }

        scrollDown(null);
    }

    /**
     * A null y scrolls to the very bottom. Any other value scrolls y pixels down from the current
     * position.
     */
    public void scrollDown(final Integer y)
    {
        // The 100 ms delay lets just-added views be laid out first, so the scroll range includes
        // them.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (y != null)
                {
                    int yscr = scrollView.getScrollY() + y;
                    scrollView.scrollTo(0,yscr);
                }
                else {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        }, 100);
    }

    /**
     * Builds a compose card with a bold name header and a NEW_MESSAGE input row. Unlike
     * addMessage, it records nothing in sam, so the update methods cannot reach this card.
     */
    public void newMessage(ContentValues row) //call for new message
    {
        scrollDown(null);

        String name = row.getAsString("name");

        NinePatchDrawable dr = Layout.getNinePatchDrawable(context, R.drawable.gpatch);
        LinearLayout.LayoutParams llp = Layout.getLinearLayoutParams(0, 0);
        llp.setMargins(0, margin10, 0, margin10);

        RelativeLayout.LayoutParams rlp0 = Layout.getRelativeLayoutParams(0, 0);

        //start main linear layout
        RelativeLayout layout = new RelativeLayout(context);
        Layout.setBackground(layout,dr);
        // The whole row is stored as the tag here, and sendNewMessage reads recip and name from
        // it.
        layout.setTag(row); //tie 'layout' to row
        layout.setId(viewid);
        viewid++;

        //start child display_name textview
        TextView tv0 = new TextView(context);
        tv0.setLayoutParams(rlp0);
        tv0.setPadding(0, 0, 0, 0);
        tv0.setId(1);
        tv0.setTextColor(Color.parseColor("#FF2B00")); //orange
        tv0.setTextSize(16);
        tv0.setText(name);
        tv0.setTypeface(null, Typeface.BOLD);
        layout.addView(tv0);
        //end child display_name textview

        respondMessage(layout,NEW_MESSAGE);
        // respondMessage has already attached the input row, so the card is complete when it is
        // added to the list.
        linearLayout.addView(layout, llp);
        //end main linear layout
    }

    /**
     * Draws one stored row as a card and appends it to the list. Cards that are RECEIVED get the
     * bpatch background, a name from fromname and a possible reply button, while other cards get
     * gpatch, ticks and an optional "from" line.
     */
    public void addMessage(ContentValues rowvalues) //add layout
    {
        int auto_id = rowvalues.getAsInteger("auto_id");
        // viewid is recorded before the card is given that id and the counter moves on, so sam and
        // the card agree.
        sam.put(auto_id,viewid);

        String from = rowvalues.getAsString("fromname");
        String orig = rowvalues.getAsString("orig");
        String name = rowvalues.getAsString("name");
        String message = rowvalues.getAsString("message");
        String status  = rowvalues.getAsString("status");
        int urgency = rowvalues.getAsInteger("urgency");
        String ts = rowvalues.getAsString("ts");
        String me = sharedPreferences.getString("DEVICE_NAME","");

        if(from == null)
        {
            from = "";
        }

        // A card is marked must-view (orange text plus the focus listener) only in the office
        // package and only when urgency is positive.
        boolean mustview = false;
        if (urgency > 0) {
            mustview = true;
        }

        if(context.getPackageName().contains("office"))
        {
            me = "Acme Desk";
        }
        else
        {
            mustview = false;
        }

        NinePatchDrawable dr;
        if (status.contains("RECEIVED")) {
            dr = Layout.getNinePatchDrawable(context, R.drawable.bpatch);
        }
        else {
            dr = Layout.getNinePatchDrawable(context, R.drawable.gpatch);
        }
        LinearLayout.LayoutParams llp = Layout.getLinearLayoutParams(0, 0);
        // These margins are raw pixels, not density-scaled like margin10.
        llp.setMargins(0, 10, 0, 10);

        //start main linear layout
        RelativeLayout layout = new RelativeLayout(context);
        Layout.setBackground(layout,dr);
        // Every tap and focus handler converts this tag to an int and looks the row up by it.
        layout.setTag(auto_id); //MUST have the same auto_id as DB rows
        layout.setId(viewid);
        viewid++;

        RelativeLayout.LayoutParams rlp0 = Layout.getRelativeLayoutParams(0, 0);
        rlp0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        //start child display_name textview
        TextView tv0 = new TextView(context);
        tv0.setLayoutParams(rlp0);
        tv0.setPadding(0, 0, 0, 0);
        tv0.setId(1);
        tv0.setTextColor(Color.parseColor("#FF2B00")); //orange
        tv0.setTextSize(16);
        // Capping the header at half the screen width leaves room for the timestamp, ticks and
        // reply button to its right.
        tv0.setMaxWidth(screenWidth/2);
        // A received message shows its sender's fromname when one is set, and otherwise the row's
        // name.
        if (status.contains("RECEIVED") && !from.isEmpty())
        {
            tv0.setText(from);
        }
        else {
            tv0.setText(name);
        }
        tv0.setTypeface(null, Typeface.BOLD);
        layout.addView(tv0);
        //end child display_name textview

        //start child timestamp textview
        RelativeLayout.LayoutParams rlp1 = Layout.getRelativeLayoutParams(0, 0);
        rlp1.addRule(RelativeLayout.RIGHT_OF,1);
        rlp1.setMargins(margin30,0,0,0);
        TextView tv1 = new TextView(context);
        tv1.setPadding(0, 0, 0, 0);
        tv1.setLayoutParams(rlp1);
        tv1.setId(2);
        tv1.setTextSize(16);
        tv1.setTextColor(Color.GRAY);

        // SMS rows get an " SMS" suffix after the reformatted time.
        String date = showDate(ts);
        if(status.contains("SMS"))
        {
            date = date +" SMS";
        }
        tv1.setText(date);
        layout.addView(tv1);
        //end child timestamp textview

        //start blue ticks (for outgoing messages only)
        RelativeLayout.LayoutParams rlp3 = Layout.getRelativeLayoutParams(0, 0);
        // The ticks and the reply button take the same spot right of the timestamp, with each
        // shown only under its own status test.
        rlp3.setMargins(margin20, margin10, 0, 0);
        rlp3.addRule(RelativeLayout.RIGHT_OF,2);
        rlp3.addRule(RelativeLayout.ALIGN_TOP,2);
        ImageButton bt3 = Layout.MyImageButton(context,R.drawable.ic_blueticks,myOnClickListener);
        bt3.setLayoutParams(rlp3);
        bt3.setId(3);
        // The ticks show only for a status containing "DELIVERED". updateStatus toggles them later
        // by child index 2.
        if(status.contains("DELIVERED"))
        {
            bt3.setVisibility(View.VISIBLE);
        }
        else
        {
            bt3.setVisibility(View.GONE);
        }
        layout.addView(bt3);
        //end blue ticks (for outgoing messages only)

        //start reply button
        RelativeLayout.LayoutParams rlp4 = Layout.getRelativeLayoutParams(0, 0);
        rlp4.setMargins(margin20, 0, 0, 0);
        rlp4.addRule(RelativeLayout.RIGHT_OF,2);
        rlp4.addRule(RelativeLayout.ALIGN_TOP,2);
        ImageButton bt4 = Layout.MyImageButton(context, R.drawable.ic_reply, myOnClickListener);
        bt4.setLayoutParams(rlp4);
        bt4.setId(REPLY); //onclick callback
        // Only received rows with a non-empty orig get a reply button, because orig becomes the
        // reply's recipient.
        if(status.contains("RECEIVED") && orig != null && orig.length() > 0)
        {
            bt4.setVisibility(View.VISIBLE);
        }
        else
        {
            bt4.setVisibility(View.GONE);
        }
        layout.addView(bt4);
        //end reply button

        //start sender display
        int below = 1;
        RelativeLayout.LayoutParams rlp5 = Layout.getRelativeLayoutParams(0, 0);
        // below starts at the header's id 1 and becomes 5 when the "from" line is shown, so the
        // message text sits under whichever is the lowest visible line.
        rlp5.addRule(RelativeLayout.BELOW, 1);
        TextView tv5 = new TextView(context);
        tv5.setLayoutParams(rlp5);
        tv5.setPadding(0, 0, 0, 0);
        tv5.setId(5);
        tv5.setTextColor(Color.GRAY);
        tv5.setTextSize(16);
        Log.d("AcmeServices","from name = "+from);
        Log.d("AcmeServices","name = "+name);
        Log.d("AcmeServices","status = "+status);
        // The "from" line appears only on rows that are not received, whose fromname is non-empty
        // and does not contain this device's name (or "Acme Desk" in the office package).
        if(status.contains("RECEIVED") || from.isEmpty() || from.contains(me))
        {
            tv5.setVisibility(View.GONE);
        }
        else {
            tv5.setText("from " + from);
            tv5.setVisibility(View.VISIBLE);
            below = 5;
        }
        layout.addView(tv5);
        //end sender display

        //start child message textview
        RelativeLayout.LayoutParams rlp2 = Layout.getRelativeLayoutParams(0, 0);
        rlp2.addRule(RelativeLayout.BELOW, below);
        rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        TextView tv2 = new TextView(context);
        tv2.setLayoutParams(rlp2);
        tv2.setId(4);
        tv2.setFocusable(true);
        // In the office package an urgent message is orange and marks itself read when it gets
        // focus. Otherwise it is blue and focus does nothing.
        if(mustview) {
            tv2.setTextColor(Color.parseColor("#FF2B00")); //orange
            tv2.setOnFocusChangeListener(myOnFocusChangeListener);
        }
        else {
            tv2.setTextColor(Color.parseColor("#2B00AA")); //mostly blue
        }
        tv2.setTextSize(18);
        tv2.setLinkTextColor(Color.parseColor("#D904D9"));
        tv2.setLinksClickable(true);

        // From API level 24 the overload with flags is used, and
        // FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH makes paragraphs end with a single line break.
        if (Build.VERSION.SDK_INT >= 24) {
            tv2.setText(Html.fromHtml(message, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
        }
        else
        {
            tv2.setText(Html.fromHtml(message));
        }
        // Markup links need LinkMovementMethod to be tappable. Bare text that contains "http" is
        // linkified instead, and plain text is made selectable for copying.
        if (message.contains("<a href") || message.contains("<span"))
        {
            tv2.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else if (message.contains("http"))
        {
            Linkify.addLinks(tv2, Linkify.ALL);
        }
        else
        {
            tv2.setTextIsSelectable(true); //for copy paste
        }

        layout.addView(tv2);
        //end child message textview

        linearLayout.addView(layout, llp);
        //end main linear layout
    }

    /**
     * Turns a stored ts in yyyy-MM-dd HH:mm:ss form into the day, short month and time. If parsing
     * fails, the exception is logged and ts is returned unchanged.
     */
    @SuppressLint("SimpleDateFormat")
    private String showDate(String ts)
    {
        String result = ts;
        try {
            // sdf is shared across calls and its pattern is switched back and forth, so the parse
            // pattern must be set again each time.
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
            Date dt = sdf.parse(ts); //parse that part
            sdf.applyPattern("dd MMM HH:mm");
            result = sdf.format(dt); //reformat & return to requester
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
}
