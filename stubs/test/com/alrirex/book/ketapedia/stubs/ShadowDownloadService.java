// Stand-in for the device's download service: Robolectric shadows of DownloadManager and its
// Request, registered in src/test/resources/robolectric.properties. There is no network here:
// a download stays pending until finish() is called, after the caller wrote its bytes at the
// destination.
package com.alrirex.book.ketapedia.stubs;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class ShadowDownloadService
{
	// One table for the whole device, as the service's is; it starts empty for each application.
	private static final Map<Long, Object[]> DOWNLOADS = new LinkedHashMap<>();
	private static Application owner;

	private static Map<Long, Object[]> downloads()
	{
		if (owner != RuntimeEnvironment.getApplication())
		{
			owner = RuntimeEnvironment.getApplication();
			DOWNLOADS.clear();
		}
		return DOWNLOADS;
	}

	@Implementation
	protected long enqueue(DownloadManager.Request request)
	{
		// Ids here count from 1 again for each application; the platform assigns them from its
		// download database instead.
		long id = downloads().size() + 1;
		Uri uri = ReflectionHelpers.getField(request, "mUri");
		File destination = ((LegacyRequest) Shadow.extract(request)).destination;
		downloads().put(id, new Object[] {id, DownloadManager.STATUS_PENDING, 0, uri.toString(),
				destination.getPath()});
		return id;
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query)
	{
		long[] ids = ReflectionHelpers.getField(query, "mIds");
		Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
		// Only these five columns exist here; the platform's cursor also has others, such as
		// COLUMN_TITLE and COLUMN_TOTAL_SIZE_BYTES.
		MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
				DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_URI,
				DownloadManager.COLUMN_LOCAL_FILENAME});
		for (Object[] row : downloads().values())
		{
			boolean idMatches = ids == null;
			for (int i = 0; !idMatches && i < ids.length; i++)
			{
				idMatches = ids[i] == (Long) row[0];
			}
			if (idMatches && (statusFlags == null || (statusFlags & (Integer) row[1]) != 0))
			{
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	/** Where download id is to be written. */
	public static File destination(long id)
	{
		return new File((String) downloads().get(id)[4]);
	}

	/**
	 * Ends download id with the status and reason, and tells the app with ACTION_DOWNLOAD_COMPLETE,
	 * as the system does.
	 */
	public static void finish(long id, int status, int reason)
	{
		Object[] row = downloads().get(id);
		row[1] = status;
		row[2] = reason;
		owner.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.setPackage(owner.getPackageName())
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	/** A request whose destination in external storage is as on legacy storage. */
	@Implements(DownloadManager.Request.class)
	public static class LegacyRequest
	{
		@RealObject
		DownloadManager.Request request;
		File destination;

		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath)
		{
			// Unlike the platform, this sets no destination URI on the request and never throws
			// when the folder can't be made.
			File dir = new File(Environment.getExternalStorageDirectory(), dirType);
			dir.mkdirs();
			destination = new File(dir, subPath);
			return request;
		}
	}
}
