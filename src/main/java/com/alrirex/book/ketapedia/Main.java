/*
 * Shows an HTML book reader in a WebView whose files come from a bundled zip, which is unpacked
 * into external storage on the first run or after an app update, and then opens lib/index.html.
 * Page scripts call back into Java through the JavaScriptBridge object registered as "JavaBridge".
 * The bridge plays sound and video, decrypts AES-encrypted media to temporary files, stores notes,
 * starts and deletes book-unit downloads, and reports device details. The activity and the bridge
 * share state: the decrypted file that onStop deletes, the media path that onResume decrypts
 * again, and keyboard flags that the layout listener uses to move the WebView above the on-screen
 * keyboard. Back first closes a fullscreen page video, then goes back in WebView history, then
 * asks before exiting.
 */
package com.alrirex.book.ketapedia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

@SuppressWarnings("deprecation")
@SuppressLint("JavascriptInterface")
public class Main extends Activity 
{
	/**
	 * Static, so the inner classes and every bridge instance reach the same WebView; it is
	 * reassigned on each onCreate.
	 */
	public static WebView browser;
	/**
	 * Path of the most recent successfully decrypted media file; onStop deletes this file.
	 */
	String video_file_path_to_be_deleted = "";
	/**
	 * Media path last passed to load_video; onResume decrypts it again so the file that onStop
	 * deleted exists again.
	 */
	String video_file_path_to_be_redecrypted = "";
	public static String PACKAGE_NAME;
	/**
	 * App folder under external storage where the library is unpacked; the bridge builds its paths
	 * from this or from the current page URL.
	 */
	public static String fullPath; 

	private myWebChromeClient mWebChromeClient;
	private myWebViewClient mWebViewClient;

	/**
	 * Non-null only while a fullscreen view from the page is shown; inCustomView and onKeyDown use
	 * it as that flag.
	 */
	private View mCustomView;
	private FrameLayout customViewContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private SharedPreferences preferences;
	
	DownloadManager downloadManager; 
	AppEventsLogger logger;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		// The SDK is initialised before the logger is created, because the logger depends on it.
		FacebookSdk.sdkInitialize(getApplicationContext());
		logger = AppEventsLogger.newLogger(this);
		
		
		
		setContentView(R.layout.main);
		fullPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName();
		PACKAGE_NAME = getApplicationContext().getPackageName();
		
		browser = (WebView) findViewById(R.id.webview);
		setBrowserSettings();

		// Page scripts reach this instance as window.JavaBridge, so only this bridge gets
		// setCurrentPage calls and keyboard reports.
		browser.addJavascriptInterface(new JavaScriptBridge(this), "JavaBridge");

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The default of 0 makes a fresh install with any positive versionCode count as an
		// upgrade.
		int codeVersion = preferences.getInt("codeVersion", 0); // previous installed version
		int currentVersion = 0;
		// version of the new code
		try {
		    // If the lookup fails, currentVersion stays 0 and the upgrade branch never runs.
		    currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		   
		File dir = new File(fullPath);
		// Computed before mkdir, so the upgrade branch below still knows this was a first start.
		boolean libMissing = !dir.exists();
		
		// On a first start, copy_lib opens index.html itself once the background unpack finishes;
		// otherwise the existing library opens at once.
		if (libMissing)
		{
			dir.mkdir();
			copy_lib("lib", "lib.zip");
		}
		else
		{
			browser.loadUrl("file:///" + fullPath + "/lib/index.html");
			
		}
		
		
		// After an update, the library is unpacked again over the old files; the new version is
		// saved at once, even though the unpack runs in the background.
		if (codeVersion < currentVersion)
		{
			// On a first start the copy above already unpacks the library
			if (!libMissing)
				copy_lib("lib", "lib.zip");

		    SharedPreferences.Editor editor = preferences.edit();
		    editor.putInt("codeVersion", currentVersion); // Updating to the new version
		    editor.commit();
		}
		
		
		final View activityRootView = findViewById(R.id.mainLayout);
		// Moves the WebView up while the keyboard is open. Layout passes within 500 ms of the
		// previous one only refresh the timestamp, so a burst of passes counts as one event. If
		// the page reported a focused input (keyboardIsOpen 0), the view shifts up by that input's
		// Y and the state becomes 1. Any later counted pass resets the offset to 0.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
	       new ViewTreeObserver.OnGlobalLayoutListener() {
	    	   
	          @Override
	          public void onGlobalLayout() 
	          {
		      	//IGNORE Triggers
				if (new Date().getTime() - lastKeyboardEventTime < 500)
					lastKeyboardEventTime = new Date().getTime();
				else
					{
					
						lastKeyboardEventTime = new Date().getTime();
	
						// If the page never reported an input position, 40% of the view height is
						// used: a 1000 px WebView is shifted up by 400 px.
						if (lastFocusedInputY == -1)
							lastFocusedInputY = (int) (browser.getHeight() * 0.4);
						
						if (keyboardIsOpen == 0) 
					    {
					    	keyboardIsOpen = 1;
					    	
					    	browser.setY(-1 * lastFocusedInputY);
					    }
						else
						{
							browser.setY(0);
						}
				}
	          }
	       });
	}
	
	
	@Override
	public void onBackPressed() 
	{
	    // The new bridge looks up the same VideoView from the layout, so its pause stops whatever
	    // sound the previous page was playing.
	    if (browser.canGoBack()) 
	    {
	    			
	    	browser.goBack();
	    	JavaScriptBridge bridge = new JavaScriptBridge(this);
	    	bridge.pauseSound();
	    	
	    }
	    else 
	    {
	    	// Exit confirmation: the positive button finishes the activity and the negative one
	    	// only closes the dialog.
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setCancelable(true);
		    builder.setTitle("هل تريد الخروج ؟");
		    builder.setInverseBackgroundForced(true);
		    builder.setPositiveButton("نعم",
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, final int which)
		                {
		    	          dialog.dismiss();
		                  finish();
		                     
		                }
		            });
			builder.setNegativeButton("لا",
			        new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, final int which) {
			                    dialog.dismiss();
	
			            }
			     });
			builder.show();
	    }
	}
	
	 
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// The WebView's history and state go into the bundle and are restored in
		// onRestoreInstanceState.
		browser.saveState(outState);
	}
	
	
    @Override
    protected void onRestoreInstanceState(Bundle state) 
	{
	   browser.restoreState(state);
       super.onRestoreInstanceState(state);
    }
	
    

	  @Override
	  public void onResume() 
	  {
	     super.onResume();
	     AppEventsLogger.activateApp(this);
	    
	     JavaScriptBridge bridge = new JavaScriptBridge(this);
	     
	     try 
	     {
	    	// Decrypts the last media again because onStop deleted the plaintext copy; any failure
	    	// is only printed, so resume carries on.
	    	bridge.load_video(video_file_path_to_be_redecrypted);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	     
	     // Returning to the activity starts with the keyboard closed, so the state and the offset
	     // are reset.
	     keyboardIsOpen = -1;
	     browser.setY(0);
	     
	  }
		  
	  
	  @Override
	    public void onPause() 
	  {
	        super.onPause();
	        AppEventsLogger.deactivateApp(this);
	  }

	  @Override
	  public void onRestart() 
	  {
	        super.onRestart();   //After onStop calling onRestart
	    }

	  @Override
	  public void onStop() 
	  {
	        super.onStop();
	        try 
	        {
				// Blocks the main thread for one second before the decrypted file is removed.
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
	        
	        // Removes the plaintext media while the activity is stopped; onResume recreates it
	        // from video_file_path_to_be_redecrypted.
	        File f_dec = new File(video_file_path_to_be_deleted);
	        f_dec.delete();
	        // Releases the whole-file buffer that load_video filled.
	        encryptedMedia = new byte[0];
	       
	      
	}
	  
	  @Override
		protected void onDestroy()
	  { 				
		   browser.destroy();
		   super.onDestroy();
	  }
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setBrowserSettings() 
	{
		WebSettings webSettings = browser.getSettings();
		
		webSettings.setJavaScriptEnabled(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
        {
             // Lets page scripts start audio or video without a tap; the call is guarded because
             // the method is missing below API 17.
             webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
		
		// With no cache, pages are always read from the files, so a library unpacked again after
		// an update shows at once.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// Create Changed Web Client
		mWebChromeClient = new myWebChromeClient();
		
		// The container must be looked up before the chrome client can place a fullscreen view in
		// it.
		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		
		mWebViewClient = new myWebViewClient();
		
		browser.setWebViewClient(mWebViewClient);
		
		browser.setWebChromeClient(mWebChromeClient);
	}
	
	// Copies the zipped library from the assets and unpacks it in the background
	private void copy_lib(final String dir, final String file)
	{
		// A modal dialog that can't be cancelled stays until the worker thread dismisses it.
		final ProgressDialog progress = ProgressDialog.show(this, "Please Wait...", "Coping Files for first time only.", true);
		progress.setCancelable(false);
		
		File dirPath = new File(fullPath + "/" + dir);
		if (!dirPath.exists())
		{
			dirPath.mkdir();
		}
		
		// Copying and unpacking run off the main thread. Exceptions are swallowed, so the dialog
		// is always dismissed and index.html is always requested, even if the unpack failed;
		// loadUrl goes through runOnUiThread because WebView calls belong on the UI thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					copyFile(dir, file);
					unpackZip(fullPath + "/" + dir, file);
				}
				catch (Exception e) {}
				
				progress.dismiss();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						browser.loadUrl("file:///" + fullPath + "/lib/index.html");
					}
				});
			}
		}).start();
	}
	
	/**
	 * Streams the asset dir/file to the same relative path under fullPath in 1 KB chunks.
	 * unpackZip deletes the archive after a successful unpack, so the existence check only skips
	 * the copy when an earlier unpack failed and left the zip in place. Errors are only logged.
	 */
	private void copyFile(String dir, String file)
	{
		AssetManager assetManager = getAssets();
		try
		{
			if (!new File(fullPath + "/" + dir + "/" + file).exists())
			{
				InputStream in = assetManager.open(dir + "/" + file);
				String newFileName = fullPath + "/" + dir + "/" + file;
				OutputStream out = new FileOutputStream(newFileName);
				
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
				}
				
				in.close();
				out.flush();
				out.close();
			}
		}
		catch (Exception e)
		{
			Log.e("tag", e.getMessage());
		}
	}
	
	/**
	 * Extracts every entry of path/zipFile under path, joining entry names directly onto path, and
	 * deletes the archive afterwards. On an IOException it shows a toast, leaves the archive in
	 * place and returns false.
	 */
	private boolean unpackZip(String path, String zipFile)
	{
		try
		{
			InputStream is = new FileInputStream(path + "/" + zipFile);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
			byte[] buffer = new byte[1024];
			ZipEntry ze;
			
			while ((ze = zis.getNextEntry()) != null)
			{
				String filename = ze.getName();
				
				if (ze.isDirectory())
				{
					File fmd = new File(path + "/" + filename);
					fmd.mkdirs();
					continue;
				}
				
				// Archives need not list directory entries before their files, so each file's
				// parent folders are created here.
				new File(path + "/" + filename).getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(path + "/" + filename);
				int count;
				while ((count = zis.read(buffer)) != -1)
				{
					fout.write(buffer, 0, count);
				}
				
				fout.close();
				zis.closeEntry();
			}
			
			zis.close();
			is.close();
		}
		catch (IOException e)
		{
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Remove the zip once it has been unpacked
		try
		{
			// Reached only after every entry was written.
			File fd = new File(path + "/" + zipFile);
			fd.delete();
		}
		catch (Exception ex)
		{
			Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		return true;
	}
	
// Web Chrome Client 
	class myWebChromeClient extends WebChromeClient
	{
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;

		
		/**
		 * Overload that takes an orientation; the orientation is ignored and the call goes to the
		 * two-argument version.
		 */
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
		{
			onShowCustomView(view,callback);
		}

		
		@Override
		public void onShowCustomView(View view,CustomViewCallback callback) 
		{
			// Only one fullscreen view at a time: a second request is refused at once through its
			// callback.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			
			mCustomView = view;
			// The WebView is hidden and the view goes into the container; the callback is kept so
			// onHideCustomView can report the end.
			browser.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.addView(view);
			customViewCallback = callback;
			
		}

		@Override
		public void onHideCustomView() 
		{
			super.onHideCustomView();  
			if (mCustomView != null) 
			{
				browser.setVisibility(View.VISIBLE);
				customViewContainer.setVisibility(View.GONE);
				mCustomView.setVisibility(View.GONE);
				customViewContainer.removeView(mCustomView);
				// Tells the WebView that its fullscreen view is gone; clearing mCustomView
				// afterwards makes inCustomView false again.
				customViewCallback.onCustomViewHidden();
				mCustomView = null;
			}
			
		}
	}
	
// WebViewClient
	class myWebViewClient extends WebViewClient
	{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView  view,final String  url)
		{         
			// Returns the default, so every URL loads inside this WebView instead of being handed
			// to another app.
			return super.shouldOverrideUrlLoading(view, url);
		}
		  	   
	}

	public boolean inCustomView() 
	{
		return (mCustomView != null);
	}

	public void hideCustomView() 
	{
		mWebChromeClient.onHideCustomView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back closes a fullscreen view first; otherwise super handles it, which leads to
	    // onBackPressed.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) 
	    {
	    	if (inCustomView())
	    	{
	    		hideCustomView();
	        	return true;
	    	}
	    	
	    	return super.onKeyDown(keyCode, event);
	    }
		return super.onKeyDown(keyCode, event);
	}
	
//JavaScript class
	public class JavaScriptBridge 
	{
		/**
		 * Field initialisers run inside the activity, so these views come from its current layout.
		 */
		EditText myEditText = (EditText) findViewById(R.id.my_input_text);
		/**
		 * Set by the page; it is per instance, so bridges created in onBackPressed or onResume
		 * keep -1.
		 */
		public int currentPage = -1;
		Activity act;
		VideoView videoPlayer;
		/**
		 * Written by soundPath or videoPath, then used by load_video as the output file and by
		 * openVideoIntent as the file to open.
		 */
		String decrypted_video_filepath;

		/**
		 * Both strings are turned into bytes with the platform charset; cipher.init throws unless
		 * the key gives 16, 24 or 32 bytes and the IV gives 16.
		 */
		final String ENCRYPTION_KEY = "AES_KEY_16_BYTES";
	    final String ENCRYPTION_IV = "AES_IV_16_BYTES!";
	    
		public  JavaScriptBridge(Activity activity) 
		{
			act = activity;
			
			// One shared VideoView plays both sound and video files; a controller is attached but
			// kept hidden.
			videoPlayer = (VideoView) findViewById(R.id.soundPlayer);
			MediaController controller = new MediaController(act);
			videoPlayer.setMediaController(null);
			videoPlayer.setMediaController(controller);
			controller.setVisibility(View.GONE);

			
		}
		
		@JavascriptInterface
		public void openLink(String url)
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}

		@JavascriptInterface
		public void alert(String alert)
		{
			Toast.makeText(getApplicationContext(), alert, Toast.LENGTH_LONG).show();
		}

		/**
		 * Builds an object-like string whose keys are not quoted, so it is not strict JSON, for
		 * example {Device_Model:"Maker X1", DeviceAndroidVersion:"9"}.
		 */
		@JavascriptInterface
		public String getHDInfo()
		{
			String info = "{";
			info += "Device_Model:" + "\"" + getDeviceName() + "\"";
			info += ", ";
			info += "DeviceAndroidVersion:" + "\"" + getDeviceAndroidVersion() + "\"";
			info += "}";
			return info;
		}

		private String getDeviceAndroidVersion()
		{
			return Build.VERSION.RELEASE;
		}

		/**
		 * The prefix test is case-sensitive: manufacturer "maker" with model "maker X1" gives
		 * "Maker X1", and model "X1" gives "Maker X1".
		 */
		private String getDeviceName()
		{
		    String manufacturer = Build.MANUFACTURER;
		    String model = Build.MODEL;
		    if (model.startsWith(manufacturer))
		    {
		        return capitalize(model);
		    }
		    else
		    {
		        return capitalize(manufacturer) + " " + model;
		    }
		}

		
		/**
		 * Upper-cases only the first character; null or empty input gives "".
		 */
		private String capitalize(String s)
		{
		    if (s == null || s.length() == 0)
		    {
		        return "";
		    }
		    char first = s.charAt(0);
		    if (Character.isUpperCase(first))
		    {
		        return s;
		    }
		    else
		    {
		        return Character.toUpperCase(first) + s.substring(1);
		    }
		}
		
		/**
		 * Decrypts on the calling thread before any player opens, then offers the temporary file
		 * to an outside video app; if none exists, isCallable shows its dialog instead.
		 */
		@JavascriptInterface
		public void openVideoIntent(String filePath) throws Exception 
		{
			// Decrypt video to a temporary file
				Toast.makeText(getApplicationContext(), "Loading Video...", Toast.LENGTH_LONG).show();
				load_video(filePath);
			// Open Video form path
				Intent tostart = new Intent(Intent.ACTION_VIEW);
				tostart.setDataAndType(Uri.parse(decrypted_video_filepath), "video/*");
		   			
			if (isCallable(tostart)) 
			{
	    		startActivity(tostart);   
			}
		}
		
		
		@JavascriptInterface
		public void openVideoIntentMill(String filePath) throws Exception 
		{
			Log.v("filePath openVideoIntentMill",     ": " + filePath);
		    // Open Mill Video form path

				String bookUrl = browser.getUrl().replaceAll("index.html", "").replaceAll("file:///","");
				String videoPath =  bookUrl + filePath;
			
			
			
				Log.v("videoPath openVideoIntentMill",     ": " + videoPath);
				Intent tostart = new Intent(Intent.ACTION_VIEW);
				tostart.setDataAndType(Uri.parse(videoPath), "video/*");
				if (isCallable(tostart)) 
				{
					startActivity(tostart);   
				}
		}
		
		
		
		/**
		 * Checks whether any activity can handle the intent. If none can, it shows a dialog whose
		 * positive button opens a store search for a player, and it returns false, so the caller
		 * starts nothing.
		 */
		private boolean isCallable(Intent intent)
		{
			List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			Log.v("list size: ", list.size() + "");
			if (list.size() == 0)
			{      
			    AlertDialog.Builder bldr = new AlertDialog.Builder(Main.this);
			    bldr.setCancelable(true);
			    bldr.setTitle("جهازك لا يحتوي على مشغل فيديو، برجاء تحميل برنامج لتشغيل الفيديو وإعادة فتح الفيديو مرة أخرى");
			    bldr.setInverseBackgroundForced(true);
			    bldr.setPositiveButton("ذهاب",
			            new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, final int which)
			                {
			    	          dialog.dismiss();
			                  startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=<vide+player>")));
			                     
			                }
			            });
				bldr.setNegativeButton("إلغاء",
				        new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, final int which) {
				                    dialog.dismiss();

				            }
				     });

				bldr.show();
			}
			return list.size() > 0;
		}
		
		
		/**
		 * The output path is the source cut after its last "lib/" plus ".sound.mp3", so
		 * ".../lib/books/u1/a.mp3" becomes ".../lib/.sound.mp3" and all sounds share one temporary
		 * file. If "lib/" is absent, lastIndexOf gives -1 and only the first three characters are
		 * kept.
		 */
		private String soundPath (String filePath)
		{
			Log.v("filePath",     ": " + filePath);
			String bookUrl = browser.getUrl().replaceAll("index.html", "").replaceAll("file:///","");
			
			String soundPath =  bookUrl + filePath;
			
			decrypted_video_filepath = soundPath.substring(0,soundPath.lastIndexOf("lib/") + 4) + ".sound.mp3";
			
			return soundPath;
		}
		
		
		/**
		 * Same as soundPath, but videos share the ".../lib/.video.mp4" file.
		 */
		private String videoPath (String filePath)
		{
			Log.v("filePath",     ": " + filePath);
			String bookUrl = browser.getUrl().replaceAll("index.html", "").replaceAll("file:///","");
			
			String videoFilePath =  bookUrl + filePath;
			
			decrypted_video_filepath = videoFilePath.substring(0,videoFilePath.lastIndexOf("lib/") + 4) + ".video.mp4";
			
			return videoFilePath;
		}
	    
	    
		/**
		 * A lowercase ".mp3" in the path picks the sound target; anything else is treated as
		 * video. The old temporary file is deleted, the whole encrypted file is read into
		 * encryptedMedia, and the decrypted bytes are written out. The returned path contains
		 * ".sound.mp3" for sounds, which playSound uses as it is.
		 */
		@JavascriptInterface
		public String load_video(String filePath) throws Exception
		{
		    Log.v("Load videooooooo",     ": " + filePath);
		    
		    video_file_path_to_be_redecrypted = filePath;
		    
		    String sourcePath;
		    
		    	if (filePath.toLowerCase().contains(".mp3"))
		    		sourcePath = soundPath(filePath);
		    	else
		    		sourcePath = videoPath(filePath);
			
			Log.v("filePath2",     ": " + sourcePath);
			
			InputStream in = null;
			OutputStream out = null;
			
			try
			{
				File f_dec = new File(decrypted_video_filepath);
				f_dec.delete();
				
				
				File f_video = new File(sourcePath);
				long video_file_size = f_video.length();
				Log.v("video_file_size",     ": " + video_file_size);

		    	Log.v("sound FileInputStream", sourcePath);
		    	in = new FileInputStream(sourcePath);
		    	
		    	// The output file is created before decryption, so if decrypt_video throws, an
		    	// empty file remains and the exception reaches the caller after both streams are
		    	// closed.
		    	out = new FileOutputStream(decrypted_video_filepath);
		    	encryptedMedia = new byte[(int) video_file_size];
		    	new DataInputStream(in).readFully(encryptedMedia);
		    	out.write(decrypt_video(encryptedMedia));
		    	
		    	long decrypted_file_size = f_dec.length();
				Log.v("video_file_size___",     ": " + decrypted_file_size);
				
				// Recorded only after a successful write; onStop deletes this path.
				video_file_path_to_be_deleted = decrypted_video_filepath;
		    
			}
			finally
			{
				if (in != null) 
				{
					in.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			
			Log.v("decrypted_video_filepath",     ": " + decrypted_video_filepath);
			
			return decrypted_video_filepath;
		}
		

		
		
		@JavascriptInterface
		public void copy(String textToCopy) 
		{
			// Uses the older text-only clipboard API.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(textToCopy);

		}
		
		@JavascriptInterface
		public void setCurrentPage(int page)
		{
			currentPage = page;
		}
		
		@JavascriptInterface
		public int getCurrentPage()
		{
			return currentPage;
		}
		
		@JavascriptInterface
		public void nextPage()
		{
			// Runs the page's own global pageController script, so it does nothing unless the page
			// defines pageController.
			browser.loadUrl("javascript:pageController.goToPage(pageController.currentPage + 1);");
		}
		
		@JavascriptInterface
		public void prevPage()
		{
			browser.loadUrl("javascript:pageController.goToPage(pageController.currentPage - 1);");
		}
		   
	   
	    
		@JavascriptInterface
		public void playSound(final String filePath)
		{
			// Empty paths are ignored. VideoView calls go to the UI thread. Paths containing
			// ".sound.mp3", as returned by load_video, are used as given; any other path is
			// resolved against the current page's folder. On completion, the page's onSoundEnded
			// runs, if defined, and so does that of the first frame. Errors are swallowed.
			Log.v("filepath from playSound", filePath);
			
			if (!"".equals(filePath))
			{	
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						try
						{
							String baseUrl = browser.getUrl().replaceAll("file:///","");
							
							// Keeps everything up to the last slash, so ".../lib/index.html"
							// becomes ".../lib/".
							baseUrl = baseUrl.substring(0,baseUrl.lastIndexOf("/") + 1);
							
							String soundUrl = "";
							
							if (filePath.toLowerCase().contains(".sound.mp3"))
								soundUrl = filePath; 
							else
								soundUrl =  baseUrl + filePath;

							
							Log.v("sound_url from playSound", soundUrl);
	
							Uri vidFile = Uri.parse(soundUrl);
							videoPlayer.setVideoURI(vidFile);
							videoPlayer.start();
							videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
							{
								@Override
								public void onCompletion(MediaPlayer mp) 
								{
									browser.loadUrl("javascript:if (typeof onSoundEnded == 'function') {onSoundEnded();if(window.frames[0]) window.frames[0].onSoundEnded();}");
								}
							});
						}
						catch (Exception e) {}
					}
		
				});
			}
		}
		
		
		/**
		 * Same as playSound, but playback starts at t seconds, converted to milliseconds: 2.5
		 * becomes 2500.
		 */
		@JavascriptInterface
		public void playSound(final String filePath,final float t) 
		{
			if (!"".equals(filePath))
			{
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						try
						{
							String baseUrl = browser.getUrl().replaceAll("file:///","");
							baseUrl = baseUrl.substring(0,baseUrl.lastIndexOf("/") + 1);
		
		
							Uri vidFile = Uri.parse(filePath.toLowerCase().contains(".sound.mp3") ? filePath : baseUrl + filePath);
							videoPlayer.setVideoURI(vidFile);
							videoPlayer.seekTo((int) (t * 1000));
							videoPlayer.start();
		
		
							videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
							{
								@Override
								public void onCompletion(MediaPlayer mp) 
								{
									browser.loadUrl("javascript:if (typeof onSoundEnded == 'function') {onSoundEnded();if(window.frames[0]) window.frames[0].onSoundEnded();}");
								}
							});
						}
						catch (Exception e) {}
					}
		
				});
			
			}
		}
		
		
		
		@JavascriptInterface
		public void pauseSound() 
		{
			
			// Pausing also goes through the UI thread; a failure is ignored.
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try 
					{
						videoPlayer.pause();
					}
					catch (Exception e) {}
				}
	
			});
		}
		
		
		@JavascriptInterface
		public double getTimeOfSound()
	    {
	    	// Returns -1 if the position can't be read; otherwise milliseconds become seconds, so
	    	// 12345 gives 12.345.
	    	double d = -1;
	    	
	    	try
	    	{
	    		d = videoPlayer.getCurrentPosition() / 1000.0;
	    	}
	    	catch (Exception e) {}
	    	
	    	return d;
	    }
		
		
		@JavascriptInterface
		public boolean soundEnd()
	    {
		    // Also true before any sound has started, since only isPlaying is checked.
		    return !videoPlayer.isPlaying();
	    }
		
		
		@JavascriptInterface
		public double getDuration()
	    {
	    	// Returns 0 if the duration can't be read; otherwise it is converted from milliseconds
	    	// to seconds.
	    	double d = 0;
	    	try
	    	{
		    	 d = videoPlayer.getDuration() / 1000.0;
	    	}
	    	catch (Exception e) {}
	    	return d;
	    }
		
		
		@JavascriptInterface
		public String getImage(String pageIndex)
		{
			// Reads data/images/pages/<pageIndex>.dat beside the current page, drops its first
			// four characters and labels the rest as base64 PNG for an img src.
			String bookUrl = browser.getUrl().replaceAll("index.html", "").replaceAll("file:///","");
			String path = bookUrl + "data/images/pages/"+ pageIndex +".dat";
			
			
			return "data:image/png;base64," + Utilities.readFromFile(path).substring(4);
		}
		
		
		
		
		/**
		 * A new spec is built on each call from the same IV bytes.
		 */
		AlgorithmParameterSpec makeIv()
	    {
	        return(new IvParameterSpec(ENCRYPTION_IV.getBytes()));
	    }

	    SecretKeySpec makeKey()
	    {
	        return(new SecretKeySpec(ENCRYPTION_KEY.getBytes(), "AES"));
	    }

		
		/**
		 * AES in CBC mode with PKCS5 padding, using the fixed key and IV; the result is Base64
		 * text that decrypt reverses.
		 */
		@JavascriptInterface
		public String encrypt(String plainText) throws Exception 
		{  
			byte[] bytePlainText = plainText.getBytes();

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, makeKey(), makeIv());
			byte[] encrypted = cipher.doFinal(bytePlainText);
		    byte[] encryptedEncoded = Base64.encodeBase64(encrypted);

			return new String(encryptedEncoded);
		}
		
		/**
		 * Writes the encrypted text, wrapped as the script call decrypt_run("..."), to path inside
		 * the lib folder and replaces any earlier content. Paths that resolve outside that folder
		 * are silently skipped; file_size is only logged.
		 */
		@JavascriptInterface
		public void encrypt(String path, String plainText) throws Exception 
		{  
			String encryptedEncoded = "decrypt_run(\"" + encrypt(plainText) + "\")";
			String bookUrl = browser.getUrl().replaceAll("index.html", "").replaceAll("file:///","");
			bookUrl = bookUrl.substring(0,bookUrl.lastIndexOf("/") + 1);
			// Cuts after the last "lib" plus one character, so a page folder ".../lib/books/u1/"
			// gives ".../lib/" as the base.
			String baseUrl = bookUrl.substring(0,bookUrl.lastIndexOf("lib") + 4);
			
			FileOutputStream out = null;
			
			if (!isWithin(new File(baseUrl), new File(baseUrl + path)))
			{
				return;
			}
			
			try
			{
				File f_enc = new File(baseUrl + path);
				long file_size = f_enc.length();
				
				out = new FileOutputStream(baseUrl + path);
				Log.v("tag", "file size: " + (int) file_size);
				out.write(encryptedEncoded.getBytes());
			}
			finally
			{
				if (out != null)
				{
					out.close();
				}
			}
		}

		@JavascriptInterface
		public String decrypt(String encrypted) throws Exception 
		{
			// Throws if the Base64 decodes to bad padding or to a length that is not a multiple of
			// 16.
			byte[] enc = Base64.decodeBase64(encrypted.getBytes());

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, makeKey(), makeIv());
			byte[] decrypted = cipher.doFinal(enc);

			return new String(decrypted);    
		}
		
		public byte[] decrypt_video(byte[] encrypted) throws Exception 
		{
			// With no padding, the input length must be a multiple of 16 or doFinal throws; the
			// output has the same length as the input.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, makeKey(), makeIv());
			return cipher.doFinal(encrypted);
		}
		
		@JavascriptInterface
		public String getDeviceMAC()
		{
			WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			return info.getMacAddress();
		}

		@JavascriptInterface
		public void downloadBook(String url,String callback) 
		{
			// Assigned before isDownloading runs, since that query uses this field.
			downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		    
		    // Refuses with a toast when offline or when the same URL is already queued; otherwise
		    // it saves the page callback in preferences under the URL, clears any earlier file,
		    // enqueues the download and logs an analytics event.
		    if (!isNetworkAvailable()) 
		    {
		    	Toast.makeText(getApplicationContext(),"عفوا , لا يوجد اتصال بالانترنت!",Toast.LENGTH_LONG).show();
		    }
		    else if (isDownloading(url))
		    {
		        Toast.makeText(getApplicationContext(),"only one download avalible per time",Toast.LENGTH_LONG).show();
		    }
		    else
		    {
		    	if (isDownloadManagerAvailable(getApplicationContext()))
		    	{
		    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		    	    SharedPreferences.Editor editor = settings.edit();
		    	    editor.putString(url, callback);
		    	    editor.commit();
		    	    
		    		// The file name is the text after the last slash: a URL ending in "/unit3.zip"
		    		// gives "unit3.zip".
		    		int index = url.lastIndexOf("/");
		    		String fileName = url.substring(index + 1);
		    		//download path
					String downloadPath = "/Android/data/" + act.getPackageName()+ "/lib/books/" + fileName;
							
					//Delete the temp file
					try 
					{
						// Removes an earlier copy so the new download does not collide with it.
						File fd = new File(Environment.getExternalStorageDirectory().getPath() + downloadPath);
						fd.delete();
					}
					catch (Exception e) {}
				
					Uri downloadUri = Uri.parse(url);
					DownloadManager.Request request = new DownloadManager.Request(downloadUri);
					request.setDescription("Ketapedia");
					request.setTitle("Download unit..");
					
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					{ 
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); 
					}
					
					// The download goes to the same lib/books folder under the app's external
					// folder that the reader pages use.
					request.setDestinationInExternalPublicDir("/Android/data/" + act.getPackageName()+ "/lib/books/", fileName);
					
		    		downloadManager.enqueue(request);
					
					Bundle parameters = new Bundle();
					parameters.putString("fb_currency", "USD");
					parameters.putString("fb_content_type", "Download Unit");
			        parameters.putString("fb_content_id", fileName);
					logger.logEvent("fb_mobile_add_to_cart", 500, parameters);
		    	}
		    }
		}
		
	    /**
	     * Only checks that the platform is API 9 or newer.
	     */
	    private boolean isDownloadManagerAvailable(Context context)
	    { 
	    	boolean available = false;
		    try 
		    {
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
		        {
		            available = true;
		        }
		    } 
		    catch (Exception e) {}
		    
		    return available;
	    }

	  
	    
		
	    private boolean isNetworkAvailable() 
	    {
	        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        // False when there is no active network or it is not connected.
	        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	    }


	  /**
	   * Scans paused, pending and running downloads and compares their URIs to url ignoring case,
	   * so only a download of the same URL blocks a new one. The cursor is closed on every path.
	   */
	  private boolean isDownloading(String url)
	  {      
	    DownloadManager.Query myDownloadQuery = new DownloadManager.Query();  
	    myDownloadQuery.setFilterByStatus(DownloadManager.STATUS_PAUSED |   DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);  
	    
	    Cursor cursor = downloadManager.query(myDownloadQuery);
	    if(cursor.moveToFirst())
		{
	        int urlIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
	        String downloadUrl = cursor.getString(urlIndex);
		    if(downloadUrl.equalsIgnoreCase(url))
		    {
		        cursor.close();
		        return true;
		    }
	        while (cursor.moveToNext()) 
			{
	             urlIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
	        	downloadUrl = cursor.getString(urlIndex);
	        	
	            if(downloadUrl.equalsIgnoreCase(url))
	            {
	                cursor.close();
	                return true;
	            }
	        }
	        
	    }
	    cursor.close();
	    return false;
	  }

	  
	  
		@JavascriptInterface
		public boolean isFileExist(String filePath) 
		{
			String baseUrl = browser.getUrl().replaceAll("index.html", "").replaceAll("file:///","");
			// Paths containing "../books" have every "../" removed, so "../books/u1/a.mp3" is
			// looked up as "books/u1/a.mp3" beside the page.
			String bookUrl = baseUrl + ((filePath.toLowerCase().contains("../books")) ? filePath.replace("../", "") : filePath);
			
			File f = new File(bookUrl);
			// False for directories as well as for missing files.
			return (f.exists() && !f.isDirectory());
		}

		
	  @JavascriptInterface
	  public void SaveNotes(String pageIndex, String key, String notes)
	  {
		  String baseUrl = browser.getUrl().replaceAll("index.html", "").replaceAll("file:///","");
		  
		  File notesFolder = new File(baseUrl + "notes");
		  
		  if (!notesFolder.exists())
		  {
			  notesFolder.mkdir();
		  }
		  
		  // Each note is one file named <pageIndex>-<key> in the notes folder beside the current
		  // page.
		  String noteFilePath = baseUrl + "notes/" + pageIndex + "-" + key;
		  
		  // A key such as "../../x" resolves outside the notes folder, so nothing is written.
		  if (!isWithin(notesFolder, new File(noteFilePath)))
		  {
			  return;
		  }
		  
		  Utilities.writeToFile(notes, noteFilePath);
	  }
	  
	  
	  @JavascriptInterface
	  public String LoadNotes(String pageIndex, String key)
	  {
		  String baseUrl = browser.getUrl().replaceAll("index.html", "").replaceAll("file:///","");
		  String noteFilePath = baseUrl + "notes/" + pageIndex + "-" + key;
		  
		  // Reads outside the notes folder are refused with an empty string.
		  if (!isWithin(new File(baseUrl + "notes"), new File(noteFilePath)))
		  {
			  return "";
		  }
		  
		  return Utilities.readFromFile(noteFilePath);
	  }
	  
	  
	  /**
	   * Canonical paths resolve ".." and symbolic links. The separator is appended so that
	   * "/a/notes2" doesn't count as inside "/a/notes". If either path can't be resolved, the
	   * answer is false.
	   */
	  private boolean isWithin(File base, File target)
	  {
		  try
		  {
			  String basePath = base.getCanonicalPath();
			  String targetPath = target.getCanonicalPath();
			  return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		  }
		  catch (IOException e)
		  {
			  return false;
		  }
	  }
	  
	  
		@JavascriptInterface
		public void deleteDir(String path, String abs)
		{
			/** Logging Purchase events for a businesses **/
			Bundle parameters = new Bundle();
			parameters.putString("fb_currency", "USD");
			parameters.putString("fb_content_type", "Delete Unit");
	        parameters.putString("fb_content_id", path);
			logger.logEvent("fb_mobile_purchase", 500, parameters);
			
			
			// abs "1" means path is already absolute; otherwise it is relative to the lib folder.
			// Either way, it must stay under fullPath.
			File dir = new File( ("1".equals(abs) ? "" : fullPath + "/lib/") + path);
			
			if (!isWithin(new File(fullPath), dir))
			{
				return;
			}
			
			// Subfolders are emptied by recursion with abs "1"; files that can't be deleted are
			// logged, and then the final delete of a non-empty folder fails quietly. A plain file
			// skips the loop and is deleted directly.
			if (dir.isDirectory()) 
			{
			    String[] children = dir.list();
			    for (int i = 0; i < children.length; i++)
			    {
			        File temp = new File(dir, children[i]);
			        
			        if(temp.isDirectory())
			        {
			            deleteDir(temp.getAbsolutePath(), "1");
			        }
			        else
			        {
			           boolean deleted = temp.delete();
			           if(!deleted)
			           {
			               Log.d("DeleteRecursive", "DELETE FAIL");
			           }
			        }
			    }
			}

			dir.delete();
		}
		
		
		/**
		 * The page reports a focused input at yPosition: state 0 tells the layout listener to
		 * shift the WebView up by that amount on its next counted pass.
		 */
		@JavascriptInterface
	    public void keyboardIsOpen (int yPosition)
		{
			((Main) act).keyboardIsOpen = 0;
		 	((Main) act).lastFocusedInputY = yPosition;
		 	Log.v("Input Problem","keyboardIsOpen");
		}
		
		@JavascriptInterface
	    public void keyboardIsClosed()
		{
			((Main) act).keyboardIsOpen = -1;
			Log.v("Input Problem","keyboardIsClosed");
			
			// The offset is reset on the UI thread, since the bridge is called on a different
			// thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					browser.setY(0);
				}
	
			});
		}
	  	  
	    
	}
	
	
	 /**
	  * Keyboard state: -1 closed, 0 reported open by the page but not yet shifted, 1 shifted by
	  * the layout listener.
	  */
	 public int keyboardIsOpen = -1;
	 /**
	  * Time in milliseconds of the last layout event, used for the 500 ms grouping.
	  */
	 public long lastKeyboardEventTime = 0;
	 /**
	  * -1 until the page reports an input position, which makes the listener use 40% of the
	  * WebView height.
	  */
	 int lastFocusedInputY = -1;
	 
	 
	 /**
	  * Holds the whole encrypted media file read by load_video; onStop replaces it with an empty
	  * array.
	  */
	 byte[] encryptedMedia;
}
