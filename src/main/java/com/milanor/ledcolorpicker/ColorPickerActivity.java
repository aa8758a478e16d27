package com.milanor.ledcolorpicker;

import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milanor.alarmclock.TimePickerFragment;
import com.milanor.tc.ConcertInfo;
import com.milanor.tc.ConcertList;
import com.milanor.tc.LoginActivity;
import com.milanor.tc.OneTouchActivity;
import com.milanor.tc.packet;
import com.milanor.tc2.R;
import com.milanor.tcp.DataPool;
import com.tellelin.BleActivity;

import java.util.Arrays;

/**
 * The stick's colour screen. Modes: 0 the wheel's colour, 1 a light script (ColorFade), 2 the
 * music's colour (VisualizerView); a turn-off time for the stick. With DataPool.GET_ZC_DATA it
 * only binds the seat: mainMode 4 writes the zone code in 18-byte chunks, reads each back and
 * commits it, then opens ConcertInfo. With DataPool.STATE_BLE_VERIFY it connects to that stick.
 */
public class ColorPickerActivity extends BleActivity implements View.OnClickListener {
	private static final int ZC_CHUNK = 18;
	private final packet pk = new packet();
	private final ColorFade fade = new ColorFade();
	private int mode, script, node;
	private byte[] zcSent;
	private TextView name;
	private LinearLayout scripts, nodes;
	private ViewGroup visual;
	private VisualizerView vv;
	private Visualizer visualizer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ENABLE_BLE = true;
		ENABLE_BIND_SERVICE = true;
		if (DataPool.STATE_BLE_VERIFY)
			ConnectActivity_M3_16.mBtLeConn.setMacData(DataPool.BLE_VERIFY_NAME, DataPool.BLE_VERIFY_MAC);
		if (DataPool.GET_ZC_DATA)
			mainMode = 4;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colorpicker);
		name = (TextView) findViewById(R.id.cp_name);
		name.setText(mainMode == 4 ? R.string.cp_binding : R.string.state_wait_connect);
		findViewById(R.id.cp_controls).setVisibility(mainMode == 4 ? View.GONE : View.VISIBLE);
		scripts = (LinearLayout) findViewById(R.id.cp_scripts);
		nodes = (LinearLayout) findViewById(R.id.cp_nodes);
		visual = (ViewGroup) findViewById(R.id.cp_visual);
		for (int i = 0; i < 5; i++) {
			Button b = new Button(this);
			b.setText(String.valueOf(i + 1));
			b.setTag(i);
			b.setOnClickListener(this);
			scripts.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
		}
		for (int i = 0; i < 8; i++) {
			View v = new View(this);
			v.setTag(10 + i);
			v.setOnClickListener(this);
			nodes.addView(v, new LinearLayout.LayoutParams(0, -1, 1));
		}
		for (int id : new int[] { R.id.cp_btn_wheel, R.id.cp_btn_script, R.id.cp_btn_music, R.id.cp_time })
			findViewById(id).setOnClickListener(this);
		((ColorPicker) findViewById(R.id.cp_wheel)).setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				if (mode == 1) {
					fade.keepNodeColor(script, node, color);
					showNodes();
					return;
				}
				setMode(0);
				otColorSet = new byte[] { (byte) (color >> 16), (byte) (color >> 8), (byte) color };
				bufPre[0] = 3;
				mainMode = 0;
			}
		});
		setMode(OneTouchActivity.OT_to_SCRIPT ? 1 : 0);
		OneTouchActivity.OT_to_SCRIPT = false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cp_time) {
			TimePickerFragment tpf = new TimePickerFragment();
			Bundle arg = new Bundle();
			arg.putInt("RID", id);
			tpf.setArguments(arg);
			tpf.show(getFragmentManager(), "tpf");
		} else if (id == R.id.cp_btn_wheel || id == R.id.cp_btn_script || id == R.id.cp_btn_music) {
			setMode(id == R.id.cp_btn_wheel ? 0 : id == R.id.cp_btn_script ? 1 : 2);
		} else if ((Integer) v.getTag() < 10) { // a script: play it from its first node
			script = (Integer) v.getTag();
			fade.setScriptIdx(script);
			fade.reset();
			showNodes();
		} else { // a node of the script: the wheel edits it
			node = (Integer) v.getTag() - 10;
			showNodes();
		}
	}

	private void setMode(int m) {
		mode = m;
		scripts.setVisibility(m == 1 ? View.VISIBLE : View.GONE);
		nodes.setVisibility(m == 1 ? View.VISIBLE : View.GONE);
		visual.setVisibility(m == 2 ? View.VISIBLE : View.GONE);
		if (m == 1)
			showNodes();
		if (m == 2 && visualizer == null) {
			if (vv == null)
				visual.addView(vv = new VisualizerView(this));
			visualizer = new Visualizer(0);
			vv.setVisualizer(visualizer);
			visualizer.setEnabled(true);
		} else if (m != 2 && visualizer != null) {
			vv.setVisualizer(null);
			visualizer = null;
		}
	}

	/** The script's nodes in their colours; the node the wheel edits is opaque. */
	private void showNodes() {
		for (int i = 0; i < 8; i++)
			nodes.getChildAt(i).setBackgroundColor(fade.getRGB(script, i) | (i == node ? 0xFF000000 : 0));
	}

	@Override
	protected void onTick() {
		if (mode == 1)
			otColorSet = fade.nextColor(ConnectActivity_M3_16.MyInteravl).clone();
		else if (mode == 2)
			otColorSet = new byte[] { VisualizerView.LED_R, VisualizerView.LED_G, VisualizerView.LED_B };
		if (mode != 0) {
			bufPre[0] = 3;
			mainMode = 0;
		} else if (mainMode == 4 && bleReady)
			bindStep();
	}

	/**
	 * mainMode_Step_Send is the chunk; mainMode_Step_Read is 0 to write it, 1 to ask it back, 2 to
	 * wait for it. Past the last chunk the equal bytes of case 4 commit the zone code.
	 */
	private void bindStep() {
		int n = mainMode_Step_Send;
		if (mainMode_Step_Read == 0 && n * ZC_CHUNK < DataPool.MSG_5_ZCODE.length) {
			pk.setZcPackage(DataPool.MSG_5_ZCODE, n * ZC_CHUNK);
			zcSent = pk.iproData(4, new byte[] { (byte) n, (byte) (n + 1) }).clone();
			if (writeFrame(zcSent))
				mainMode_Step_Read = 1;
		} else if (mainMode_Step_Read == 0) {
			if (writeFrame(pk.iproData(4, new byte[] { 1, 1 }))) {
				mainMode = 999;
				DataPool.GET_ZC_DATA = false;
				ConcertInfo.Show_Complete = true;
				startActivity(new Intent(this, ConcertInfo.class).putExtra("concertid", ConcertList.concertid));
				finish();
			}
		} else if (mainMode_Step_Read == 1 && writeFrame(pk.iproData(5, new byte[] { (byte) n })))
			mainMode_Step_Read = 2;
	}

	public void TPF_setTime(int hour, int minute) {
		if (hour < 0) {
			pk.setAlarmOn(0, false);
			writeFrame(pk.iproData(12, null));
		} else
			writeFrame(pk.iproData(10, new byte[] { 0, (byte) hour, (byte) minute, (byte) 0xFF }));
	}

	@Override
	protected void BleStateNotify(int state, byte[] value) {
		if (state == 1 && mainMode != 4)
			name.setText(ConnectActivity_M3_16.mBtLeConn.getName());
		else if (state == 2 || state == 3)
			name.setText(R.string.state_connect_fail_retry);
		else if (state == 4 && mainMode == 4 && mainMode_Step_Read == 2) {
			// the stick answers the read with the chunk it holds: the next chunk, or this one again
			if (Arrays.equals(Arrays.copyOfRange(value, 2, 20), Arrays.copyOfRange(zcSent, 2, 20)))
				mainMode_Step_Send++;
			mainMode_Step_Read = 0;
		}
	}

	@Override
	protected void onDestroy() {
		setMode(0);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		DataPool.GET_ZC_DATA = false;
		DataPool.STATE_BLE_VERIFY = false;
		LoginActivity.DEF_PAGE = 1;
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
