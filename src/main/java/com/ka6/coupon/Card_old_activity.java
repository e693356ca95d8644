/*
 * Shows a paged list of shops that a server returns as XML. A background thread downloads and
 * SAX-parses page 1. Scrolling to the bottom then starts another thread for each later page, up to
 * Maxpage. Each thread hands its parsed list to the main thread through a new UpdateHandler bound
 * to the main looper. That handler either replaces or extends shopinfos, refreshes the row adapter
 * and rebuilds the auto-complete titles. The adapter, the handler and both click listeners all
 * read the shared shopinfos. Choosing a row or a suggestion opens Card_input_activity with that
 * shop's name, logo and category.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ka6.down.AsyncImageLoader;
import com.ka6.down.HttpDownloader;
import com.ka6.model.ShopInfo;
import com.ka6.tool.ScreenManager;
import com.ka6.xml.ShopListContentHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/*非电信电信卡页面*/
public class Card_old_activity extends Activity implements AbsListView.OnScrollListener {
	private ListView listView;// 卡类列表
	private Button mbutton01;// 底部返回按钮
	private AutoCompleteTextView autotextView01;// 顶部自动补全编辑框
	private TextViewArrayAdapter adapter1;
	private ArrayAdapter<String> adapter2;
	private LinearLayout loading;// 加载动画
	/**
	 * Total page count, read from the first entry of page 1; it stays 0 until that load finishes.
	 */
	private int Maxpage;
	/**
	 * Page number sent in the next request; it is raised before each page thread starts, so
	 * getxmlurl reads the new value.
	 */
	private int page = 1;
	/**
	 * Message codes that pick the branch in UpdateHandler.handleMessage.
	 */
	private final static int FIRST = 1;
	private final static int PAGE = 2;
	private final static int RESUME = 3;

	/**
	 * Rows shown by adapter1; a FIRST message replaces this reference and a PAGE message appends
	 * to it.
	 */
	private List<ShopInfo> shopinfos = new ArrayList<ShopInfo>();

	private Looper looper;
	// 类列表
	private List<String> autolist;

	// 线程
	private FristListViewThread fristThread;

	/**
	 * Null until the first extra page is requested; onScroll checks isAlive so that only one page
	 * load runs at a time.
	 */
	private PageListViewThread pageThread;

	// 更新handler
	private UpdateHandler updateHandler;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call comes
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置为无标题
		// 锁定竖屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.card_old);
		// 将activity添加到堆栈
		ScreenManager.getScreenManager().pushActivity(this);
		// 初始化界面
		findView();

		// 将listView的handler建立在主线程的消息队列
		looper = Looper.getMainLooper();

		if (adapter1 == null) {
			adapter1 = new TextViewArrayAdapter(this);
		}

		// 初始化数据
		fristListView();

		// The adapter reads shopinfos, which fristListView has just cleared, so the list shows no
		// rows until the FIRST message arrives.
		listView.setAdapter(adapter1);

		// ListView监听事件
		listView.setOnScrollListener(this);

		// 底部按钮监听
		mbutton01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenManager.getScreenManager().popActivity(
						Card_old_activity.this);
			}
		});

		// 自动补全框监听事件
		autotextView01.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent it = new Intent(Card_old_activity.this,
								Card_input_activity.class);
						Bundle mBundle = new Bundle();
						// position counts the filtered suggestions; autolist holds the titles in
						// the order of shopinfos.
						position = autolist.indexOf(parent.getItemAtPosition(position).toString());

						mBundle.putString("name",
								shopinfos.get(position).getShoptitle());
						mBundle.putString("logo",
								shopinfos.get(position).getShoplogo());
						mBundle.putString("category", shopinfos.get(position)
								.getCategory());
						it.putExtras(mBundle);

						startActivity(it);

					}
				});

		// ListView监听事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent it = new Intent(Card_old_activity.this,
						Card_input_activity.class);
				Bundle mBundle = new Bundle();

				// Row positions map straight onto shopinfos indices, because getItem returns
				// shopinfos.get(position).
				mBundle.putString("name", shopinfos.get(position).getShoptitle());
				mBundle.putString("logo", shopinfos.get(position).getShoplogo());
				mBundle.putString("category", shopinfos.get(position)
						.getCategory());
				it.putExtras(mBundle);

				startActivity(it);

			}
		});
	}

	// 初始化数据
	// 对listview进行初始化
	private void fristListView() {
		// A new first load starts only when none is running; clearing the list empties the rows
		// until the handler delivers the parsed result.
		if (fristThread == null || !fristThread.isAlive()) {
			shopinfos.clear();
			fristThread = new FristListViewThread();
			fristThread.start();
		}
	}

	// 对底部按钮，自动补全文本框初始化
	private void findView() {
		// 底部按钮，自动补全文本框初始化
		mbutton01 = (Button) findViewById(R.id.button01);
		// 卡类数据列表
		listView = (ListView) findViewById(R.id.mListView01);

		autotextView01 = (AutoCompleteTextView) findViewById(R.id.auto_textView01);
		// 线性布局，屏幕加载动画
		loading = (LinearLayout) findViewById(R.id.Progresslayout01);

	}

	/**
	 * Builds the request from the code, latitude and longitude held by Show_logo and the current
	 * page, e.g. page 3 gives a URL ending in "&page=3". The URL is also logged.
	 */
	public String getxmlurl() {
		String url = "http://api.example/admin/shjiainfo.asp?code="
				+ Show_logo.codenum + "&lat=" + Show_logo.geolat + "&lng="
				+ Show_logo.geolng + "&page=" + page;

		Log.d("devlog", url);

		return url;
	}

	// 用SAX解析器解析服务器返回的xml
	private List<ShopInfo> parse(String xml) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// 创建list
		List<ShopInfo> shoplist = new ArrayList<ShopInfo>();

		// On a parser setup, parse or IO exception the stack trace is printed and the list created
		// above is returned in place of the handler's result.
		try {
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			ShopListContentHandler shoplistContentHandler = new ShopListContentHandler(
					shoplist);

			xmlReader.setContentHandler(shoplistContentHandler);

			xmlReader.parse(new InputSource(new StringReader(xml)));

			shoplist = shoplistContentHandler.getInfos();

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return shoplist;
	}

	/**
	 * 在resume的时候去更新UI
	 */
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first. If this arrives before the FIRST message, it
		// only refreshes an empty list.
		Message m = new Message();
		m.what = RESUME;
		updateHandler = new UpdateHandler(looper, shopinfos);
		updateHandler.sendMessage(m);
	}

	// 滚动状态改变时不做处理
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	// 到达listview底部时翻页
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Example: with 20 rows loaded, the first visible row at 14 and 6 rows visible, 14 + 6 ==
		// 20 reaches the bottom. Then, with page 1 and Maxpage 3, page 2 is requested. The
		// totalItemCount > 0 check stops an empty list from counting as the bottom.
		if (totalItemCount > 0
				&& (firstVisibleItem + visibleItemCount == totalItemCount)
				&& (pageThread == null || (!pageThread.isAlive()))
				&& page < Maxpage) {

			page = page + 1;
			pageThread = new PageListViewThread();
			pageThread.start();
		}
	}

	// 线程
	// 第一次进入进行线程的初始化
	class FristListViewThread extends Thread {
		@Override
		public void run() {

			// page is still 1 here, because onScroll cannot raise it while Maxpage is 0.
			String url = getxmlurl();
			String xml = HttpDownloader.downloadXML(url);
			List<ShopInfo> shoplist = parse(xml);
			if (!shoplist.isEmpty()) {
				// Maxpage is read from the first parsed entry. Until this runs it stays 0, so
				// onScroll never loads another page (page 1 < 0 is false).
				Maxpage = Integer.parseInt(shoplist.get(0).getMaxpage());
			}

			// 创建更新的Handler并发送消息
			// The message goes through its own handler, as onResume may replace the field meanwhile.
			Message m = new Message();
			m.what = FIRST;
			(updateHandler = new UpdateHandler(looper, shoplist)).sendMessage(m);

		}

	}

	// 继续返回数据的线程
	class PageListViewThread extends Thread {

		@Override
		public void run() {
			String url = getxmlurl();
			String xml = HttpDownloader.downloadXML(url);

			// Page 1 keeps its first entry as a visible row, while on later pages that entry is
			// dropped before the rest are appended.
			List<ShopInfo> shoplist = parse(xml);
			
			// 剔除第一项
			if (shoplist != null && shoplist.size()>0) {
				shoplist.remove(0);
			}


			Message m = new Message();
			m.what = PAGE;

			(updateHandler = new UpdateHandler(looper, shoplist)).sendMessage(m);
		}

	}

	// 更新listView的handler
	class UpdateHandler extends Handler {
		/**
		 * The parsed list carried to the main thread for a FIRST or PAGE message; for RESUME it is
		 * shopinfos itself.
		 */
		List<ShopInfo> list = null;

		public UpdateHandler(Looper looper, List<ShopInfo> list) {
			super(looper);
			this.list = list;
		}

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case FIRST:
				// Assigning the new list, not copying into the old one, means the adapter and the
				// click listeners read this list from now on. Whether the rows stay visible then
				// depends on Home_activity.isNetwork.
				listView.setVisibility(View.GONE);

				shopinfos = list;
				adapter1.notifyDataSetChanged();

				loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				
				if(Home_activity.isNetwork){
					listView.setVisibility(View.VISIBLE);// 恢复显示listView

				} else {
					listView.setVisibility(View.GONE);// 无网络
				}

				break;
			case PAGE:

				listView.setVisibility(View.GONE);

				loading.setVisibility(View.VISIBLE);// 加载动画

				// listView更新
				for (ShopInfo c : list) {
					shopinfos.add(c);
				}

				adapter1.notifyDataSetChanged();

				loading.setVisibility(View.GONE);

				listView.setVisibility(View.VISIBLE);// 恢复显示listView

				break;
			case RESUME:
				listView.setVisibility(View.GONE);
				adapter1.notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
				break;

			}

			// After every message type, the titles are rebuilt from all of shopinfos in the same
			// order. This keeps an index in autolist equal to the index of the same shop in
			// shopinfos, which the suggestion click relies on.
			if (autolist == null) {
				autolist = new ArrayList<String>();
			}
			autolist.clear();

			// 自动补全数据
			for (int i = 0; i < shopinfos.size(); i++) {
				autolist.add(shopinfos.get(i).getShoptitle());
			}

			Log.d("devlog", "auto" + autolist.toString());

			// A fresh adapter is built on each message so the suggestions hold the current titles.
			adapter2 = new ArrayAdapter<String>(Card_old_activity.this,
					android.R.layout.simple_list_item_1, autolist);
			adapter2.notifyDataSetChanged();
			autotextView01.setAdapter(adapter2);

		}

	};

	/**
	 * Supplies one row per shop, with a logo loaded asynchronously and the title; it reads the
	 * activity's shopinfos on every call.
	 */
	public class TextViewArrayAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private AsyncImageLoader asyncImageLoader;

		public TextViewArrayAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

			asyncImageLoader = new AsyncImageLoader();

		}

		/**
		 * The number of items in the list is the number of shops loaded.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return shopinfos.size();
		}

		/**
		 * Returns the shop shown in the given row.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return shopinfos.get(position);
		}

		/**
		 * Use the list index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			// Ids are only row indices, so they change meaning when the list is replaced.
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row already carries its ViewHolder in its tag, so the child views are not
			// looked up again.
			View rowView = convertView;
			ViewHolder holder;
			if (convertView == null) {
				// inflate it for updating
				rowView = mInflater
						.inflate(R.layout.car_textview, null);

				holder = new ViewHolder(rowView);

				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			// 异步加载图片
			String imageUrl = shopinfos.get(position).getShoplogo();
			ImageView imageView = holder.getimageView();
			// Tagging the image view with its URL lets the async callback find the view that still
			// shows that URL. A row reused for another shop no longer matches, so it is not given
			// this image.
			imageView.setTag(imageUrl);

			Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			// A null result means the image is not cached yet, so a placeholder is shown until the
			// callback sets the real image.
			if (cachedImage == null) {
				imageView.setImageResource(R.drawable.loading_small);
			} else {
				imageView.setImageDrawable(cachedImage);
			}

			TextView textView = holder.gettextView();
			textView.setText(shopinfos.get(position).getShoptitle());

			return rowView;
		}

		/**
		 * Looks up each child view on first use and keeps it for later calls on the same row.
		 */
		class ViewHolder {
			private View baseView;

			private ImageView imageView;
			TextView textView;

			public ViewHolder(View row) {
				baseView = row;
			}

			public TextView gettextView() {
				if (textView == null) {

					textView = (TextView) baseView
							.findViewById(R.id.TextView01);
				}
				return textView;

			}

			public ImageView getimageView() {
				if (imageView == null) {

					imageView = (ImageView) baseView
							.findViewById(R.id.imageview01);
				}
				return imageView;

			}

		}

	}

}
