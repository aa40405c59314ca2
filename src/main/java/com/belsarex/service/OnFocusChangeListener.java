/*
 * Shows the soft keyboard when a view gains focus and hides it when the view loses focus, using
 * the input method service from the application context.
 */
package com.belsarex.service;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class OnFocusChangeListener implements android.view.View.OnFocusChangeListener {
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		 Context context = v.getContext().getApplicationContext();
		 Log.d("BelsarexServices", "Focus: " + hasFocus );
		 
		 if ( hasFocus )
			 showKeyboard(context);
		 
		 if ( ! hasFocus )
			 hideKeyboard(context,v);
	}
	
	private void showKeyboard(Context context){
		InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		 // toggleSoftInput flips the current state, so if the keyboard is already up this call
		 // hides it instead.
		 keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	private void hideKeyboard(Context context, View v){
		InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs the window token of the view that lost focus.
        keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
