/*
 * Home screen that loads two lists on a background thread and shows them in two horizontal
 * galleries: new coupons on top and recommended shops below. FristListViewThread downloads and
 * SAX-parses both XML feeds, then hands the results to an UpdateHandler bound to the main looper.
 * That handler swaps them into shopinfos and couponinfos and refreshes both adapters on the UI
 * thread. The adapters read those shared fields on every call, so replacing the lists and
 * notifying is what makes new data appear. Tapping a coupon opens its image, tapping a shop opens
 * its coupon list, and back asks before exiting.
 */
package com.ka6.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ka6.down.AsyncImageLoader;
import com.ka6.down.HttpDownloader;
import com.ka6.model.CouponNewinfo;
import com.ka6.model.ShopInfo;
import com.ka6.xml.CouponNewContentHandler;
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

/**
 * 首页浏览
 */
public class Home_activity extends Activity {
	/**
	 * Read by ImageAdapter2 and the shop click listener; the background load replaces this
	 * reference rather than filling it.
	 */
	private List<ShopInfo> shopinfos = new ArrayList<ShopInfo>();
	/**
	 * Same role for the coupon gallery, read by ImageAdapter1 and the coupon click listener.
	 */
	private List<CouponNewinfo> couponinfos = new ArrayList<CouponNewinfo>();
	private Gallery Gallery01;// 优惠劵
	private Gallery Gallery02;// 推荐商家

	private TextView textView;
	private ImageView imageView;
	private LinearLayout loading;

	// 图片适配器
	private ImageAdapter1 adapter1;
	private ImageAdapter2 adapter2;

	/**
	 * Kept so fristgallerView can tell whether a load is still running and avoid starting a second
	 * one.
	 */
	private FristListViewThread fristThread;

	private int page;// 页数
	/**
	 * Recreated by each load thread with that load's results, so it carries the data over to the
	 * UI thread.
	 */
	private UpdateHandler updateHandler;
	private static final int FIRST = 1;
	/**
	 * The main looper, captured so that a handler built on the worker thread delivers its messages
	 * to the UI thread.
	 */
	private Looper looper;

	/**
	 * Index of the item last selected in each gallery, updated by the selection listeners below.
	 */
	private static int position01 = 0;
	private static int position02 = 0;

	/**
	 * Result of the last network check made after a load; static, so it is shared by every
	 * instance of this activity.
	 */
	static boolean isNetwork = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, because a window feature cannot be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.home);

		looper = Looper.getMainLooper();
		// Views are looked up before the load starts, since the handler touches both galleries,
		// the loading layout and the placeholder views.
		fineView();
		// The thread starts before the adapters exist, but its result is posted to the main
		// looper, which cannot run the handler until onCreate returns, so adapter1 and adapter2
		// are set by then.
		fristgallerView();
		if (adapter1 == null) {
			adapter1 = new ImageAdapter1(this);
		}
		if (adapter2 == null) {
			adapter2 = new ImageAdapter2(this);
		}
		Gallery01.setAdapter(adapter1);
		Gallery02.setAdapter(adapter2);
		Gallery01
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						position01 = position;

					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		Gallery01.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Opens the coupon image screen with only the logo URL; title and end day are sent
				// empty, and the caller name tells the target where it came from.
				Intent intent = new Intent(Home_activity.this,
						Coupon_image_activity.class);
				Bundle bundle = new Bundle();
				bundle.putString("activity", "Home_activity");
				// The adapter position indexes couponinfos directly because
				// getItemId returns the position.
				bundle.putString("logo", couponinfos.get(position).getLogo());
				bundle.putString("title", "");
				bundle.putString("endday", "");
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

		Gallery02
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						position02 = position;
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		// Shop taps pass that shop's id and title to the coupon list screen; position indexes
		// shopinfos directly because the adapter's getItemId is the position.
		Gallery02.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Intent intent = new Intent(Home_activity.this,
						Coupon_list_activity.class);
				Bundle bundle = new Bundle();
				bundle.putString("activity", "Home_activity");
				bundle.putString("id", shopinfos.get(position).getShopid());
				bundle.putString("title", shopinfos.get(position).getShoptitle());
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * 初始化组件
	 */
	private void fineView() {
		loading = (LinearLayout) Home_activity.this
				.findViewById(R.id.Progresslayout01);
		imageView = (ImageView) findViewById(R.id.ImageView01);
		textView = (TextView) findViewById(R.id.TextView02);
		Gallery01 = (Gallery) findViewById(R.id.Gallery01);
		Gallery02 = (Gallery) findViewById(R.id.Gallery02);
	}

	/**
	 * 第一次加载Listview
	 */
	private void fristgallerView() {

		// Starts a load only if none is running; both lists are emptied first, so the galleries
		// show nothing until the handler swaps in the results.
		if (fristThread == null || !fristThread.isAlive()) {
			shopinfos.clear();
			couponinfos.clear();
			this.fristThread = this.new FristListViewThread();
			this.fristThread.start();
		}
	}

	/**
	 * 首页xml
	 * 
	 * @return url
	 */

	public String getxmlurl() {

		// Builds the shop list address from static values held by Show_logo plus the page field;
		// for example code A, lat 1.5, lng 2.5 and page 0 give the query
		// code=A&lat=1.5&lng=2.5&page=0.
		StringBuilder url = new StringBuilder(
				"http://coupon-server.example/admin/shjiainfo.asp?code=");

		url.append(Show_logo.codenum).append("&lat=");
		url.append(Show_logo.geolat).append("&lng=");
		url.append(Show_logo.geolng).append("&page=");
		url.append(page);

		return url.toString();
	}

	/**
	 * Parses shop list XML with ShopListContentHandler; on a SAX, parser setup or I/O error the
	 * stack trace is printed and a list is still returned instead of an exception, so the load
	 * thread always has a value to pass on.
	 */
	private List<ShopInfo> parse(String xml) {
		List<ShopInfo> infos = new ArrayList<ShopInfo>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// 不解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			ShopListContentHandler contentHandler = new ShopListContentHandler(
					infos);

			reader.setContentHandler(contentHandler);
			InputSource is = new InputSource(new StringReader(xml));
			reader.parse(is);
			// After a successful parse the handler's list, not the local one, is what gets
			// returned.
			infos = contentHandler.getInfos();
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
	 * Same steps as parse, but builds CouponNewinfo items with CouponNewContentHandler for the new
	 * coupon feed.
	 */
	private List<CouponNewinfo> parsecoupon(String xml) {
		List<CouponNewinfo> infos = new ArrayList<CouponNewinfo>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// 不解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			CouponNewContentHandler contentHandler = new CouponNewContentHandler(
					infos);

			reader.setContentHandler(contentHandler);
			InputSource is = new InputSource(new StringReader(xml));
			reader.parse(is);
			infos = contentHandler.getInfos();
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
	 * 检测网络连接
	 */
	private boolean CheckNetwork(Context context) {
		// Returns true only when an active network exists and reports itself available. Otherwise
		// it shows a dialog whose confirm button opens the wireless settings screen and finishes
		// this activity, while cancel just closes it; the dialog does not block, so false is
		// returned at once.
		boolean flag = false;
		ConnectivityManager cwjManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cwjManager.getActiveNetworkInfo() != null)
			flag = cwjManager.getActiveNetworkInfo().isAvailable();

		if (!flag) {

			AlertDialog.Builder bulide = new AlertDialog.Builder(Home_activity.this)
					.setTitle("没有可用的网络").setMessage("请开启GPRS或WIFI网络连接");
			bulide.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent mIntent = new Intent("/");
							ComponentName comp = new ComponentName(
									"com.android.settings",
									"com.android.settings.WirelessSettings");
							mIntent.setComponent(comp);
							mIntent.setAction("android.intent.action.VIEW");
							startActivity(mIntent);
							finish();
						}

					});
			bulide.setNeutralButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			bulide.create();
			bulide.show();
		}

		return flag;

	}

	/**
	 * 点击返回事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (repeat count 0) is consumed and turned into the exit prompt;
		// held-key repeats and every other key go to the default handling.
		boolean in = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			dialog();
			in = true;
		} else {
			in = super.onKeyDown(keyCode, event);
		}
		return in;
	}

	/**
	 * 退出功能
	 */
	protected void dialog() {
		// Confirm dismisses the dialog and finishes this activity; cancel only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 第一次加载线程
	 */
	class FristListViewThread extends Thread {
		/**
		 * Runs both downloads and parses in sequence off the UI thread, then posts FIRST to a new
		 * handler on the main looper carrying both lists; the shared fields are assigned inside
		 * that handler.
		 */
		@Override
		public void run() {
			// 返回组合成带URL是xml
			String xml = HttpDownloader.downloadXML(getxmlurl());
			List<ShopInfo> listNewinfo = parse(xml);
			// 最新优惠送出
			String newcouponxml = HttpDownloader
					.downloadXML("http://coupon-server.example/admin/newinfo.asp");
			List<CouponNewinfo> listcoupon = parsecoupon(newcouponxml);
			updateHandler = new UpdateHandler(looper, listNewinfo, listcoupon);
			Message msg = new Message();
			msg.what = FIRST;
			updateHandler.sendMessage(msg);
		}
	}

	/**
	 * 主页上优惠券LOGO适配器
	 */
	public class ImageAdapter1 extends BaseAdapter {

		/**
		 * Theme background resource for gallery items, read once in the constructor; 0 if the
		 * theme defines none.
		 */
		private int mGalleryItem;
		private AsyncImageLoader asyncImageLoader;
		private LayoutInflater mInflater;

		public ImageAdapter1(Context context) {
			mInflater = LayoutInflater.from(context);
			asyncImageLoader = new AsyncImageLoader();
			// The TypedArray is recycled right after its single read, since it is a pooled
			// resource.
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItem = a.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
			a.recycle();
		}

		/**
		 * Reads the current couponinfos on each call, so after the handler swaps the list,
		 * notifyDataSetChanged sees the new size.
		 */
		public int getCount() {
			return couponinfos.size();
		}

		public Object getItem(int position) {
			return couponinfos.get(position);
		}

		/**
		 * Position doubles as the id, which the coupon click listener relies on.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds the coupon logo at position; the ImageView is tagged with its URL so the async
		 * callback can find, in Gallery01, the view still showing that URL, and does nothing if
		 * the view has since been rebound to another image.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.image_layout, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// 获取图片图片并设置
			ImageView imageView = holder.getImagelogo();
			String imageURL = couponinfos.get(position).getLogo();
			imageView.setTag(imageURL);
			// 先判断缓存是否有此图片，如果有直接显示，否则：异步获取图片
			Drawable cacheImage = asyncImageLoader.loadDrawable(imageURL,
					new AsyncImageLoader.ImageCallback() {
						// 异步回调 滑动动的时候显示出图片
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) Gallery01
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			// On a cache miss the large loading placeholder shows until imageLoaded sets the real
			// drawable.
			if (cacheImage == null) {
				imageView.setImageResource(R.drawable.loading_big);
			} else {
				imageView.setImageDrawable(cacheImage);
			}

			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Coupon logos are 230 px wide and fill the gallery's height.
			imageView.setLayoutParams(new Gallery.LayoutParams(230,
					Gallery.LayoutParams.MATCH_PARENT));
			imageView.setBackgroundResource(mGalleryItem);
			return imageView;
		}
	}

	/**
	 * 主页上商家LOGO适配器
	 */
	public class ImageAdapter2 extends BaseAdapter {

		private int mGalleryItem;
		private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		private LayoutInflater mInflater;

		public ImageAdapter2(Context context) {
			mInflater = LayoutInflater.from(context);
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItem = a.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
			a.recycle();
		}

		/**
		 * Like ImageAdapter1.getCount, but over shopinfos, reread on every call.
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

		/**
		 * Same binding as ImageAdapter1.getView, using the shop logo URL and looking the tagged
		 * view up in Gallery02.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.image_layout, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// 获取图片图片并设置
			ImageView imageView = holder.getImagelogo();
			String imageURL = shopinfos.get(position).getShoplogo();
			imageView.setTag(imageURL);
			// 先判断缓存是否有此图片，如果有直接显示，否则：异步获取图片
			Drawable cacheImage = asyncImageLoader.loadDrawable(imageURL,
					new AsyncImageLoader.ImageCallback() {
						// 异步回调 滑动动的时候显示出图片
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) Gallery02
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			// Shops use the small placeholder while their logo loads.
			if (cacheImage == null) {
				imageView.setImageResource(R.drawable.loading_small);
			} else {
				imageView.setImageDrawable(cacheImage);
			}

			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Shop logos are a fixed 90 by 90 px square.
			imageView.setLayoutParams(new Gallery.LayoutParams(90, 90));
			imageView.setBackgroundResource(mGalleryItem);
			return imageView;
		}
	}

	/**
	 * 显示 内部类－UpdateHandler
	 */
	class UpdateHandler extends Handler {
		/**
		 * The lists from one load, held until handleMessage moves them into the activity fields on
		 * the UI thread.
		 */
		List<ShopInfo> list;
		List<CouponNewinfo> couponlist;

		public UpdateHandler(Looper looper, List<ShopInfo> list,
				List<CouponNewinfo> couponlist) {
			super(looper);
			this.list = list;
			this.couponlist = couponlist;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FIRST:
				// Both galleries are hidden while the lists are swapped and the adapters notified,
				// then shown again.
				Gallery01.setVisibility(View.GONE);
				Gallery02.setVisibility(View.GONE);
				shopinfos = list;
				couponinfos = couponlist;
				adapter2.notifyDataSetChanged();
				adapter1.notifyDataSetChanged();
				Gallery02.setVisibility(View.VISIBLE);
				Gallery01.setVisibility(View.VISIBLE);
				// The progress layout is hidden once the first result has been delivered.
				loading.setVisibility(View.GONE);

				// The network check runs only after the data has been shown; when it fails, the
				// galleries are hidden again in favor of the offline image and text, and
				// CheckNetwork's dialog appears.
				isNetwork = CheckNetwork(Home_activity.this);
				if (isNetwork) {
					textView.setVisibility(View.GONE);
					imageView.setVisibility(View.GONE);
					Gallery01.setVisibility(View.VISIBLE);
					Gallery02.setVisibility(View.VISIBLE);
				} else {
					Gallery01.setVisibility(View.GONE);
					Gallery02.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
					textView.setVisibility(View.VISIBLE);
				}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * 声明类
	 */
	private class ViewHolder {

		/**
		 * Root of the inflated row; the ImageView inside it is looked up once and then cached.
		 */
		private View baseView;// 基本视图
		ImageView imageView;

		public ViewHolder(View view) {
			this.baseView = view;
		}

		// 获取图片
		public ImageView getImagelogo() {
			if (imageView == null) {
				imageView = (ImageView) baseView.findViewById(R.id.ImageView01);
			}
			return imageView;
		}

	}

}
