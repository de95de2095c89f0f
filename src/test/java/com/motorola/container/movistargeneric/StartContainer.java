/*
 * Runs one launch of FolderActivity under Robolectric and prints either a dialog's message or the
 * text the screen shows. A SIM operator given as a system property is set on the shadow telephony
 * service before launch, so the activity sees it when it starts.
 */
package com.motorola.container.movistargeneric;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric stands in for the phone and its launcher. It starts FolderActivity as the
 * launcher does, on the carrier file in /system/etc/, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=StartContainer [-Dsim=MCCMNC]
 */
@RunWith(RobolectricTestRunner.class)
public class StartContainer
{
	@Test
	public void start()
	{
		Context context = RuntimeEnvironment.getApplication();
		String sim = System.getProperty("sim");
		// An unset or empty sim property leaves Robolectric's default operator in place.
		if(sim != null && !sim.isEmpty())
		{
			shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(sim);
		}

		FolderActivity activity = FolderActivityTest.launch().get();

		// With no title view, the latest dialog's message is printed, or a closed-screen note if
		// no dialog was shown.
		if(activity.findViewById(R.id.Text_title) == null)
		{
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println(dialog != null ? shadowOf(dialog).getMessage() : "The screen closed.");
			return;
		}
		// Each " | " separator becomes a new line starting with a dash, so "A | B" prints "A",
		// then "- B".
		System.out.println(FolderActivityTest.shown(activity).replace(" | ", "\n- "));
	}
}
