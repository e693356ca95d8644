/*
 * Shows a paged list of shops for a category chosen from a spinner and keeps an autocomplete box
 * filled with the shown titles. Picking a row or a suggestion opens Card_apply_activity with the
 * shop title as name. Category names are fetched and parsed on a thread, then added to the spinner
 * on the main looper. FristListViewThread loads page 1 for the current category, and
 * PageListViewThread loads a further page when onScroll sees the last row. Both parse XML off the
 * UI thread and post a message through a new UpdateHandler, which alone changes shopinfos and
 * refreshes the views. fristThread, pageThread and reload order these loads: no page request
 * starts until a FIRST message clears fristThread, and a selection made during a first load chains
 * another one.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ka6.down.AsyncImageLoader;
import com.ka6.down.AsyncImageLoader.ImageCallback;
import com.ka6.down.HttpDownloader;
import com.ka6.model.Category;
import com.ka6.model.ShopInfo;
import com.ka6.tool.ScreenManager;
import com.ka6.xml.CategoryContentHandler;
import com.ka6.xml.ShopListContentHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Card_new_activity extends Activity implements OnScrollListener{

	private Button mbutton01;
	private Spinner spinner01;
	private ListView mlistView01;
	private AutoCompleteTextView autoTextView;
	/**
	 * The list that the adapter and the autocomplete read. FIRST messages replace it whole and
	 * PAGE messages append to it, both on the UI thread.
	 */
	private List<ShopInfo> shopinfos=new ArrayList<ShopInfo>();
	private List<String> autolist;
	private PageListViewThread pageThread;
	private FristListViewThread fristThread;
	private UpdateHandler updateHandler;
	private TextViewArrayAdapter adapter02;
	private Looper looper;
	private LinearLayout loading; 
	/**
	 * Static, so it is shared by every instance of this activity; worker threads read it through
	 * getxmlurl.
	 */
	private static String category;
	private ArrayAdapter<String> adapter01;
	/**
	 * The page last requested. Each first load resets it to 1, and onScroll raises it before a
	 * page request.
	 */
	private int page=1;
	/**
	 * The page count from the last non-empty first load. At its start value of 0, onScroll never
	 * requests more pages.
	 */
	private int Maxpage;
	/** A category chosen while a first load ran; the FIRST message loads it in place of that list. */
	private boolean reload;
	/**
	 * Message codes that UpdateHandler dispatches on.
	 */
	private static final int FIRST=1,PAGE=2,RESUME=3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.card_new);
		
		ScreenManager.getScreenManager().pushActivity(Card_new_activity.this);
		
		findView();
		looper = Looper.getMainLooper();
		if(adapter02==null)
		adapter02=new TextViewArrayAdapter(Card_new_activity.this);
		
		// This load runs before any category is chosen, so its URL carries whatever category holds
		// at that moment.
		fristListView();
		adapter02=new TextViewArrayAdapter(Card_new_activity.this);
		mlistView01.setOnScrollListener(this);
		// The adapter reads the shopinfos field on every call, so replacing that field and calling
		// notifyDataSetChanged is enough to show a new list.
		mlistView01.setAdapter(adapter02);
		
		
		// Downloaded off the main thread; the names go into adapter03 and the ids into category_id
		// on the main looper, so both are indexed by spinner position.
		final List<String> category_id=new ArrayList<String>();
		final ArrayAdapter<String> adapter03=new ArrayAdapter<String>(Card_new_activity.this, android.R.layout.simple_spinner_item);
		adapter03.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner01.setAdapter(adapter03);
		new Thread(){
			@Override
			public void run() {
				String xml=HttpDownloader.downloadXML("http://server.example/admin/classinfo.asp");
				final List<Category> cateinfo=parsecate(xml);
				new Handler(looper).post(new Runnable() {
					public void run() {
						for(int i=0;i<cateinfo.size();i++)
						{
							category_id.add(cateinfo.get(i).getId());
							adapter03.add(cateinfo.get(i).getCategroy_name());
						}
					}
				});
			}
		}.start();
		
		
		mbutton01.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScreenManager.getScreenManager().popActivity(Card_new_activity.this);
			}
		});
		
		mlistView01.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent intent=new Intent(Card_new_activity.this,Card_apply_activity.class);
				Bundle bundle=new Bundle();
				// The row position indexes shopinfos, which the adapter shows in the same order.
				bundle.putString("name", shopinfos.get(position).getShoptitle());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		autoTextView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent intent=new Intent(Card_new_activity.this,Card_apply_activity.class);
				Bundle bundle=new Bundle();
				// The text in the box, which the picked suggestion has filled, is passed as the
				// shop name.
				bundle.putString("name", autoTextView.getText().toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		spinner01.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes category_id because both were filled in the same loop. A
				// choice made while an earlier first load still runs, that is until its FIRST message
				// installs a list, is loaded in place of that list.
				category=category_id.get(position);
				// The progress layout stays visible until a FIRST message installs a list.
				loading.setVisibility(View.VISIBLE);
					if(fristThread==null)
					{
						fristThread=new FristListViewThread();
						fristThread.start();
					}
					else reload=true;
					
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
		
	/**
	 * Parses category XML on the calling thread. On a caught exception, the exception is printed
	 * and the list created at the start is returned, because the reassignment from getInfos
	 * happens only after a successful parse.
	 */
	List<Category> parsecate(String xml)
	{
		
		SAXParserFactory saxParserFactory=SAXParserFactory.newInstance();
		List<Category> infos=new ArrayList<Category>();
		XMLReader xmlReader;
		try {
			xmlReader = saxParserFactory.newSAXParser().getXMLReader();
			// 不加载外部实体
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			CategoryContentHandler catelistContentHandler=new CategoryContentHandler(infos);
			xmlReader.setContentHandler(catelistContentHandler);
			xmlReader.parse(new InputSource(new StringReader(xml)));
			infos=catelistContentHandler.getInfos();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return infos;
		
	}
	/**
	 * Starts a first load only when no thread is held or the held one has ended.
	 */
	private void fristListView()
	{
		if(fristThread==null||!fristThread.isAlive())
		{
			fristThread=new FristListViewThread();
			fristThread.start();
		}
	}
	
	private void findView() {
		mbutton01=(Button)findViewById(R.id.button01);
		spinner01=(Spinner)findViewById(R.id.spinner01);
		mlistView01=(ListView)findViewById(R.id.listView01);
		autoTextView=(AutoCompleteTextView)findViewById(R.id.autotextView);
		loading=(LinearLayout)findViewById(R.id.Progresslayout01);
	
	}
	/**
	 * Reads page and category at call time, so a page thread started after onScroll raised page to
	 * 2 asks for page=2. The location comes from Show_logo's static fields.
	 */
	public  String getxmlurl()
	{
 		String xmlstr="http://server.example/admin/shjiainfo.asp?code="+Show_logo.codenum+"&lat="+Show_logo.geolat+"&lng="+Show_logo.geolng+
 		"&page="+page+"&category="+category;
 		Log.d("cardlog", xmlstr);
 		return xmlstr;
 		

	}
	
	/**
	 * Works the same way as parsecate, but for shop XML, and is called from the worker threads. On
	 * a caught exception it returns the list created here.
	 */
	private List<ShopInfo> parse(String xml)
	{
		
		SAXParserFactory saxParserFactory=SAXParserFactory.newInstance();
		List<ShopInfo> infos=new ArrayList<ShopInfo>();
		XMLReader xmlReader;
		try {
			xmlReader = saxParserFactory.newSAXParser().getXMLReader();
			// 不加载外部实体
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			ShopListContentHandler shoplistContentHandler=new ShopListContentHandler(infos);
			xmlReader.setContentHandler(shoplistContentHandler);
			xmlReader.parse(new InputSource(new StringReader(xml)));
			infos=shoplistContentHandler.getInfos();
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
	protected void onResume() 
	{
		super.onResume();
		// RESUME redraws the current shopinfos and rebuilds the suggestions; this handler's list
		// is not used for that code.
		Message m=new Message();
		m.what=RESUME;
		
		updateHandler=new UpdateHandler(looper, shopinfos);
		updateHandler.sendMessage(m);
	}
	class FristListViewThread extends Thread 
	{
		@Override
		public void run() {

			// The FIRST message swaps in the new list on the UI thread, and a new category starts
			// from its first page.
			page=1;
			String xml=HttpDownloader.downloadXML(getxmlurl());
			List<ShopInfo> shopinfo=parse(xml);
			// An empty result leaves Maxpage at its previous value.
			if(!shopinfo.isEmpty())
			{
				// Every entry carries the page count, so the first one is read. It must be
				// numeric, or parseInt throws on this thread.
				Maxpage=Integer.parseInt(shopinfo.get(0).getMaxpage());
			}
			
			// Each message gets a new handler that carries its own list, and is sent through it:
			// onResume may overwrite the updateHandler field meanwhile.
			Message m=new Message();   
			m.what=FIRST;
			(updateHandler=new UpdateHandler(looper, shopinfo)).sendMessage(m);
					
				
		}
	}
	
	/**
	 * Fetches the page number currently held in page. onScroll's check lets only one such thread
	 * run at a time, and the thread posts a PAGE message whose obj is the list shown when it was
	 * created.
	 */
	class PageListViewThread extends Thread
	{
		/** The list shown when this page was asked for; the page is appended to that list only. */
		private List<ShopInfo> shown=shopinfos;
		@Override
		public void run() {
			String xml=HttpDownloader.downloadXML(getxmlurl());
			List<ShopInfo> tempshopinfos=parse(xml);
			if(tempshopinfos!=null&&tempshopinfos.size()>0)
			{
				// The first entry of each further page is dropped before the rest are appended. An
				// empty result removes nothing and posts an empty page.
				tempshopinfos.remove(0);
			}
			Message m=new Message();
			m.what=PAGE;
			m.obj=shown;
			(updateHandler=new UpdateHandler(looper, tempshopinfos)).sendMessage(m);
			
		}
	}
	
	/**
	 * Runs on the main looper and is the only place where shopinfos is replaced or extended. list
	 * holds what its sender fetched: the whole new list for FIRST, or the entries to append for
	 * PAGE.
	 */
	class UpdateHandler extends Handler
	{
		List<ShopInfo> list=null;
		public UpdateHandler(Looper looper,List<ShopInfo> _list)
		{  
			super(looper);
			this.list=_list;
			Log.d("cardlog", "UpdateHandler");
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FIRST:
				if(reload)
				{
					// The list just fetched is discarded. reload is cleared first, so the chained
					// load's own FIRST message installs its result unless another selection comes
					// in meanwhile.
					reload=false;
					fristThread=new FristListViewThread();
					fristThread.start();
					break;
				}
				mlistView01.setVisibility(View.GONE);
				shopinfos=list; 
				// The first load is over. A page still loading belongs to the list replaced here.
				fristThread=null;
				pageThread=null;
				adapter02.notifyDataSetChanged();
				loading.setVisibility(View.GONE);
				mlistView01.setVisibility(View.VISIBLE); 
				// After the update, the list stays visible only while Home_activity.isNetwork is
				// true.
				if(Home_activity.isNetwork)
					mlistView01.setVisibility(View.VISIBLE);
				else
					mlistView01.setVisibility(View.GONE);
				break;

			case PAGE:
				// A page of a replaced list, or one that comes while a new list loads, is dropped.
				if(msg.obj!=shopinfos||fristThread!=null)
					break;
				mlistView01.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				// Appending here on the UI thread keeps the adapter from seeing shopinfos change
				// while it draws.
				for(ShopInfo shopinfo:list)
				{
					shopinfos.add(shopinfo); 
				}
				adapter02.notifyDataSetChanged(); 
				loading.setVisibility(View.GONE);
				mlistView01.setVisibility(View.VISIBLE); 
				break;
			case RESUME:
				mlistView01.setVisibility(View.GONE);
				adapter02.notifyDataSetChanged();
				mlistView01.setVisibility(View.VISIBLE); 

			default:
				break;
			}
			// After every message the suggestions are rebuilt from all titles in shopinfos. With
			// 10 shops from a first load and 9 appended, the box offers 19 titles.
			if(autolist==null)
			{
				autolist=new ArrayList<String>();
			}
			autolist.clear();
			for(int i=0;i<shopinfos.size();i++)
			{
				autolist.add(shopinfos.get(i).getShoptitle());
			}
			Log.d("cardlog","auto"+autolist.toString());
			 adapter01=new ArrayAdapter<String>(Card_new_activity.this, android.R.layout.simple_list_item_1, autolist);
			adapter01.notifyDataSetChanged();
			autoTextView.setAdapter(adapter01);
		}
		
	}

	/**
	 * Rows read the outer shopinfos field directly, so the count and the items follow whatever
	 * list is installed.
	 */
	public class TextViewArrayAdapter extends BaseAdapter
	{

		private LayoutInflater mInflater;
		private AsyncImageLoader asyncImageLoader;
		 
		public TextViewArrayAdapter(Context context) {
			mInflater=LayoutInflater.from(context);
			asyncImageLoader=new AsyncImageLoader();
		}
	
		public int getCount() {
			return shopinfos.size();
		}

		public Object getItem(int position) {
			return shopinfos.get(position);
		}
 
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView=convertView;
			ViewHolder holder;
			// A new row gets a ViewHolder stored in its tag, and a recycled row reuses that
			// holder.
			if(convertView==null)
			{
				rowView=mInflater.inflate(R.layout.car_textview, null);
				holder=new ViewHolder(rowView);
				rowView.setTag(holder);
			}
			else {
				holder=(ViewHolder)rowView.getTag();
			}
			String imageUrl=shopinfos.get(position).getShoplogo();
			ImageView imageView=holder.getimageView();
			// The URL tag lets the callback find the row by its URL. A recycled row that was
			// re-tagged with another URL no longer matches, so a late image lands only on a row
			// still showing that shop.
			imageView.setTag(imageUrl);
			Drawable cachedImage=asyncImageLoader.loadDrawable(imageUrl, new ImageCallback() {
				
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					ImageView imageViewByTag=(ImageView)mlistView01.findViewWithTag(imageUrl);
					if(imageViewByTag!=null)
					{
						imageViewByTag.setImageDrawable(imageDrawable);
					}
					
				}
			});
			// A null result shows the loading placeholder until the callback sets the image.
			if(cachedImage==null)
			{
				imageView.setImageResource(R.drawable.loading_small);
			}
			else {
				imageView.setImageDrawable(cachedImage);
			}
			TextView textView=holder.gettextView();
			textView.setText(shopinfos.get(position).getShoptitle());
			
			return rowView;
		}
		/**
		 * Looks each child view up once per row and keeps it for reuse.
		 */
		class ViewHolder {
			private View baseView;
			TextView textView;
			private ImageView imageView; 
			public ViewHolder(View view) {
				this.baseView=view;
			}
			public TextView gettextView()
			{
				if(textView==null)
				{
					textView=(TextView)baseView.findViewById(R.id.TextView01);
				}
				return textView;
			}
			public ImageView getimageView()
			{
				if(imageView==null)
				{
					imageView=(ImageView)baseView.findViewById(R.id.imageview01);
				}
				return imageView;
			}
		}
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The last row is on screen when the first visible index plus the visible count reaches
		// the total: first 12 with 8 visible out of 20 gives 20.
		int lastitemid=firstVisibleItem+visibleItemCount;
		// An empty list never triggers paging.
		if(totalItemCount>0)
		{
			if(lastitemid==totalItemCount)
			{
				// Only one page request of the shown list runs at a time, and none while a first
				// load runs. page advances only while it is below Maxpage, so Maxpage 3 allows
				// requests for pages 2 and 3.
				if(fristThread==null&&(pageThread==null||!pageThread.isAlive()))
				{ 
					if(page<Maxpage)
					{
						page++;
						pageThread=new PageListViewThread();
						pageThread.start();
					}
				}
				
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}	
}
