/*
 * Shows a one-page ViewPager whose page is a scrolling column of full-width image rows. Each
 * onResume builds a fresh adapter. When the pager asks for position 0, instantiateItem inflates
 * the page, stores its ScrollView and inner LinearLayout in fields, and createChildLinearLayout
 * fills them, so those fields are set only once that page exists. Tapping the first row opens
 * ConcertList, rows one to three show a toast, and later rows do nothing. Back sets
 * LoginActivity.DEF_PAGE to 1 and returns to LoginActivity.
 */
package com.milanor.tc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.milanor.tc2.R;

public class SingerList extends Activity {
	private CustomPagerAdapter mCustomPagerAdapter;
	private ViewPager mViewPager;
	private LinearLayout linear1;
	private ScrollView scrollView1;
	private Context context;
	private TextView title;
	/**
	 * Its length, one, is the page count the adapter reports.
	 */
	private String[] img_title={"singer list"};
	private final int[] tc_img_data={
			R.drawable.tc_sl1,R.drawable.tc_sl2,R.drawable.tc_sl3,R.drawable.tc_sl4,R.drawable.invisible};
	/**
	 * Height-to-width ratio per row, indexed by row number; a zero makes that row's image zero
	 * pixels tall.
	 */
	private final float img_wh_r[]={0.419f,0.419f,0.419f,0.419f,0.419f,0f,0f};	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_singer_list_f);
		context=this;
		title=(TextView)findViewById(R.id.tc_head_text);
		title.setText("\n選擇歌手\n");

	}
	@Override
	protected void onResume(){
		super.onResume();
		// The adapter is rebuilt on each resume, so the page and its rows are created again.
		mCustomPagerAdapter = new CustomPagerAdapter(this);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mCustomPagerAdapter);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pageNumber) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}
	@Override
	protected void onPause(){
		super.onPause();
	}
	public void onBackPressed() {
		LoginActivity.DEF_PAGE=1;
		startActivity(new Intent(context,LoginActivity.class));
		finish();
	}	
	private void createChildLinearLayout(){
		LinearLayout.LayoutParams param;
		ViewGroup.LayoutParams par=scrollView1.getLayoutParams();
		// Stretches the scroll view from its current top to the bottom of the screen; for example,
		// a device_height of 1920 and a top at 300 give 1620 pixels.
		par.height=LogoActivity.device_height-(int)scrollView1.getY();
		scrollView1.setLayoutParams(par);		
		// Runs one more time than there are images: with five drawables, i goes from 0 to 5, and
		// row 5 gets no background and a ratio of 0.
		for(int i=0;i<tc_img_data.length+1;i++){
			ImageView iv;
			LinearLayout linear_temp;
			param = new LinearLayout.LayoutParams(LogoActivity.device_width, LinearLayout.LayoutParams.WRAP_CONTENT);						
			linear_temp=new LinearLayout(this);
			param.setMargins(0, 0, 0, 0);
			linear_temp.setOrientation(LinearLayout.VERTICAL);
			linear_temp.setTag(Integer.valueOf(i));			

			linear1.addView(linear_temp,param);

			// Image height is width times ratio, e.g. 1080 × 0.419 = 452.52, truncated to 452
			// pixels.
			param=new LinearLayout.LayoutParams(LogoActivity.device_width, (int)(LogoActivity.device_width*img_wh_r[i]));
			iv=new ImageView(this);
			if(i<tc_img_data.length)			
				iv.setBackgroundResource(tc_img_data[i]);

			linear_temp.addView(iv,param);
			// the row's tag is its index
			linear_temp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The Integer tag set above, unboxed to the row index.
					int idx_choice=(Integer)v.getTag();
					if(idx_choice==0){
						Intent intent=new Intent(SingerList.this,ConcertList.class);
						startActivity(intent);
					}else if(idx_choice==1){
						Toast.makeText(context, "coming soon.", Toast.LENGTH_SHORT).show();
					}else if(idx_choice==2){
						Toast.makeText(context, "coming soon.", Toast.LENGTH_SHORT).show();
					}
					else if(idx_choice==3){
						Toast.makeText(context, "coming soon.", Toast.LENGTH_SHORT).show();
					}

				}
			});
		}
	}	
	class CustomPagerAdapter extends PagerAdapter {
		Context mContext;
		LayoutInflater mLayoutInflater;
		public CustomPagerAdapter(Context context) {
			mContext = context;
			mLayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return img_title.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The cast requires the inflated page root to be a LinearLayout.
			return view == ((LinearLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView;  
			// Only position 0 builds a page; getCount is 1, so no other position is requested.
			if(position==0){
				itemView = mLayoutInflater.inflate(R.layout.tc_home_r, container, false);
				scrollView1=(ScrollView)itemView.findViewById(R.id.scroll_view_in_tchome_r);
				linear1=(LinearLayout)itemView.findViewById(R.id.linear_in_tchome_r);
				createChildLinearLayout();//ScrollView child LinearLayout addView.
				container.addView(itemView);
				return itemView;
			}
			return null;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((LinearLayout) object);
		}
	}

}
