/*
 * Tests what happens when a package-added broadcast reaches the app's receivers. When the app's
 * own task is in front, the receiver starts an update intent that reloads the container screen.
 * When another app is in front, nothing starts and only GeneralActivity.isNecessaryUpdate is set.
 * onTop fakes the running-task list that decides which case applies. packageAdded resolves the
 * broadcast against the manifest, sends one explicit copy per receiver, and then drains the main
 * looper so the receivers have run before the assertions. The CarrierFiles rule resets static
 * state before each test.
 */
package com.motorola.container.movistargeneric;

import static com.motorola.container.movistargeneric.CarrierFiles.carrier;
import static com.motorola.container.movistargeneric.CarrierFiles.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A package broadcast refreshes the lateApp entries. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastListenerPackageTest
{
	/**
	 * Resets the app's static state before each test and restores /system/etc after it.
	 */
	@Rule
	public CarrierFiles files = new CarrierFiles();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Makes the given package the base activity of the only running task that the ActivityManager
	 * shadow reports, which is how the receiver tells whether the container is in front.
	 */
	private void onTop(String packageName)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * The phone resolves the package broadcast against the manifest, then delivers it to each
	 * receiver that it found (Robolectric's own delivery drops the manifest filter's data scheme).
	 */
	private void packageAdded(String packageName)
	{
		// The package: URI carries the package name the receiver reads, and the scheme the
		// manifest filter matches on.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
		for(ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(added, 0))
		{
			// new Intent(added) keeps the action and URI; only the explicit target class is added.
			context.sendBroadcast(new Intent(added).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
		}
		// Delivery is queued on the main looper, so nothing has run until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withTheContainerInFrontAnInstalledLateAppTurnsFromItsAddressToTheApp() throws Exception
	{
		// The lateApp entry names a package that is not installed yet, so its tap still falls back
		// to its address.
		files.write("default_en_container_latam.xml", carrier("list", "",
				item("lateApp", "Late", "root", "<package>com.example.late</package><class>com.example.late.Main</class><addr>late.example.com</addr>"),
				item("url", "Web", "root", "<addr>web</addr>")));
		FolderActivity container = FolderActivityTest.launch().get();
		assertEquals("http://late.example.com", FolderActivityTest.tap(container, 0).getDataString());
		// The container's own package on top is what lets the receiver start the update.
		onTop(context.getPackageName());

		FolderActivityTest.install("com.example.late", "Late app");
		packageAdded("com.example.late");

		// The intent the receiver started: ACTION_UPDATE with the added package in the packageName
		// extra, resolving to FolderActivity.
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GeneralActivity.ACTION_UPDATE, update.getAction());
		assertEquals("com.example.late", update.getStringExtra("packageName"));
		assertEquals(FolderActivity.class.getName(), context.getPackageManager().resolveActivity(update, 0).activityInfo.name);
		FolderActivity updated = Robolectric.buildActivity(FolderActivity.class, update).setup().get();
		// After the update the entry shows the installed app's label "Late app" instead of its own
		// title "Late".
		assertEquals("Main title | Late app:  | Web: ", FolderActivityTest.shown(updated));
		// Once the package is installed, the same tap starts the named component instead of the
		// address.
		assertEquals(new ComponentName("com.example.late", "com.example.late.Main"), FolderActivityTest.tap(updated, 0).getComponent());
	}

	@Test
	public void withAnotherAppInFrontNothingStartsAndAnUpdateIsMarkedNecessary()
	{
		// The rule sets this to true before each test, so it is cleared here and a true result
		// proves the receiver set it.
		GeneralActivity.isNecessaryUpdate = false;
		onTop("com.example.other");

		packageAdded("com.example.late");

		// Null means no activity was started at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(GeneralActivity.isNecessaryUpdate);
	}
}
