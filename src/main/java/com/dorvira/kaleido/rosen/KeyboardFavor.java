/*
 * Lets native code drive an Android text field and its soft keyboard through mmi messages and
 * shared data. The static main entry reads an action name and its parameter from shared data, then
 * runs handleAction on the UI thread, and waits only when the caller needs the keyboard height
 * back. open builds or restyles the EditText from a JSON description, or shows a time or date
 * picker in its place. Typing, picker choices and keyboard visibility changes go back as shared
 * text and cursor data, then a message and a wakeup. The current field and the isOpen flag live in
 * the single instance, and the lifecycle callbacks use the flag to close an open keyboard.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dorvira.kaleido.rosen.interfaces.KandroidCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.kaleido.rosen.skale.KAndroid;

import java.util.Calendar;
import java.util.Vector;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the on-screen keyboard to the native side through mmi messages. Events are posted with
 * MSG_ACTION and KEYBOARDFAVOR_ACTION_ID, and the last argument is 0 for a text update, 1 for opened
 * and 2 for closed. main creates the single shared instance, mInstance.
 */
public class KeyboardFavor implements KandroidCallbackIF {
	/**
	 * Passed as the id of every message this bridge posts, so the native side can route keyboard
	 * events here.
	 */
	private static final int KEYBOARDFAVOR_ACTION_ID = 120250313;
	private static final String KEYBOARDFAVOR_ACTION = "KEYBOARDFAVOR_ACTION";
	private static final String KEYBOARDFAVOR_KEYBOARD_HEIGHT = "KEYBOARDFAVOR_KEYBOARD_HEIGHT";
	
	private static final int KEYBOARDFAVOR_UPDATE_TEXT = 0;
	private static final int KEYBOARDFAVOR_EVENT_OPENED = 1;
	private static final int KEYBOARDFAVOR_EVENT_CLOSED = 2;
	private static final int KEYBOARDFAVOR_CURSOR_POS = 4;
	
	private static final String KEYBOARDFAVOR_OPEN = "KEYBOARDFAVOR_OPEN";
	private static final String KEYBOARDFAVOR_PARAMS = "KEYBOARDFAVOR_PARAMS";
	private static final String KEYBOARDFAVOR_CLOSE = "KEYBOARDFAVOR_CLOSE";
	private static final String KEYBOARDFAVOR_SET_TEXT = "KEYBOARDFAVOR_SET_TEXT";
	private static final String KEYBOARDFAVOR_SET_CURSOR_POS = "KEYBOARDFAVOR_SET_CURSOR_POS";
	private static final String KEYBOARDFAVOR_P_CURSOR_POS = "KEYBOARDFAVOR_P_CURSOR_POS";
	
	private static final String KEYBOARDFAVOR_DESTROY = "KEYBOARDFAVOR_DESTROY";
	private static KeyboardFavor mInstance = null;
	/**
	 * Set by the visibility listener and cleared by close and destroy; open makes a new field only
	 * while it is false, and the pause, stop and destroy callbacks close only while it is true.
	 */
	private boolean isOpen = false;
	private final LinearLayout.LayoutParams layoutParams;
	/**
	 * Null until the first open; each open that runs while isOpen is false replaces it.
	 */
	private EditText editText;
	
	public KeyboardFavor(Activity activity) {
		// One params object is shared by every field that open adds, and open rewrites its margins
		// before each use.
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		editText = null;
		setup(activity);
		((RosenIF)activity).addKandroidCallback(this);
	}

	private void setup(Activity activity) {
		
		// The listener writes through mInstance, not this, so it relies on main having stored the
		// instance before the first visibility change; it posts opened or closed without touching
		// the field.
		KeyboardVisibilityEvent.setEventListener(activity, isOpen -> {
			mInstance.isOpen = isOpen;
			long gmmi = ((RosenIF)activity).getGMMIHandle();
			((RosenIF)activity).mmi_inMessage(gmmi, RosenIF.MSG_ACTION, KEYBOARDFAVOR_ACTION_ID, isOpen ? KEYBOARDFAVOR_EVENT_OPENED : KEYBOARDFAVOR_EVENT_CLOSED);
			((RosenIF)activity).mmi_wakeup(gmmi);
		});
	}

	/**
	 *
	 * @param activity activity
	 * @return The height in design pixels of the virtual keyboard.
	 */
	private int getHeight(Activity activity) {
		// The first child of the content frame serves as the reference view for both the visible
		// frame and the full root height.
		View rootView = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		int heightOffset = ((KAndroid)activity).getHeightOffset();
		// Height is the root view height minus the visible frame height and the activity's height
		// offset; e.g. root 2400, visible 1500, offset 100 gives 800 native pixels, then converted
		// to design units.
		return ((KAndroid)activity).convertNativeLengthToDesignLength(rootView.getRootView().getHeight() - (r.height() + heightOffset));
	}

	/**
	 * Reads at most one string per action, each under its own key; every other action gets an
	 * empty vector, so handleAction may index params only for open, set-text and cursor actions.
	 */
	private Vector<String> retrieveParams(Activity activity, String action) {
		long gmmi = ((RosenIF)activity).getGMMIHandle();
		Vector<String> params = new Vector<>();
		
		if (action.equals(KEYBOARDFAVOR_SET_TEXT)) {
			params.addElement(((RosenIF)activity).findStringData(gmmi, KEYBOARDFAVOR_SET_TEXT));
		}
		
		if (action.equals(KEYBOARDFAVOR_OPEN)) {
			params.addElement(((RosenIF)activity).findStringData(gmmi, KEYBOARDFAVOR_PARAMS));
		}
		
		if (action.equals(KEYBOARDFAVOR_SET_CURSOR_POS)) {
			params.addElement(((RosenIF)activity).findStringData(gmmi, KEYBOARDFAVOR_P_CURSOR_POS));
		}
		return params;
	}

	/**
	 * Compares the action with each known name in turn, and unknown names do nothing; it runs on
	 * the UI thread because it touches views.
	 */
	private void handleAction(final Activity activity, String action, Vector<String> params) {
		if (action.equals(KEYBOARDFAVOR_OPEN)) {
			JSONObject json = null;
			try {
				json = new JSONObject(params.get(0));
			} catch (Throwable e) {
				e.printStackTrace();
				// Any failure to parse the parameter, including a missing one, falls back to a
				// fixed description: one centered white line at top margin 500.
				try {
					json = new JSONObject("{\"text\":\"\",\"color\":\"#ffffffff\",\"lines\":1,\"gravity\":\"CENTER\",\"margin_left\":0,\"margin_top\":500,\"type\":\"text\"}");
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
			open(activity, json);
		}

		if (action.equals(KEYBOARDFAVOR_CLOSE)) {
			mInstance.close(activity, false);
		}

		// Stores the height in shared int data; main waits for this action only, so the caller can
		// read the value as soon as main returns.
		if (action.equals(KEYBOARDFAVOR_KEYBOARD_HEIGHT)) {
			long gmmi = ((RosenIF)activity).getGMMIHandle();
			((RosenIF)activity).mmi_replaceIntDataWithoutLock(gmmi, KEYBOARDFAVOR_KEYBOARD_HEIGHT, mInstance.getHeight(activity));
		}

		if (action.equals(KEYBOARDFAVOR_SET_TEXT)) {
			String text = params.get(0);
			mInstance.setText(text);
		}

		if (action.equals(KEYBOARDFAVOR_DESTROY)) {
			mInstance.destroy(activity);
		}


		if (action.equals(KEYBOARDFAVOR_SET_CURSOR_POS)) {
			int pos = Integer.parseInt(params.get(0));
			try {
				// setSelection throws for a position past the text, so the cursor falls back to
				// the end; e.g. text "abc" with position 10 ends at 3.
				editText.setSelection(pos);
			} catch (Exception e) {
				int length = editText.getText().length();
				editText.setSelection(length);
			}
		}
	}

	/**
	 * Only hides the field; it stays in the view tree until open detaches it before adding a new
	 * one.
	 */
	public void removeEditText() {
		editText.setVisibility(EditText.INVISIBLE);
	}
	
	public void open(Activity activity, JSONObject json) {
		
		try {
			// Missing margins default to -5000, which puts the field far outside the visible area
			// while it still takes keyboard input.
			layoutParams.topMargin = json.has("margin_top") ? 
							   json.getInt("margin_top") : -5000;
			layoutParams.leftMargin = json.has("margin_left") ?
								json.getInt("margin_left") : -5000;
			
			// A new field is created only while the keyboard is not reported open, in place of the
			// closed one. Otherwise the existing field is reused and restyled below.
			if (!isOpen) {
				// The old field is detached first, so the content view never holds more than one
				// of these fields.
				if (editText != null && editText.getParent() != null) {
					((ViewGroup) editText.getParent()).removeView(editText);
				}
				//Add our edit text to the content view of the activity.
				editText = new EditText(activity);
				activity.addContentView(editText, layoutParams);
				
				//Immediately sets focus to the input.
				editText.requestFocus();
				// Focus is requested first so the soft keyboard attaches to this field when shown.
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
				
				// The watcher is attached before the switch below sets the text, so open's own
				// initial text is also sent to the native side.
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// The cursor is sent as start plus count; e.g. typing "c" after "ab" gives
						// start 2, count 1, cursor 3.
						updateSkale(activity, s.toString(), start + count);
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
			
			String type = json.has("type") ?
							json.getString("type") : "text";
			
			String text = json.has("text") ?
							json.getString("text") : "";

			// Unknown types fall into the "text" branch: one line unless lines is given and not 1,
			// a Done key, and the visible-password variation.
			switch (type) {
				case "text":
				default:
					editText.setText(text);
					if (!json.has("lines") || json.getInt("lines") == 1) {
						editText.setSingleLine();
					}
					editText.setBackgroundResource(android.R.color.transparent);
					if (json.has("color")) { editText.setTextColor(Color.parseColor(json.getString("color"))); }
					if (json.has("gravity") && "CENTER".equals(json.getString("gravity"))) {editText.setGravity(Gravity.CENTER);}
					editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					editText.setSelection(text.length());
					break;
				case "multiline":
					editText.setText(text);
					editText.setBackgroundResource(android.R.color.transparent);
					// Here lines sets the field's height in rows, and IME_NULL sets no editor
					// action.
					if (json.has("lines") && json.getInt("lines") != 1) {
							editText.setLines(json.getInt("lines"));
					} else {
						editText.setSingleLine();
					}
					editText.setBackgroundResource(android.R.color.transparent);
					if (json.has("color")) { editText.setTextColor(Color.parseColor(json.getString("color"))); }
					if (json.has("gravity") && "CENTER".equals(json.getString("gravity"))) {editText.setGravity(Gravity.CENTER);}
					editText.setImeOptions(EditorInfo.IME_NULL);
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					editText.setSelection(text.length());
					break;
				case "time": {
					// Closing with abort hides the field and keyboard without a closed event; the
					// picker fragment posts it when set or cancelled.
					close(activity, true);
					Calendar c = Calendar.getInstance();
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);
					
					if (!text.equals("")) {
						try {
							// Expects "H:M"; e.g. "9:05" gives hour 9, minute 5. Any other shape
							// or a non-number keeps the current time.
							String tmp[] = text.split(":");
							if (tmp.length == 2) {
								hour = Integer.parseInt(tmp[0]);
								minute = Integer.parseInt(tmp[1]);
							}
						} catch (Exception e) {
							hour = c.get(Calendar.HOUR_OF_DAY);
							minute = c.get(Calendar.MINUTE);
						}
					}
					
					DialogFragment newFragment = new TimePickerFragment(hour, minute);
					newFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "timePicker");
					break;
				}
				case "date": {
					close(activity, true);
					Calendar c = Calendar.getInstance();
					int day = c.get(Calendar.DAY_OF_MONTH);
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);
					
					if (!text.equals("")) {
						try {
							// Expects "D/M/Y"; the month part minus 1 matches Calendar's
							// zero-based months, so month part 3 gives index 2.
							String tmp[] = text.split("/");
							if (tmp.length == 3) {
								day = Integer.parseInt(tmp[0]);
								month = Integer.parseInt(tmp[1])-1;
								year = Integer.parseInt(tmp[2]);
							}
						}
						catch (Exception e) {
							day = c.get(Calendar.DAY_OF_MONTH);
							month = c.get(Calendar.MONTH);
							year = c.get(Calendar.YEAR);
						}
					}
					
					DialogFragment newFragment = new DatePickerFragment(day, month, year);
					newFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "datePicker");
					break;
				}
			}
		}
		catch (JSONException e) {
			// A JSON error part way through stops the rest of open; by then the field may already
			// be added and focused.
			e.printStackTrace();
		}
	}
	
	/**
	 * @param abort Put this true to not send the event.
	 */
	public void close(final Activity activity, boolean abort) {
		// No-op until open has created the field. The field is only made INVISIBLE and stays in
		// the view tree until the next open replaces it.
		if (editText == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager)activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(),
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		// Cleared at once rather than waiting for the visibility listener, so the lifecycle
		// callbacks see the field as closed.
		isOpen = false;
		((KAndroid)activity).setDefaultSystemUiVisibility();
		removeEditText();

		// abort is true only when a picker takes the field's place; the picker then reports
		// closing itself.
		if (!abort) {
			long gmmi = ((RosenIF)activity).getGMMIHandle();
			((RosenIF)activity).mmi_inMessage(gmmi, RosenIF.MSG_ACTION, KEYBOARDFAVOR_ACTION_ID, KEYBOARDFAVOR_EVENT_CLOSED);
			((RosenIF)activity).mmi_wakeup(gmmi);
		}
	}

	/**
	 * Both shared slots are written before the update message, so the native side finds the new
	 * text and cursor when woken.
	 */
	public final void updateSkale(Activity activity, String text, int cursorPos) {
		long gmmi = ((RosenIF)activity).getGMMIHandle();
		((RosenIF)activity).mmi_replaceMemData(gmmi, KEYBOARDFAVOR_ACTION + "_0_0", text);
		((RosenIF)activity).mmi_replaceMemData(gmmi, KEYBOARDFAVOR_ACTION + "_0_4", cursorPos + "");
		((RosenIF)activity).mmi_inMessage(gmmi, RosenIF.MSG_ACTION, KEYBOARDFAVOR_ACTION_ID, KEYBOARDFAVOR_UPDATE_TEXT);
		((RosenIF)activity).mmi_wakeup(gmmi);
	}
	
	/**
	 * Moves the cursor to the end and does nothing before the first open; the watcher echoes the
	 * new text back as an update.
	 */
	public void setText(String str) {
		if (editText != null) {
			editText.setText(str);
			editText.setSelection(str.length());
		}
	}
	
	/**
	 * Leaves the field and the static instance in place; it only clears the flag and unregisters
	 * the lifecycle callbacks.
	 */
	public void destroy(Activity activity) {
		isOpen = false;
		((RosenIF) activity).removeKandroidCallback(this);
	}
	
	public static int main(Activity activity) {
		long gmmi = ((RosenIF)activity).getGMMIHandle();
		
		if (mInstance == null)
			mInstance = new KeyboardFavor(activity);
		
		String action = ((RosenIF)activity).findStringData(gmmi, KEYBOARDFAVOR_ACTION);
		// Parameters are read on the calling thread before posting, so the UI thread never reads
		// shared data.
		Vector<String> params = mInstance.retrieveParams(activity, action);
		
		// The anonymous class takes its values through build, which sets the fields and returns
		// itself.
		Runnable r = new Runnable() {
			private Activity activity;
			private String action;
			private Vector<String> params;

			@Override
			public void run() {
				mInstance.handleAction(activity, action, params);
				synchronized (this) {
					notify();
				}
			}

			private Runnable build(Activity activity, String action, Vector<String> params) {
				this.activity = activity;
				this.action = action;
				this.params = params;
				return this;
			}
		}.build(activity, action, params);
		
		// The lock is taken before posting, and run must take the same lock to notify, so the
		// notify cannot come before wait starts; wait releases the lock.
		synchronized (r) {
			activity.runOnUiThread(r);
			if (action.equals(KEYBOARDFAVOR_KEYBOARD_HEIGHT)) {
				try {
					r.wait();
				}
				catch (InterruptedException e) {}
			}
		}
		// Always returns 1, whatever the action.
		return 1;
	}
	//@start Kandroid callbacks
	
	@Override
	public void onKandroidStart() { }
	
	@Override
	public void onKandroidResume() { }
	
	@Override
	public void onKandroidPause() {
		// Pause and stop close an open keyboard and send the closed event.
		if(isOpen)
			mInstance.close(KAndroid.getActivity(), false);
	}
	
	@Override
	public void onKandroidStop() {
		if(isOpen)
			mInstance.close(KAndroid.getActivity(), false);
	}
	
	@Override
	public void onKandroidDestroy() {
		if(isOpen) {
			// Only an open keyboard is closed and unregistered here.
			mInstance.close(KAndroid.getActivity(), false);
			mInstance.destroy(KAndroid.getActivity());
		}
		// the next activity makes its own instance, with its own field and visibility listener
		mInstance = null;
	}
	
	@Override
	public void onKandroidRestart() { }
	
	@Override
	public void onKandroidNewIntent(Context context, Intent intent) { }
	//@end Kandroid callbacks
	
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		/**
		 * m is a zero-based month, as Calendar and DatePickerDialog use.
		 */
		private final int d;
		private final int m;
		private final int y;
		
		/** Used by Android to restore the picker; the dialog restores the date shown. */
		public DatePickerFragment() {
			this(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.YEAR));
		}

		DatePickerFragment(int d, int m, int y) {
			this.d = d;
			this.m = m;
			this.y = y;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, y, m, d);
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Cancelling posts only the closed event, so the native text stays as it was.
			long gmmi = ((RosenIF)getActivity()).getGMMIHandle();
			((RosenIF)getActivity()).mmi_inMessage(gmmi, RosenIF.MSG_ACTION, KEYBOARDFAVOR_ACTION_ID, KEYBOARDFAVOR_EVENT_CLOSED);
			((RosenIF)getActivity()).mmi_wakeup(gmmi);
		}
		
		@Override
		public void onDateSet(DatePicker datePicker, int y, int m, int d) {
			if (getActivity() == null) {
				return;
			}
			// Writes "DD/MM/YYYY" with zero padding and m plus 1, the shape open parses, so
			// reopening shows the picked date; e.g. d=5, m=2 gives "05/03/" and the year. Update
			// and closed are posted before a single wakeup.
			long gmmi = ((RosenIF)getActivity()).getGMMIHandle();
			((RosenIF)getActivity()).mmi_replaceMemData(gmmi, KEYBOARDFAVOR_ACTION + "_0_0", (d < 10 ? "0" + d : d) + "/" + ((m + 1) < 10 ? "0" + (m + 1) : (m + 1)) + "/" + y);
			((RosenIF)getActivity()).mmi_replaceMemData(gmmi, KEYBOARDFAVOR_ACTION + "_0_4", "0");
			((RosenIF)getActivity()).mmi_inMessage(gmmi, RosenIF.MSG_ACTION, KEYBOARDFAVOR_ACTION_ID, KEYBOARDFAVOR_UPDATE_TEXT);
			((RosenIF)getActivity()).mmi_inMessage(gmmi, RosenIF.MSG_ACTION, KEYBOARDFAVOR_ACTION_ID, KEYBOARDFAVOR_EVENT_CLOSED);

			((RosenIF)getActivity()).mmi_wakeup(gmmi);
		}
	}
	
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		private final int h;
		private final int m;
		
		/** Used by Android to restore the picker; the dialog restores the time shown. */
		public TimePickerFragment() {
			this(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE));
		}

		TimePickerFragment(int h, int m) {
			this.h = h;
			this.m = m;
		}
		
		/**
		 * The dialog uses the 24-hour view, matching the hour range open parses.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, h, m, true);
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			long gmmi = ((RosenIF)getActivity()).getGMMIHandle();
			((RosenIF)getActivity()).mmi_inMessage(gmmi, RosenIF.MSG_ACTION, KEYBOARDFAVOR_ACTION_ID, KEYBOARDFAVOR_EVENT_CLOSED);
			((RosenIF)getActivity()).mmi_wakeup(gmmi);
		}
		
		@Override
		public void onTimeSet(TimePicker timePicker, int h, int m) {
			if (getActivity() == null) {
				return;
			}
			// Writes "HH:MM" with zero padding; e.g. h=7, m=5 gives "07:05". The cursor slot is
			// set to "0", then update and closed are posted.
			long gmmi = ((RosenIF)getActivity()).getGMMIHandle();
			((RosenIF)getActivity()).mmi_replaceMemData(gmmi, KEYBOARDFAVOR_ACTION + "_0_0", (h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m));
			((RosenIF)getActivity()).mmi_replaceMemData(gmmi, KEYBOARDFAVOR_ACTION + "_0_4", "0");
			((RosenIF)getActivity()).mmi_inMessage(gmmi, RosenIF.MSG_ACTION, KEYBOARDFAVOR_ACTION_ID, KEYBOARDFAVOR_UPDATE_TEXT);
			((RosenIF)getActivity()).mmi_inMessage(gmmi, RosenIF.MSG_ACTION, KEYBOARDFAVOR_ACTION_ID, KEYBOARDFAVOR_EVENT_CLOSED);
			((RosenIF)getActivity()).mmi_wakeup(gmmi);
		}
	}
}
