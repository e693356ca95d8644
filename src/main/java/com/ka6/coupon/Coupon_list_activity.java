/*
 * Shows a list of coupons fetched from a server for the id passed in the launch extras. onCreate
 * wires the views and the adapter, then starts a worker thread that downloads XML and parses it
 * with SAX into CouponInfo objects. The thread posts the result to an UpdateHandler bound to the
 * main looper. That handler swaps the list into couponinfos, which the adapter and the click
 * listener both read, and hides the loading layout. Tapping a row opens Coupon_image_activity with
 * that coupon's details, and the back button pops the activity through ScreenManager.
 */
package com.ka6.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ka6.down.AsyncImageLoader;
import com.ka6.down.HttpDownloader;
import com.ka6.model.CouponInfo;
import com.ka6.tool.ScreenManager;
import com.ka6.xml.CouponListContentHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Coupon_list_activity extends Activity{

	private Bundle intentExtras;
	private ListView listView01;
	private TextView textView01;
	private Button button01;
	private LinearLayout loading;
	private List<CouponInfo> couponinfos = new ArrayList<CouponInfo>();
	private UpdateHandler updateHandler;
	private FristListViewThread fristThread;
	private Looper looper;

	private MyAdapter adapter;
	/**
	 * Message codes matched in UpdateHandler.handleMessage: FIRST replaces the shown list, RESUME
	 * only redraws it, and PAGE takes no action.
	 */
	private static final int FIRST = 1;
	private static final int PAGE = 2;
	private static final int RESUME = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//改变默认的屏幕
		setContentView(R.layout.coupon_list);
		ScreenManager.getScreenManager().pushActivity(this);
		
		// Extras are required. A launch without them makes intentExtras null and the reads below
		// throw.
		intentExtras = this.getIntent().getExtras();
		listView01 = (ListView) this.findViewById(R.id.ListView01);
		textView01 = (TextView) this.findViewById(R.id.TextView01);
		button01 = (Button) this.findViewById(R.id.button01);
		// The title is set only when the "activity" extra names one of these two callers; any
		// other value leaves the layout's own text. Both branches read the same "title" extra.
		if(("Coupon_activity").equals(intentExtras.get("activity"))){
			//优惠信息
			textView01.setText(intentExtras.getString("title"));
		}else if(("Home_activity").equals(intentExtras.get("activity"))){
			//专题优惠
			textView01.setText(intentExtras.getString("title"));
		}
		
		loading = (LinearLayout) this.findViewById(R.id.Progresslayout01);
		
		// Kept so that handlers created on worker threads still deliver their messages on the UI
		// thread.
		looper = Looper.getMainLooper();

		if(adapter == null){
			adapter = new MyAdapter(this);
		}
		
		//第一次查询
		fristListView();
	

		// Setting the adapter after the thread starts is fine, because the download result reaches
		// couponinfos only through a main-looper message. That message cannot be handled until
		// onCreate returns.
		listView01.setAdapter(adapter);// 设置ListView适配器
		listView01.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Coupon_list_activity.this,Coupon_image_activity.class);
				Bundle bundle = new Bundle();
				bundle.putString("activity", "Coupon_list_activity");
				// Indexes couponinfos by row position, the same list getView draws from, so a tap
				// opens the coupon shown in that row.
				bundle.putString("logo", couponinfos.get(position).getCouponlogo());
				bundle.putString("title", couponinfos.get(position).getCoupontitle());
				bundle.putString("endday", couponinfos.get(position).getCouponendday());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenManager.getScreenManager().popActivity(Coupon_list_activity.this);
			}
		});
		
	}
	private void fristListView() {
		// Starts a download only when none is running, so a repeated call during a download does
		// nothing. Clearing first leaves the list empty until the FIRST message arrives.
		if((fristThread == null || !fristThread.isAlive())){
			couponinfos.clear();
			//第一次查询
			fristThread = new FristListViewThread();
			fristThread.start();
		}
	}


	public String getxmlurl(){
		// The id extra is appended by string concatenation, so a missing id becomes the text
		// "null" in the query.
		String xml = "http://newtest.coupons.example/admin/youhinfo.asp?id=" + intentExtras.getString("id");
		Log.d("devlog", "xml=" + xml);
		return xml;
	}
	/**
	 * Errors from the parser, its configuration or reading are printed rather than thrown, so the
	 * caller receives whatever infos holds at that point instead of an exception.
	 */
	private List<CouponInfo> parse(String xml){
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		List<CouponInfo> infos = new ArrayList<CouponInfo>();
		try {
			XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
			try {
				// Turns off resolution of external general and parameter entities; the inner catch
				// lets parsers without these features parse anyway.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features; parse with its defaults
			}
			CouponListContentHandler couponlistContentHandler = new CouponListContentHandler(infos);
			xmlReader.setContentHandler(couponlistContentHandler);
			xmlReader.parse(new InputSource(new StringReader(xml)));
			infos = couponlistContentHandler.getInfos();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return infos;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// RESUME ignores the handler's list and only redraws from the current couponinfos. Right
		// after onCreate, this shows the cleared, empty list while the download runs.
		updateHandler = new UpdateHandler(looper,couponinfos);
		Message m = new Message();						
		m.what = RESUME;						
		updateHandler.sendMessage(m);
	}
	
	

	public class MyAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private  AsyncImageLoader asyncImageLoader;
		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			asyncImageLoader = new AsyncImageLoader();
		}

		public int getCount() {
			// Reads the field on each call, so the count follows the list that FIRST assigns.
			return couponinfos.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the CouponInfo; callers look up couponinfos
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder viewHolder;
			// Rows are inflated once and then recycled, with their ViewHolder kept in the view
			// tag.
			if (rowView == null) {
				rowView = mInflater.inflate(R.layout.coupon_layout, null);
				viewHolder = new ViewHolder(rowView);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}

			String imageUrl = couponinfos.get(position).getCouponlogo(); 
			final ImageView imageView = viewHolder.getimagelogo();
			// The URL tag lets the callback find the view still showing this URL. If the row has
			// been recycled for another coupon, findViewWithTag returns null and the late image is
			// dropped.
			imageView.setTag(imageUrl);

			
			Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
				// 请参见实现：如果第一次加载url时下面方法会执行 
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					ImageView imageViewByTag = (ImageView) listView01.findViewWithTag(imageUrl); 
					if (imageViewByTag != null) {   
						imageViewByTag.setImageDrawable(imageDrawable); 
					} 
				}  
			}); 
			// A non-null return means the loader already held the drawable; otherwise the
			// placeholder stays until imageLoaded fires.
			if (cacheImage == null) { //设置异步显示图片，默认正在加载中的图标显示
				imageView.setImageResource(R.drawable.loading_small);// 默认图像
			} else {//如果图片下载成功，则显示图片 
				imageView.setImageDrawable(cacheImage); 
			} 

			TextView texttitle = viewHolder.gettitle();
			texttitle.setText(couponinfos.get(position).getCoupontitle());

			TextView textendday = viewHolder.getendday();
			textendday.setText(couponinfos.get(position).getCouponendday());

			return rowView;
		}

		private class ViewHolder {  
			private View baseView;  
			private ImageView imagelogo;
			private TextView texttitle;
			private TextView textendday;

			/**
			 * Child views are looked up on the first getter call and cached for later binds of the
			 * same row.
			 */
			public ViewHolder(View baseView) {
				this.baseView = baseView;
			}  
			public ImageView getimagelogo(){
				if(imagelogo == null){
					imagelogo = (ImageView) baseView.findViewById(R.id.ImageView01);
				}
				return imagelogo;
			}
			
			public TextView gettitle(){
				if(texttitle == null){
					texttitle = (TextView) baseView.findViewById(R.id.TextView01);
				}
				return texttitle;
			}
			public TextView getendday(){
				if(textendday == null){
					textendday = (TextView) baseView.findViewById(R.id.TextView02);
				}
				return textendday;
			}
		}

	}
	

	
	//线程来第一次进行查询
	class FristListViewThread extends Thread{
		/**
		 * Download and parse run here, off the UI thread; the downloaded text goes straight into
		 * parse.
		 */
		public void run() {
			String xml = HttpDownloader.downloadXML(getxmlurl());
			List<CouponInfo> couponinfo = parse(xml);
			Message m= new Message();						
			m.what = FIRST;
			// Passes the parsed list to the handler instead of touching couponinfos here, because
			// this runs off the UI thread. It is sent through that handler, as onResume may replace
			// the updateHandler field meanwhile.
			(updateHandler = new UpdateHandler(looper,couponinfo)).sendMessage(m);
		}
	}

	//线程来分页加载数据
	class PageListViewThread extends Thread{
		/**
		 * Its parsed list travels in a PAGE message, and the PAGE case in handleMessage takes no
		 * action.
		 */
		public void run() {
			String xml = "";
			List<CouponInfo> tempcouponinfo = parse(xml);
			updateHandler = new UpdateHandler(looper,tempcouponinfo);
			Message m = new Message();						
			m.what = PAGE;							
			updateHandler.sendMessage(m);
		}
	}
	/**
	 * Each instance carries one list; because it is bound to the given looper, handleMessage runs
	 * on the main thread and may touch views and couponinfos.
	 */
	class UpdateHandler extends Handler {
		List<CouponInfo> list;

		public UpdateHandler(Looper looper, List<CouponInfo> list) {
			super(looper);
			this.list = list;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FIRST:
				// The list is hidden during the swap and shown again afterwards; only FIRST also
				// hides the loading layout.
				listView01.setVisibility(View.GONE);
				// Assigns the handler's list itself, so the adapter and the click listener read
				// the parsed list from here on.
				couponinfos = list;
				adapter.notifyDataSetChanged();
				loading.setVisibility(View.GONE);
				listView01.setVisibility(View.VISIBLE);
				break;
			case PAGE:
				break;
			case RESUME:
				listView01.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				listView01.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}
}
