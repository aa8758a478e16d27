package com.milanor.tcp;

import java.util.Arrays;

/**
 * Holds the field values sent for each message id and the values decoded from replies. Static
 * fields are shared by every instance, so the data index and zone code outlive a new pool.
 */
public class DataPool {
    // Strings are sent in fixed 128 byte fields without a length prefix.
    public static final int     MSGID_CHECK_STICK_ID = 0;      // only one parameter, String
    public static final int     MSGID_CHECK_STICK_ID_RE = 1;   // MAC
    public static final int     MSGID_WIFI_MAC_LOGIN = 2;      // MAC, String*3
    public static final int     MSGID_RETURN_DATAIDX = 3;      // int
    public static final int     MSGID_UPDATE_STICK_ID = 4;     // int, MAC
    public static final int     MSGID_UPDATE_STICK_ID_RE = 5;  // int
    public static final int     MSGID_UPDATE_CONCERT_INFO = 6; // MAC, String*2
    /**
     * The string is hex text, two characters per zone code byte, and the length is its character
     * count.
     */
    public static final int     MSGID_UPDATE_CONCERT_INFO_RE = 7;  // length, String
    public static final int     MSGID_UPDATE_USER_INFO = 8;        // int, String*2, int*2, String, int
    public static final int     MSGID_UPDATE_USER_INFO_RE = 9;     // int
    public static final int     MSGID_QR_GET_ZC = 10;              // String
    public static final int     MSGID_SEAT_GET_ZC = 11;            // int, String
    /**
     * One reply read takes at most 1024 bytes. The largest outgoing package, UPDATE_USER_INFO, is
     * 410 bytes.
     */
    public byte [] bufferin = new byte[1024];
    public byte [] bufferout = new byte[1024];

    // tcpTool variable
    // for MSGID_CHECK_STICK_ID_RE
    public byte [] MSG_THIS_STICKMAC = new byte[6];
    // for MSGID_WIFI_MAC_LOGIN
    public byte [] MSG_MY_WIFIMAC = new byte[6];
    // for MSGID_CHECK_STICK_ID
    public String MSG_0_SN="";
    // for MSGID_CHECK_STICK_ID_RE
    public String MSG_1_result="";
    // for MSGID_WIFI_MAC_LOGIN
    public String MSG_2_PLATFORM = "";
    public String MSG_2_BRAND = "";
    public String MSG_2_FWVER = "";
    // for global variable like 'flag'
    static public int    MSG_THIS_DATAIDX = -1;
    // for MSGID_UPDATE_STICK_ID_RE
    public int    MSG_4_RE = 0;
    // for MSGID_UPDATE_CONCERT_INFO_RE
    static public byte [] MSG_5_ZCODE;
    // for MSGID_UPDATE_CONCERT_INFO
    public String MSG_5_CONCERT="";
    public String MSG_5_SEAT="";

    // for MSGID_UPDATE_USER_INFO
    public String MSG_6_NICKNAME="";
    public String MSG_6_MAIL="";
    public int MSG_6_SEX=0;
    public int MSG_6_AGE=0;
    public String MSG_6_LOCATION="";
    public int MSG_6_VIP=0;
    // for MSGID_UPDATE_USER_INFO_RE
    public int    MSG_6_RE = 0;

    // for MSGID_QR_GET_ZC
    public String MSG_A_QRCODE = "";
    // for MSGID_SEAT_GET_ZC
    public int    MSG_B_CONCERT_ID = 0;
    public String MSG_B_SEAT="";


    // for BLE verification
    static public String BLE_VERIFY_NAME="";
    static public String BLE_VERIFY_MAC="";
    static public boolean STATE_BLE_VERIFY = false;

    public static boolean STATE_MV_SYNC = false;

    static public boolean GET_ZC_DATA = false;

    static public boolean UNLOCK_CYNEREX = false;
    static public boolean STATE_PHANTOM_SET_ZC = false;


    // for SingerList
    static public int STATE_SingerList_page = 0;
    // for ConcertList
    static public int STATE_ConcertList_singer_idx = 0;
    static public String STATE_ConcertList_str_title = "";
    // for ConcertInfo
    static public int STATE_ConcertInfo_singer_idx = 0;
    static public int STATE_ConcertInfo_concert_idx = 0;
    static public String STATE_ConcertInfo_str_title = "";
    // for ConnectActivity_M3_16 keyin seat
    static public String STATE_ConnectActivity_M3_16_seatnumFromKeyin = "";
    static public int STATE_ConnectActivity_M3_16_concert_id = -1;
    
    // for Camera_for_qr
    public static final int STATE_QR_ADD = 0;
    public static final int STATE_QR_STICK_ZC = 1;
    public static final int STATE_QR_STICK_MV = 2;
    public static final int STATE_QR_SEAT = 3;
    /**
     * Holds one of the STATE_QR_ values above and starts at STATE_QR_ADD.
     */
    static public int STATE_CAMERA_FOR_QR = 0;

    /**
     * Resets only the fields that a message of this id sends. Other ids, including UPDATE_STICK_ID
     * and UPDATE_USER_INFO, reset nothing, and the stick MAC and the data index are never touched
     * here.
     */
    public void clean(int msgid) {
        if (msgid == MSGID_CHECK_STICK_ID) {
            MSG_0_SN="";
        }
        else if (msgid == MSGID_WIFI_MAC_LOGIN) {
            // A cleared MAC goes out as six zero bytes.
            Arrays.fill(MSG_MY_WIFIMAC, (byte) 0);
            MSG_2_PLATFORM="";
            MSG_2_BRAND="";
            MSG_2_FWVER="";
        }
        else if (msgid == MSGID_UPDATE_CONCERT_INFO) {
            MSG_5_CONCERT="";
            MSG_5_SEAT="";
        }
        else if (msgid == MSGID_QR_GET_ZC) {
            MSG_A_QRCODE = "";
        }
        else if (msgid == MSGID_SEAT_GET_ZC) {
            MSG_B_CONCERT_ID = 0;
            MSG_B_SEAT = "";
        }
    }
}
