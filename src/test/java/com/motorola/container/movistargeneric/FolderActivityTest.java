package com.motorola.container.movistargeneric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest
{
	@Rule
	public CarrierFiles files = new CarrierFiles();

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

	/** The titles that the list or grid on screen shows, with each description shown after a colon. */
	static String shown(FolderActivity activity)
	{
		AbsListView items = activity.findViewById(activity.findViewById(R.id.lista) != null ? R.id.lista : R.id.gridview);
		StringBuilder out = new StringBuilder(text(activity.findViewById(R.id.top_layout), R.id.Text_title));
		for(int i = 0; i < items.getAdapter().getCount(); i++)
		{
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
		files.copySample("default_en_container_latam.xml");

		FolderActivity activity = launch().get();

		assertEquals("Container | Welcome: A word from your carrier | Settings: Phone settings"
				+ " | Music: Opens the store when the app is missing | Services: More services"
				+ " | Help: How to use the container | Customer care: Call customer care", shown(activity));
	}
}
