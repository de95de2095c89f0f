package com.motorola.container.movistargeneric;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		if(sim != null && !sim.isEmpty())
		{
			shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(sim);
		}

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(context, FolderActivity.class);
		FolderActivity activity = Robolectric.buildActivity(FolderActivity.class, launcher).setup().get();

		TextView title = activity.findViewById(R.id.Text_title);
		if(title == null)
		{
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println(dialog != null ? shadowOf(dialog).getMessage() : "The screen closed.");
			return;
		}
		System.out.println(title.getText());
		AbsListView items = activity.findViewById(activity.findViewById(R.id.lista) != null ? R.id.lista : R.id.gridview);
		ListAdapter adapter = items.getAdapter();
		for(int i = 0; i < adapter.getCount(); i++)
		{
			View item = adapter.getView(i, null, items);
			TextView desc = item.findViewById(R.id.Desc_item_list);
			TextView text = item.findViewById(desc != null ? R.id.Title_item_list : R.id.Text_item);
			System.out.println("- " + text.getText() + (desc != null && desc.length() > 0 ? ": " + desc.getText() : ""));
		}
	}
}
