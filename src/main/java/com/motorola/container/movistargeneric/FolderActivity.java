/*
 * Shows one level of the container tree as a list or grid, chosen by a layout string from the
 * launch extras or restored state, or from ContainerManager's defaults at the root.
 * GeneralActivity calls setContentView after reloading the container. This class then points the
 * shared manager at the chosen location, wires taps to doAction on the clicked position and fills
 * the title bar. When the level holds a single non-folder entry and no parent is recorded, that
 * entry's action runs at once and the activity finishes. An optional tone plays once per instance,
 * and Back sets the manager's location to the stored parent.
 */
package com.motorola.container.movistargeneric;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class FolderActivity extends GeneralActivity
{
	private String parent;
	private Bundle extras;
	private MediaPlayer player;
	/**
	 * Set before the player is created, so a failed create still counts as played and the tone is
	 * not retried on later rebuilds.
	 */
	private boolean hasSoundPlayed;
	private String wallpaper;
	private String location;
	private String layout;
	private String color;

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These keys match the ones setContentView reads, so a restored activity rebuilds the level
		// it showed, whichever level the shared manager is at now.
		outState.putString("location", location);
		outState.putString("parent", parent);
		outState.putString("layout", layout);
		outState.putString("color", color);
		outState.putString("wallpaper", wallpaper);
	}

	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{ 
		// This runs before onResume, so the setContentView call there reads the saved values
		// instead of the intent's extras.
		extras = savedInstanceState; 
	} 

	@Override
	protected void setContentView()
	{
		if(!cm.getCurrentLocation().isListChildEmpty())//the first child is read below
		{
			// Only the first child's type is checked, so a level whose first entry is a folder is
			// always shown rather than run.
			boolean isFolder = cm.getCurrentLocation().getChild(0).getItemType().equals("folder");
	
			// parent is filled only from extras, so on a first build it is null unless the launch
			// intent named one.
			if((cm.getElementsCount() == 1) && parent == null && !isFolder)
			{
				cm.doAction(0);
				finish();
			}
			else
			{
				
				if(extras == null)
				{
					// Extras are taken from the intent only when no restored state exists, and
					// they are kept for later rebuilds such as configuration changes.
					extras = getIntent().getExtras();
				}
				
				Drawable wallpaperImg = null;
				
				// A location extra marks a nested level; without one the activity shows the root
				// and takes layout, color and tone from the manager.
				if(extras != null && extras.getString("location") != null)
				{
					location = extras.getString("location");
					wallpaper = extras.getString("wallpaper");
					String tone = extras.getString("tone");
					parent = extras.getString("parent");
					layout = extras.getString("layout");
					color = extras.getString("color");			
					
					// createFromPath returns null for a null or unreadable path, and the
					// background is then left unchanged.
					wallpaperImg = Drawable.createFromPath(wallpaper);
					if(tone != null)
					{
						startPlayer(tone);
					}
				}
				else
				{
					location =	"root";
					layout = cm.getLayoutType();
					color = cm.getColor();
					if(cm.getTone() != null)
					{
						startPlayer(cm.getTone());						
					}
				}
				
				cm = ContainerManager.getInstance(this);
				cm.setLocation(location);
		
				AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
					{
						try
						{
							// If the action throws, an error dialog appears, and dismissing it
							// finishes this activity.
							cm.doAction(pos);
						}
						catch(Exception e)
						{
							e.printStackTrace();
							showDialog(getResources().getText(R.string.error).toString(), e.toString()+ ": " + e.getMessage());
						}
					}
				};
				
				if("list".equalsIgnoreCase(layout))
				{				
					setContentView(R.layout.home_list);		
					ListView listview = (ListView) findViewById(R.id.lista);
					LinearLayout topLayout = (LinearLayout) findViewById (R.id.top_layout);
		
					if(wallpaperImg != null)
					{
						topLayout.setBackgroundDrawable(wallpaperImg);
					}
					listview.setOnItemClickListener(click);
					listview.setAdapter(cm.getImageAdapter("list", color));
				}
				else
				{
					// Any other layout value, null included, falls through to the second grid
					// layout.
					if("grid".equalsIgnoreCase(layout))
					{
	
						setContentView(R.layout.home_grid);
					}
					else
					{
	
						setContentView(R.layout.home_grid2);
					}
	
					GridView gridview = (GridView) findViewById(R.id.gridview);
					LinearLayout topLayout = (LinearLayout) findViewById (R.id.top_layout);
					
					if(wallpaperImg!= null)
					{
						topLayout.setBackgroundDrawable(wallpaperImg);
					}
					gridview.setOnItemClickListener(click);
					gridview.setAdapter(cm.getImageAdapter("grid", color));
				}
				
				ImageView titleIcon = (ImageView) findViewById(R.id.Img_title);
				titleIcon.setImageURI(Uri.parse(cm.getMainIconBar()));
		
				TextView titleText = (TextView) findViewById(R.id.Text_title);
				titleText.setText(cm.getTitleBar());
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// A rebuild reuses the kept extras, and the tone does not replay because hasSoundPlayed is
		// already true.
		setContentView();
	}

	private void startPlayer(String tone)
	{
		if(!hasSoundPlayed)
		{
			hasSoundPlayed = true;
			try
			{
				player = MediaPlayer.create(this, Uri.parse(tone));
				player.start();
			}
			catch(Throwable e)
			{
				showDialog(getResources().getText(R.string.error).toString(), getResources().getText(R.string.sound_not_found_error).toString());
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// player stays null when no tone was started, so stop and release are skipped.
		if(player != null)
		{
			player.stop();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(player != null)
		{
			player.release();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		if(keyCode == KeyEvent.KEYCODE_BACK)
		{	
			// The shared manager moves to the recorded parent, which is null at the root, before
			// GeneralActivity handles the key.
			cm.setLocation(parent);
		}
		return super.onKeyDown(keyCode, event);
	}
}
