/*
 * Holds the seating data for one concert id and turns nine-digit ticket numbers into readable seat
 * text. init loads a zone list file from app storage through readINI, reads the state flag and the
 * zone, row and seat counts, then fills KeyinOption with parallel arrays of zone labels and
 * three-digit zone codes. getChuPiHauByNum9 checks a fixed list of special seats first and then
 * falls back to those zone arrays, so init must succeed before it is called. The lookups by QR
 * code and by ticket number read a second file, and each one reassigns the shared ini field.
 */
package com.tellelin;

import android.content.Context;

import com.milanor.tc2.R;

import java.io.File;


public class CynerexRes {
	private Context context;
	private final String STR_ON = "on";
	public boolean STATE_CONCERT_DATA_ON = false;

	public int PARAM_ZONE_COUNT = 0;
	public int PARAM_LINE_COUNT = 0;
	public int PARAM_SEAT_COUNT = 0;
	
	private readINI ini;
	
	public CynerexRes(Context ctx) {
		this.context = ctx;
	}

	public final String FILE_TRUECOLOR_ID_MJ1161223 = "mj1161223";
	public final String FILE_TRUECOLOR_TITLE = "\n頑童\n \n12/23 台中圓滿劇場\n";
	public final String FILE_TRUECOLOR_ZONE_LIST = "appfiles-zone_tc_mj_116_1223_ini";
	public final String FILE_TRUECOLOR_QRDB = "appfiles-QRDB_tc_mj116_1223_ini";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_01 = "appfiles-01_mp3";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_02 = "appfiles-02_mp3";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_03 = "appfiles-03_mp3";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_04 = "appfiles-04_mp3";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_05 = "appfiles-05_mp3";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_06 = "appfiles-06_mp3";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_07 = "appfiles-07_mp3";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_08 = "appfiles-08_mp3";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_01_ZH_TW = "01 頑童MJ116 - 幹大事 Big Thing";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_02_ZH_TW = "02 頑童MJ116 - SOUTH SIDE 二手車";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_03_ZH_TW = "03 兄弟本色 G.U.T.S -FLY OUT";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_04_ZH_TW = "04 頑童MJ116 - Just Believe";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_05_ZH_TW = "05 頑童MJ116 - 2030";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_06_ZH_TW = "06 頑童MJ116 - 辣台妹 Hot Chick_MFiT";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_07_ZH_TW = "07 頑童MJ116 - 走跳 Jump Around";
	public final String FILE_TRUECOLOR_AUDIO_MJ116_08_ZH_TW = "08 頑童MJ116  ESO - 地痞_Mastered";
	
	/**
	 * Parallel arrays: zone_str[i] is the label shown for the zone whose three-digit code is
	 * zone_num[i].
	 */
	public class KeyinOption {
		public String[] zone_str;
		public String[] zone_num;

		KeyinOption() {}
	}
	public KeyinOption kio;

	// Special seats: nine-digit ticket number followed by its description
	private String[] mj116_1223_sp_seat = {
			"004023135", "C1區身心障礙席,23排A1號",
			"004023136", "C1區身心障礙席,23排A2號",
			"004023137", "C1區身心障礙席,23排A3號",
			"004023138", "C1區身心障礙席,23排A4號",
			"004023139", "C1區身心障礙席,23排A5號",
			"004023140", "C1區身心障礙席,23排A6號",
			"004023141", "C1區身心障礙席,23排A7號",
			"004023142", "C1區身心障礙席,23排A8號",
			"004023143", "C1區身心障礙席,23排A9號",
			"004023144", "C1區身心障礙席,23排A10號",
			"005038185", "C2區身心障礙席,38排A1號",
			"005038184", "C2區身心障礙席,38排A2號",
			"005038187", "C2區身心障礙席,38排A3號",
			"005038186", "C2區身心障礙席,38排A4號",
			"005038189", "C2區身心障礙席,38排A5號",
			"005038188", "C2區身心障礙席,38排A6號",
			"005038191", "C2區身心障礙席,38排A7號",
			"005038190", "C2區身心障礙席,38排A8號",
			"005038193", "C2區身心障礙席,38排A9號",
			"005038192", "C2區身心障礙席,38排A10號"
	};
	
	/**
	 * Only the one known id loads anything. Any other id, or null, returns false and leaves the
	 * counts at zero and kio null.
	 */
	public boolean init(String id) {
		if(id != null) {
			if(id.equals(FILE_TRUECOLOR_ID_MJ1161223)) {
				load_mj1161223();
				return true;
			}
		}
		return false;
	}

	private void load_mj1161223() {
		File check_file = new File(context.getFilesDir(), FILE_TRUECOLOR_ZONE_LIST);
		ini = new readINI(check_file.getPath());
	    ini.load();
	    
		STATE_CONCERT_DATA_ON = STR_ON.equals(ini.get("state")) ? true : false;
	    // parseInt throws NumberFormatException when a count is missing or is not a decimal
	    // integer, so init then throws instead of returning.
	    PARAM_ZONE_COUNT = Integer.parseInt(ini.get("all"));
	    PARAM_LINE_COUNT = Integer.parseInt(ini.get("line"));
	    PARAM_SEAT_COUNT = Integer.parseInt(ini.get("num"));

	    // loadKeyinList reads the ini field, so it must run while ini still holds the zone list
	    // and before either lookup method replaces it.
	    kio = new KeyinOption();
	    kio = loadKeyinList(kio);
	}

	/**
	 * Loads the QR database afresh on every call and returns whatever readINI holds under the QR
	 * text as its key.
	 */
	public String get001001001ByTicketQR(String qr) {
	    File check_file = new File(context.getFilesDir(), FILE_TRUECOLOR_QRDB);
	    ini = new readINI(check_file.getPath());
	    ini.load();
		return ini.get(qr);
	}

	// num9: three digits zone, three digits row, three digits seat
	public String getChuPiHauByNum9(String num9) {
		if(num9.length() != 9) {
			return null;
		}

		// Worked example: "002010015" gives zone code "002", row 10 and seat 15, because parseInt
		// drops the leading zeros.
		String zone_num = num9.substring(0, 3);

		// The special list holds key and label pairs, so the scan steps by two and returns the
		// label right after a matching key.
		int mpos = 0;
		while(mpos < mj116_1223_sp_seat.length) {
			if(num9.equals(mj116_1223_sp_seat[mpos])) {
				return mj116_1223_sp_seat[mpos+1];
			}
			mpos += 2;
		}

		// Zones are matched by position, so the row-less indexes 0, 6 and 7 depend on the order of
		// entries in the zone list file.
		for(mpos=0; mpos<kio.zone_num.length; mpos++) {
			if(zone_num.equals(kio.zone_num[mpos])) {
				String tmp_str = "" + kio.zone_str[mpos];
				// These zones have no row numbers
				if(mpos==0 || mpos==6 || mpos==7 ) {
					tmp_str += ", ";
					tmp_str += this.context.getResources().getString(R.string.tc_ticket_pt_di);
					tmp_str += Integer.parseInt(num9.substring(6, 9));
					tmp_str += this.context.getResources().getString(R.string.tc_ticket_pt_hau);
				}
				else {
					tmp_str += ", ";
					tmp_str += this.context.getResources().getString(R.string.tc_ticket_pt_di);
					tmp_str += Integer.parseInt(num9.substring(3, 6));
					tmp_str += this.context.getResources().getString(R.string.tc_ticket_pt_pai);
					tmp_str += ", ";
					tmp_str += this.context.getResources().getString(R.string.tc_ticket_pt_di);
					tmp_str += Integer.parseInt(num9.substring(6, 9));
					tmp_str += this.context.getResources().getString(R.string.tc_ticket_pt_hau);
				}
				return tmp_str;
			}
		}

		// Null when the zone code matches no loaded zone.
		return null;
	}
	
	/**
	 * Reloads the QR database on every call and asks readINI whether it holds the number.
	 */
	public boolean IsNum9InList(String num9) {
		File check_file = new File(context.getFilesDir(), FILE_TRUECOLOR_QRDB);
	    ini = new readINI(check_file.getPath());
	    ini.load();
		return ini.IsDataExist(num9);
	}
	
	
	/**
	 * Reads keys "1a" and "1b" up to the zone count: with a count of 3, keys 1a to 3a fill
	 * zone_str and 1b to 3b fill zone_num. It returns the kio field, which is the same object as
	 * the argument when called from load_mj1161223.
	 */
	public KeyinOption loadKeyinList(KeyinOption kio) {
		kio.zone_str = new String[PARAM_ZONE_COUNT];
		kio.zone_num = new String[PARAM_ZONE_COUNT];
		
		try {
			for(int mpos=1; mpos<=PARAM_ZONE_COUNT; mpos++) {
				kio.zone_str[mpos-1] = ini.get(mpos+"a");
				kio.zone_num[mpos-1] = ini.get(mpos+"b");
			}
		}
		catch (Exception e) {
			e.toString();
		}
		
		return this.kio;
	}
}
