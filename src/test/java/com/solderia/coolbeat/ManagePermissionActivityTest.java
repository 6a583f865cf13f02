/*
 * Opens the permission screen and checks that it has two rows. It taps the second row, then checks
 * that the next started intent opens this app's details page in the system settings, addressed by
 * a package URI.
 */
package com.solderia.coolbeat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagePermissionActivityTest
{
	@Test
	public void aRowOpensTheAppsSystemSettings()
	{
		ManagePermissionActivity screen = Robolectric.buildActivity(ManagePermissionActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.itemList);
		assertEquals(2, list.getAdapter().getCount());
		// performItemClick needs a row view, a position and an id; the adapter builds a fresh view
		// for position 1.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent intent = Screens.nextStarted();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals(Uri.fromParts("package", screen.getPackageName(), null), intent.getData());
	}
}
