/*
 * Main screen built as a tab host with four tabs, each running its own activity: Home_activity,
 * Coupon_activity, Save_activity and More_activity, added in that order with a label and an icon.
 * launch is a static entry point for opening this screen from a context.
 */
package com.ka6.coupon;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

public class Main_tab_activity extends TabActivity {

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an instance already in the task rather
	 * than stacking a second copy on top.
	 */
	public static void launch(Context activity) {
		Intent intent = new Intent(activity, Main_tab_activity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 不显示程序的标题
		setContentView(R.layout.main_tab);
		// 1.获得TabHost对象
		TabHost tabHost = getTabHost();
		// 2.获得Resources对象
		Resources res = getResources();
		// 3.创建Intent对象
		Intent intent4 = new Intent();
		intent4.setClass(this, Home_activity.class);
		// 4.创建TabSpec，并设置其名称，及Intent。然后给TabHost添加TabSpec
		TabSpec tab4Spec = tabHost.newTabSpec("首页");
		tab4Spec.setIndicator("首页", res.getDrawable(R.drawable.ic_menu_home));
		tab4Spec.setContent(intent4);
		// Home is added first, so it is the tab shown when the host opens.
		tabHost.addTab(tab4Spec);

		// Tab2-优惠劵
		Intent intent1 = new Intent();
		intent1.setClass(this, Coupon_activity.class);
		TabSpec tab1Spec = tabHost.newTabSpec("优惠劵");
		tab1Spec.setIndicator("优惠劵", res.getDrawable(R.drawable.index_coupon));
		tab1Spec.setContent(intent1);

		tabHost.addTab(tab1Spec);

		// Tab3-收藏夹
		Intent intent2 = new Intent();
		intent2.setClass(this, Save_activity.class);
		TabSpec tab2Spec = tabHost.newTabSpec("收藏夹");
		tab2Spec.setIndicator("收藏夹", res.getDrawable(R.drawable.index_favor));
		tab2Spec.setContent(intent2);

		tabHost.addTab(tab2Spec);

		// Tab4-更多
		Intent intent3 = new Intent();
		intent3.setClass(this, More_activity.class);
		TabSpec tab3Spec = tabHost.newTabSpec("更多");
		tab3Spec.setIndicator("更多", res.getDrawable(R.drawable.more));
		tab3Spec.setContent(intent3);
		tabHost.addTab(tab3Spec);

	}

}
