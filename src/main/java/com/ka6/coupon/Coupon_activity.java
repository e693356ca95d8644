package com.ka6.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ka6.down.AsyncImageLoader;
import com.ka6.down.HttpDownloader;
import com.ka6.model.Category;
import com.ka6.model.ShopInfo;
import com.ka6.xml.CategoryContentHandler;
import com.ka6.xml.ShopListContentHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Shows a paged list of shops filtered by category and distance. The first page is fetched by
 * FristListViewThread, and later pages are appended by PageListViewThread when the list is
 * scrolled to the bottom.
 */
public class Coupon_activity extends Activity implements AbsListView.OnScrollListener{
	
	/**
	 * Message codes read by UpdateHandler: FIRST replaces the list, PAGE appends to it, and RESUME
	 * only redraws it.
	 */
	private static final int FIRST = 1;
	private static final int PAGE = 2;
	private static final int RESUME = 3;
	
	private UpdateHandler updateHandler;                   //更新线程使用的handler
	private FristListViewThread fristThread;                  //获得店家列表的线程
	private PageListViewThread pageThread;
	private ImageView imageView;
	
	private List<ShopInfo> shopinfos = new ArrayList<ShopInfo>();
	private Button mButton1;
	private Button mButton2;
	private ListView listView01;                               //广告listview
	private LinearLayout loading;                           //加载进度条
	/**
	 * distance, page and category are static, so their values are shared by every instance and
	 * outlive this activity. getxmlurl reads all three when a fetch starts.
	 */
	private static int distance;                            //距离
	private static int page = 1;                            //第几页
	private static String category; 
	private MyAdapter adapter;
	
    private Looper looper;
    private TextView textView02;
    private int Maxpage;
    private int tempPosition = 0;
    /** A filter chosen while a first load ran; the FIRST message loads it in place of that list. */
    private boolean reload;
    
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance of this activity in
	 * the task.
	 */
	public static void launch(Context c) {
		Intent intent = new Intent(c, Coupon_activity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_coupon);			

		findView();                                         //初始化控件
		
		looper = Looper.getMainLooper();
		if (adapter == null){
			adapter = new MyAdapter(this);
		}
		
		// The location line is only filled when an address is known; otherwise the layout's own
		// text stays.
		if(Show_logo.geoaddres != null && !Show_logo.geoaddres.equals(""))
		textView02.setText("当前位置： " + Show_logo.geoaddres );
		fristListView();                                    //显示首页内容
		
		listView01.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
			    bundle.putString("activity", "Coupon_activity");
			    // position indexes shopinfos directly, because the adapter's rows are exactly
			    // shopinfos in order.
			    bundle.putString("id",shopinfos.get(position).getShopid());
			    bundle.putString("title", shopinfos.get(position).getShoptitle());
			  
				intent.putExtras(bundle);
				intent.setClass(Coupon_activity.this, Coupon_list_activity.class);
				startActivity(intent);
			}
			
		});
		
        listView01.setOnScrollListener(this);
		listView01.setAdapter(adapter);
		
		
		
        // The category list is fetched once here, off the main thread, so the dialog items stay
        // fixed once they have come. These are parallel lists, filled on the main looper: index i
        // holds both the shown name and the id sent as "category".
		final List<String> category_array = new ArrayList<String>();
		final List<String> category_id = new ArrayList<String>();
		new Thread(){
			@Override
			public void run() {
				String xml = HttpDownloader
				.downloadXML("http://coupon.example/admin/classinfo.asp");
				final List<Category> cateinfo = parsecate(xml);
				new Handler(looper).post(new Runnable() {
					public void run() {
						for (int i = 0; i < cateinfo.size(); i++){
							category_array.add(cateinfo.get(i).getCategroy_name());
							category_id.add(cateinfo.get(i).getId());
						}
					}
				});
			}
		}.start();
		
		mButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(Coupon_activity.this)
						.setTitle("选择分类")
						.setItems(category_array.toArray(new String[0]),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										mButton1.setText(category_array.get(which));
										loading.setVisibility(View.VISIBLE);
										// category must be set before the thread starts, because
										// getxmlurl reads it when the download begins. While a
										// load runs, until its FIRST message installs a list, that
										// message starts the next one.
										category = category_id.get(which);
										if (fristThread == null) {
											fristThread = new FristListViewThread();
											fristThread.start();
										} else reload = true;
									}
						}).show();
			}
		});
		
		mButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String[] distance_array = getResources().getStringArray(R.array.distance);
				new AlertDialog.Builder(Coupon_activity.this)
						.setTitle("选择附近")
						.setItems(distance_array,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										mButton2.setText(distance_array[which]);
										loading.setVisibility(View.VISIBLE);
										
										// Labels are matched by exact text, so the entries in
										// R.array.distance must match these strings. Any other
										// label leaves the previous distance in place.
										if("附近500米".equals(distance_array[which])){
											distance = 500;
										}else if("附近1000米".equals(distance_array[which])){
											distance = 1000;
										}else if("附近5000米".equals(distance_array[which])){
											distance = 5000;
										}
					
										if (fristThread == null) {
											fristThread = new FristListViewThread();
											fristThread.start();
										} else reload = true;
									}
						}).show();
			}
		});
		
	}
	/**
	 * 初始化控件
	 */
	private void findView(){
		mButton1 = (Button) findViewById(R.id.mButton01);
		mButton2 = (Button) findViewById(R.id.mButton02);
		imageView = (ImageView) findViewById(R.id.ImageView01);
		listView01 = (ListView) findViewById(R.id.mListView01); 
		loading = (LinearLayout) findViewById(R.id.Progresslayout01);
		textView02 = (TextView) findViewById(R.id.TextView02);
	}

	
	/* 
	 * 第一次显示listview
	 */
	private void fristListView(){
		if (fristThread == null || !fristThread.isAlive()) {
			fristThread = new FristListViewThread();
			fristThread.start();
		}	
	}
	
	
	
	/**
	 * Builds the shop-list URL from the current static filters. For example, page 2, category "3"
	 * and distance 500 end in "&page=2&category=3&distance=500". A category that was never chosen
	 * is concatenated as "null".
	 */
	public String getxmlurl(){
		String xml = "http://coupon.example/admin/shjiainfo.asp?code="+Show_logo.codenum+"&lat="+ Show_logo.geolat + "&lng="+ Show_logo.geolng +"&page="+ page +"&category=" + category +"&distance=" + distance;
        
		Log.d("coupon_debug", xml);
		return xml;
	}

	/**
	 * Parse exceptions are caught and printed. In that case the list passed to the handler is
	 * returned, holding whatever was added before the failure.
	 */
	private List<ShopInfo> parse(String xml) {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        List<ShopInfo> infos = new ArrayList<ShopInfo>();
		try {
			XMLReader xmlReader = saxParserFactory.newSAXParser()
					.getXMLReader();
			ShopListContentHandler shoplistContentHandler = new ShopListContentHandler(	infos);
			xmlReader.setContentHandler(shoplistContentHandler);
			xmlReader.parse(new InputSource(new StringReader(xml)));
			infos = shoplistContentHandler.getInfos();

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return infos;
	}
	
	/*
	 * 解析xml
	 */
	List<Category> parsecate(String xml){
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        List<Category> infos = new ArrayList<Category>();
		try {
			XMLReader xmlReader = saxParserFactory.newSAXParser()
					.getXMLReader();
			CategoryContentHandler catelistContentHandler = new CategoryContentHandler(infos);
			xmlReader.setContentHandler(catelistContentHandler);
			xmlReader.parse(new InputSource(new StringReader(xml)));
			infos = catelistContentHandler.getInfos();

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return infos;
		
	}                                   //采用sax方式解析xml
	

	/*
	 * listview 线程
	 */
	class FristListViewThread extends Thread{
		@Override
		public void run() {	
			// page is reset before getxmlurl so that a new filter always starts from the first
			// page. The shown list is left to the FIRST message, which replaces it on the UI thread.
			page = 1;
			String xml = HttpDownloader.downloadXML(getxmlurl());
		    List<ShopInfo> shopinfo = parse(xml);
		    // On an empty result Maxpage keeps its previous value.
		    if (!shopinfo.isEmpty()){
		    	Maxpage = Integer.parseInt(shopinfo.get(0).getMaxpage());
		    }
		    
			// The handler is bound to the main looper, so the list swap in FIRST runs on the UI
			// thread.
			// It is sent through its own handler, as onResume may replace the field meanwhile.
			Message m = new Message();
			m.what = FIRST;
			(updateHandler = new UpdateHandler(looper,shopinfo)).sendMessage(m);
		}
	}
	
	/*
	 * 滚动到底部时加载下一页的线程
	 */
	class PageListViewThread extends Thread{
		/** The list shown when this page was asked for; the page is appended to that list only. */
		private List<ShopInfo> shown = shopinfos;
		@Override
		public void run() {	
			String xml = HttpDownloader.downloadXML(getxmlurl());

		    List<ShopInfo> tempshopinfos = parse(xml);
			
		    if (tempshopinfos != null && tempshopinfos.size() > 0){
		    	// The first parsed entry of every following page is dropped before the rest are
		    	// appended.
		    	tempshopinfos.remove(0);
		    }

		    tempPosition = shopinfos.size();
			Message m = new Message();
			m.what = PAGE;
			m.obj = shown;
			(updateHandler = new UpdateHandler(looper,tempshopinfos)).sendMessage(m);
		}	
	}
	
	/*
	 * 根据shopinfos值填充listview
	 */
	public class MyAdapter extends BaseAdapter {
		 private LayoutInflater mInflater;
		 private AsyncImageLoader asyncImageLoader;
		
		 public MyAdapter(Context context) { 
			 mInflater = LayoutInflater.from(context);
			 asyncImageLoader = new AsyncImageLoader();
		 }
	
		/**
		 * The adapter reads the shopinfos field on each call, so replacing the field in FIRST
		 * takes effect on the next notifyDataSetChanged.
		 */
		public int getCount() { 
			return shopinfos.size(); 
		}
	
		public Object getItem(int position) { 
			return shopinfos.get(position); 
		}
	
		public long getItemId(int position) { 
			return position; 
		}
	
		public View getView(final int position, View convertView, ViewGroup parent) { 

			View rowView =  convertView; 
			ViewHolder holder ; 
			if (convertView == null ) { 
				rowView = mInflater.inflate(R.layout.shop_layout, null); 
				// 配置视图持有者 
				holder = new ViewHolder(rowView); 
				rowView.setTag(holder); 
			} else { 
				holder = (ViewHolder) rowView.getTag(); 
			} 

			// 装载数据 
			String imageUrl = shopinfos.get(position).getShoplogo();
			
			ImageView imagelogo = holder.getimagelogo(); 
		    // The row's ImageView is tagged with its URL so the async callback can find it. A
		    // recycled row gets a new tag, so a late image for an old URL finds no view and is not
		    // applied.
		    imagelogo.setTag(imageUrl);
		    
		    Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
                public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                    ImageView imageViewByTag = (ImageView) listView01.findViewWithTag(imageUrl);
                    if (imageViewByTag != null) {
                    	imageViewByTag.setImageDrawable(imageDrawable);
                    }
                }
            });
            // null means the image is not cached yet. The placeholder shows until imageLoaded
            // runs.
            if (cachedImage == null) {
            	imagelogo.setImageResource(R.drawable.loading_small);
            }
            else {
            	imagelogo.setImageDrawable(cachedImage);
            }
		    
		    TextView titletext = holder.gettexttitle(); 
		    titletext.setText(shopinfos.get(position).getShoptitle());
		 
			return rowView; 
		}
		
		/**
		 * Looks up each child view once per row view and keeps it for reuse.
		 */
		private class ViewHolder {
			private View baseView;
			private ImageView imagelogo;
			public TextView texttitle;
			public ViewHolder(View baseView) {
				this.baseView= baseView;
			}
			
			public ImageView getimagelogo() {
				if (imagelogo == null) {
					imagelogo = (ImageView) baseView.findViewById(R.id.ImageView01);
				}
				return imagelogo;
			}
			
			public TextView gettexttitle(){
				if(texttitle == null){
					texttitle = (TextView) baseView.findViewById(R.id.TextView01);
				}
				return texttitle;
			}
		}
	}
		
	/*
	 * 连网真确显示listview
	 */
	class UpdateHandler extends Handler {
		/**
		 * Each handler carries one list. A new handler is created for every message sent.
		 */
		List<ShopInfo> list = null;
		  public UpdateHandler(Looper looper,List<ShopInfo> list){
		   super(looper);
		   this.list = list;
		   Log.d("coupon_debug","UpdateHandler");
		  }
		  
		  public void handleMessage(Message msg){
		    super.handleMessage(msg);
		    switch(msg.what){
		    case FIRST:
			   if (reload){
				   reload = false;
				   fristThread = new FristListViewThread();
				   fristThread.start();
				   break;
			   }
			   listView01.setVisibility(View.GONE);	
			   shopinfos = list;
			   // The first load is over. A page still loading belongs to the list replaced here.
			   fristThread = null;
			   pageThread = null;
			   adapter.notifyDataSetChanged();
			   loading.setVisibility(View.GONE);	
			   listView01.setVisibility(View.VISIBLE);	
		       // With no network, the image view is shown in place of the list.
		       if (Home_activity.isNetwork){
				   imageView.setVisibility(View.GONE);
				   listView01.setVisibility(View.VISIBLE);
				   }else{
					   imageView.setVisibility(View.VISIBLE);
					   listView01.setVisibility(View.GONE);
				   }
		       break;
		    case PAGE:
				// A page of a replaced list, or one that comes while a new list loads, is dropped.
				if (msg.obj != shopinfos || fristThread != null)
					break;
				listView01.setVisibility(View.GONE);	
				loading.setVisibility(View.VISIBLE);	
				for (ShopInfo shopinfo:list){
				    shopinfos.add(shopinfo);
				}
				adapter.notifyDataSetChanged();
		        loading.setVisibility(View.GONE);	
		        listView01.setVisibility(View.VISIBLE);
		        break;
		        
		    case RESUME:
				listView01.setVisibility(View.GONE);	
				adapter.notifyDataSetChanged();
		        listView01.setVisibility(View.VISIBLE);
		        break;
		    }
		  }
		}

	
	/**
	 * The bottom is reached when the last visible row is the last item. For example,
	 * firstVisibleItem 5 plus visibleItemCount 5 equals totalItemCount 10. Only one page thread of
	 * the shown list runs at a time, and none while a first load runs. page is raised before the
	 * thread starts so getxmlurl asks for the next page.
	 * No paging happens until page < Maxpage, and Maxpage starts at 0.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		
		if (totalItemCount > 0) {
	        if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
	            if (fristThread == null && (pageThread == null || !pageThread.isAlive())) {
	            	if (page < Maxpage){
		            	page ++;
		    			pageThread = new PageListViewThread();
		    			pageThread.start();
	            	} 
	            	
	            }
	
	        }
		}
	}
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}


	protected void onResume() {
		super.onResume();

		// Posts a redraw of the current list each time the activity returns to the foreground.
		Message m = new Message();
		m.what = RESUME;
		updateHandler = new UpdateHandler(looper,shopinfos);	
		updateHandler.sendMessage(m);
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press opens the exit prompt. Returning true consumes
		// it, so the activity finishes only on confirm.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
			return true;
			
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Coupon_activity.this.finish();
			}
		});
		builder.setNegativeButton("取消",new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
