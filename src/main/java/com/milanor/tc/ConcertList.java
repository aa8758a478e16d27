/*
 * A one-page pager whose page lists one row per entry of ids, with titles indexed alongside. Both
 * arrays come from CynerexRes and must have the same length. A tap stores the chosen id in the
 * static concertid, which ColorPickerActivity also reads after binding, and the index in DataPool.
 * It then opens ConcertInfo and finishes. Back opens SingerList.
 */
package com.milanor.tc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milanor.tc2.R;
import com.milanor.tcp.DataPool;
import com.tellelin.CynerexRes;

/** The singer's concerts, laid out like SingerList; a pick opens ConcertInfo with its id. */
public class ConcertList extends Activity {
	/**
	 * Static, so it outlives this screen; it stays empty until a row is tapped.
	 */
	public static String concertid = "";
	private String[] ids, titles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_singer_list_f);
		((TextView) findViewById(R.id.tc_head_text)).setText("\n選擇演唱會\n");
		CynerexRes lres = new CynerexRes(this);
		ids = new String[] { lres.FILE_TRUECOLOR_ID_MJ1161223 };
		titles = new String[] { lres.FILE_TRUECOLOR_TITLE };
		((ViewPager) findViewById(R.id.pager)).setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// A single page that holds every row.
				return 1;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page itself as the key, so the two are matched by
				// identity.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = getLayoutInflater().inflate(R.layout.tc_home_r, container, false);
				LinearLayout rows = (LinearLayout) page.findViewById(R.id.linear_in_tchome_r);
				for (int i = 0; i < ids.length; i++) {
					// one row per concert: its poster over its title, the row's tag its index
					TextView row = new TextView(ConcertList.this);
					row.setText(titles[i]);
					row.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tc_mj116_2, 0, 0);
					// The tag carries the row's index into the shared click handling.
					row.setTag(Integer.valueOf(i));
					row.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int idx = (Integer) v.getTag();
							concertid = ids[idx];
							DataPool.STATE_ConcertInfo_concert_idx = idx;
							Intent intent = new Intent(ConcertList.this, ConcertInfo.class);
							intent.putExtra("concertid", concertid);
							startActivity(intent);
							// The list finishes, so back from ConcertInfo does not return to it
							// through the stack.
							finish();
						}
					});
					rows.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes the page added in instantiateItem; instantiating it again rebuilds its
				// rows.
				container.removeView((View) object);
			}
		});
	}

	public void onBackPressed() {
		// Back opens SingerList explicitly and finishes, instead of returning along the stack.
		startActivity(new Intent(this, SingerList.class));
		finish();
	}
}
