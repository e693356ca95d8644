/*
 * Collects one card's details and saves them as a row through CardHelper. The title and category
 * come from the starting intent's extras, and the logo is downloaded from the URL in those extras.
 * Two text fields and the spinner level are read at save time, a date comes from a dialog, and a
 * photo comes from the camera's thumbnail. onCreate binds the views, starts the logo download and
 * wires the listeners; the save button runs insert on a worker thread, and ShowHandler reports a
 * success on the main looper. bitmaplogo is written by the download thread and read by insert, and
 * card_DB is opened in onCreate and closed after each save.
 */
package com.ka6.coupon;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ka6.DB.CardHelper;
import com.ka6.down.HttpDownloader;
import com.ka6.tool.ScreenManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class Card_input_activity extends Activity{
	/**
	 * Request code for the camera intent; onActivityResult acts only on results that carry it.
	 */
	public static final int PHOTOHRAPH=1;//拍照
	public static final int PHOTORESOULT=3;// 结果  
	
	/**
	 * Spinner labels. The chosen label text itself, not its index, is what insert stores as the
	 * level, and card_level's default equals the first entry, which the spinner shows at start.
	 */
	private static final String[] level={"普通卡","金卡","白金卡","VIP卡","其他卡"};
	/**
	 * card_data stays null until a date is picked, so a save without one passes null as the date.
	 */
	private String card_title,card_logo,card_category,card_level="普通卡",card_data;
	private Bitmap bitmaplogo,bitmapphoto;
	
	private Button button01,button02,button03;
	private ImageView imageView01,imageView02;
	private TextView textView02,textView03,textView04;
	private EditText edittext01,edittext02;
	private Spinner mspinner;
	private Bundle intentExtras;
	private CardHelper card_DB;
	private Looper looper;
	private ShowHandler shwohandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setContentView(R.layout.card_input);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		ScreenManager.getScreenManager().pushActivity(Card_input_activity.this);
		
		// The starting intent must carry extras with name, logo and category; without extras
		// intentExtras is null and the reads below fail.
		intentExtras=this.getIntent().getExtras();	
		// Handlers built on worker threads use this looper so that their work runs on the UI
		// thread.
		looper=Looper.getMainLooper();
		
		this.findView();
		this.startDB();
		
		card_title=intentExtras.getString("name");
		textView02.setText(card_title);
		
		card_logo=intentExtras.getString("logo");
		card_category=intentExtras.getString("category");
		textView03.setText(card_category);
		
		// The logo is downloaded off the main thread and shown through the main looper. On failure
		// bitmaplogo stays null and the ImageView stays empty.
		new Thread(){
			@Override
			public void run() {
				try {
					InputStream in=HttpDownloader.getInputStreamFromUrl(card_logo);
					bitmaplogo=BitmapFactory.decodeStream(in);
					in.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				new Handler(looper).post(new Runnable() {
					public void run() {
						imageView01.setImageBitmap(bitmaplogo);
					}
				});
			}
		}.start();
		
		
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(Card_input_activity.this,android.R.layout.simple_spinner_item,level);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mspinner.setAdapter(adapter);
		
		setListener();
		mspinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				card_level=parent.getSelectedItem().toString();
		
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		
	
		button03.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Thread thread_shoucang=new Thread(){
					
					@Override
					public void run() {
						// insert is synchronized and touches the database, so it runs here rather
						// than on the UI thread. Only a success sends message 0, and ShowHandler
						// shows the toast on the main looper; a failure shows nothing.
						if(insert()==true)
						{
							
							shwohandler=new ShowHandler(looper);
							
							shwohandler.sendEmptyMessage(0);
						} 
					}
					
				
				};
				thread_shoucang.start();
			}
		});
	}
	
	private void startDB()
	{
		try
		{
			// Creates and opens the helper only when none is held. insert's finally sets the field
			// back to null, so every save gets a freshly opened helper.
			if(card_DB==null)
			{
				card_DB = new CardHelper(this);
				card_DB.open();
			}
			
		}
		catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	private void setListener() {
		button01.setOnClickListener(listener);
		button02.setOnClickListener(listener);
		textView04.setOnClickListener(listener);
	}
	
	
	/**
	 * One listener serves the back button, the photo button and the date text, and dispatches on
	 * the view id.
	 */
	private OnClickListener listener=new OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button01:
				// Leaves through ScreenManager, the same registry that onCreate pushed this
				// activity onto.
				ScreenManager.getScreenManager().popActivity(Card_input_activity.this);
				break;
			case R.id.button02:
				
				Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The thumbnail comes back in onActivityResult under PHOTOHRAPH.
				startActivityForResult(intent, PHOTOHRAPH);
				
				break;
				
			case R.id.textView04:
				
				DatePickerDialog mDatePickerDialog=new DatePickerDialog(Card_input_activity.this, new DatePickerDialog.OnDateSetListener() { 
					
	                public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) { 
	                // 选定日期后调用的方法    
	                	
	                	month=month+1;
	                	textView04.setText(new StringBuilder().append(year).append(":").append(month).append(":").append(dayOfMonth).toString());
	                	// The displayed text itself becomes card_data, so its year:month:day form
	                	// is what gets saved.
	                	card_data=textView04.getText().toString().trim();
	                } 
		            }, 2011, 11, 11); 
		            mDatePickerDialog.show();	
				break;
			}
		}
	};
	
	 /**
	  * Shows the success toast for any message it receives, on the looper it was built with, which
	  * here is the main looper.
	  */
	 class ShowHandler extends Handler{

		public ShowHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Toast.makeText(Card_input_activity.this, "收藏成功", Toast.LENGTH_SHORT).show();
		}
		
	}
	private void findView() {
		button01=(Button)findViewById(R.id.button01);
		button02=(Button)findViewById(R.id.button02);
		button03=(Button)findViewById(R.id.button0333);
		imageView01=(ImageView)findViewById(R.id.imageView01);
		imageView02=(ImageView)findViewById(R.id.imageView02);
		textView02=(TextView)findViewById(R.id.textView02);
		textView03=(TextView)findViewById(R.id.textView03);
		textView04=(TextView)findViewById(R.id.textView04);
		edittext01=(EditText)findViewById(R.id.edittext01);
		edittext02=(EditText)findViewById(R.id.edittext02);
		mspinner=(Spinner)findViewById(R.id.spinner01);
	}
	
	
	/**
	 * Returns false on any exception. card_DB is opened again if closed, and the finally closes it
	 * after every attempt, successful or not. One save runs at a time.
	 */
	private synchronized boolean insert() {
		try{
			startDB();
			if(bitmaplogo==null)
				Log.d("cardlog", "logo");
			else if(bitmapphoto==null)
			Log.d("cardlog", "photo");
			
			Log.d("cardlog", "edittext01"+edittext01.getText().toString().trim());
			Log.d("cardlog", "edittext02"+edittext02.getText().toString().trim());
			Log.d("cardlog", "level"+card_level);
			Log.d("cardlog", "card_data"+card_data);
			
			card_DB.insert(bitmaplogo,card_title,edittext01.getText().toString().trim(),
					edittext02.getText().toString().trim(), card_level, card_data,bitmapphoto);
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("cardlog", "eee");
			return false;
		}
		
		
		finally
		{
			card_DB.close();
			card_DB=null;
		}
		return true;
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,  
	Intent data) { 
	super.onActivityResult(requestCode, resultCode, data); 
	// Other request codes are ignored. The result code is not checked, so only the presence of
	// extras decides whether a photo is taken.
	if (requestCode == PHOTOHRAPH) { 
		// 从相机返回的数据为缩略图的Bitmap   
		Bundle extras = null; 
		// data may be null; the exception is printed, extras stays null and the current photo is
		// left as it is.
		try { 
			extras = data.getExtras(); 
		} catch (Exception e) { 
			e.printStackTrace(); 
		}  
		if (extras != null) { 
			// Once a thumbnail arrives the photo button is hidden, so one photo is taken per visit
			// and that bitmap is what insert saves.
			button02.setVisibility(View.GONE);
			bitmapphoto = (Bitmap) extras.getParcelable("data"); 
			ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
			bitmapphoto.compress(Bitmap.CompressFormat.JPEG, 75, stream); 
			imageView02.setImageBitmap(bitmapphoto); 
			} 
		}
	}
	
}
