/*
 * Shows a popup whose head and message come from the launching intent's extras, and finishes as
 * soon as it stops being visible.
 */
package com.motorola.container.movistargeneric;

import android.os.Bundle;
import android.widget.TextView;

public class PopupActivity extends GeneralActivity
{
	private String head = null;
	private String mesg = null;
	
	@Override
	protected void setContentView()
	{
		Bundle extras = getIntent().getExtras();
		
		// Without extras both fields stay null, and the text views show nothing.
		if(extras != null)
		{
			head = extras.getString("head");
			mesg = extras.getString("message");
		}
		
		setContentView(R.layout.popup);
		TextView headText =	(TextView) findViewById(R.id.head);
		TextView msgText =	(TextView) findViewById(R.id.msg);
		
		headText.setText(head);
		msgText.setText(mesg);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		finish();
	}
}
