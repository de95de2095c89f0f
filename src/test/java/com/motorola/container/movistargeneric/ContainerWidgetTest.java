/*
 * Tests the home-screen widget through ShadowAppWidgetManager. place creates the widget, which
 * sends the provider its first update. broadcast checks the manifest declaration and hands the
 * intent straight to the provider instance the host created. shown walks the rendered view tree
 * and joins every text. Carrier files are rewritten with a different item count between
 * broadcasts, so the count on screen tells whether the widget reread the file. Delayed rebuilds
 * are pinned by advancing the main looper clock by exact amounts.
 */
package com.motorola.container.movistargeneric;

import static com.motorola.container.movistargeneric.CarrierFiles.carrier;
import static com.motorola.container.movistargeneric.CarrierFiles.item;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The home-screen widget, driven by the broadcasts that the home screen and the phone send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProviderUpdateShadow.class)
public class ContainerWidgetTest
{
	@Rule
	public CarrierFiles files = new CarrierFiles();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The host creates the provider instance, holds the views it renders, and maps the widget id
	 * to both.
	 */
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
	private final ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
	/**
	 * The id from createWidget, sent with every broadcast in EXTRA_APPWIDGET_IDS.
	 */
	private int widget;

	/** Places the widget on the home screen, which sends it an update. */
	private void place()
	{
		widget = host.createWidget(ContainerWidget.class, R.layout.widget_loading_layout);
	}

	private void broadcast(String action)
	{
		Intent intent = new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget});
		// The manifest declares the widget for this broadcast, with its provider info.
		ActivityInfo declared = context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_META_DATA).get(0).activityInfo;
		assertEquals(ContainerWidget.class.getName(), declared.name);
		assertEquals(R.xml.container_widget_info, declared.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		// onReceive is called directly, so the provider instance is the one the host created. The
		// idle then runs whatever it posted without a delay.
		host.getAppWidgetProviderFor(widget).onReceive(context, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every text that the widget shows, in order. */
	private String shown()
	{
		List<String> texts = new ArrayList<>();
		collect(host.getViewFor(widget), texts);
		return String.join(" ", texts);
	}

	/**
	 * Depth-first and in child order, so the texts come out in on-screen order; views that are
	 * neither TextView nor ViewGroup add nothing.
	 */
	private static void collect(View view, List<String> texts)
	{
		if(view instanceof TextView)
		{
			texts.add(((TextView) view).getText().toString());
		}
		else if(view instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private void writeItems(String name, int count) throws Exception
	{
		String[] items = new String[count];
		for(int i = 0; i < count; i++)
		{
			// Item i is titled I(i+1) with message m(i+1), so both identify its position; i = 0
			// gives I1 and m1.
			items[i] = item("popup", "I" + (i + 1), "root", "<head>h</head><message>m" + (i + 1) + "</message>");
		}
		files.write(name, carrier("list", "", items));
	}

	@Test
	public void theWidgetShowsSixItemsInTwoRowsThatStartTheirItemAndAButtonThatOpensTheContainer() throws Exception
	{
		telephony.setSimOperator("72207");
		// Eight items are written but only six are shown.
		writeItems("72207_container_latam.xml", 8);
		place();

		View view = host.getViewFor(widget);
		// The first text is the header's app name, followed by the six item titles.
		assertEquals(context.getString(R.string.app_name) + " I1 I2 I3 I4 I5 I6", shown());
		ViewGroup first = view.findViewById(R.id.first_row_items);
		ViewGroup second = view.findViewById(R.id.second_row_items);
		assertEquals(3, first.getChildCount());
		assertEquals(3, second.getChildCount());
		for(int i = 0; i < 6; i++)
		{
			// Positions 0–2 sit in the first row and 3–5 in the second; i % 3 indexes within the
			// row, so i = 4 is second-row child 1 and expects m5.
			View item = (i < 3 ? first : second).getChildAt(i % 3);
			item.findViewById(R.id.widget_item).performClick();
			assertEquals("m" + (i + 1), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("message"));
		}
		view.findViewById(R.id.btn_container).performClick();
		assertEquals(FolderActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// A new process of the app has loaded nothing yet: an update shows the loading view.
		files.newProcess();
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertEquals(context.getString(R.string.loading), shown());
	}

	@Test
	public void aLoadErrorShowsItsMessageAndADefaultCarrierFileTheFirstItemsMessage() throws Exception
	{
		// No SIM operator is set and the default file is missing, so the first update fails to
		// load.
		files.remove("default_en_container_latam.xml");
		place();
		assertEquals(context.getString(R.string.xml_open_error) + ": /system/etc/default_en_container_latam.xml \nContainer default", shown());

		files.write("default_en_container_latam.xml", carrier("list", "",
				item("popup", "Note", "root", "<head>h</head><message>Welcome message</message>"), item("url", "Web", "root", "<addr>a</addr>")));
		broadcast("android.intent.action.SIM_STATE_CHANGED");
		// The rebuild runs after a delay; nine seconds covers it, as the SIM test pins it between
		// 8.9 and 9 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		// With the default file, the widget shows only the first item's message instead of the
		// item grid.
		assertEquals("Welcome message", shown());
	}

	@Test
	public void simAbsentShowsTheNoSimTextSimReadyRebuildsNineSecondsLaterAndAConfigurationChangeRedraws() throws Exception
	{
		telephony.setSimOperator("72207");
		writeItems("72207_container_latam.xml", 2);
		place();

		telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		broadcast("android.intent.action.SIM_STATE_CHANGED");
		assertEquals(context.getString(R.string.apm_default), shown());

		// Three items are written before SIM ready, so the later count shows the rebuild reread
		// the file.
		writeItems("72207_container_latam.xml", 3);
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		broadcast("android.intent.action.SIM_STATE_CHANGED");
		// At 8.9 seconds the no-SIM text is still shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8900));
		assertEquals(context.getString(R.string.apm_default), shown());
		// After 100 ms more, 9 seconds in total, the items are rebuilt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(context.getString(R.string.app_name) + " I1 I2 I3", shown());

		// The items are replaced by the loading view, so only a redraw caused by the configuration
		// change can bring them back.
		AppWidgetManager.getInstance(context).updateAppWidget(widget, new RemoteViews(context.getPackageName(), R.layout.widget_loading_layout));
		// The intent goes through sendBroadcast rather than broadcast(), so it reaches only
		// receivers registered for this action.
		context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.app_name) + " I1 I2 I3", shown());
	}

	@Test
	public void enabledInAirplaneModeTheFirstToggleRebuildsOnce() throws Exception
	{
		telephony.setSimOperator("72207");
		// Airplane mode is on when the widget is placed, yet its items are still shown.
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		writeItems("72207_container_latam.xml", 2);
		place();
		assertEquals(context.getString(R.string.app_name) + " I1 I2", shown());

		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		writeItems("72207_container_latam.xml", 3);
		// The first toggle after placing rebuilds, so the three items now in the file appear.
		broadcast("android.intent.action.AIRPLANE_MODE");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(context.getString(R.string.app_name) + " I1 I2 I3", shown());

		writeItems("72207_container_latam.xml", 4);
		broadcast("android.intent.action.AIRPLANE_MODE");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		// The second toggle does not rebuild: the file holds four items, but three are still
		// shown.
		assertEquals(context.getString(R.string.app_name) + " I1 I2 I3", shown());
	}
}
