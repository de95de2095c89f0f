/*
 * Drives a home-screen widget that shows up to six container entries in two rows of three, or a
 * single message layout. On enable it registers for configuration changes, records whether
 * airplane mode was off, and loads the container through ContainerManager into a static list.
 * buildUpdate turns that list and the static path and message fields into RemoteViews, and
 * pushUpdate applies them to every instance of this provider. Airplane-mode and SIM-ready
 * broadcasts reload after a nine-second delay, and an absent SIM shows a fixed message.
 */
package com.motorola.container.movistargeneric;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class ContainerWidget extends AppWidgetProvider
{
	private static String XMLCARIERPATH;
	private static final String ANDROID_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
	private static String DEFAULT_MESSAGE = "";
	private static String ERROR_MESSAGE;
	/**
	 * Six items split three per row: positions 0 to 2 fill the first row and 3 to 5 the second.
	 */
	private static final int MAX_CONTAINER_ITEMS = 6;
	private static final int MAX_ITEMS_ROW = 3;
	private static ArrayList<ContainerItem> containerItemArrayList;
	/**
	 * Cleared when airplane mode is off at enable, or after the first delayed reload an
	 * airplane-mode broadcast triggers; once it is false, those broadcasts reload nothing.
	 */
	private static boolean firsAccessApm = true;
	/**
	 * The exact object passed to registerReceiver, because unregisterReceiver needs that same
	 * instance; null means nothing is registered.
	 */
	private static ContainerWidget configurationReceiver;

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
		// Registered at runtime on the application context so configuration changes reach this
		// receiver after onEnabled returns; onDisabled unregisters it.
		configurationReceiver = this;
		context.getApplicationContext().registerReceiver(this, filter);

		if(!isApmModeOn(context))
		{
			firsAccessApm = false;
		}
		
		containerItemArrayList = new ArrayList<ContainerItem>();
		createContainerItemsList(context);
	}

	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
		if(configurationReceiver != null)
		{
			context.getApplicationContext().unregisterReceiver(configurationReceiver);
			configurationReceiver = null;
		}
	}

	/**
	 * Reads the system airplane-mode setting and treats a missing value as 0, meaning off.
	 */
	public static boolean isApmModeOn(final Context context)
	{
		return (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0);
	}

	/**
	 * Rebuilds the shared list from the root's children and ends by pushing a widget update
	 * whether or not the load succeeded.
	 */
	private void createContainerItemsList(final Context context)
	{
		int containerItemsCount = 0;
		
		ContainerItem root = null;
		ContainerManager cm = ContainerManager.getInstance(context);
		if(containerItemArrayList == null)
		{
			containerItemArrayList = new ArrayList<ContainerItem>();
		}
		
		containerItemArrayList.clear();
		try 
		{
			cm.loadContainer();
			root = cm.getRootElement();
			containerItemsCount = root.getChildCount();
			// The first child's message extra is the text shown when the carrier path contains
			// default; with no children, get(0) throws and the catch branch runs.
			DEFAULT_MESSAGE = root.getChild(0).getIntent().getStringExtra("message");
			XMLCARIERPATH = cm.getXmlCarrierPath();
		} catch(Exception e) 
		{
			// On any failure the count stays 0, so the loop below adds nothing, and the widget
			// shows the load's message until a load succeeds.
			XMLCARIERPATH = null;
			ERROR_MESSAGE = e.getMessage();
		}
		
		for(int i = 0; i < containerItemsCount; i++)
		{
			containerItemArrayList.add(root.getChild(i));
		}
				
		updateWidget(context);
	}

	/**
	 * Handles configuration, airplane-mode and SIM broadcasts itself and passes every other action
	 * to AppWidgetProvider, which dispatches the enable, update and disable callbacks.
	 */
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		final String action = intent.getAction();
		if("android.intent.action.CONFIGURATION_CHANGED".equals(action))
		{
			updateWidget(context);
		} 
		else
			{
				if("android.intent.action.AIRPLANE_MODE".equals(action))
				{
					Handler updateHandler = new Handler();
	                // The Runnable runs nine seconds later on the receiving thread's looper and
	                // reloads only if the flag is still set at that point.
	                updateHandler.postDelayed(new Runnable() 
	                {
	                    @Override
	                    public void run()
	                    {
	                    	if(firsAccessApm)
	                    	{
	                    		createContainerItemsList(context);	                    		
	                    		firsAccessApm = false;
	                    	}
	                    }
	                }, 9000);
				}
				else
					if(ANDROID_SIM_STATE_CHANGED.equals(action))
					{
						TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						// A reload is scheduled only when the SIM is ready and airplane mode is
						// off; SIM states other than ready and absent change nothing.
						if(telMgr.getSimState() == TelephonyManager.SIM_STATE_READY)
						{
							if(!isApmModeOn(context))
							{
								Handler updateHandler = new Handler();
								updateHandler.postDelayed(new Runnable() 
								{
									@Override
									public void run()
									{
										createContainerItemsList(context);
									}
								}, 9000);
							}
						}
						else if(telMgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
						{
							// The message layout replaces the widget without touching the loaded
							// list, so a later onUpdate rebuilds the items from that list.
							RemoteViews remoteView = createEmptyLayout(context, context.getResources().getString(R.string.apm_default));
							pushUpdate(remoteView, context);
						}
					}
					else
					{
						super.onReceive(context, intent);
					}
			}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		updateWidget(context);
	}

	private void updateWidget(Context context)
	{
		RemoteViews remoteView = buildUpdate(context);
		pushUpdate(remoteView, context);
	}

	private RemoteViews buildUpdate(Context context) 
	{

		RemoteViews updateRemoteView;
		// XMLCARIERPATH stays null until a load succeeds, so the loading layout, or the failed
		// load's message, is shown until then.
		if(XMLCARIERPATH != null)
		{
			// A carrier path containing default shows only the first child's message instead of
			// icons.
			if(XMLCARIERPATH.contains("default"))
			{
				updateRemoteView = createEmptyLayout(context, DEFAULT_MESSAGE);
			}
			else
			{
				// With eight loaded items, min(8, 6) gives 6, so only the first six are drawn.
				int visibleWidgetItemsCount = Math.min(containerItemArrayList.size(), MAX_CONTAINER_ITEMS);
				
				updateRemoteView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
				updateRemoteView.setOnClickPendingIntent(R.id.btn_container, getLaunchContainerIntent(context));
		
				// Both rows are emptied so they hold only the item views added in the loop below.
				updateRemoteView.removeAllViews(R.id.first_row_items);
				updateRemoteView.removeAllViews(R.id.second_row_items);
		
				for(int i=0; i<visibleWidgetItemsCount; i++)
				{
					RemoteViews widgetItemView = new RemoteViews(context.getPackageName(), R.layout.widget_item_layout);
					
					ContainerItem containerItem = containerItemArrayList.get(i);
					widgetItemView.setImageViewUri(R.id.widget_item, Uri.parse(containerItem.getIconPath()));
					// Each item has its own request code, so intents that differ only in extras
					// do not share one PendingIntent.
					PendingIntent pending = PendingIntent.getActivity(context, i, containerItem.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
					widgetItemView.setOnClickPendingIntent(R.id.widget_item, pending);   
					widgetItemView.setTextViewText(R.id.widget_item_title, containerItem.getTitle());
							
					// i+1 is the 1-based position: i = 3 gives 4, which exceeds 3, so that item
					// goes to the second row.
					if(i+1 > MAX_ITEMS_ROW)
					{
						updateRemoteView.addView(R.id.second_row_items, widgetItemView);
					}
					else
					{
						updateRemoteView.addView(R.id.first_row_items, widgetItemView);
					}
				}
			}
		}
		else if(ERROR_MESSAGE != null)
		{
			updateRemoteView = createEmptyLayout(context, ERROR_MESSAGE);
		}
		else
		{
			updateRemoteView = new RemoteViews(context.getPackageName(), R.layout.widget_loading_layout);	
		}
		
	    return updateRemoteView;
	}
	
	private RemoteViews createEmptyLayout(Context context, String message)
	{
		RemoteViews updateRemoteView = new RemoteViews(context.getPackageName(), R.layout.widget_empty_layout);
		updateRemoteView.setTextViewText(R.id.textview_message, message);
		return updateRemoteView;
	}

	private void pushUpdate(RemoteViews remoteView, Context context)
	{
		ComponentName widget = new ComponentName(context, ContainerWidget.class);
		Log.d("WIDGET", "Provider: " + widget);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(widget, remoteView);
	}
	
	/**
	 * Opens FolderActivity as a launcher main entry; with request code 0 and no flags, an existing
	 * matching PendingIntent is returned unchanged.
	 */
	private PendingIntent getLaunchContainerIntent(Context context)
	{
		Intent intent = new Intent(context, FolderActivity.class);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		
	    return PendingIntent.getActivity(context, 0, intent, 0);
	}
}
