// Stand-in for the Facebook SDK's start call: the real SDK is the client of an ad and analytics
// service that can't be reached here, so this only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk
{
	public static void sdkInitialize(Context context)
	{
		Log.v("FacebookSdk", "sdkInitialize " + context.getPackageName());
	}
}
