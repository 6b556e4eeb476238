/*
 * Shows a blocking progress screen while the game3 app's apk download, tracked by
 * Game3.downloadId, finishes and the app is installed, then closes itself. onCreate builds the
 * layout and passes the launching package name to Game3.ProccessLoginViaGame3. It then registers
 * two receivers: one waits for the matching DownloadManager completion and opens the package
 * installer on the apk, and the other finishes the activity once the game3 package is added. The
 * installer is started with request code 9999, and its return also finishes the activity.
 * onDestroy releases both receivers through Unregister.
 */
package com.alvito.libgame3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class InstallerGame3 extends Activity {
   /**
    * Launch intent for the package named by the starting intent's component; null when that
    * package has no launcher entry.
    */
   Intent game_intent;
   BroadcastReceiver mDownloadFinishListener;
   BroadcastReceiver mInstallListener;
   
   
   @Override
   protected void onDestroy() {
      Unregister(this);
   	super.onDestroy();
   }
   
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// setFinishOnTouchOutside exists only from API 11, so older devices skip it; with false, a
		// touch outside a dialog-styled window does not close the screen.
		if (Build.VERSION.SDK_INT>10) {
			setFinishOnTouchOutside(false);
		}
		LinearLayout llt = new LinearLayout(this);
		llt.setOrientation(LinearLayout.VERTICAL);
		llt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		llt.setGravity(Gravity.CENTER);
		
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setText("Đang tải game3...");
		llt.addView(tv);
		
		ProgressBar prg = new ProgressBar(this);
		llt.addView(prg);
		setContentView(llt);
		
		if (Build.VERSION.SDK_INT>8)
		{
			// permitAll removes StrictMode thread checks for the calling thread, so blocking work
			// such as network access started from here is not penalised.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		if (getIntent()!=null)
		    game_intent = getPackageManager().getLaunchIntentForPackage(getIntent().getComponent().getPackageName());
		
		// finish() does not end onCreate, so on a false result the receivers below are still
		// registered; onDestroy then unregisters them.
		if (!Game3.ProccessLoginViaGame3(InstallerGame3.this,getIntent().getComponent().getPackageName())){
                    finish();
		}
		
		// Closes this screen once the game3 app has been installed
		mInstallListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Uri app = intent.getData();
				// For a "package:" data URI the scheme-specific part is the package name, so
				// installing any other app leaves this screen open.
				if (app.getEncodedSchemeSpecificPart().equals("com.alvito.game3app"))
				{
					finish();
				}
			}
		};
		
		// Starts the package installer when the game3 apk download has finished
		mDownloadFinishListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				long doneDownloadId = bundle.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
				// DOWNLOAD_COMPLETE is broadcast for every download on the device; comparing ids
				// ignores those this library did not start.
				if (Game3.downloadId == doneDownloadId){
					DownloadManager.Query mQuery = new DownloadManager.Query().setFilterById(Game3.downloadId);
					Cursor mCursor = Game3.dlMg.query(mQuery);
					if (mCursor.moveToFirst()){
						int mStatusColumn = mCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (mCursor.getInt(mStatusColumn)== DownloadManager.STATUS_SUCCESSFUL){
                                        	File apkfile = null;
                                        	// Above API 10 the file path is read from
                                        	// COLUMN_LOCAL_FILENAME; older devices read
                                        	// COLUMN_LOCAL_URI and take its path part.
                                        	if (Build.VERSION.SDK_INT>10) {
												String downloadFilePath = mCursor.getString(mCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
												apkfile = new File(downloadFilePath);
                                        	} else {
												String downloadFileLocalUri = mCursor.getString(mCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
												apkfile = new File(Uri.parse(downloadFileLocalUri).getPath());
											}
											Intent i = new Intent();
                        					i.setAction(Intent.ACTION_VIEW);
                        					i.setDataAndType(Uri.fromFile(apkfile),"application/vnd.android.package-archive");
                        					// Request code 9999 is the value onActivityResult
                        					// checks before finishing.
                        					startActivityForResult(i,9999);
						}
					}
					// Closed whether or not a row was found or the download succeeded, so a failed
					// download leaves the screen waiting.
					mCursor.close();
				}
			}
		};
		
		IntentFilter intent = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mDownloadFinishListener, intent);
        
        IntentFilter intent1 = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        intent1.addDataScheme("package");
        registerReceiver(mInstallListener,intent1);
        
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 9999){
			finish();
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consuming the back key on key-up keeps the user from leaving before installation
		// completes.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
		    return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Nulling each field after unregistering makes a second call a no-op; unregistering a receiver
	 * that is no longer registered throws IllegalArgumentException.
	 */
	public void Unregister(Context cont){
		if (mDownloadFinishListener!=null) { 
		    cont.unregisterReceiver(mDownloadFinishListener); 
		    mDownloadFinishListener=null; 
		}
		if (mInstallListener!=null) { 
		    cont.unregisterReceiver(mInstallListener); 
		    mInstallListener=null; 
		}    
		
	}

	
}
