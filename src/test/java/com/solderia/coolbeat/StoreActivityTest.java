/*
 * Tests the sound pack store against the test server, logged in as a user created in setUp. setUp
 * only creates the activity, so a test can check the state before the rest of the lifecycle runs.
 * The list comes in pages: pullUp drags up near the bottom of the pull-to-refresh frame and waits
 * for more rows. tapPrice presses the price button on a row view built by the adapter.
 */
package com.solderia.coolbeat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.network.CoolBeatClient;
import app.network.PackInfo;
import app.project.SoundPackManager;
import app.project.StoragePaths;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest
{
	@Rule
	public final Screens.Server standIn = new Screens.Server();
	private ActivityController<StoreActivity> controller;
	private StoreActivity store;
	private ListView list;

	@Before
	public void setUp() throws Exception
	{
		// The server account's login result goes to the client first, so the store opens as that
		// user.
		CoolBeatClient.handleLogin(standIn.server.addUser("cat@example.com", "pw"), 2);
		controller = Robolectric.buildActivity(StoreActivity.class).create();
		store = controller.get();
		list = store.findViewById(R.id.storeList);
	}

	private PackInfo pack(int row)
	{
		return (PackInfo) list.getAdapter().getItem(row);
	}

	/** A finger pulls the list up at its end, and the next page comes. */
	private void pullUp()
	{
		View frame = store.findViewById(R.id.storePTR);
		int count = list.getAdapter().getCount();
		float x = frame.getWidth() / 2f, y = frame.getHeight() - 10;
		// A 200-pixel upward drag starting 10 pixels above the frame's bottom.
		EditorBase.touch(frame, x, y, x, y - 200);
		Screens.until(() -> list.getAdapter().getCount() > count);
	}

	private void tapPrice(int row)
	{
		// getView builds a fresh row view, and the price button on it is tapped.
		Screens.tap(list.getAdapter().getView(row, null, list).findViewById(R.id.priceButton));
	}

	@Test
	public void listsPagesInstallsAFreePackAndRefusesAPaidOneWithoutCoins() throws Exception
	{
		TextView balance = store.findViewById(R.id.balanceLabel);
		PtrFrameLayout frame = store.findViewById(R.id.storePTR);
		// The first page reaches the adapter only on the UI thread, together with its notice.
		assertFalse(Screens.offUiThread(() -> list.getAdapter().getCount() > 0));
		// Finishing the lifecycle lets the first page and the balance arrive. The wait ends once
		// refreshing stops and the balance label shows its zero text.
		controller.start().postCreate(null).resume().visible();
		Screens.until(() -> !frame.isRefreshing() && balance.getText().toString().equals("0 金币"));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("WorldPercussion", pack(0).fileName);
		assertEquals("SynthLoops", pack(1).fileName);
		// Page two adds one pack.
		pullUp();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("DrumBasics", pack(2).fileName);

		// Row 1 needs coins: confirming with a zero balance fails and installs nothing.
		tapPrice(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		Screens.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		Screens.untilToast(store.getString(R.string.purchase_failed));
		assertEquals(0, SoundPackManager.readNameList().length);

		// Row 2 installs with no confirm dialog. The wait ends when its manifest exists and the
		// latest dialog has closed.
		tapPrice(2);
		Screens.until(() -> new File(StoragePaths.soundPackDir + "DrumBasics/manifest").isFile()
				&& !ShadowDialog.getLatestDialog().isShowing());
		// After installing, the list holds only the first page's two rows again, so pullUp fetches
		// page two and row 2 now shows as installed.
		assertEquals(2, list.getAdapter().getCount());
		assertArrayEquals(new String[] { "DrumBasics" }, SoundPackManager.readNameList());
		pullUp();
		assertTrue(pack(2).isInstalled);
		assertFalse(pack(1).isInstalled || pack(1).isOwned);
	}
}
