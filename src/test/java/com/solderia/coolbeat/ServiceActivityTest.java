/*
 * Runs the service chat screen against the test server started by the Screens.Server rule. It
 * waits for the first message and checks that an empty input keeps the send dialog open. It then
 * sends "2" and waits for the sent line and the server's reply.
 */
package com.solderia.coolbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServiceActivityTest
{
	@Rule
	public final Screens.Server standIn = new Screens.Server();

	@Test
	public void exchangesMessagesWithTheServer()
	{
		ServiceActivity screen = Robolectric.buildActivity(ServiceActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.itemList);
		// The list is polled because it fills after the first message arrives from the server.
		Screens.until(() -> list.getAdapter().getCount() == 1);
		Screens.tap(screen.findViewById(R.id.inputLabel));
		Dialog input = ShadowDialog.getLatestDialog();
		Screens.tap(input.findViewById(R.id.sendButton));
		assertTrue(input.isShowing());

		((EditText) input.findViewById(R.id.inputBar)).setText("2");
		Screens.tap(input.findViewById(R.id.sendButton));
		assertFalse(input.isShowing());
		Screens.until(() -> list.getAdapter().getCount() == 3);
		ServiceActivity.ServiceItem sent = (ServiceActivity.ServiceItem) list.getAdapter().getItem(1);
		ServiceActivity.ServiceItem reply = (ServiceActivity.ServiceItem) list.getAdapter().getItem(2);
		assertEquals("2", sent.text);
		// Sent lines sit on the right and replies on the left. After sending 2, the screen's
		// serviceType is 2.
		assertTrue(sent.isRightSide && !reply.isRightSide);
		assertTrue(reply.text.startsWith("Sound packs"));
		assertEquals(2, screen.serviceType);
	}
}
