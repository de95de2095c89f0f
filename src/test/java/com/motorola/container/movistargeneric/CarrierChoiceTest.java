/*
 * Tests the order in which the launcher screen picks its carrier file. It tries the file named by
 * the SIM operator code, then the file named by the configuration's MCC, then the default file for
 * the language. Each file is written with its own title in place of "Main title". shownTitle
 * launches FolderActivity and reads the title view, so the text shown tells which file was loaded.
 * The second test covers an override copy under movistargeneric/ and a redirect file that is
 * followed only when its target exists.
 */
package com.motorola.container.movistargeneric;

import static com.motorola.container.movistargeneric.CarrierFiles.carrier;
import static com.motorola.container.movistargeneric.CarrierFiles.item;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Which carrier file the launcher screen loads. Each file's <main> title names it. */
@RunWith(RobolectricTestRunner.class)
public class CarrierChoiceTest
{
	@Rule
	public CarrierFiles files = new CarrierFiles();

	/**
	 * A shadow of the real telephony service; tests set the SIM operator and SIM state through it.
	 */
	private final ShadowTelephonyManager telephony = shadowOf((TelephonyManager)
			RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));

	/**
	 * Two items keep the root screen open; with a single root item the activity launches it at
	 * once and finishes.
	 */
	private void writeTitled(String name, String title) throws Exception
	{
		String web = item("url", "Web", "root", "<addr>example.com</addr>");
		files.write(name, carrier("list", "", web, web).replace("Main title", title));
	}

	private String shownTitle()
	{
		return FolderActivityTest.text(FolderActivityTest.launch().get().getWindow().getDecorView(), R.id.Text_title);
	}

	@Test
	public void theSimOperatorThenTheMccThenTheDefaultFileWithTheLanguage() throws Exception
	{
		writeTitled("72207_container_latam.xml", "listed operator");
		writeTitled("704_container_latam.xml", "mcc 704");
		writeTitled("default_en_container_latam.xml", "default");

		// "72207" matches the file name prefix exactly.
		telephony.setSimOperator("72207");
		assertEquals("listed operator", shownTitle());

		// No file is named 70401, so the mcc704 qualifier has to pick the 704 file.
		telephony.setSimOperator("70401");
		RuntimeEnvironment.setQualifiers("mcc704");
		assertEquals("mcc 704", shownTitle());

		// Neither 72299 nor mcc 722 has a file here, so the "en" default is loaded.
		RuntimeEnvironment.setQualifiers("mcc722");
		telephony.setSimOperator("72299");
		assertEquals("default", shownTitle());

		// With the SIM absent the operator file is skipped even though the operator code still
		// matches it.
		telephony.setSimOperator("72207");
		telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals("default", shownTitle());
	}

	@Test
	public void anOverrideCopyWinsAndTheRedirectIsFollowedOnlyToAFileThatExists() throws Exception
	{
		writeTitled("default_en_container_latam.xml", "default");
		// The redirect names a directory that has no carrier file yet, so the default is still
		// loaded.
		files.write("container_redirectme.xml", "<redirect><path>/system/etc/redirected/</path></redirect>");
		assertEquals("default", shownTitle());

		writeTitled("redirected/default_en_container_latam.xml", "redirected");
		assertEquals("redirected", shownTitle());

		// The copy under movistargeneric/ takes precedence over both the redirect and the default.
		writeTitled("movistargeneric/default_en_container_latam.xml", "override");
		assertEquals("override", shownTitle());
	}
}
