/*
 * Lists the coupons saved in the local database, each with a logo bitmap, a title and an end date,
 * and opens a tapped coupon's image in another activity. On each resume a progress dialog is shown
 * and a ResumeThread is started. That thread opens the database, reads every row into its own
 * lists and posts itself to a handler on the main looper, which swaps those lists into the shown
 * fields and dismisses the dialog. onPause waits for that thread, closes the database and empties
 * the shown lists, so each resume loads again from the start. The options menu deletes all
 * coupons, and the back key asks before finishing.
 */
package com.ka6.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ka6.DB.CouponDBHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Save_activity extends Activity {
	
	private ListView mListView01;	
	/**
	 * image, title and endday are parallel lists: the adapter reads all three at the same
	 * position, so they have to keep equal lengths.
	 */
	private List<Bitmap> image = new ArrayList<Bitmap>();
	private List<String> title = new ArrayList<String>();
	private List<String> endday = new ArrayList<String>();
	private ShowListHandler showListHandler;
	
	private MyAdapter adapter;
	private CouponDBHelper coupon_DB;
	private Cursor cursor;
	private ProgressDialog mydialog = null;
	private ResumeThread resumethread;
	static final int First = 0x02;
	/**
	 * Resume is the what value that ResumeThread sends and ShowListHandler handles.
	 */
	static final int Resume = 0x01;
	private Looper looper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Sets FLAG_FORCE_NOT_FULLSCREEN under the FLAG_FULLSCREEN mask, so fullscreen stays off
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.main_save);
	    findView();
	    // The main looper is kept so that the worker thread can build a handler whose messages run
	    // on the UI thread.
	    looper= Looper.getMainLooper();
		if(adapter == null) adapter = new MyAdapter(this);
    	mListView01.setAdapter(adapter);
    	mListView01.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.setClass(Save_activity.this, Coupon_image_activity.class);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// The tapped bitmap is encoded again as PNG at quality 100 and passed as a byte
				// array extra, together with the name of the source activity.
				image.get(position).compress(Bitmap.CompressFormat.PNG, 100, os);
				Bundle bundle = new Bundle();
				bundle.putString("activity", "Save_activity");
				bundle.putByteArray("imagebyte", os.toByteArray());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	
	private final static int Menu_Home_Page =Menu.FIRST;
	private final static int Menu_delete =Menu.FIRST+1;
	private void findView()
	{
		mListView01 = (ListView)findViewById(R.id.ListView01);
		// The progress dialog is created and shown here, before any load starts; onResume shows it
		// again and the handler dismisses it once the data arrives.
		mydialog=ProgressDialog.show(this, "加载", "正在加载...",true);
	}
	
	private void startDB() 
    {
    	try{
    		if(coupon_DB == null){
    			coupon_DB = new CouponDBHelper(this);  
    			coupon_DB.open();
    		}
    		
    		// Called from ResumeThread; each call queries a fresh cursor, and getText closes that
    		// cursor after reading it.
    		cursor = coupon_DB.select();
    	}catch(SQLException e){
    		e.printStackTrace();
    	}	
    }
	
	
	private void getText(List<Bitmap> image, List<String> title, List<String> endday)
	{
		// getText() appends to the lists that it is given, the loading thread's own, not the shown
		// ones. decodeByteArray yields null for undecodable data, and that null is still added.
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			byte[] data2 = cursor.getBlob(cursor.getColumnIndex("logo"));
			Bitmap bitmap = BitmapFactory.decodeByteArray(data2, 0, data2.length, null);
			image.add(bitmap);
			
			title.add(cursor.getString(cursor.getColumnIndex("title")));
			
			endday.add(cursor.getString(cursor.getColumnIndex("endday")));
			cursor.moveToNext();	
		}
		cursor.close();
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu)
	{  
		menu.add(0,Menu_delete,0,"删除").setIcon(R.drawable.ic_menu_delete);

		return super.onCreateOptionsMenu(menu);  
	}  
	@Override  
	public boolean onOptionsItemSelected(MenuItem item)  
	{  
	    switch(item.getItemId())  
	    {  
	    case Menu_delete:
	    	// The lists are cleared only when delete reports success, so the screen empties only
	    	// when the rows are gone.
	    	if(coupon_DB.delete()){
	    		Toast.makeText(Save_activity.this, "删除成功", Toast.LENGTH_SHORT).show();
	    		image.clear();
	    		title.clear();
	    		endday.clear();
	    		adapter.notifyDataSetChanged();
	    	}
	    	break;  
	    }
	    return super.onOptionsItemSelected(item);  
	}  
	@Override
	protected void onPause() {
		super.onPause();
		// The resume load ends before its database is closed.
		try {
			resumethread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		coupon_DB.close();
		coupon_DB=null;
		// The next resume's load brings the rows again; the list is told that they are gone.
		image.clear();
		title.clear();
		endday.clear();
		adapter.notifyDataSetChanged();
	}
	
	class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		public MyAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}
		public int getCount()
		{
			// The count comes from the image list alone, on the premise that the three lists have
			// the same size.
			return image.size();
		}
		public Object getItem(int position)
		{
		    return image.get(position);
		}
		public long getItemId(int position)
		{
		    return position;
		}
		public View getView(int position,View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A recycled row view keeps its holder in the tag, so each child view is looked up at
			// most once per row view.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.coupon_layout, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
				ImageView imageView = holder.getImageView();
				imageView.setImageBitmap(image.get(position));
				TextView textView01 = holder.getTextView01();
				textView01.setText(title.get(position));
				TextView textView02 = holder.getTextView02();
				textView02.setText(endday.get(position));
				return convertView;
		}
		
		private class ViewHolder
		{
			private ImageView imagelogo;
			private View baseView;
			private TextView TextView01,TextView02;
			public ViewHolder(View baseView)
			{
				this.baseView = baseView;
			}
			public ImageView getImageView()
			{
				// Looks up the child view on first use and caches it for later bindings of this
				// row.
				if(imagelogo == null)
					imagelogo = (ImageView)baseView.findViewById(R.id.ImageView01);
				return imagelogo;
			}
			public TextView getTextView01()
			{
				if(TextView01 == null)
					TextView01 = (TextView)baseView.findViewById(R.id.TextView01);
				return TextView01;
			}
			public TextView getTextView02()
			{
				if(TextView02 == null)
					TextView02 = (TextView)baseView.findViewById(R.id.TextView02);
				return TextView02;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mydialog.show();
		// Each resume starts a new thread, and onPause joins only the most recent one.
		resumethread = new ResumeThread();
		resumethread.start();	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean mReturn = false; 
        // Only the first event of a back press opens the confirm dialog; repeats from holding the
        // key and all other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) { 
            dialog();
            mReturn = true; 
        } else { 
            mReturn = super.onKeyDown(keyCode, event); 
        } 

        return mReturn; 
	}
	
	class ShowListHandler extends Handler
	{

		public ShowListHandler(Looper looper) {
			super(looper);
		}
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				// The lists were filled on the worker thread; they take the place of the shown ones
				// here, on the UI thread, and the adapter is told.
				case Resume:
					ResumeThread loaded = (ResumeThread) msg.obj;
					image = loaded.image;
					title = loaded.title;
					endday = loaded.endday;
					// The list is hidden while the adapter rebinds to the new lists, and shown
					// again after the progress dialog is dismissed.
					mListView01.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					mydialog.dismiss();
					mListView01.setVisibility(View.VISIBLE);
					break;
			}
		}
	}
	
	// Loads the saved coupons off the UI thread, then notifies the main looper
	class ResumeThread extends Thread
	{
		List<Bitmap> image = new ArrayList<Bitmap>();
		List<String> title = new ArrayList<String>();
		List<String> endday = new ArrayList<String>();

		public void run()
		{
			startDB();
			getText(image, title, endday);
			
			Message m = new Message();
			m.what=Resume;
			m.obj=this;
			// The handler is created on the worker thread but bound to the main looper, so
			// handleMessage runs on the UI thread. The message carries this thread, so the handler
			// can take its lists.
			showListHandler = new ShowListHandler(looper);
			showListHandler.sendMessage(m);
		}
	}
	
	/**
	 * Asks before exiting: only the positive button finishes the activity, and the negative one
	 * just closes the dialog.
	 */
	protected void dialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Save_activity.this.finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
}
