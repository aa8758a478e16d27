/*
 * Shows a 12-hour time dialog that opens at the current time and needs a ColorPickerActivity host.
 * The chosen time is written to the TextView whose id arrives as the "RID" argument, and is also
 * sent to TPF_setTime. The neutral button blanks that view and reports -1, -1.
 */
package com.milanor.alarmclock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.TimePicker;

import com.milanor.ledcolorpicker.ColorPickerActivity;
import com.milanor.tc2.R;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	private int RID = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		TimePickerDialog tb = new TimePickerDialog(getActivity(), AlertDialog.THEME_TRADITIONAL, this, hour, minute, false);

		tb.setTitle(getString(R.string.tpf_title_turn_off));
		tb.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.tpf_btn_hold),
				new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((TextView) getActivity().findViewById(RID)).setText(" - - : - - ");
						((ColorPickerActivity) getActivity()).TPF_setTime(-1, -1);
					}
				});

		// The arguments must hold "RID". The neutral listener and onTimeSet read the field only
		// when the user acts, so setting it after the button is added still works.
		Bundle arg = getArguments();
		RID = arg.getInt("RID");

		return tb;
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Do something with the time chosen by the user
		TextView tv = ((TextView) getActivity().findViewById(RID));
		int hour=hourOfDay;
		Log.i("onTimeSet", "HH:MM\n"+ hour +":"+ minute);
		// Converts the hour for display, while hourOfDay still decides AM or PM. For example,
		// 13:05 shows "01 : 05 PM", 12:30 stays "12 : 30 PM" and 00:07 shows "00 : 07 AM".
		if(hour>12)
        {
			hour-=12;
        }

		tv.setText(  ""+ ((hour < 10) ? "0" : "") +hour +" : "+((minute < 10) ? "0" : "")+ minute+ ((hourOfDay < 12) ? " AM" : " PM"));
		((ColorPickerActivity) getActivity()).TPF_setTime(hourOfDay, minute);
	}
}
