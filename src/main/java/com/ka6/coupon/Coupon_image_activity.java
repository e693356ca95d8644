/*
 * Shows one coupon image full screen, taking it from a URL or from bytes according to the
 * "activity" extra. A long press toggles the overlay layout and its text. The action button offers
 * three choices: saving the coupon to the database on a worker thread, emailing it to the address
 * kept in the email table, or opening the SMS composer. Both database helpers are opened by
 * startDB in onCreate and onResume and closed in onPause, so they are open while the screen is in
 * the foreground. After a successful save, ShowHandler shows a toast on the main looper.
 */
package com.ka6.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ka6.DB.CouponDBHelper;
import com.ka6.DB.EmailDBHelper;
import com.ka6.down.AsyncImageLoader;
import com.ka6.tool.ScreenManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * 显示大图activity
 * 由coupon_list_activity,Save_activity,Home_activity启动
 */
	public class Coupon_image_activity extends Activity {

		/**
		 * Extras of the starting intent. onCreate and onResume read "activity" from them, and
		 * insert reads "logo", "title" and "endday".
		 */
		private Bundle intentExtras;
		
		private ImageView imageView01;
		private Button button01;
		private Button button02;
		private RelativeLayout layout01;
		private TextView textView02;
		
		/**
		 * A new handler is made for each successful save, bound to the main looper so its toast
		 * runs on the UI thread even though the save thread creates it.
		 */
		private ShowHandler shwohandler;
	    private CouponDBHelper coupon_DB;
	    private EmailDBHelper email_DB;
		private Looper looper;
		/**
		 * The order matters: the dialog's which index 0, 1 and 2 selects save, email and SMS in
		 * the switch below.
		 */
		String[] dostring = new String[] {"收藏优惠劵","发送优惠劵到Email" ,"发送短信与好友分享"};   //button点击之后出来的提示
		

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.coupon_image);
			
			// Registering here lets button02's popActivity close this screen through the same
			// manager.
			ScreenManager.getScreenManager().pushActivity(this);
			startDB();
			intentExtras = getIntent().getExtras();
			
			// Kept so that handlers built on background threads still post to the UI thread.
			looper = Looper.getMainLooper();
			
			findView();                                       //初始化控件
			
			// The list and home screens pass a URL in "logo", loaded off the main thread, and the
			// save screen passes image bytes in "imagebyte". For any other caller the image is left
			// unset.
			if ("Coupon_list_activity".equals(intentExtras.getString("activity"))){
				String url = intentExtras.getString("logo");
				new AsyncImageLoader().loadDrawable(url, showImage);	
			}else if("Save_activity".equals(intentExtras.getString("activity"))){
				// The whole byte array is decoded, from offset 0 to its length.
				Bitmap bitmap = BitmapFactory.decodeByteArray(intentExtras.getByteArray("imagebyte"), 0, intentExtras.getByteArray("imagebyte").length, null); 
                imageView01.setImageBitmap(bitmap);	            
			}else if ("Home_activity".equals(intentExtras.getString("activity"))){
				String url = intentExtras.getString("logo");
				new AsyncImageLoader().loadDrawable(url, showImage);	
			}
			
			
			button01.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					
					new AlertDialog.Builder(Coupon_image_activity.this)
					.setTitle("操作")
					.setItems(dostring,new DialogInterface.OnClickListener(){

						public void onClick(DialogInterface dialog,
								int which) {
							switch (which){
							case 0:
								// insert does network and database work, so it runs off the main
								// thread. The toast appears only when insert returns true; a
								// failed save shows nothing.
								Thread mThread = new Thread(){
									public void run(){
										if(insert()){
											shwohandler = new ShowHandler(looper);
											shwohandler.sendEmptyMessage(0);									
										}
									}
								};
								mThread.start();
								break;
								
							case 1:
								// Only the first row of the email table is used. Its "name" column
								// supplies the single address given as EXTRA_EMAIL, and an empty
								// table shows the "not set" toast instead.
								Cursor cursor = email_DB.select();
								if(cursor.moveToFirst()){
								    String emailname = cursor.getString(cursor.getColumnIndex("name"));
								    Intent it = new Intent(Intent.ACTION_SEND);
									it.setType("plain/text");   
									it.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailname});
									it.putExtra(android.content.Intent.EXTRA_SUBJECT, "Your Password");      
									it.putExtra(android.content.Intent.EXTRA_TEXT, "The email body text"); 
									startActivity(Intent.createChooser(it, "发信中"));  
								}else{
									Toast.makeText(Coupon_image_activity.this, "Email未设置", Toast.LENGTH_SHORT).show();
								}
								 // The cursor is closed on both the found and the empty path.
								 cursor.close();
								break;
								
							case 2:
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.putExtra("sms_body", "我有一张卡逛优惠劵");
								intent.setType("vnd.android-dir/mms-sms");
								startActivity(intent);
								break;
							}
						}

						
					}).show();
					
				}
			});
			
			button02.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					ScreenManager.getScreenManager().popActivity(Coupon_image_activity.this);
				}
			});
		
			
			imageView01.setOnLongClickListener(new View.OnLongClickListener(){

				public boolean onLongClick(View v) {
					Log.d("coupon_debug",""+layout01.getVisibility());
					// Only GONE and VISIBLE are toggled; if the layout is INVISIBLE, neither
					// branch runs. Returning true consumes the long press.
					if(layout01.getVisibility() == View.GONE){
						layout01.setVisibility(View.VISIBLE);
						textView02.setVisibility(View.VISIBLE);
					}else if(layout01.getVisibility() == View.VISIBLE){
						layout01.setVisibility(View.GONE);
						textView02.setVisibility(View.GONE);
					}
					return true;
				}
				
			});
			
			}
		// Shows the big image once AsyncImageLoader has it, on the main thread.
		private AsyncImageLoader.ImageCallback showImage = new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				imageView01.setImageDrawable(imageDrawable);
			}
		};

		//查找并初始化控件  
		public void findView(){
			textView02 = (TextView) findViewById(R.id.TextView02);
			layout01 = (RelativeLayout) findViewById(R.id.layout01);
			button01 = (Button) findViewById(R.id.button01);
			button02 = (Button) findViewById(R.id.button02);
			imageView01 = (ImageView) findViewById(R.id.ImageView01);
			
			
		}
		
		//初始化数据库
		private void startDB(){
		       // The null checks let startDB run from both onCreate and onResume. Only the first
		       // call opens a helper, and after onPause clears the fields, the next onResume
		       // reopens them.
		       if (coupon_DB == null) { 
		    	   coupon_DB = new CouponDBHelper(this); 
		    	   coupon_DB.open(); 
		           } 
		       if (email_DB == null) { 
		    	   email_DB = new EmailDBHelper(this); 
		    	   email_DB.open(); 
		           } 
	       
		}
		

		   /**
		    * Downloads the "logo" image again and stores it with "title" and "endday" through a
		    * helper of its own, which onPause does not close. Returns true only when the insert did
		    * not throw.
		    */
		   private boolean insert() {

			   // If the URL is malformed or the stream cannot open, in stays null and the
			   // exception is only printed.
			   InputStream in = null;
		         try {
		             URL url = new URL(intentExtras.getString("logo"));
		             in = url.openStream();
		         } catch (MalformedURLException e) {
		             e.printStackTrace();
		         } catch (IOException e) {
		             e.printStackTrace();
		         }

		         Bitmap bitmap = BitmapFactory.decodeStream(in);
		         try {
		             if (in != null) in.close();
		         } catch (IOException e) {
		             e.printStackTrace();
		         }
			   
			   boolean res = false; 
			   // A separate helper means the save does not use coupon_DB, which onPause may close
			   // and clear while this thread runs.
			   CouponDBHelper db = new CouponDBHelper(this);
			   try{
				   db.open().insert(bitmap, intentExtras.getString("title"), intentExtras.getString("endday"));
				   res = true;
			   }catch(Exception e){
				   e.printStackTrace();
			   }
			   // Closed whether the insert succeeded or threw.
			   db.close();

						   
			   return res; 
		       }
		 
		class ShowHandler extends Handler{

			public ShowHandler(Looper looper) {
				super(looper);
			}
			
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				Toast.makeText(Coupon_image_activity.this, "收藏成功", Toast.LENGTH_SHORT).show();
			}
		}
		
		
		protected void onResume() {
			super.onResume();
			// Only the list and save callers change button01; for any other caller it keeps the
			// visibility from the layout.
			if("Coupon_list_activity".equals(intentExtras.get("activity"))){
				button01.setVisibility(View.VISIBLE);
			}else if("Save_activity".equals(intentExtras.get("activity"))){
				button01.setVisibility(View.GONE);
			}
			startDB();
			
		}

		protected void onPause() {
			super.onPause();
			try{
				coupon_DB.close();
				// Clearing the fields makes the next startDB open new helpers instead of reusing
				// closed ones.
				coupon_DB = null;	
				email_DB.close();
				email_DB = null;	
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
	}
