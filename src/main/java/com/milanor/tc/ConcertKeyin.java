/*
 * Lets the user pick a seat with up to four spinners (zone, row, and one of two seat lists),
 * builds a nine-character seat code from the choice, and checks that code on a background thread
 * against the concert's list before handing it to the scanner screen. When the screen is started
 * with a concertid extra and CynerexRes reports concert data, the zone tables and the row and seat
 * counts come from it instead of the built-in defaults. The spinner listeners keep the selected
 * array current. The OK image turns that array into finalSeat9 and a display string, starts the
 * lookup thread and opens the dialog. The dialog's OK waits for that thread, then either publishes
 * the seat through static fields and starts the scan intent, or shows the seat again and lets a
 * second OK go through.
 */
package com.milanor.tc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.milanor.tc2.R;
import com.milanor.tcp.DataPool;
import com.tellelin.CynerexRes;

/**
 * 以選單選擇座位 (排區/行/號), 確認後進入掃描
 */
public class ConcertKeyin extends Activity {

	private Context context;
	private SharedPreferences prefs;
	private Handler mHandler;

	private Spinner spinner_0;
	private Spinner spinner_1;
	private Spinner spinner_2;
	private Spinner spinner_2x;

	private Dialog dialog;
	private ImageView Xbtn;
	private Button btn_ok, btn_cancel;
	private TextView tv_msg, tv_title;

	private ArrayAdapter<String> zoneList_0; // 排區
	private ArrayAdapter<String> zoneList_1; // 行
	private ArrayAdapter<String> zoneList_2; // 號
	private ArrayAdapter<String> zoneList_2x;

	/**
	 * Default zone labels shown by spinner_0; position i here pairs with zone_num[i], and onCreate
	 * may replace both with the concert's own tables.
	 */
	private String[] zone_str = new String[] {
			"\ufffdS1A\ufffd\ufffd3800\ufffd\ufffd",
			"\ufffdS1B\ufffd\ufffd3800\ufffd\ufffd",
			"\ufffdS1A\ufffd\ufffd3500\ufffd\ufffd",
			"\ufffdS1B\ufffd\ufffd3500\ufffd\ufffd",
			"\ufffdS2A\ufffd\ufffd3200\ufffd\ufffd",
			"\ufffdS2B\ufffd\ufffd3200\ufffd\ufffd",
			"\ufffd\ufffd207\ufffd\ufffd3200\ufffd\ufffd",
			"\ufffd\ufffd207\ufffd\ufffd2500\ufffd\ufffd",
	};
	private String[] str_btn;

	/**
	 * Three-digit zone prefixes that start finalSeat9, indexed by the zone position; zones 6 and 7
	 * take their codes from mj116_1223_sp_seat instead.
	 */
	private String[] zone_num= new String[] {
			"101",
			"102",
			"103",
			"104",
			"105",
			"106",
			"107",
			"108",
	};

	/**
	 * Labels for the ten-entry spinner_2x used by zones 6 and 7; position p there also picks pair
	 * p inside that zone's block of mj116_1223_sp_seat.
	 */
	private String[] num_num = new String[] {
			"A1",
			"A2",
			"A3",
			"A4",
			"A5",
			"A6",
			"A7",
			"A8",
			"A9",
			"A10",
	};

	// 每兩筆一組: 座位編號, 座位說明
	private String[] mj116_1223_sp_seat = {
			"004023135",
			"C1\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,23\ufffd\ufffdA1\ufffd\ufffd",
			"004023136",
			"C1\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,23\ufffd\ufffdA2\ufffd\ufffd",
			"004023137",
			"C1\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,23\ufffd\ufffdA3\ufffd\ufffd",
			"004023138",
			"C1\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,23\ufffd\ufffdA4\ufffd\ufffd",
			"004023139",
			"C1\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,23\ufffd\ufffdA5\ufffd\ufffd",
			"004023140",
			"C1\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,23\ufffd\ufffdA6\ufffd\ufffd",
			"004023141",
			"C1\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,23\ufffd\ufffdA7\ufffd\ufffd",
			"004023142",
			"C1\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,23\ufffd\ufffdA8\ufffd\ufffd",
			"004023143",
			"C1\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,23\ufffd\ufffdA9\ufffd\ufffd",
			"004023144",
			"C1\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,23\ufffd\ufffdA10\ufffd\ufffd",

			"005038185",
			"C2\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,38\ufffd\ufffdA1\ufffd\ufffd",
			"005038184",
			"C2\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,38\ufffd\ufffdA2\ufffd\ufffd",
			"005038187",
			"C2\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,38\ufffd\ufffdA3\ufffd\ufffd",
			"005038186",
			"C2\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,38\ufffd\ufffdA4\ufffd\ufffd",
			"005038189",
			"C2\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,38\ufffd\ufffdA5\ufffd\ufffd",
			"005038188",
			"C2\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,38\ufffd\ufffdA6\ufffd\ufffd",
			"005038191",
			"C2\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,38\ufffd\ufffdA7\ufffd\ufffd",
			"005038190",
			"C2\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,38\ufffd\ufffdA8\ufffd\ufffd",
			"005038193",
			"C2\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,38\ufffd\ufffdA9\ufffd\ufffd",
			"005038192",
			"C2\ufffd\u03e8\ufffd\ufffd\u07fb\ufffd\u00ea\ufffdu,38\ufffd\ufffdA10\ufffd\ufffd",
	};

	/**
	 * Row labels; the length 47 is replaced by PARAM_LINE_COUNT when the concert gives a positive
	 * count, and initVar fills label i with the number i+1.
	 */
	private String[] line_str = new String[47];
	/**
	 * Seat labels for spinner_2, sized and filled the same way as line_str but from
	 * PARAM_SEAT_COUNT.
	 */
	private String[] num_str = new String[44];

	/**
	 * Index [2] is written by both spinner_2 and spinner_2x, whichever the user touched last, and
	 * by a zone change, which takes the seat of the list that zone shows.
	 */
	private int[] selected = new int[3]; // [0]排區 [1]行 [2]號
	/**
	 * Nine characters: three digits each for zone, row and seat, or a fixed entry copied from
	 * mj116_1223_sp_seat.
	 */
	private String finalSeat9 = "";
	/**
	 * Dialog text: the zone label, followed by the row and seat labels when the zone has them.
	 */
	private String finalSeatTW_CN = "";
	/**
	 * Written by the lookup thread and by the retry branch of the OK button; read when OK is
	 * tapped, once the lookup has finished.
	 */
	private boolean state_check_num9 = false;
	/**
	 * A new thread is started on each OK-image tap; the dialog's OK joins it before reading
	 * state_check_num9.
	 */
	private Thread lookup;

	/**
	 * Preference keys for the zone, row and seat positions; index i matches selected[i].
	 */
	private final String[] SELECT_ZLN = new String[] {	"ConcertKeyin_selected[0]","ConcertKeyin_selected[1]","ConcertKeyin_selected[2]"};
	private String str_concertid = "";
	private CynerexRes lres;
	private boolean concert_on = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_login_3_concertkeyin_f);
		context = this;
		mHandler = new Handler();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Order matters: [0] labels the OK image, [1] and [2] the dialog buttons, [3] the dialog
		// title.
		str_btn = new String[] {getString(R.string.dlgtxt_done), getString(R.string.dlgtxt_ok), getString(R.string.dlgtxt_cancel), getString(R.string.tc_concert_seatinfo)};

		Intent intent = this.getIntent();
		// Without the extra, lres stays null and the built-in tables are used.
		if (intent!=null && intent.hasExtra("concertid")) {
			str_concertid = intent.getStringExtra("concertid");
			lres = new CynerexRes(this);
			if (lres.init(str_concertid)) {
				concert_on = lres.STATE_CONCERT_DATA_ON;
				if (concert_on) {

					zone_str = lres.kio.zone_str;
					zone_num = lres.kio.zone_num;
					// The arrays are only resized here; initVar fills their labels and builds the
					// adapters from them, so this has to run before initVar.
					if (lres.PARAM_LINE_COUNT>0)
						line_str = new String[lres.PARAM_LINE_COUNT];
					if (lres.PARAM_SEAT_COUNT>0)
						num_str = new String[lres.PARAM_SEAT_COUNT];
				}
				else {
					// No concert data: goes back to LoginActivity and closes this screen.
					this.startActivity(new Intent(this.context, LoginActivity.class));
					this.finish();
				}
			}
		}
		initVar();

		// Only the zone spinner is visible at first; its listener reveals the others that the
		// chosen zone needs.
		spinner_1.setVisibility(View.INVISIBLE);
		spinner_2.setVisibility(View.INVISIBLE);
		spinner_2x.setVisibility(View.INVISIBLE);
	}

	private void initVar() {
		//-----------------------------------------
		// 排區
		spinner_0 = (Spinner) findViewById(R.id.spinner_zone);
		zoneList_0 = new ArrayAdapter<String>(this, R.layout.spinner_text, zone_str);
		spinner_0.setAdapter(zoneList_0);
		spinner_0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				selected[0] = position;
				// commit() writes synchronously, so every zone change stores its position right
				// away.
				prefs.edit().putInt(SELECT_ZLN[0], position).commit();
				//
				if (selected[0]==0) {
					// 不管行與號
					spinner_1.setVisibility(View.INVISIBLE);
					spinner_2.setVisibility(View.INVISIBLE);
					spinner_2x.setVisibility(View.INVISIBLE);
					// Zone 0 needs no row or seat; the OK image fills both with 001.
					spinner_1.setEnabled(true);
				}
				else if (selected[0]==6) {
					// Zone 6 fixes the row at index 22 (label 23) and swaps in spinner_2x;
					// selected[2] is reloaded from it because spinner_2 may have written that slot
					// last.
					spinner_1.setVisibility(View.VISIBLE);
					spinner_2.setVisibility(View.INVISIBLE);
					spinner_2x.setVisibility(View.VISIBLE);
					spinner_1.setSelection(22);	// 鎖定
					spinner_1.setEnabled(false);
					selected[2] = spinner_2x.getSelectedItemPosition();
				}
				else if (selected[0]==7) {
					spinner_1.setVisibility(View.VISIBLE);
					spinner_2.setVisibility(View.INVISIBLE);
					spinner_2x.setVisibility(View.VISIBLE);
					// Same as zone 6, but with the row fixed at index 37 (label 38).
					spinner_1.setSelection(37);	// 鎖定
					spinner_1.setEnabled(false);
					selected[2] = spinner_2x.getSelectedItemPosition();
				}
				else {
					// 其他排區: 可選行與號
					spinner_1.setVisibility(View.VISIBLE);
					// Any other zone lets the user pick both row and seat, so selected[2] is
					// reloaded from spinner_2.
					spinner_2.setVisibility(View.VISIBLE);
					spinner_2x.setVisibility(View.INVISIBLE);
					spinner_1.setEnabled(true);
					selected[2] = spinner_2.getSelectedItemPosition();
				}


			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		//-----------------------------------------
		// 行
		for (int i = 0; i < line_str.length; i++)
			line_str[i] = "\ufffd\ufffd " + (i + 1) + " \ufffd\ufffd";
		spinner_1 = (Spinner) findViewById(R.id.spinner_line);
		zoneList_1 = new ArrayAdapter<String>(this, R.layout.spinner_text, line_str);
		spinner_1.setAdapter(zoneList_1);
		spinner_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				selected[1] = position;
				prefs.edit().putInt(SELECT_ZLN[1], position).commit();

			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		//-----------------------------------------
		// 號
		for (int i = 0; i < num_str.length; i++)
			num_str[i] = "\ufffd\ufffd " + (i + 1) + " \ufffd\ufffd";
		spinner_2 = (Spinner) findViewById(R.id.spinner_num);
		zoneList_2 = new ArrayAdapter<String>(this, R.layout.spinner_text, num_str);
		spinner_2.setAdapter(zoneList_2);
		spinner_2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				selected[2] = position;
				prefs.edit().putInt(SELECT_ZLN[2], position).commit();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		spinner_2x = (Spinner) findViewById(R.id.spinner_num_x);
		zoneList_2x = new ArrayAdapter<String>(this, R.layout.spinner_text, num_num);
		spinner_2x.setAdapter(zoneList_2x);
		spinner_2x.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				// Unlike spinner_2, this choice is not written to preferences.
				selected[2] = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		//-----------------------------------------
		TextView tv = (TextView)findViewById(R.id.btn_seat_ok_txt);
		tv.setText(str_btn[0]);
		ImageView iv = (ImageView)findViewById(R.id.btn_seat_ok);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					finalSeatTW_CN = ""+zone_str[selected[0]]; // 排區 (文字)
					//
					String stmp[] = new String[3];
					// Turns a zero-based position into three one-based digits: position 4 gives
					// 1005, then 005; this holds for positions 0 to 998.
					stmp[1] = String.valueOf(selected[1]+1001).substring(1);
					stmp[2] = String.valueOf(selected[2]+1001).substring(1);
					//

					if (selected[0] == 0) { // 不管行與號
						stmp[0] = ""+zone_num[selected[0]];
						// With the default table, zone position 0 gives 101001001.
						finalSeat9 = stmp[0]+"001001";
					} else if (selected[0] == 6) { // 座位取自 mj116_1223_sp_seat 前半
						finalSeatTW_CN += ", " + line_str[22] + "" + num_num[selected[2]];
						// Only the seat varies: seat position 2 reads entry 4 of the first block,
						// 004023137.
						finalSeat9 = mj116_1223_sp_seat[selected[2]*2];

					} else if (selected[0] == 7) { // 座位取自 mj116_1223_sp_seat 後半
						finalSeatTW_CN += ", " + line_str[37] + "" + num_num[selected[2]];
						// Adding 20 skips the first block's ten pairs, so seat position 0 reads
						// entry 20, 005038185.
						finalSeat9 = mj116_1223_sp_seat[selected[2]*2+20];

					} else { // 其他排區: 排區+行+號
						stmp[0] = ""+zone_num[selected[0]];
						finalSeatTW_CN += ", " + line_str[selected[1]] + "" + num_str[selected[2]];
						// Example with the default tables: zone position 3, row position 4 and
						// seat position 9 give 104 + 005 + 010, which is 104005010.
						finalSeat9 = stmp[0]+stmp[1]+stmp[2];
					}
					//------------------------------------------------------------

					state_check_num9 = false;

					// The dialog's buttons may have been hidden by an earlier OK, so they are
					// shown again before the dialog opens.
					Xbtn.setVisibility(View.VISIBLE);
					btn_ok.setVisibility(View.VISIBLE);
					btn_cancel.setVisibility(View.VISIBLE);
					tv_title.setText(str_btn[3]);
					//
					String msg_tmp = getResources().getString(R.string.tc_stick_wait_for_camera);
					showDialog(finalSeatTW_CN + "\n" + msg_tmp);
					Xbtn.setBackgroundResource(R.drawable.tc_dlg_item_1);
					//----
					lookup = new Thread() {
						@Override
						public void run() {
							try {
								state_check_num9 = lres.IsNum9InList(finalSeat9);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					lookup.start();
					//------------------------------------------------------------

				} catch (Exception ex) {
					ex.toString();
				}

			}
		});


		//-----------------------------------------
		dialog = new Dialog(context, R.style.CynerexDialog);
		// The dialog and its views are created only once, here. showDialog just rebinds listeners
		// and text, so it relies on initVar having finished.
		dialog.setContentView(R.layout.dialog);
		Xbtn = (ImageView) dialog.findViewById(R.id.dialog_title_image);
		btn_ok = (Button) dialog.findViewById(R.id.dialog_button_ok);
		btn_cancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
		tv_title = (TextView) dialog.findViewById(R.id.dialog_title_txt);
		tv_msg = (TextView) dialog.findViewById(R.id.dialog_txt);
	}

	/**
	 * Shows the shared dialog with msg and binds its three click handlers again on each call; the
	 * title and message are set after show().
	 */
	private void showDialog(String msg) {
		dialog.show();
		Xbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_ok.setText(str_btn[1]);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 點選確認- 依 NUM9 是否存在於列表中處理
				// The buttons are hidden so they cannot be tapped again while the result is
				// awaited.
				Xbtn.setBackgroundResource(R.drawable.invisible);
				Xbtn.setVisibility(View.INVISIBLE);
				btn_ok.setVisibility(View.INVISIBLE);
				btn_cancel.setVisibility(View.INVISIBLE);
				tv_title.setText(ConcertKeyin.this.getResources().getString(R.string.dlgtxt_hint));
				String str_txt = ConcertKeyin.this.getResources().getString(R.string.tc_wait_for_camera);
				tv_msg.setText(str_txt);

				try {
					// Blocks the UI thread until the lookup ends; on a second tap the thread has
					// already finished, so this returns at once.
					lookup.join();
				} catch (InterruptedException e) {
				}
				if (state_check_num9) {
					// Found: after 500 ms the seat and the scan mode are stored in static fields,
					// then LoginActivity.intent_scan is started and this screen closes.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();

							LoginActivity.TEST_QR_TYPE = 1;
							ConcertInfo.IS_BARCODE = false;

							DataPool.STATE_ConnectActivity_M3_16_concert_id = DataPool.STATE_ConcertInfo_concert_idx;
							DataPool.STATE_ConnectActivity_M3_16_seatnumFromKeyin = finalSeat9;
							DataPool.STATE_CAMERA_FOR_QR = DataPool.STATE_QR_STICK_ZC;
							//---------------------
							startActivity(LoginActivity.intent_scan);
							finish();
						}
					}, 500);
				} else {
					dialog.hide();
					// Not found: the flag is set so that the next OK on the re-shown confirmation
					// takes the found branch and goes ahead with this seat, since the finished
					// thread can no longer overwrite it.
					state_check_num9 = true;

					Xbtn.setVisibility(View.VISIBLE);
					btn_ok.setVisibility(View.VISIBLE);
					btn_cancel.setVisibility(View.VISIBLE);
					tv_title.setText(str_btn[3]);
					//
					String msg_tmp = getResources().getString(R.string.tc_stick_wait_for_camera);
					showDialog(getResources().getString(R.string.tc_concert_seat_confirm) + finalSeatTW_CN + "\n" + msg_tmp);
					Xbtn.setBackgroundResource(R.drawable.tc_dlg_item_1);
					//------------------------------------------------------------
				}

			}
		});

		btn_cancel.setText(str_btn[2]);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 點選取消
				dialog.dismiss();
			}
		});

		// These are looked up again from the same dialog content, so they refer to the views
		// already held since initVar.
		tv_title = (TextView) dialog.findViewById(R.id.dialog_title_txt);
		tv_title.setText(str_btn[3]);
		tv_msg = (TextView) dialog.findViewById(R.id.dialog_txt);
		tv_msg.setText(msg);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Sets LoginActivity.DEF_PAGE to 1 before returning to LoginActivity and closing this
		// screen.
		LoginActivity.DEF_PAGE = 1;
		startActivity(new Intent(this.context, LoginActivity.class));
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
