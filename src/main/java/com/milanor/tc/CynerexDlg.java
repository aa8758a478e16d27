/*
 * Shows a modal message dialog over a translucent shade. The constructor sets the layout, and Init
 * looks up the close, ok and cancel views, sizes the buttons from LogoActivity's device width, and
 * inserts the shade view beneath the content. showDialog must follow construction: it reveals the
 * shade, shows the dialog, fills the title, message and button texts, and chooses which of the
 * three controls appear. Every control, whether through its own listener or through onClick, hides
 * the shade and the dialog and then calls answer with one of the three answer codes.
 */
package com.milanor.tc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milanor.tc2.R;

/*
 * Usage:
 * tag[0] = ok button text, tag[1] = cancel button text, tag[2] = title text.
 * hide_btn[0] = hide the close button, hide_btn[1] = hide the ok button,
 * hide_btn[2] = hide the cancel button (true = not shown).
 **/
public class CynerexDlg extends Dialog{
	private ImageView closeButton;
	private Button btn_ok,btn_cancel;
	private TextView tv_title,tv_msg;
	/**
	 * Codes handed to answer: 1 for the close control, 2 for ok, 3 for cancel.
	 */
	private final int ANSWER_X=1;
	private final int ANSWER_YES=2;
	private final int ANSWER_NO=3;
	private ImageView iv_shd;
	private CynerexDlg dlg;
	private final String[] str_btn={"是","否","狀態提示"};
	private int callbackTarget;
	private Context myContext;
	public CynerexDlg(Context context, int theme) {
		super(context, theme);
		this.setContentView(R.layout.dialog);
		this.setCanceledOnTouchOutside(false);
		// dlg is the dialog itself, used inside the anonymous listeners for findViewById and hide.
		this.dlg=CynerexDlg.this;	
		myContext=context;
		Init();
	}
	/**
	 * Must run after setContentView, since every lookup searches the dialog's content.
	 */
	public void Init(){
		closeButton=(ImageView)dlg.findViewById(R.id.dialog_title_image);

		btn_ok = (Button) dlg.findViewById(R.id.dialog_button_ok);
		// The cast assumes the buttons sit in a LinearLayout. The height is a tenth of the device
		// width, for example 1080 / 10 = 108 pixels, so LogoActivity.device_width must be set
		// before the dialog is built.
		LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) btn_ok.getLayoutParams();
		parms.height = LogoActivity.device_width/10;
		btn_ok.setLayoutParams(parms);	
		btn_cancel = (Button) dlg.findViewById(R.id.dialog_button_cancel);
		parms = (LinearLayout.LayoutParams) btn_cancel.getLayoutParams();
		parms.height =  LogoActivity.device_width/10;
		btn_cancel.setLayoutParams(parms);	
		tv_title=(TextView)findViewById(R.id.dialog_title_txt);
		tv_msg=(TextView)findViewById(R.id.dialog_txt);

		// These tags are what onClick below reads to pick the answer code.
		closeButton.setTag("x");
		btn_ok.setTag("o");
		btn_cancel.setTag("c");
		LinearLayout.LayoutParams param_shd;
		// The shade covers the full device size and is added beneath the dialog content, so the
		// buttons stay on top of it. It starts hidden and only becomes visible in showDialog.
		param_shd=new LinearLayout.LayoutParams(LogoActivity.device_width, LogoActivity.device_height);
		iv_shd=new ImageView(myContext);
		// ARGB colour: alpha 0x77 gives a grey at about 47 percent opacity.
		iv_shd.setBackgroundColor(0x77555555);		
		((ViewGroup) findViewById(android.R.id.content)).addView(iv_shd, 0, param_shd);
		iv_shd.setVisibility(View.INVISIBLE);
		// the shade swallows all touches while the dialog is shown
		iv_shd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				//do nothing;
				return true;
			}

		});		

	}

	/**
	 * tag and hide_btn each need at least three entries, or indexing throws. Listeners are set
	 * anew on every call, replacing the previous ones.
	 */
	public void showDialog(String[] tag,String msg, boolean[] hide_btn){
		iv_shd.setVisibility(View.VISIBLE);
		this.show();
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});			
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				iv_shd.setVisibility(View.INVISIBLE);
				dlg.hide();
				answer(ANSWER_X);
			}
		});				
		btn_ok.setText(tag[0]);

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iv_shd.setVisibility(View.INVISIBLE);
				dlg.hide();
				answer(ANSWER_YES);				
			}
		});		
		btn_cancel.setText(tag[1]);		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iv_shd.setVisibility(View.INVISIBLE);
				dlg.hide();
				answer(ANSWER_NO);			
			}
		});	
		tv_title.setText(tag[2]);
		tv_msg.setText(msg);
		if(hide_btn[0])
		{
			// INVISIBLE keeps the control's space in the layout, so the remaining buttons do not
			// shift.
			closeButton.setBackgroundResource(R.drawable.invisible);		closeButton.setVisibility(View.INVISIBLE);	}
		else
		{
			closeButton.setBackgroundResource(R.drawable.tc_dlg_item_0);	closeButton.setVisibility(View.VISIBLE);	}
		if(hide_btn[1])
			btn_ok.setVisibility(View.INVISIBLE);		else	btn_ok.setVisibility(View.VISIBLE);	
		if(hide_btn[2])
			btn_cancel.setVisibility(View.INVISIBLE);	else	btn_cancel.setVisibility(View.VISIBLE);
	}
	
	
	private void answer(int type){
	}
	/**
	 * Routes by the view's tag. A view with no tag is ignored, and a tag other than x, o or c does
	 * nothing.
	 */
	public void onClick(View v) {
		String tag=(String)v.getTag();
		if(tag==null)
			return;
		if(tag.equals("x"))
		{
			iv_shd.setVisibility(View.INVISIBLE);
			dlg.hide();
			answer(ANSWER_X);
		} 
		if(tag.equals("o"))
		{
			iv_shd.setVisibility(View.INVISIBLE);
			dlg.hide();
			answer(ANSWER_YES);
		} 
		if(tag.equals("c"))
		{
			iv_shd.setVisibility(View.INVISIBLE);
			dlg.hide();
			answer(ANSWER_NO);	
		}
	}
	public void setCallbackParam(int from)
	{
		callbackTarget=from;
	}	
}
