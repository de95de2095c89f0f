/*
 * Tests FolderActivity, the container screen, and holds static helpers that the other tests reuse.
 * launch starts it as the launcher would. items finds whichever list or grid the layout inflated.
 * shown renders every adapter row into a "title | item: description" string. tap clicks a row and
 * returns the intent it started, and install adds a fake package. Each test writes
 * default_en_container_latam.xml, which is loaded because no SIM operator is set. It then checks
 * what the screen shows and starts: layouts, folder navigation, state restore, load errors and the
 * version key code.
 */
package com.motorola.container.movistargeneric;

import static com.motorola.container.movistargeneric.CarrierFiles.carrier;
import static com.motorola.container.movistargeneric.CarrierFiles.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest
{
	@Rule
	public CarrierFiles files = new CarrierFiles();

	/**
	 * setup drives create, start and resume. The controller is returned so callers can drive later
	 * lifecycle steps.
	 */
	static ActivityController<FolderActivity> launch()
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), FolderActivity.class);
		return Robolectric.buildActivity(FolderActivity.class, launcher).setup();
	}

	static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static AbsListView items(FolderActivity activity)
	{
		// The list layout has R.id.lista and the grid layouts R.id.gridview; whichever exists is
		// used.
		return activity.findViewById(activity.findViewById(R.id.lista) != null ? R.id.lista : R.id.gridview);
	}

	/** The title bar, then the titles that the list or grid on screen shows, each description after a colon. */
	static String shown(FolderActivity activity)
	{
		AbsListView items = items(activity);
		StringBuilder out = new StringBuilder(text(activity.findViewById(R.id.top_layout), R.id.Text_title));
		for(int i = 0; i < items.getAdapter().getCount(); i++)
		{
			// A null convertView makes the adapter build a fresh row. Rows with a description view
			// are list rows: "One: first" in a list, "One" in a grid.
			View item = items.getAdapter().getView(i, null, items);
			boolean list = item.findViewById(R.id.Desc_item_list) != null;
			out.append(" | ").append(text(item, list ? R.id.Title_item_list : R.id.Text_item));
			if(list)
			{
				out.append(": ").append(text(item, R.id.Desc_item_list));
			}
		}
		return out.toString();
	}

	@Test
	public void theLauncherShowsTheSampleRootItems() throws Exception
	{
		// The sample file shipped with the app is expected to show these six root items.
		files.copySample("default_en_container_latam.xml");

		FolderActivity activity = launch().get();

		assertEquals("Container | Welcome: A word from your carrier | Settings: Phone settings"
				+ " | Music: Opens the store when the app is missing | Services: More services"
				+ " | Help: How to use the container | Customer care: Call customer care", shown(activity));
	}

	@Test
	public void theRootShowsMainsTitleAndIconItsItemsInEachLayoutAndPlaysTheTone() throws Exception
	{
		String icon = files.copySample("container_icon.png");
		// An empty tone file; addMediaInfo below gives it a 1000 ms duration so ShadowMediaPlayer
		// accepts it as a data source.
		String tone = files.write("tone.ogg", "");
		DataSource toneSource = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(tone));
		ShadowMediaPlayer.addMediaInfo(toneSource, new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created is collected, so the test can check that exactly one was made
		// and started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		String items = item("url", "One", "root", "<addr>a</addr><desc>first</desc>")
				+ item("url", "Two", "root", "<addr>b</addr>");
		// The replace swaps the main icon and both item icons for the real png, so the title image
		// has a drawable to load.
		files.write("default_en_container_latam.xml", carrier("grid", "<tone>" + tone + "</tone>", items).replace("/system/etc/none.png", icon));

		FolderActivity activity = launch().get();
		assertEquals("Main title | One | Two", shown(activity));
		// The grid layout gives 3 columns; the unknown layout "any" below gives a grid with 4.
		assertEquals(3, ((GridView) activity.findViewById(R.id.gridview)).getNumColumns());
		assertNotNull(((ImageView) activity.findViewById(R.id.Img_title)).getDrawable());
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

		files.write("default_en_container_latam.xml", carrier("list", "", items));
		// Only the list layout shows descriptions; Two has none, so its text after the colon is
		// empty.
		assertEquals("Main title | One: first | Two: ", shown(launch().get()));

		files.write("default_en_container_latam.xml", carrier("any", "", items));
		activity = launch().get();
		assertEquals("Main title | One | Two", shown(activity));
		assertEquals(4, ((GridView) activity.findViewById(R.id.gridview)).getNumColumns());
	}

	/** Taps the item at this position of the list or grid on screen and returns what it started. */
	static Intent tap(FolderActivity activity, int position)
	{
		AbsListView items = items(activity);
		items.performItemClick(items.getAdapter().getView(position, null, items), position, 0);
		// Returns null when nothing was started, which the failed-start test relies on.
		return shadowOf(activity).getNextStartedActivity();
	}

	static void install(String packageName, String label)
	{
		PackageInfo installed = new PackageInfo();
		installed.packageName = packageName;
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = packageName;
		// This label is what the screen shows in place of a lateApp entry's own title once its
		// package is installed.
		installed.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
	}

	@Test
	public void aTapOnEachKindOfItemStartsWhatItsEntryNames() throws Exception
	{
		install("com.example.installed", "Installed label");
		files.write("default_en_container_latam.xml", carrier("list", "",
				item("app", "App", "root", "<package>com.example.app</package><class>com.example.app.Main</class>"),
				item("lateApp", "Missing", "root", "<package>com.example.missing</package><class>c.Main</class><addr>shop.example.com</addr>"),
				item("lateApp", "Late", "root", "<package>com.example.installed</package><class>com.example.installed.Main</class><addr>x</addr>"),
				item("url", "Web", "root", "<addr>www.example.com</addr>"),
				item("htmlFile", "Help", "root", "<location>sdcard/help.html</location>"),
				item("popup", "Note", "root", "<head>Hello</head><message>A message</message>"),
				item("dial", "Call", "root", "<number>*611#+1</number>")));

		FolderActivity activity = launch().get();
		// "Installed label" replaces the title "Late" because that package is installed; "Missing"
		// keeps its own title.
		assertEquals("Main title | App:  | Missing:  | Installed label:  | Web:  | Help:  | Note:  | Call: ", shown(activity));

		assertEquals(new ComponentName("com.example.app", "com.example.app.Main"), tap(activity, 0).getComponent());
		Intent missing = tap(activity, 1);
		assertEquals(Intent.ACTION_VIEW, missing.getAction());
		assertEquals("http://shop.example.com", missing.getDataString());
		assertEquals(new ComponentName("com.example.installed", "com.example.installed.Main"), tap(activity, 2).getComponent());
		assertEquals("http://www.example.com", tap(activity, 3).getDataString());
		Intent html = tap(activity, 4);
		assertEquals(new ComponentName("com.android.htmlviewer", "com.android.htmlviewer.HTMLViewerActivity"), html.getComponent());
		assertEquals("file:///sdcard/help.html", html.getDataString());
		assertEquals("text/html", html.getType());
		// The popup item's intent carries the head and message that PopupActivity shows.
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, tap(activity, 5)).setup().get();
		assertEquals("Hello", text(popup.getWindow().getDecorView(), R.id.head));
		assertEquals("A message", text(popup.getWindow().getDecorView(), R.id.msg));
		Intent call = tap(activity, 6);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled number is percent-encoded in the tel: URI: *611#+1 becomes *611%23%2B1.
		assertEquals("tel:*611%23%2B1", call.getDataString());
	}

	@Test
	public void addressesKeepTheirSchemeEmergencyNumbersOnlyDialAndAFailedStartShowsAToast() throws Exception
	{
		files.write("default_en_container_latam.xml", carrier("list", "",
				item("url", "Market", "root", "<addr>market://details?id=a</addr>"),
				item("url", "Http", "root", "<addr>http://example.com</addr>"),
				item("dial", "Emergency", "root", "<number>911</number>"),
				item("app", "Gone", "root", "<package>com.example.gone</package><class>com.example.gone.Main</class>"),
				item("url", "Https", "root", "<addr>https://example.com</addr>"),
				item("lateApp", "Missing", "root", "<package>com.example.missing</package><class>c.Main</class><addr>https://shop.example.com</addr>")));
		FolderActivity activity = launch().get();

		assertEquals("market://details?id=a", tap(activity, 0).getDataString());
		assertEquals("http://example.com", tap(activity, 1).getDataString());
		assertEquals("https://example.com", tap(activity, 4).getDataString());
		assertEquals("https://shop.example.com", tap(activity, 5).getDataString());
		Intent emergency = tap(activity, 2);
		// 911 opens the dialer with ACTION_DIAL instead of calling with ACTION_CALL.
		assertEquals(Intent.ACTION_DIAL, emergency.getAction());
		assertEquals("tel:911", emergency.getDataString());

		// With checkActivities on, starting an intent that resolves nowhere throws; the gone app
		// is not installed, so nothing is recorded and a toast appears.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(tap(activity, 3));
		assertEquals(activity.getString(R.string.app_not_found_error), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Services is a folder item with its own layout and wallpaper. Inner's root is "Services", so
	 * Inner appears only inside that folder and never at the root.
	 */
	private static final String FOLDER_FILE = carrier("list", "",
			item("folder", "Services", "root", "<layout>grid</layout><font>#FFFFFF</font><wallpaper>/system/etc/container_icon.png</wallpaper>"),
			item("url", "Web", "root", "<addr>web</addr>"),
			item("url", "Inner", "Services", "<addr>inner</addr>"));

	@Test
	public void aFolderOpensItsLevelWithItsLayoutAndWallpaperAndBackReturnsToTheParent() throws Exception
	{
		files.copySample("container_icon.png");
		files.write("default_en_container_latam.xml", FOLDER_FILE);
		ActivityController<FolderActivity> rootController = launch();

		// Opening a folder starts another FolderActivity instead of changing the current screen.
		Intent open = tap(rootController.get(), 0);
		assertEquals(FolderActivity.class.getName(), open.getComponent().getClassName());
		// The root is paused and stopped, as the system does when the folder comes in front.
		rootController.pause().stop();
		ActivityController<FolderActivity> folderController = Robolectric.buildActivity(FolderActivity.class, open).setup();
		FolderActivity folder = folderController.get();
		assertEquals("Services | Inner", shown(folder));
		assertNotNull(folder.findViewById(R.id.gridview));
		// The folder's wallpaper becomes the background of the title bar.
		assertNotNull(folder.findViewById(R.id.top_layout).getBackground());
		assertEquals("http://inner", tap(folder, 0).getDataString());

		// Both down and up are sent; the back press finishes the folder screen.
		folder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		folder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(folder.isFinishing());
		folderController.pause().stop().destroy();
		rootController.restart().resume();
		// The resumed root still shows the root level, not the folder the other activity opened.
		assertEquals("Main title | Services:  | Web: ", shown(rootController.get()));
	}

	@Test
	public void aRotationAndARestoredStateKeepTheLevelShown() throws Exception
	{
		files.write("default_en_container_latam.xml", FOLDER_FILE);
		ActivityController<FolderActivity> rootController = launch();
		Intent open = tap(rootController.get(), 0);
		rootController.pause();
		ActivityController<FolderActivity> folderController = Robolectric.buildActivity(FolderActivity.class, open).setup();
		Bundle rootState = new Bundle();
		// The root's state is saved while the folder screen is in front.
		rootController.saveInstanceState(rootState).stop();

		Configuration landscape = new Configuration(folderController.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		FolderActivity before = folderController.get();
		folderController.configurationChange(landscape);
		// The same instance means the orientation change was handled without recreating the
		// activity.
		assertSame(before, folderController.get());
		assertEquals("Services | Inner", shown(folderController.get()));

		// recreate forces a new instance, and it still shows the folder level.
		folderController.recreate();
		assertNotSame(before, folderController.get());
		assertEquals("Services | Inner", shown(folderController.get()));

		// The root screen, saved while the folder was in front, is restored at the root.
		FolderActivity root = Robolectric.buildActivity(FolderActivity.class, rootController.getIntent()).setup(rootState).get();
		assertEquals("Main title | Services:  | Web: ", shown(root));
	}

	@Test
	public void aSingleItemAtTheRootIsLaunchedAtOnceAndTheScreenCloses() throws Exception
	{
		files.write("default_en_container_latam.xml", carrier("list", "", item("url", "Only", "root", "<addr>only</addr>")));

		FolderActivity activity = launch().get();

		assertEquals("http://only", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Launches the screen, reads the newest dialog's message, dismisses it, and idles the looper
	 * so the dismissal finishes the activity.
	 */
	private String errorShown() throws Exception
	{
		FolderActivity activity = launch().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		return message;
	}

	@Test
	public void loadErrorsShowTheirMessageAndDismissingClosesTheScreen() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		files.remove("default_en_container_latam.xml");
		assertEquals(context.getString(R.string.xml_open_error) + ": /system/etc/default_en_container_latam.xml \nContainer default", errorShown());

		// Truncated XML gives the format error rather than the open error.
		files.write("default_en_container_latam.xml", "<container><main>");
		assertEquals(context.getString(R.string.xml_format_error), errorShown());

		// Main without a title gives the main tags error.
		files.write("default_en_container_latam.xml", carrier("list", "").replace("<title>Main title</title>", ""));
		assertEquals(context.getString(R.string.main_tags_error), errorShown());

		// Each row pairs an item missing a required tag with the error it must produce; the first
		// lacks the common title, and the popup lacks its message.
		Object[][] missingTag = {
				{item("url", "T", "root", "<addr>a</addr>").replace("<title>T</title>", ""), R.string.common_tags_error},
				{item("app", "T", "root", "<package>p</package>"), R.string.app_tags_error},
				{item("lateApp", "T", "root", "<package>p</package><class>c</class>"), R.string.app_tags_error},
				{item("folder", "T", "root", "<layout>grid</layout>"), R.string.folder_tags_error},
				{item("url", "T", "root", ""), R.string.url_tags_error},
				{item("dial", "T", "root", ""), R.string.dial_tags_error},
				{item("htmlFile", "T", "root", ""), R.string.html_tags_error},
				{item("popup", "T", "root", "<head>h</head>"), R.string.popup_tags_error}};
		for(Object[] entry : missingTag)
		{
			files.write("default_en_container_latam.xml", carrier("list", "", (String) entry[0]));
			assertEquals(context.getString((Integer) entry[1]), errorShown());
		}
	}

	@Test
	public void typingTheVersionCodeShowsTheVersionDialog() throws Exception
	{
		files.write("default_en_container_latam.xml", FOLDER_FILE);
		FolderActivity activity = launch().get();

		// A key that does not begin the code clears what was typed.
		for(int key : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0,
				KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_POUND})
		{
			// Checked before every key, so the dialog may appear only after the final key.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}

		// The message gives the version, the path of the loaded file and the layout information.
		assertEquals("Container version: 1.0\nXML: /system/etc/default_en_container_latam.xml\nLayout: Look: 11",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
