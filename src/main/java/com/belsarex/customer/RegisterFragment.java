/*
 * Runs the registration screen, where the user types a name, asks the service to check it, then
 * confirms or rejects what comes back. Button taps go to MyService through requestAction. Replies
 * arrive as local broadcasts handled by UIReceiver, which shows a red error or stores the returned
 * name and shows it. The receiver only listens between onResume and onPause, so replies sent while
 * the fragment is paused are missed. At most one EditPopup is open at a time, because each new
 * popup first dismisses the current one.
 */
package com.belsarex.customer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsarex.service.EditPopup;

/**
 * Shows one of three panels: rl_step0 when the APP_DEAD preference is true, otherwise rl_step1;
 * rl_step2 appears only after a NAME_RESP broadcast delivers a name.
 */
public class RegisterFragment extends Fragment {
	/**
	 * Opened in onCreateView from the private "MyPrefs" file, so it must not be used before the
	 * view is created.
	 */
	private SharedPreferences sharedPreferences;
	private Button bt_send_name;
	/**
	 * Wired to R.id.bt_register, so its taps reach the bt_register case of the click handler.
	 */
	private Button bt_correct;
	private Button bt_wrong;
	private Button bt_retry;
	private RelativeLayout rl_step0;
	private RelativeLayout rl_step1;
	private RelativeLayout rl_step2;
	private TextView tv_name;
	private EditText et_name;
	private BroadcastReceiver messageReceiver;
	/**
	 * Holds the only open popup; popText, setError, NAME_RESP and onPause each dismiss it before
	 * replacing or leaving it.
	 */
	private EditPopup editPopup;
	private View swipeView;
	/**
	 * Filled only by a NAME_RESP broadcast and kept after bt_wrong hides the confirmation panel;
	 * it is null until the first reply.
	 */
	private String name;

	public static final int CANCEL		= 10;
	public static final int ACTION		= 11;
	public static final int DELETE		= 12;
	
	/**
	 * Closes the soft keyboard as soon as et_name loses focus.
	 */
	private OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus == false) {
				hideKeyboard(v);
			}
		}
	};
	
	/**
	 * Shared by all four buttons; the keyboard is hidden first so a following popup is not
	 * covered.
	 */
	final View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideKeyboard(v);
			int id = v.getId();
			switch (id) {
				case R.id.bt_retry:
					// APP_DEAD must be gone before setViews runs, so that it reads false and shows
					// rl_step1 instead of rl_step0.
					sharedPreferences.edit().remove("REGISTERED").commit();
					sharedPreferences.edit().remove("APP_DEAD").commit();
					sharedPreferences.edit().remove("START_REG").commit();
					setViews();
					MyService.requestAction(getActivity(), MyService.NONE);
					break;
					
				case R.id.bt_send_name:
					// A missing MQTT_CONNECTED key counts as not connected, so the user is asked
					// to wait.
					boolean connected = sharedPreferences.getBoolean("MQTT_CONNECTED", false);
					if (connected) {
						// This local shadows the field; the field is set only by a NAME_RESP broadcast.
						String name = et_name.getText().toString();
						Log.d("BelsarexServices", "name length: "+name.length());
						// Empty input sends nothing and shows no popup.
						if (name.length() > 0) {
							popText("Acquiring your name", true);
							MyService.requestAction(getActivity(), MyMessageHandler.NAME_REQ, name);
						}
					}
					
					else {
						popText("Please wait until connected", false);
					}
					break;
					
				case R.id.bt_register:
	    			popText("Regisering on the network", true);
					// Sends the name stored from the last NAME_RESP broadcast, not the edit text. It is
					// null if none has arrived.
					MyService.requestAction(getActivity(), MyService.REGISTER_REQ, name);
					break;
					
				case R.id.bt_wrong:
					rl_step2.setVisibility(View.GONE);
					break;
			}
			
		}
	};
	
	@Override
    public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		// Kept as the anchor view for every EditPopup.
		swipeView = inflater.inflate(R.layout.register_fragment, container, false);
    	sharedPreferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE); 
    	// Created here but registered only in onResume.
    	messageReceiver = new UIReceiver();
        return swipeView;
    }
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

		rl_step0		= view.findViewById(R.id.relativeLayout2);
		rl_step1		= view.findViewById(R.id.relativeLayout3);
		rl_step2		= view.findViewById(R.id.relativeLayout4);
		bt_send_name	= view.findViewById(R.id.bt_send_name);
		bt_correct		= view.findViewById(R.id.bt_register);
		bt_wrong	 	= view.findViewById(R.id.bt_wrong);
		bt_retry	 	= view.findViewById(R.id.bt_retry);
		et_name			= view.findViewById(R.id.et_name);
		tv_name			= view.findViewById(R.id.textView4);
		
		bt_send_name.setOnClickListener(myOnClickListener);
		bt_correct.setOnClickListener(myOnClickListener);
		bt_wrong.setOnClickListener(myOnClickListener);
		bt_retry.setOnClickListener(myOnClickListener);
		et_name.setOnFocusChangeListener(onFocusChangeListener);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		// The filter action is the simple class name "RegisterFragment", so senders must broadcast
		// with exactly that action.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, 
				new IntentFilter(this.getClass().getSimpleName()));
		setViews();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
		if (editPopup != null) editPopup.dismiss();
    }
    
    /**
     * Both branches hide rl_step2, so a shown name disappears on every resume and after a retry.
     */
    private void setViews() {
    	boolean isDead = sharedPreferences.getBoolean("APP_DEAD", false);
    	if (isDead) {
    		rl_step0.setVisibility(View.VISIBLE);
    		rl_step1.setVisibility(View.GONE);
    		rl_step2.setVisibility(View.GONE);
    	}
    	else {
    		rl_step0.setVisibility(View.GONE);
    		rl_step2.setVisibility(View.GONE);
    		rl_step1.setVisibility(View.VISIBLE);
    	}
    }

	/**
	 * Replaces any open popup with the error in red and hides the confirmation panel, so a failed
	 * lookup cannot be confirmed.
	 */
	private void setError(String error) {
		if (editPopup != null) editPopup.dismiss();
		
		rl_step2.setVisibility(View.GONE);
		editPopup = new EditPopup(getActivity());
		editPopup.addText(error, Color.RED);
		editPopup.show(swipeView);
	}
	
	private void hideKeyboard(View view) {
		InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Reads the int extra "ACTION", which defaults to 0; values other than NAME_ERROR and
	 * NAME_RESP are ignored.
	 */
	public class UIReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("BelsarexServices", "Fragment broadcast received");
			if (intent != null) {
				Log.d("BelsarexServices", "ACTION = "+intent.getIntExtra("ACTION", 0));
				int ACTION = intent.getIntExtra("ACTION", 0);
				switch (ACTION) {
					case MyMessageHandler.NAME_ERROR:
						String error = intent.getStringExtra("var");
						setError(error);
						break;
						
					case MyMessageHandler.NAME_RESP:
						if (editPopup != null) editPopup.dismiss();
						// The name comes from the "var" extra and may be null if that extra is
						// absent.
						name = intent.getStringExtra("var");
						rl_step2.setVisibility(View.VISIBLE);
						tv_name.setText(name);
						Log.d("BelsarexServices", "Name: "+name);
						break;
				}
			}
		}
	}

	/**
	 * Stores the given position in the arguments under the key "position".
	 */
	public static RegisterFragment newInstance(int position) {
        RegisterFragment swipeFragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        swipeFragment.setArguments(args);
        return swipeFragment;
    }
	
    /**
     * Shows text in blue and, when showpbar is true, a progress indicator until the next popup or
     * a reply replaces it.
     */
    private void popText(String text, boolean showpbar) {
    	if (editPopup != null) editPopup.dismiss();

		editPopup = new EditPopup(getActivity());
		editPopup.addText(text, Color.BLUE);
		if (showpbar) editPopup.addProgress();
		editPopup.show(swipeView);
    }
    
	private class NullDialogListener implements DialogInterface.OnClickListener {
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton){
	    }
	}
	
	/**
	 * Opens the system location settings screen when its dialog button is pressed.
	 */
	private class DialogListener implements DialogInterface.OnClickListener {
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton){
	        Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	        startActivity(callGPSSettingIntent);
	    }
	}
}
