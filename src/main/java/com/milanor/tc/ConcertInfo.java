/*
 * Shows a concert information screen and sends the user either to manual ticket entry or to a scan
 * screen. onCreate reads the concert id from the launching intent into a static field and asks
 * CynerexRes to load it; only when init succeeds does it copy the concert-on state, and otherwise
 * both option buttons just show a toast. The option and dialog handlers write static flags on
 * LoginActivity, DataPool and this class, then start the next activity and finish this one.
 * onResume checks the public static Show_Complete flag to show a one-time completion dialog;
 * nothing in this class sets that flag to true.
 */
package com.milanor.tc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.milanor.tc2.R;
import com.milanor.tcp.DataPool;
import com.tellelin.CynerexRes;

public class ConcertInfo extends Activity {
    
    private Context context;
    private Handler mHandler;
    private SharedPreferences prefs;
    private Dialog dialog; 
    private Button btn_ok;
    private Button btn_cancel;
    
    private ImageView Xbtn;
    private ImageView btn_ok_tc1;
    private ImageView btn_ok_tc3;
    
    /**
     * Resource ids for the subtitle and the left and right button captions; initVar reads them by
     * index 0, 1 and 2.
     */
    private int[] str_btm = new int[] { R.string.tc_concertinfo_subtitle, R.string.tc_concertinfo_lstr, R.string.tc_concertinfo_rstr};
    private TextView tv_title;
    private TextView tv_msg;   
    
    private TextView viewTxt_info;
    private TextView viewTxt_p1;
    private TextView viewTxt_btn_l;
    private TextView viewTxt_btn_r;
    private TextView viewTxt_mainTitle;
    
    private ImageView poster;
    private ImageView imagebtn_l;
    private ImageView imagebtn_r;
    
    /**
     * Static, so the value outlives this instance: a later launch without the "concertid" extra
     * reuses the previous id, or null on first use.
     */
    public static String str_concertid;  //Extras name: "concertid"
    
    private CynerexRes lres;
    
    /**
     * Stays false unless lres.init succeeds; while it is false, both option buttons only show
     * "coming soon.".
     */
    private boolean concert_on=false;
    /**
     * onResume reads this flag and then clears it, so the completion dialog appears once each time
     * the flag is set.
     */
    public static boolean Show_Complete=false;
    
    /**
     * showDialog_ticket sets this to true for the barcode choice and to false for the QR choice.
     */
    public static boolean IS_BARCODE= false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_login_2_concertinfo_f);
        context = this;
        mHandler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        viewTxt_mainTitle =(TextView) findViewById(R.id.tc_head_text);
        Intent intent = getIntent();
        // Both extras are optional; a "msg" extra, when present, is shown as a long toast.
        if (null != intent) {
            if (intent.hasExtra("concertid"))
                str_concertid = intent.getStringExtra("concertid");
            if (intent.hasExtra("msg"))
                Toast.makeText(this, intent.getStringExtra("msg"), Toast.LENGTH_LONG).show();
        }
        
        lres = new CynerexRes(this);
        // When init returns false, the title is left as the layout defines it and concert_on keeps
        // its false default.
        if(lres.init(str_concertid))
        {
            viewTxt_mainTitle.setText("\n頑童\n "+"\n12/23 台中圓滿劇場"+"\n");
            concert_on=lres.STATE_CONCERT_DATA_ON;
        }
        
        poster = (ImageView) findViewById(R.id.concert_info_poster);
        poster.setBackgroundResource(R.drawable.tc_mj116_2);
        
        imagebtn_l = (ImageView) findViewById(R.id.concert_info_2option_l);
        imagebtn_r = (ImageView) findViewById(R.id.concert_info_2option_r);

        imagebtn_l.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Marks the ticket number as not coming from a QR scan and passes the concert id
                // on as an extra before replacing this screen.
                if(concert_on){
                    LoginActivity.IS_TICKET_NUM_FROM_QR=false;
                    Intent intent = new Intent(context, ConcertKeyin.class);
                    intent.putExtra("concertid", str_concertid);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(ConcertInfo.this,"coming soon.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        imagebtn_r.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Marks the ticket number as coming from a QR scan and copies the concert index
                // into DataPool. It then starts LoginActivity's shared scan intent, which gets no
                // concert id extra, so the next screen must rely on the static state set here.
                if(concert_on){
                    LoginActivity.TEST_QR_TYPE = 0;
                    LoginActivity.IS_TICKET_NUM_FROM_QR=true;
                    DataPool.STATE_ConnectActivity_M3_16_concert_id=DataPool.STATE_ConcertInfo_concert_idx;
                    DataPool.STATE_CAMERA_FOR_QR=DataPool.STATE_QR_SEAT;
                    
                    startActivity(LoginActivity.intent_scan);
                    finish();
                }else{
                    Toast.makeText(ConcertInfo.this,"coming soon.",Toast.LENGTH_SHORT).show();
                }
            }
        });

        initVar();
    }

    /**
     * Back does not simply pop this screen; it explicitly opens SingerList and then finishes.
     */
    @Override
    public void onBackPressed() { 
        startActivity(new Intent(context, SingerList.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initVar() {
        // Pixel size is 4.5% of the device width with integer division. For example, a width of
        // 1080 gives 48, so the info text becomes 38.4 px and the other three texts 57.6 px.
        int textSize = LogoActivity.device_width * 45 / 1000;
        viewTxt_info = (TextView) findViewById(R.id.concert_info_txt);
        viewTxt_info.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.8f);
        viewTxt_info.setGravity(Gravity.START);
        viewTxt_info.setTextColor(Color.BLACK);
        viewTxt_info.setText(R.string.tc_string_mj116_about);
        // Needed for any links in the about text to respond to taps.
        viewTxt_info.setMovementMethod(LinkMovementMethod.getInstance());
        
        viewTxt_p1 = (TextView) findViewById(R.id.concert_info_txt_setseat);
        viewTxt_p1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.2f);
        viewTxt_p1.setGravity(Gravity.CENTER_HORIZONTAL);
        viewTxt_p1.setTextColor(Color.WHITE);
        viewTxt_p1.setText(str_btm[0]);
        
        viewTxt_btn_l = (TextView) findViewById(R.id.concert_info_2option_txt_l);
        viewTxt_btn_l.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.2f);
        viewTxt_btn_l.setTextColor(Color.WHITE);
        viewTxt_btn_l.setText(str_btm[1]);
        
        viewTxt_btn_r = (TextView) findViewById(R.id.concert_info_2option_txt_r);
        viewTxt_btn_r.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.2f);
        viewTxt_btn_r.setTextColor(Color.WHITE);
        viewTxt_btn_r.setText(str_btm[2]);
        
    }
    
    /**
     * Builds a two-choice scan dialog. ok1 starts the ZXing CaptureActivity limited to CODE_39,
     * CODE_93 and CODE_128 barcodes, and ok3 limits it to QR_CODE. Both choices set the same
     * DataPool state and finish this activity.
     */
    private void showDialog_ticket() {
        dialog = new Dialog(context, R.style.CynerexDialog);
        dialog.setContentView(R.layout.dialog_ticket);
        dialog.show();   
        
        btn_ok_tc1 = (ImageView)dialog.findViewById(R.id.dialog_button_ok1);
        btn_ok_tc1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                IS_BARCODE=true;
                Intent intent = new Intent(context, CaptureActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
                // Width and height both use device_width, so the scan area is square.
                intent.putExtra("SCAN_WIDTH", LogoActivity.device_width);
                intent.putExtra("SCAN_HEIGHT", LogoActivity.device_width);
                intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128");
                
                DataPool.STATE_ConnectActivity_M3_16_concert_id=DataPool.STATE_ConcertInfo_concert_idx;
                DataPool.STATE_CAMERA_FOR_QR=DataPool.STATE_QR_SEAT;
                
                startActivity(intent);
                finish();
            }
        });
        btn_ok_tc3 = (ImageView)dialog.findViewById(R.id.dialog_button_ok3);
        btn_ok_tc3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                IS_BARCODE=false;
                Intent intent = new Intent(context, CaptureActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_WIDTH", LogoActivity.device_width);
                intent.putExtra("SCAN_HEIGHT", LogoActivity.device_width);
                intent.putExtra("SCAN_FORMATS", "QR_CODE");
                
                DataPool.STATE_ConnectActivity_M3_16_concert_id=DataPool.STATE_ConcertInfo_concert_idx;
                DataPool.STATE_CAMERA_FOR_QR=DataPool.STATE_QR_SEAT;
                
                startActivity(intent);
                finish();
            }
        });
    }    

    /**
     * tag[1] labels ok, tag[2] labels cancel and tag[3] is the title; tag[0] is not read here.
     * hide_btn[0], [1] and [2] hide the close image, ok and cancel in that order. Shorter arrays
     * throw ArrayIndexOutOfBoundsException.
     */
    private void showDialog(String[] tag, String msg,
            boolean[] hide_btn) {
        dialog = new Dialog(context, R.style.CynerexDialog); 
        dialog.setContentView(R.layout.dialog);
        dialog.show();
        
        Xbtn = (ImageView)  dialog.findViewById(R.id.dialog_title_image);
        Xbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        btn_ok = (Button)dialog.findViewById(R.id.dialog_button_ok);
        btn_ok.setText(tag[1]);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The ok button reuses the same shared scan intent as the right option button and
                // leaves this screen.
                startActivity(LoginActivity.intent_scan); 
                finish();
            }
        });
        
        btn_cancel = (Button)dialog.findViewById(R.id.dialog_button_cancel);
        btn_cancel.setText(tag[2]);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });         
        
        tv_title = (TextView) dialog.findViewById(R.id.dialog_title_txt);
        tv_title.setText(tag[3]);   
        tv_msg = (TextView) dialog.findViewById(R.id.dialog_txt);
        tv_msg.setText(msg);
        
        
        if (hide_btn[0]) {
            // INVISIBLE keeps the view's layout space, so the dialog layout does not shift when
            // buttons are hidden.
            Xbtn.setBackgroundResource(R.drawable.invisible);
            Xbtn.setVisibility(View.INVISIBLE);
        } else {
            Xbtn.setBackgroundResource(R.drawable.tc_dlg_item_0);
            Xbtn.setVisibility(View.VISIBLE);
        }

        if (hide_btn[1]) {
            btn_ok.setVisibility(View.INVISIBLE);
        } else {
            btn_ok.setVisibility(View.VISIBLE);
        }
        if (hide_btn[2]) {
            btn_cancel.setVisibility(View.INVISIBLE);
        } else {
            btn_cancel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(Show_Complete){
        	// The flag is cleared before the dialog is built, so a later resume does not show the
        	// dialog again unless the flag is set once more.
        	Show_Complete=false;
	        final String[] str_btn = new String[] {
	        getResources().getString(R.string.tc_string_done),
	        getResources().getString(R.string.dlgtxt_ok),
	        getResources().getString(R.string.dlgtxt_cancel),
	        getResources().getString(R.string.tc_concert_seatinfo) };
	        // onResume already runs on the UI thread, so runOnUiThread runs the Runnable at once
	        // rather than posting it.
	        this.runOnUiThread(new Runnable() {
	           @Override
	           public void run() {
	            	// With {false, true, true}, only the close image is shown, while ok and cancel
	            	// are hidden; the title is the seat-info string and the message is the
	            	// bind-success string.
	            	showDialog(str_btn, 
	                        getResources().getString(R.string.cpicker_bind_ok), 
	                        new boolean[] { false,  true,  true});
	       }});
        }
        
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
