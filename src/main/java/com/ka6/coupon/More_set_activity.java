/*
 * Shows a settings screen with three tappable rows: one clears the locally stored coupons, one
 * stores an email address and one stores a code, each kept through its own database helper.
 * startDB opens the three helpers and queries a cursor from each. onCreate fills the row labels
 * from the stored email, the stored code and the coupons' byte size, then wires each row to a
 * dialog. The helpers and cursors are fields shared by all the handlers. onPause closes and nulls
 * them and onResume reopens them through startDB, so each dialog works on the cursors from the
 * most recent startDB call.
 */
package com.ka6.coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ka6.DB.CodeDBHelper;
import com.ka6.DB.CouponDBHelper;
import com.ka6.DB.EmailDBHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class More_set_activity extends Activity {
	private RelativeLayout layout01,layout02,layout03;
	private TextView textView02,textView04,textView06;
    private CouponDBHelper coupon_DB;
    private EmailDBHelper email_DB;
    private CodeDBHelper code_DB;
    /**
     * cursor holds the coupon rows that getSize reads, emcursor the email rows and codeccursor the
     * code rows; startDB replaces all three each time it runs.
     */
    private Cursor cursor,emcursor,codeccursor;
    EditText dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitleColor(Color.WHITE);
		setTitle("设置");
		setContentView(R.layout.main_more_set);
	    // startDB has to run before the cursor reads below, because until then every cursor field
	    // is still null.
	    startDB();

		findView();
		
		// moveToFirst returns false on an empty table, so with no stored address the placeholder
		// label is shown; only the first row's name column is ever displayed.
		if(emcursor.moveToFirst())
		{
			textView04.setText(emcursor.getString(emcursor.getColumnIndex("name")));
		}
		else textView04.setText("Email未设置");
		
		if(codeccursor.moveToFirst())
		{
			textView06.setText(codeccursor.getString(codeccursor.getColumnIndex("code")));
			codeccursor.close();
		}
		else textView06.setText("激活码未设置");
		// getSize returns whole kilobytes, so any total under 1024 bytes shows as 0 K.
		textView02.setText(getSize()+"  K");
		
		layout01.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(More_set_activity.this);
		    	builder.setTitle("提示")
		     	.setMessage("清除本地的优惠券")
		     	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int which) {
		    	       // Rows are deleted only after the user confirms; the label is then set to
		    	       // zero directly rather than recomputed through getSize.
		    	       coupon_DB.delete();
		    	       textView02.setText("0  K");
		    	    }
		    	})
		    	.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int which) {
		    	     
		    	    }
		    	})
		    	.show();
			}
	    });
		
		layout02.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
			    LayoutInflater inflater = LayoutInflater.from(More_set_activity.this);
			    // The dialog inflates a fresh layout on each click, and its text is read from the
			    // EditText inside that inflated view, not from the activity's dialog field.
			    final View myView = inflater.inflate(R.layout.email_alert_dialog, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(More_set_activity.this);
				builder.setTitle("请输入Email地址");
				builder.setView(myView);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
	                public void onClick(DialogInterface dialog,int which) { 
	                	try{
	                		String str = ((EditText)myView.findViewById(R.id.dialog)).getText().toString();
	                		// An address that fails checkEmail changes nothing in the database and
	                		// only shows a short toast.
	                		if(checkEmail(str)){
	                			// Update the stored address if one exists, otherwise insert it
	                			if(emcursor.moveToFirst())
	                			{
	                				int id = emcursor.getInt(emcursor.getColumnIndex("_id"));
	                				// The label changes only when update reports success, so a
	                				// failed update leaves the old address on screen.
	                				if(email_DB.update(id, str))
	                				{
	                					textView04.setText(str);
	                				}
	                			}
	                			else
	                			{
	                				try{
	                					email_DB.insert(str);
	                					textView04.setText(str);
	                					// The new row is read again, so a second address updates it.
	                					startDB();
	                				}catch(Exception e){
	                					
	                					e.printStackTrace();
	                				}
	                			}
	                		}
	                		else{
	                			Toast.makeText(More_set_activity.this, "Email格式错误", Toast.LENGTH_SHORT).show();
	                		}
	                	}catch(Exception e)
	                	{
	                		e.printStackTrace();
	                	}
	                }
	            })
	            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) {
	    	     
	    	    	}
	    		}) 
	            .show();
			}
	    });
		
		layout03.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			    LayoutInflater inflater = LayoutInflater.from(More_set_activity.this);
			    // The code dialog reuses the email dialog layout, but its input is stored exactly
			    // as typed, with no format check.
			    final View myView = inflater.inflate(R.layout.email_alert_dialog, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(More_set_activity.this);
				builder.setTitle("请输入激活码");
				builder.setView(myView);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
	                public void onClick(DialogInterface dialog,int which) { 
	                		String str = ((EditText)myView.findViewById(R.id.dialog)).getText().toString();	
	                		// Update the stored code if one exists, otherwise insert it
	                		if(codeccursor.moveToFirst())
		                	{
	                			try{
		                			int id = codeccursor.getInt(codeccursor.getColumnIndex("_id"));
		                			// As with the email, the label follows the stored value only
		                			// when update reports success.
		                			if(code_DB.update(id, str)){
		                				textView06.setText(str);
		                			}
		                		}catch(Exception e){
		                			e.printStackTrace();
		                		}
	                		}else{
	                			try{
	                				code_DB.insert(str);
	                				textView06.setText(str);
	                				// The new row is read again, so a second code updates it.
	                				startDB();
	                			}catch(Exception e){
	                				e.printStackTrace();
	                			}
	                	}	
	                }
	                
	            })
	            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) {
	    	     
	    	    	}
	    		}) 
	            .show();
			}
	    });
	}

	/**
	 * Binds the three clickable rows and their value labels; onCreate needs these fields before it
	 * sets any text or listener.
	 */
	private void findView() {
		layout01 = (RelativeLayout)findViewById(R.id.layout01);
		layout02 = (RelativeLayout)findViewById(R.id.layout02);
		layout03 = (RelativeLayout)findViewById(R.id.layout03);
		textView02 = (TextView)findViewById(R.id.TextView02);
		textView04 = (TextView)findViewById(R.id.TextView04);
		textView06 = (TextView)findViewById(R.id.TextView06);
	}
	
	/**
	 * Each helper is created and opened only while its field is null, so after onPause nulls them,
	 * onResume reopens them. The cursors are closed and queried again on every call.
	 */
	private void startDB() 
    {
    	// A SQLException from open or select is printed and not rethrown, so the remaining steps
    	// of that call are skipped.
    	try{
    		if(coupon_DB == null){
    			coupon_DB = new CouponDBHelper(this);  
    			coupon_DB.open();
    		}
    		if(email_DB == null){
    			email_DB = new EmailDBHelper(this);  
    			email_DB.open();
    		}
    		if(code_DB == null){
    			code_DB = new CodeDBHelper(this);  
    			code_DB.open();
    		}
    		if(emcursor != null) emcursor.close();
    		if(cursor != null) cursor.close();
    		if(codeccursor != null) codeccursor.close();
    		emcursor = email_DB.select();
    		cursor = coupon_DB.select();
    		codeccursor = code_DB.select();
    		
    	}catch(SQLException e){
    		e.printStackTrace();
    	}
    	
    }
	// Approximate size in KB of the locally stored coupons (logo, title and end date)
	private int getSize()
	{
		// For each coupon row, adds the logo blob length and the default-charset byte lengths of
		// title and endday. A null title or endday throws inside its own try and adds nothing. For
		// example, 3000 logo bytes plus 20 bytes of text give 3020, and 3020 / 1024 returns 2.
		int leng=0;
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			byte[] data = cursor.getBlob(cursor.getColumnIndex("logo"));
			if(data.length > 0) leng += data.length;
			try{
				if(cursor.getString(cursor.getColumnIndex("title")).getBytes().length > 0) 
					leng += cursor.getString(cursor.getColumnIndex("title")).getBytes().length;
			}
			catch(Exception e)
			{
				leng+=0;
			}
			try{
				if(cursor.getString(cursor.getColumnIndex("endday")).getBytes().length > 0) 
					leng += cursor.getString(cursor.getColumnIndex("endday")).getBytes().length;
			}
			catch(Exception e)
			{
				leng+=0;
			}
			cursor.moveToNext();	
		}
		// Integer division drops the remainder, so 2047 bytes report as 1.
		return leng/1024;
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("devuser", "onPause");
		// Each field is nulled after it is closed, and that lets startDB in onResume create the
		// helpers again. If any close throws, the exception is printed and the rest of the block
		// is skipped.
		try{
				if(coupon_DB != null){
				coupon_DB.close();  
				coupon_DB = null;
				}
				if(email_DB != null){
					email_DB.close();  
					email_DB = null;
				}
				if(code_DB != null){
					code_DB.close();  
					code_DB = null;
				}
				
				if(emcursor != null){
					emcursor.close();  
					emcursor = null;
				}
				if(cursor != null){
					cursor.close();  
					cursor = null;
				}
				if(codeccursor != null){
					codeccursor.close();  
					codeccursor = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}	
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Also runs on the first resume after onCreate; the helpers are already open then, so this
		// call only closes and replaces the cursors.
		startDB();

	}
	
	public boolean checkEmail(String email) {
		   String check = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"; 
		   Pattern pattern = Pattern.compile(check);
		   Matcher matcher = pattern.matcher(email);  
		   return matcher.matches(); 
	}
}
