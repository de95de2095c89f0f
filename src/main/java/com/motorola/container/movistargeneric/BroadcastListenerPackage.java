/*
 * Reacts to a broadcast carrying a package URI by checking whether this app's activity is at the
 * base of the task in front. If it is, an activity is started with GeneralActivity's update action
 * and the package name; otherwise only the shared isNecessaryUpdate flag is set.
 */
package com.motorola.container.movistargeneric;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BroadcastListenerPackage extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String packageName = getPackageName(intent); 
		String packageApplication = context.getPackageName();
		
		ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The task list is capped at one entry, the task in front, and get(0) expects it to hold
		// that entry.
		ActivityManager.RunningTaskInfo topTask = mngr.getRunningTasks(1).get(0);
		
		boolean isContainerActive = false;
		if(topTask.baseActivity.getPackageName().equalsIgnoreCase(packageApplication))
		{
			isContainerActive = true;
		}
		
		if (isContainerActive) 
		{
			Intent it =  new Intent(GeneralActivity.ACTION_UPDATE);
			it.putExtra("packageName", packageName);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(it);
		}
		else
		{
			GeneralActivity.isNecessaryUpdate = true;
		}

	}

	private String getPackageName(Intent intent)
	{
		Uri uri = intent.getData();
		// For a URI such as package:com.example.app the scheme-specific part is com.example.app;
		// an intent with no data yields an empty name.
		return (uri != null) ? uri.getSchemeSpecificPart() : "";
	}
}
