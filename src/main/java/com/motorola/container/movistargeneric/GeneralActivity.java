/*
 * Base for the container's screens. On each resume it reloads the container through the shared
 * ContainerManager, resets it to the location the first screen started at, and calls the
 * subclass's setContentView to build the view. When started with ACTION_UPDATE, it passes the
 * package name to the manager's late-app check and builds the view early. Key events are fed into
 * an off-screen text field so that typing the version code opens a version dialog.
 */
package com.motorola.container.movistargeneric;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;

public abstract class GeneralActivity extends Activity
{
	public static final String ACTION_UPDATE = "ACTION_UPDATE";
	protected ContainerManager cm;
	private static final String VERSION_CHEAT_CODE = "#0105#";
	/**
	 * The package receiver sets this flag when this app is not in front; this class only clears
	 * it, in onDestroy.
	 */
	public static boolean isNecessaryUpdate = true;
	private EditText txtCheatCode;
	/**
	 * Static, so every screen resumes at the location captured on the first load until
	 * isLoadingFirstScreen is raised again.
	 */
	private static String initialLocation;	
	
	protected abstract void setContentView();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent it = getIntent();
		String action = it.getAction();
		
		// Never added to a layout; it only collects key events so the typed code can be compared.
		txtCheatCode = new EditText(this);
		// Window features must be requested before any content is set, which happens later in
		// onResume or packageLateAppCheck.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		cm = ContainerManager.getInstance(this);
		
		if(action != null && action.equals(ACTION_UPDATE))
		{
			String packageName = it.getStringExtra("packageName");
			packageLateAppCheck(packageName);
		}
		
		Log.d("MOTOROLACONTAINER", "Container version: " + getContainerInformation());
	}
	
	private String getContainerInformation()
	{
		String message = "";
		String versionName = cm.getXmlCarrierPath();
		versionName = getResources().getString(R.string.xml_version, versionName);
		try
		{
			PackageManager pm = getPackageManager();
			if(pm != null)
			{
				// If this lookup throws, message stays empty and the result begins with the XML
				// version line.
				message = pm.getPackageInfo(getClass().getPackage().getName(), PackageManager.GET_ACTIVITIES).versionName;
				message = getResources().getString(R.string.container_version, message) + "\n";
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		return (message + versionName + "\nLayout: Look: 11");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			cm.loadContainer();
			// Only the first resume after the flag is raised records the location; every later
			// resume resets the manager to it.
			if(ContainerManager.isLoadingFirstScreen)
			{
				ContainerManager.isLoadingFirstScreen = false;
				initialLocation = cm.getLocation();
			}
			
			cm.setLocation(initialLocation);
		}
		catch(Exception e)
		{
				showDialog(getResources().getText(R.string.error).toString(), e.getMessage());
				e.printStackTrace();
				// Returning skips setContentView, so a failed load shows only the error dialog,
				// and dismissing it finishes the activity.
				return;
		}	
	
		setContentView();
		setTitle(cm.getTitleBar());
	}
	
	protected void showDialog(String title, String msg)
	{
		Dialog message = new AlertDialog.Builder(this).setTitle(title).
		setPositiveButton(getResources().getText(R.string.ok).toString(), null).
		setMessage(msg).
		setCancelable(true).
		create();

		message.show();
		
		message.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				// Every dialog built here closes the activity when dismissed, whether by the
				// button or by cancel.
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		txtCheatCode.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		txtCheatCode.onKeyUp(keyCode, event);
		String text = txtCheatCode.getText().toString();
		
		// Text is kept while it is a prefix of the code: #01 stays, #02 clears it, and the full
		// code opens the dialog and clears the field.
		if(VERSION_CHEAT_CODE.startsWith(text))
		{
			if(VERSION_CHEAT_CODE.equals(text))
			{
				showVersionDialog();
				txtCheatCode.setText("");
			}
		}
		else
		{
			txtCheatCode.setText("");
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		isNecessaryUpdate = false;
	}
	
	private void showVersionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).
		setTitle(R.string.app_name).
		setMessage(getContainerInformation()).
		setCancelable(false).
		setPositiveButton(R.string.ok, null);
		
		builder.create().show();
	}
	
	private void packageLateAppCheck(String packageName)
	{
		cm.packageLateAppCheck(packageName);
		setContentView();
	}
}
