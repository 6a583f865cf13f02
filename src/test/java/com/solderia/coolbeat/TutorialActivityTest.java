/*
 * Checks the tutorial list and WebViewActivity against the test server. The list test creates the
 * activity and shows that fetched items reach the adapter only when the main looper runs. It then
 * finishes the lifecycle and opens the second item. page builds a WebViewActivity from a started
 * or hand-made intent, whose showType extra is a PageType ordinal; url reads the last URL its
 * WebView loaded.
 */
package com.solderia.coolbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.network.CoolBeatClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest
{
	@Rule
	public final Screens.Server standIn = new Screens.Server();

	private static WebViewActivity page(Intent intent)
	{
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	private static String url(WebViewActivity page)
	{
		return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private static String title(WebViewActivity page)
	{
		return ((TextView) page.findViewById(R.id.titleLabel)).getText().toString();
	}

	@Test
	public void listsTheServersTutorialsAndOpensOneInWebView()
	{
		ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).create();
		TutorialActivity screen = controller.get();
		ListView list = screen.findViewById(R.id.tutorialList);
		View noItem = screen.findViewById(R.id.noItemLabel);
		// The fetched tutorials reach the adapter only on the UI thread, together with its notice.
		assertFalse(Screens.offUiThread(() -> list.getAdapter().getCount() > 1));
		controller.start().postCreate(null).resume().visible();
		// The no-item label hides once the fetched tutorials are shown.
		Screens.until(() -> noItem.getVisibility() == View.GONE);
		assertEquals(3, list.getAdapter().getCount());
		// The intent that the click starts is fed into a new WebViewActivity to check the page it
		// would open.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

		WebViewActivity tutorial = page(Screens.nextStarted());
		assertEquals("Your first beat", title(tutorial));
		// Tutorial pages load with JavaScript off.
		assertFalse(((WebView) tutorial.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
		assertEquals(CoolBeatClient.getServerUrl() + "/tutorial/cb/first_beat.html", url(tutorial));
	}

	@Test
	public void theDeregistrationAgreementHasItsOwnPage()
	{
		// PageType ordinals choose the agreement and privacy pages, and both URLs sit under the
		// server base URL.
		Intent intent = new Intent().putExtra("showType", WebViewActivity.PageType.DeregisterAgreement.ordinal());
		WebViewActivity agreement = page(intent);
		assertEquals(agreement.getString(R.string.deregister_agreement), title(agreement));
		assertEquals(CoolBeatClient.getServerUrl() + "/other/common/deregister_agreement.html", url(agreement));
		WebViewActivity privacy = page(new Intent().putExtra("showType", WebViewActivity.PageType.PrivacyPolicy.ordinal()));
		assertEquals(CoolBeatClient.getServerUrl() + "/other/cb/privacy_policy.html", url(privacy));
	}
}
