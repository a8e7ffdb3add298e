/*
 * Reacts to the system's download-complete broadcast for book archives. It extracts a successful
 * download into the app's external data folder under lib/books, deletes the archive, marks the
 * book folder with an empty .done file and runs a JavaScript callback stored in default shared
 * preferences under the download's URI. On failure it shows a toast and clears that stored
 * callback. The URI links the three steps: it is the preferences key, and its last path segment,
 * without ".zip", names the book folder.
 */
package com.alrirex.book.ketapedia;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadListenerService extends BroadcastReceiver 
{
	/**
	 * Base directory for extracted books, set again at the start of each onReceive from external
	 * storage plus "/Android/data/" and the package name.
	 */
	String fullPath;
	AssetManager assetManager;


	@Override
	public void onReceive(Context context, Intent intent) 
	{

		fullPath = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+context.getPackageName();
	
		// get the refid from the download manager
		String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            DownloadManager.Query query = new DownloadManager.Query();
            // A broadcast without the id extra falls back to id 0.
            query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
            
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Filtering by a single id gives at most one row, so only the first row is read below.
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) 
            {
            	if(c.getCount()>0)
            	{
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // The local file path is what gets unzipped; the remote URI below is the
                    // preferences key and gives the book folder name.
                    String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                    
                    if (status == DownloadManager.STATUS_SUCCESSFUL) 
                    {   
                    	// For a uri ending in "/abc.zip" this gives fullPath +
                    	// "/lib/books/abc/.done". It is written only when extraction succeeded.
                    	if (unpackZip(context,fullPath+"/lib/books/",filePath,uri))
                    	{
                    		String donePath = fullPath+"/lib/books"+ uri.substring(uri.lastIndexOf("/")).replace(".zip", "")+"/.done";
                    		Utilities.writeToFile("", donePath);
                    	}
             	    }
                    else
                    {
                      // COLUMN_REASON is read only for a status other than successful.
                      int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                      // A reason not matched by the switch leaves this empty, so the toast ends
                      // after "Book download error: ".
                      String errorCode = "";
                        switch(reason)
                        {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                                errorCode="ERROR_CANNOT_RESUME";
                                break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                errorCode="ERROR_DEVICE_NOT_FOUND";
                                break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                errorCode="ERROR_FILE_ALREADY_EXISTS";
                                break;
                        case DownloadManager.ERROR_FILE_ERROR:
                                errorCode="ERROR_FILE_ERROR";
                                break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                errorCode="ERROR_HTTP_DATA_ERROR";
                                break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                errorCode="ERROR_INSUFFICIENT_SPACE";
                                break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                errorCode="ERROR_TOO_MANY_REDIRECTS";
                                break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                errorCode="ERROR_UNHANDLED_HTTP_CODE";
                                break;
                        case DownloadManager.ERROR_UNKNOWN:
                                errorCode="ERROR_UNKNOWN";
                                break;
                        }
                        Toast.makeText(context, "Book download error: "+errorCode, Toast.LENGTH_LONG).show();
                        // The failed download's callback is cleared so it is never run later.
                        endDownload(context,uri);
                 	}
            	}
            }
            c.close();
        }
     
	}
	
	/**
	 * Returns false on an IO error: the error is shown, the callback dropped and the zip kept.
	 * Otherwise the zip is deleted and the callback run.
	 */
	private boolean unpackZip(Context context,String path, String zipname, String uri)
	{       
	     InputStream is;       
	     ZipInputStream zis;       
	     try       
	     {           
	         String filename;           
	         is = new FileInputStream(zipname);           
	         zis = new ZipInputStream(new BufferedInputStream(is));           
	         ZipEntry ze;           
	         // Entries are copied in chunks of up to 1024 bytes; read returns -1 at the end of the
	         // current entry.
	         byte[] buffer = new byte[1024];           
	         int count;            
	         // getNextEntry returns null once the archive has no more entries.
	         while ((ze = zis.getNextEntry()) != null)           
	         {               
	             // zapis do souboru               
	             filename = ze.getName();                
	             // Path already ends in "/", so an entry "abc/p1.html" gives
	             // ".../lib/books//abc/p1.html"; File drops the repeated separator.
	             File outFile = new File(path + "/" + filename);
	             // Entries whose resolved path leaves the target folder, such as "../x", are
	             // skipped. The appended separator stops a sibling folder like "books2" from
	             // passing the prefix test.
	             if (!outFile.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator))
	             {
	                continue;
	             }
	             // Need to create directories if not exists, or               
	             // it will generate an Exception...               
	             if (ze.isDirectory()) 
	             {                   
	                outFile.mkdirs();                   
	                continue;               
	             }                

	             // Zips without directory entries need the parent created here.
	             outFile.getParentFile().mkdirs();
	             // An existing file with the same name is overwritten.
	             FileOutputStream fout = new FileOutputStream(outFile);                
	             // cteni zipu a zapis                                
	             while ((count = zis.read(buffer)) != -1)                
	             {                   
	                fout.write(buffer, 0, count);               
	             }                 
	                            
	             fout.close();                           
	             // Finishes the current entry before the loop asks for the next one.
	             zis.closeEntry();           
	         }                       
	         zis.close();
	         is.close();
	     }       
	     catch(IOException e)       
	     {          
	    	 Log.v("error",e.getMessage());
	    	 Toast.makeText(context, "Book download error: "+e.getMessage(), Toast.LENGTH_LONG).show();
	    	 endDownload(context,uri);
	    	 return false;
	     }                   
		 
		 //remove zip
		 try
		 {
			 // Runs only after a full extraction; an IOException returns earlier and keeps the
			 // zip.
			 File fd = new File(zipname);
			 // delete() returns false instead of throwing.
			 fd.delete();
	     }
		 catch(Exception e)
		 {
			 Log.v("error",e.getMessage());
		 }
		 
		 //use the callback function to run javascript callback function
		 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		 // A URI with no stored callback reads as an empty string.
		 Log.v("callback function: ",settings.getString(uri, ""));
		 try
		 {
			 // The stored text is wrapped as "javascript:eval(<text>);"; any exception here, such
			 // as Main.browser being null, is only logged and the method goes on.
			 Main.browser.loadUrl("javascript:eval("+settings.getString(uri, "")+");");
		 }catch(Exception e){Log.v("error","main app not running");}
		 // Clearing after the callback runs means a later broadcast for the same URI finds an
		 // empty string.
		 endDownload(context,uri);
		 
		 Toast.makeText(context, "Book download complete", Toast.LENGTH_LONG).show();
		 
	     return true;    
	}	

	/**
	 * Called on every exit path for a download: the error branch, an extraction failure and a
	 * successful extraction.
	 */
	private void endDownload(Context context,String uri)
	{
		//clear callback function
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Stores an empty string instead of removing the key, so reads with the default "" get the
		// same result either way.
		editor.putString(uri, "");
		// commit writes the change to disk before returning.
		editor.commit();				
	}
}
