/*
 * Builds the 20-byte commands for RGB zones, zone codes, alarms and modes. Setter methods stage
 * data into template arrays held as fields. iproData later picks a template by mode index, patches
 * header bytes and copies it into buf_cmd. buf_cmd is one shared array returned by most modes, so
 * each call overwrites what the previous caller received, and several templates keep bytes from
 * earlier calls. Staging calls therefore have to come before the iproData call that uses them.
 */
package com.milanor.tc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

public class packet {

	//zc 
	private final byte SET_ZC_SN_MAX = 26;
	private byte[] test_zcpkg_sent = { (byte) 0xAA, (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x02,
			(byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0x02, (byte) 0x04, (byte) 0x01, (byte) 0x02,
			(byte) 0x05, (byte) 0x01, (byte) 0x02, (byte) 0x06, (byte) 0x01, (byte) 0x02, };

	private byte[] test_zcpkg_write = { (byte) 0xAA, (byte) 0x1F,
	 (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
	 (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
	 (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
	};

	private byte[] test_zcpkg_read_0 = { (byte) 0xAA, (byte) 0x20, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, };

	// rgb /////////////////////////////////
	private byte[] rgbpkg_sent = { (byte) 0xAA, (byte) 0xA2, 0x00, 0x00, 0x06, (byte) 0xFF, 0x00, 0x00, (byte) 0x83,
			(byte) 0xFF, 0x00, (byte) 0xAA, 0x00, (byte) 0x83, (byte) 0xFF, 0x00, 0x00, (byte) 0xFF, (byte) 0x83,
			(byte) 0xFF, };
	private byte[] rgbpkg_sent2 = { (byte) 0xAA, (byte) 0xA2, 0x01, 0x01, 0x00, (byte) 0xFF, 0x00, (byte) 0x83,
			(byte) 0xFF, (byte) 0xFF, 0x00, 0x00, (byte) 0x83, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0x83,
			(byte) 0xFF, 0x00, };

	/**
	 * Shared by every instance: mode 6 reads a 16-byte slice per zone, so zones 0 to 15 fit in its
	 * 256 bytes.
	 */
	public static byte[] rgbpkg_256 = new byte[256];

	public final int RGBMT = 5;
	private byte[] rgbpkg_play =
			{ (byte) 0xAA, (byte) 0xA2, (byte) 0xA1, (byte) 0xA1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };

	private byte[] rgbpkg_w = { (byte) 0xAA, (byte) 0xA2, (byte) 0x1F, (byte) 0x1F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };

	private byte[] rgbpkg_r = { (byte) 0xAA, (byte) 0xA3, (byte) 0x00, (byte) 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };
	
	//zc //////////////////////////////////
	private byte[] zone_code_buf = { 0x11, 0x01, 0x02, 0x12, 0x02, 0x02, 0x13, 0x03, 0x02, 0x14, 0x04, 0x02, 0x15,
			0x05, 0x02, 0x16, 0x06, 0x02, };

	// alarm //////////////
	// bytes 4-7: seconds, bytes 8-12: action
	private byte[] alarm_set_get_time = { (byte) 0xAA, (byte) 0xC0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x60,
			(byte) 0x13,
			(byte) 0x03,
			(byte) 0x02,
			(byte) 0x14,
			(byte) 0x04,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, };

	/**
	 * Byte 2 holds one on/off bit per alarm, changed by setAlarmOn and copied out by mode 12.
	 */
	public byte[] alarm_on_off = { (byte) 0xAA, (byte) 0xC2, (byte) 0x00, (byte) 0xFE, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, };

	// stay at blending mode when change to blending mode from others 一直停在blending mode
	private byte[] rgbpkg_stay_ble = { (byte) 0xAA, (byte) 0xA2, (byte) 0x21, (byte) 0x21, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };

	////////////////////////////////////////////
	private final boolean VER_BC1 = true;
	private final String cmd = "aaa10000ff000011111111111111111111111111";
	private final String cmd_sub_2 = "8001";
	private final String cmd_sub_3 = "ff02";

	private final String cmd_sub_bc1_2 = "8080";
	private final String cmd_sub_bc1_3 = "ff88";

	/**
	 * Output buffer returned by iproData; every caller gets this same array.
	 */
	private byte[] buf_cmd = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private byte[] buf_color = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private byte[] buf_color_sub_1 = { 0, 0 };
	private byte[] buf_color_sub_2 = { 0, 0 };
	private byte[] buf_color_sub_3 = { 0, 0 };

	/**
	 * Offset where modes 0 to 2 place the three color bytes.
	 */
	private int colorStartIdx;

	// ///constructor///////////
	public packet() {
		colorStartIdx = 4;

		init();
	}

	private void init() {
		// Each pair of hex digits becomes one byte, so the 40-character cmd fills all 20 bytes of
		// buf_color and the 4-character strings fill the two-byte sub arrays.
		StrToHexArray(cmd, buf_color);
		StrToHexArray(cmd_sub_bc1_2, buf_color_sub_2);
		StrToHexArray(cmd_sub_bc1_3, buf_color_sub_3);
	}
	
	///rgb/////////////////////////
	public void setRgbPackage(byte[] data) {

		// Needs at least 30 data bytes: the first 15 go into rgbpkg_sent in three 5-byte groups
		// starting at offset 5, e.g. data[5..9] lands at rgbpkg_sent[10..14].
		System.arraycopy(data, 0, rgbpkg_sent, 4 + 1, 5);
		System.arraycopy(data, 5, rgbpkg_sent, 9 + 1, 5);
		System.arraycopy(data, 10, rgbpkg_sent, 14 + 1, 5);

		// The next 15 go into rgbpkg_sent2 starting at offset 4.
		System.arraycopy(data, 15, rgbpkg_sent2, 4, 5);
		System.arraycopy(data, 20, rgbpkg_sent2, 9, 5);
		System.arraycopy(data, 25, rgbpkg_sent2, 14, 5);

	}

	public void setZcPackage(byte[] data, int index) {
		int MAX_LENGTH = zone_code_buf.length;

		// An index past the end leaves the previous zone codes in place.
		if (index >= data.length)
			return;

		// Bytes not covered by data stay 0xFF; with 30 data bytes and index 20, cp_len is 10 and
		// bytes 10 to 17 keep 0xFF.
		Arrays.fill(zone_code_buf, (byte) 0xFF);

		int cp_len = (index + MAX_LENGTH <= data.length) ? MAX_LENGTH : data.length - index;

		System.arraycopy(data, index, zone_code_buf, 0, cp_len);

		StringBuilder sb = new StringBuilder(zone_code_buf.length);
		for (byte byteChar : zone_code_buf)
			sb.append(String.format("%02X ", byteChar));

		Log.d("zone_code_buf", "" + sb.toString());


	}

	// returns the 20-byte command for the given mode
	public byte[] iproData(int index, byte[] data) {

		// Modes 5 and 8 return a template array itself, and mode 666 only patches bytes 0 to 4, so
		// bytes 5 to 19 keep whatever the previous call left in buf_cmd; unlisted indices return
		// buf_cmd unchanged.
		switch (index) {
		case 0:
			// Modes 0 to 2 differ only in the two-byte sub command written to bytes 2 and 3; data
			// supplies three color bytes at offsets 4 to 6, and the rest of buf_color keeps its
			// parsed pattern.
			System.arraycopy(buf_color_sub_1, 0, buf_color, 2, 2);
			System.arraycopy(data, 0, buf_color, colorStartIdx, 3);
			System.arraycopy(buf_color, 0, buf_cmd, 0, 20);
			break;

		case 1:
			System.arraycopy(buf_color_sub_2, 0, buf_color, 2, 2);
			System.arraycopy(data, 0, buf_color, colorStartIdx, 3);
			System.arraycopy(buf_color, 0, buf_cmd, 0, 20);

			break;

		case 2:
			System.arraycopy(buf_color_sub_3, 0, buf_color, 2, 2);
			System.arraycopy(data, 0, buf_color, colorStartIdx, 3);
			System.arraycopy(buf_color, 0, buf_cmd, 0, 20);

			break;
		case 3:
			// data is copied as is and must hold at least 20 bytes.
			System.arraycopy(data, 0, buf_cmd, 0, 20);
			
			break;

		case 4:
			// Equal first two bytes select the write template; otherwise byte 1 takes data[0] and
			// bytes 2 to 19 come from the zone codes staged by setZcPackage.
			if (data[0] == data[1]) {
				System.arraycopy(test_zcpkg_write, 0, buf_cmd, 0, 20);
				Log.d("sasasas", "data[0] == data[1]");
				break;
			}

			test_zcpkg_sent[1] = data[0];
			System.arraycopy(zone_code_buf, 0, test_zcpkg_sent, 2, 18);
			System.arraycopy(test_zcpkg_sent, 0, buf_cmd, 0, 20);

			StringBuilder sb = new StringBuilder(test_zcpkg_sent.length);
			for (byte byteChar : test_zcpkg_sent)
				sb.append(String.format("%02X ", byteChar));

			Log.d("test_zcpkg_sent", "" + sb.toString());
			break;

		case 5:
			Log.d("zcpkg_read_0", "" + (int) test_zcpkg_read_0[1]);
			// The read request's byte 1 becomes data[0] plus 32, e.g. 1 gives 0x21; the template
			// itself is returned, not buf_cmd.
			test_zcpkg_read_0[1] = (byte) (data[0] + 32);
			Log.d("zcpkg_read_1", "" + (int) test_zcpkg_read_0[1]);
			return test_zcpkg_read_0;

		case 666:
			buf_cmd[0] = (byte) 0xAA;
			buf_cmd[1] = (byte) 0xA2;
			buf_cmd[2] = (byte) 0xB1;
			buf_cmd[3] = (byte) 0xB1;
			buf_cmd[4] = data[0];

			break;

		case 6:

			// Equal bytes select rgbpkg_w. Otherwise the header is rebuilt with the zone in bytes
			// 2 and 3, and bytes 4 to 19 come from rgbpkg_256 at zone times 16, e.g. zone 2 reads
			// bytes 32 to 47; a zone above 15 or below 0 throws.
			if (data[0] == data[1]) {
				System.arraycopy(rgbpkg_w, 0, buf_cmd, 0, 20);
				break;
			}

			if (data[0] == 0) // zone0
				System.arraycopy(rgbpkg_sent, 0, buf_cmd, 0, 20);
			else if (data[0] == 1) {// zone1
				System.arraycopy(rgbpkg_sent2, 0, buf_cmd, 0, 20);
			}

			buf_cmd[0] = (byte) 0xAA;
			buf_cmd[1] = (byte) 0xA2;
			buf_cmd[2] = data[0];
			buf_cmd[3] = data[0];

			System.arraycopy(rgbpkg_256, data[0] * 16, buf_cmd, 4, 16);

			break;

		case 7:

			// The zone number goes into both bytes 2 and 3 of the read request.
			rgbpkg_r[2] = data[0];
			rgbpkg_r[3] = data[0];
			System.arraycopy(rgbpkg_r, 0, buf_cmd, 0, 20);
			break;

		case 8: // for play mode
			return rgbpkg_play;

		case 9:

			// Zone bytes are zeroed and bytes 4 to 7 get the current time from getSecIn4bytes(-1,
			// -1); bytes 8 to 19 keep their previous contents, since the template is shared with
			// modes 10 and 11.
			alarm_set_get_time[1] = (byte) 0xC0;
			alarm_set_get_time[2] = 0;
			alarm_set_get_time[3] = 0;

			System.arraycopy(getSecIn4bytes(-1, -1), 0, alarm_set_get_time, 4, 4);
			System.arraycopy(alarm_set_get_time, 0, buf_cmd, 0, 20);
			Log.i("aaxaxa", "" + byteArrayToStr(buf_cmd));
			break;

		case 10:

			alarm_set_get_time[1] = (byte) 0xC0;
			// data holds zone, hour, minute and a color code; bytes 8 and 9 are cleared before the
			// code is applied.
			alarm_set_get_time[2] = data[0];
			alarm_set_get_time[3] = data[0];

			System.arraycopy(getSecIn4bytes(data[1], data[2]), 0, alarm_set_get_time, 4, 4);

			alarm_set_get_time[8] = 0;
			alarm_set_get_time[9] = 0;

			// Codes 0xFF and 0 to 4 set bytes 10 to 12 to a color; code 5 sets bytes 8 and 9 and
			// leaves 10 to 12 as before, as does any other code.
			switch (data[3]) {

			case (byte) 0xFF: // off
				alarm_set_get_time[10] = (byte) 0x00;
				alarm_set_get_time[11] = (byte) 0x00;
				alarm_set_get_time[12] = (byte) 0x00;
				break;
			case (byte) 0x00: // white
				alarm_set_get_time[10] = (byte) 0xFF;
				alarm_set_get_time[11] = (byte) 0xFF;
				alarm_set_get_time[12] = (byte) 0xFF;
				break;
			case (byte) 0x01: // red
				alarm_set_get_time[10] = (byte) 0xFF;
				alarm_set_get_time[11] = (byte) 0x00;
				alarm_set_get_time[12] = (byte) 0x00;
				break;
			case (byte) 0x02: // yellow
				alarm_set_get_time[10] = (byte) 0xFF;
				alarm_set_get_time[11] = (byte) 0xFF;
				alarm_set_get_time[12] = (byte) 0x00;
				break;
			case (byte) 0x03: // blue
				alarm_set_get_time[10] = (byte) 0x00;
				alarm_set_get_time[11] = (byte) 0x00;
				alarm_set_get_time[12] = (byte) 0xFF;
				break;
			case (byte) 0x04: // orange
				alarm_set_get_time[10] = (byte) 0xFF;
				alarm_set_get_time[11] = (byte) 0x77;
				alarm_set_get_time[12] = (byte) 0x00;
				break;
			case (byte) 0x05:
				alarm_set_get_time[8] = (byte) 0xA5;
				alarm_set_get_time[9] = (byte) 0x00;
				break;
			}

			System.arraycopy(alarm_set_get_time, 0, buf_cmd, 0, 20);

			break;

		case 11:

			// Only the command byte changes, so the zone and time used are those of the last mode
			// 9 or 10 call; either of those calls sets it back to 0xC0.
			alarm_set_get_time[1] = (byte) 0xC1; // del
			
			System.arraycopy(alarm_set_get_time, 0, buf_cmd, 0, 20);
			break;

		case 12: // set on/off

			// Copies the bit mask built by setAlarmOn.
			System.arraycopy(alarm_on_off, 0, buf_cmd, 0, 20);
			
			Log.e("set alarm on/off", "" + byteArrayToStr(buf_cmd));

			break;

		case 14: // stay at blending mode

			System.arraycopy(rgbpkg_stay_ble, 0, buf_cmd, 0, 20);
			break;

		default:
			break;
		}

		return buf_cmd;

	}

	private void StrToHexArray(String s_arr, byte[] hex_arr) {
		for (int i = 0; i < s_arr.length(); i = i + 2) {

			// Length must be even and hex_arr at least half as long; e.g. "ff88" gives 0xFF, 0x88,
			// since parsing yields 255 and the cast keeps the low byte.
			hex_arr[i / 2] = (byte) Integer.parseInt(s_arr.substring(i, i + 2), 16);
		}

	}

	public String byteArrayToStr(byte[] ra) {

		// Each byte becomes two uppercase hex digits and a space, e.g. {0xAA, 0x01} gives "AA 01
		// ".
		StringBuilder sb = new StringBuilder(ra.length);
		for (byte byteChar : ra)
			sb.append(String.format("%02X ", byteChar));

		return sb.toString();
	}

	// //////////////////////////////////////////////

	public void setAlarmOn(int index, boolean set) {

		// index picks the bit in byte 2, so only 0 to 7 reach a real bit; e.g. setAlarmOn(3, true)
		// on 0x00 yields 0x08.
		setBitValue(alarm_on_off, 2, index, (set));

	}

	public boolean IsAlarmOn(int index) {

		// Reads the same bit that setAlarmOn writes.
		return bitIsOn(alarm_on_off[2], index);

	}

	private byte[] getSecIn4bytes(int hr, int min) {

		Calendar calendar = Calendar.getInstance();

		// seconds counted from the device's epoch offset
		int cur_time = (int) (calendar.getTimeInMillis() / 1000) - 946656000;
		int alarm_time = cur_time;
		int ONE_DAY_SEC = 3600 * 24;

		// A negative hour or minute returns the current time instead of an alarm time.
		if (hr >= 0 && min >= 0) { // get sec

			int t_hr = calendar.get(Calendar.HOUR_OF_DAY);
			int t_min = calendar.get(Calendar.MINUTE);
			int t_sec = calendar.get(Calendar.SECOND);

			// Moving the calendar to hr:min:00 of the same day gives the alarm instant; the saved
			// fields are then put back.
			calendar.set(Calendar.HOUR_OF_DAY, hr);
			calendar.set(Calendar.MINUTE, min);
			calendar.set(Calendar.SECOND, 0);

			// E.g. at 22:00 an alarm for 07:30 is earlier today, so one day of seconds (86400) is
			// added below.
			alarm_time = (int) (calendar.getTimeInMillis() / 1000) - 946656000;

			calendar.set(Calendar.HOUR_OF_DAY, t_hr);
			calendar.set(Calendar.MINUTE, t_min);
			calendar.set(Calendar.SECOND, t_sec);

			// a time already passed today moves to tomorrow
			if (alarm_time < cur_time)
				alarm_time = alarm_time + ONE_DAY_SEC;

		} else {
			Log.i("getSecIn4bytes", "real time: " + hr + ", " + min);
		}

		// ByteBuffer writes big-endian, so the highest byte comes first.
		return ByteBuffer.allocate(4).putInt(alarm_time).array();

	}

	private void setBitValue(byte[] array, int byteIndex, int bitIndex, boolean bitValue) {
		// Sets or clears one bit with OR or AND NOT, leaving the other bits of that byte intact.
		array[byteIndex] = (byte) (bitValue ? (array[byteIndex] | (1 << bitIndex)) : (array[byteIndex] & ~(1 << bitIndex)) );

	}

	private boolean bitIsOn(byte byteValue, int bitIndex) {
		return (byteValue & (1 << bitIndex)) != 0;

	}

}
