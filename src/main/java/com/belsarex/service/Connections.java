/*
 * Builds and shows a popup listing connections to send a message to. Rows come from
 * ConnectionDatabaseHelper: first one blue entry per named group, then one black entry per client
 * without a group. Each entry keeps its target in its tag, the groep for groups and the clientid
 * otherwise. Tapping an entry passes the name and that target to MessageTable.newMessage and
 * closes the popup. The entry list scrolls, and its height is capped at 60% of the screen.
 */
package com.belsarex.service;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class Connections {
	private Context context;
	private MessageTable messageTable;
	private Layout layout;
	private ConnectionDatabaseHelper connectionDbHelper;
	private PopupWindow popWindow;

  /**
   * The tag becomes "recip", so a group entry addresses the group and an ungrouped entry addresses
   * the client id.
   */
  final View.OnClickListener myOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      TextView tv         = (TextView) v;
      String name         = tv.getText().toString();
      String topic        = (String) tv.getTag();
      ContentValues row   = new ContentValues();
      row.put("name", name);
      row.put("recip", topic);
      messageTable.newMessage(row);
      dismiss();
    }
  };

	public Connections(Activity activity, MessageTable messageTable) {
		this.context = activity;
		this.messageTable = messageTable;
		connectionDbHelper = new ConnectionDatabaseHelper(context);
		layout = new Layout(activity);
	}
	
  public void dismiss() {
  	if (popWindow != null) popWindow.dismiss();
  }	

  private void setLayout(LinearLayout llay) {
  	int i,alive;
  	ContentValues row;
  	String name, clientid, groep;
  	
  	// Grouping by name gives one entry per name even when several rows share it; its alive state
  	// comes from isGroepAlive for the whole group.
  	List<ContentValues> rows = connectionDbHelper.getRows("name, groep", "groep IS NOT NULL", "GROUP BY name ORDER BY name");
  	for (i=0; i<rows.size(); i++) {
  		row	= 		rows.get(i);
  		name	= 	row.getAsString("name");
    	groep = 	row.getAsString("groep");
    	alive	= 		connectionDbHelper.isGroepAlive(groep);
			Log.d("BelsarexServices", "Connection: "+name+" = "+groep);
			addText(llay, name, groep, alive == 1, Color.BLUE);
  	} 	
  	
  	// Ungrouped rows keep their own alive value and are tagged with their clientid.
  	rows	= connectionDbHelper.getRows("groep IS NULL", "ORDER BY name");
  	for (i=0; i<rows.size(); i++) {
  		row	 	= 	rows.get(i);
  		name	= 	row.getAsString("name");
    	clientid= 	row.getAsString("clientid");
    	alive	= 	row.getAsInteger("alive");
			Log.d("BelsarexServices", "Connection: "+name+" = "+clientid);
			addText(llay, name, clientid, alive == 1, Color.BLACK);
  	}
  	
  }
  
	public void showConnections(View v, boolean progress) {
		// Closes any earlier popup first, so only one list is ever shown.
		dismiss();
		
		LinearLayout llay = new LinearLayout(context);
    LinearLayout llay1 = new LinearLayout(context);
		ScrollView sview = new ScrollView(context); 
		
		llay.setOrientation(LinearLayout.VERTICAL);
    llay1.setOrientation(LinearLayout.VERTICAL);
		// For example a screen height of 1920 gives a cap of 1152 pixels.
		int maxheight = (int)(layout.screenHeight*0.6);
		
		NinePatchDrawable dr = 	Layout.getNinePatchDrawable(context, R.drawable.wpatch);	 	
		Layout.setBackground(llay, dr);

		addLabel(llay, "Send message to:");
		LinearLayout.LayoutParams lllp = layout.getLinearLayoutParams(0, 0);

		// The outer layout holds the label and then the scroll view; entries go into llay1 inside
		// the scroll view.
		llay.addView(sview, lllp);
    sview.addView(llay1, lllp);

		setLayout(llay1);
		
		// Measuring with 0, 0 means no limit, so the result is the full height of the list, which
		// is then cut to the cap.
		sview.measure(0, 0);
		int height = sview.getMeasuredHeight();
		
		if (height > maxheight) sview.getLayoutParams().height = maxheight;
		 
    popWindow = new PopupWindow(llay);
	
		// Focusable together with outside-touchable lets a tap outside the popup close it.
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);
		
		layout.showPopup(v, llay, popWindow);
	}

  public void addLabel(LinearLayout llay, String label) {
		TextView tv0 = new TextView(context);
		tv0.setId(1);
	  tv0.setTextSize(18);
		tv0.setTypeface(null, Typeface.BOLD);
		tv0.setTextColor(Color.BLUE);
		tv0.setText(label);
		
		LinearLayout.LayoutParams lllp = layout.getLinearLayoutParams(0, 0);
		lllp.gravity = Gravity.CENTER_HORIZONTAL;
		lllp.setMargins(0, 0, 0, 10);
		llay.addView(tv0, lllp);
  }
  
  public void addText(LinearLayout llay, String name, String topic, boolean alive, int color) {
  	// Ids follow child count, so entries in llay1 get 1, 2, 3 in the order they are added.
  	int id	= llay.getChildCount();
  	boolean connected = true;
  	TextView tv1 = new TextView(context);
  	tv1.setId(id+1);
  	tv1.setTag(topic);
  	tv1.setText(name);
  	tv1.setTextSize(16);
   	if (connected) {
    	tv1.setTextColor(color);
    }
   	else {
   		tv1.setTextColor(Color.RED);
   	}
   	// Because connected is true, this condition always holds, and every entry gets the click
   	// listener.
   	if (!context.getPackageName().contains("customer") || connected) tv1.setOnClickListener(myOnClickListener);
  	LinearLayout.LayoutParams lllp = layout.getLinearLayoutParams(0, 0);
  	llay.addView(tv1, lllp);
  }
}
