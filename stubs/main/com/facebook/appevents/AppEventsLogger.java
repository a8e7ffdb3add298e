// Stand-in for the Facebook SDK's app event logger: the real SDK sends the events to an ad and
// analytics service that can't be reached here, so this logs each event with android.util.Log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger
{
	static final String TAG = "AppEventsLogger";

	public static AppEventsLogger newLogger(Context context)
	{
		// Ignores the context, from which the SDK's logger reads its application ID.
		return new AppEventsLogger();
	}

	public static void activateApp(Context context)
	{
		Log.v(TAG, "activateApp " + context.getPackageName());
	}

	public static void deactivateApp(Context context)
	{
		Log.v(TAG, "deactivateApp " + context.getPackageName());
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters)
	{
		Log.v(TAG, eventName + " " + valueToSum + " " + parameters);
	}
}
