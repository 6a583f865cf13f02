/*
 * Runs the network client against a local HTTP test server whose address is passed in through a
 * system property. startServer sets the property, the "user" preferences and the storage paths
 * before each test, and stopServer stops the server and clears the property afterwards. The tests
 * cover logins, prices and payment orders, pro state and coins, paged store listings with download
 * and install, purchase list sync, project upload, static pages and service replies. fetch and
 * write read a URL fully and write bytes to a path.
 */
package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.files.FileUtils;
import app.files.PrefsManager;
import app.project.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CoolBeatServer;

@RunWith(RobolectricTestRunner.class)
public class CoolBeatClientTest
{
	private CoolBeatServer server;
	private Application app;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the server bind any free port, which getPort then reads back.
		server = new CoolBeatServer(0);
		System.setProperty("coolbeat.server", "http://127.0.0.1:" + server.getPort());
		app = RuntimeEnvironment.getApplication();
		PrefsManager.getInstance().setPreferences(app.getSharedPreferences("user", Context.MODE_PRIVATE));
		StoragePaths.initDirectories(app);
	}

	@After
	public void stopServer()
	{
		server.stop();
		// Cleared so that a later test cannot reach a stopped server through a stale address.
		System.clearProperty("coolbeat.server");
	}

	@Test
	public void emailLoginAndOrdersLeaveProAndCoinsUnpaidUntilTheTestSetsThem()
	{
		int id = server.addUser("ann@example.com", "secret");
		// A wrong password yields zero or a negative value instead of a user id.
		assertTrue(CoolBeatClient.loginWithEmail("ann@example.com", "wrong") <= 0);
		assertEquals(id, CoolBeatClient.loginWithEmail("ann@example.com", "secret"));

		CoolBeatClient.PriceInfo price = CoolBeatClient.fetchVipPrice();
		// The plain pro price equals the discounted price from fetchVipPrice, and the original
		// price is higher.
		assertEquals(price.price, CoolBeatClient.fetchProPrice());
		assertTrue(price.originalPrice > price.price);
		String ip = CoolBeatClient.getLocalIpAddress(app);
		// The first order call gives a non-null result for 0 and null for 9.
		assertNotNull(CoolBeatClient.createAlipayOrder(id, 0));
		assertNull(CoolBeatClient.createAlipayOrder(id, 9));
		Map<String, String> wx = CoolBeatClient.createWxPayOrder(id, 0, ip);
		Map<String, String> qq = CoolBeatClient.createQqPayOrder(id, 1, ip);
		assertNotNull(wx.get("prepayid"));
		// The timestamp field must parse as a long, or the test fails with NumberFormatException.
		Long.parseLong(qq.get("timestamp"));
		// The verify calls only need to return without throwing; pro state and coins stay 0 until
		// the test sets them on the server.
		CoolBeatClient.verifyAlipayTrade(wx.get("trade_no"));
		CoolBeatClient.verifyWxPayTrade(wx.get("trade_no"));
		CoolBeatClient.verifyQqPayTrade(qq.get("serial_number"));
		assertEquals(0, CoolBeatClient.fetchProState(id));
		assertEquals(0, CoolBeatClient.fetchCoinBalance(id));

		server.setPro(id, true);
		assertEquals(1, CoolBeatClient.fetchProState(id));
		// An unknown id reads -1, unlike the 0 of a known user without pro.
		assertEquals(-1, CoolBeatClient.fetchProState(id + 100));
	}

	@Test
	public void signInCodesMapToAccountsThatCanBeBoundVerifiedAndDeleted()
	{
		// Logging in twice with the same code gives the same account, and the two providers' codes
		// give different positive ids.
		int qq = CoolBeatClient.loginQq("qq-code");
		assertEquals(qq, CoolBeatClient.loginQq("qq-code"));
		int wx = CoolBeatClient.loginWeChat("wx-code");
		assertTrue(qq > 0 && wx > 0 && wx != qq);
		// handleLogin returns 0 and records login type 1 and a token that isLoggedIn accepts.
		assertEquals(0, CoolBeatClient.handleLogin(qq, 1));
		assertEquals(1, CoolBeatClient.getLoginType());
		assertTrue(CoolBeatClient.isLoggedIn(CoolBeatClient.getUserToken()));

		int mail = server.addUser("bob@example.com", "pw");
		// login returns 1 for an unknown address, 2 for a wrong password and 0 on success, after
		// which the token is the user's id.
		assertEquals(1, CoolBeatClient.login("nobody@example.com", "pw", CoolBeatClient.getDeviceId()));
		assertEquals(2, CoolBeatClient.login("bob@example.com", "bad", CoolBeatClient.getDeviceId()));
		assertEquals(0, CoolBeatClient.login("bob@example.com", "pw", CoolBeatClient.getDeviceId()));
		assertEquals(mail, CoolBeatClient.getUserToken());
		// After the email login, the same code now returns the email account.
		assertEquals(mail, CoolBeatClient.loginQq("qq-code"));

		// Call order matters: the (1, 1) flags return the account before the (1, 0) call and -1
		// after it, and fetchProState then treats the account as unknown.
		assertEquals(-1, CoolBeatClient.requestAccount("qq-code", 0, 1));
		assertEquals(mail, CoolBeatClient.requestAccount("qq-code", 1, 1));
		assertEquals(mail, CoolBeatClient.requestAccount("qq-code", 1, 0));
		assertEquals(-1, CoolBeatClient.requestAccount("qq-code", 1, 1));
		assertEquals(-1, CoolBeatClient.fetchProState(mail));
		// clearSession drops the token, so isLoggedIn no longer accepts it.
		CoolBeatClient.clearSession();
		assertFalse(CoolBeatClient.isLoggedIn(CoolBeatClient.getUserToken()));
	}

	@Test
	public void storePagesInstallableArchivesAndCoinPurchases() throws Exception
	{
		int id = server.addUser("cat@example.com", "pw");
		List<PackInfo> all = new ArrayList<PackInfo>();
		// Pages through the store, starting from -1 and then passing the previous page's last id
		// minus 1, until a page comes back empty. For example, if a page ends at id 2, the next
		// query passes 1.
		for (PackInfo[] page = CoolBeatClient.querySoundPacks(-1, id); page.length > 0;
				page = CoolBeatClient.querySoundPacks(page[page.length - 1].id - 1, id))
			all.addAll(Arrays.asList(page));
		assertEquals(3, all.size());
		assertTrue(all.get(0).id > all.get(1).id && all.get(1).id > all.get(2).id);
		// With ids sorted in descending order, the last pack is free and the middle one has a
		// price.
		PackInfo free = all.get(2), paid = all.get(1);
		assertEquals(0, free.price);
		assertTrue(paid.price > 0);

		// The image and preview responses are checked by their PNG and RIFF signatures; ISO-8859-1
		// maps each byte to one char, so the prefixes compare byte for byte.
		assertTrue(new String(fetch(CoolBeatClient.soundPackImageUrl(free)), StandardCharsets.ISO_8859_1).startsWith("\u0089PNG"));
		assertTrue(new String(fetch(CoolBeatClient.soundPackAudioUrl(free)), StandardCharsets.ISO_8859_1).startsWith("RIFF"));
		// The archive is saved to the cache and extracted into the pack folder named by fileName,
		// where the manifest's version and every listed asset must be present.
		write(StoragePaths.cacheDir + free.fileName, fetch(CoolBeatClient.soundPackFileUrl(free)));
		FileUtils.extract(StoragePaths.cacheDir + free.fileName, StoragePaths.soundPackDir);
		String dir = StoragePaths.soundPackDir + free.fileName + "/";
		JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(dir + "manifest").toPath()), StandardCharsets.UTF_8));
		assertEquals(free.version, manifest.getInt("version"));
		JSONArray assets = manifest.getJSONArray("asset");
		for (int i = 0; i < assets.length(); ++i)
			assertTrue(new File(dir + assets.getJSONObject(i).getString("name")).isFile());

		// With no coins the purchase fails; with the price plus 5 it succeeds and leaves a balance
		// of 5.
		assertFalse(CoolBeatClient.purchaseSoundPack(id, paid.price));
		server.setCoins(id, paid.price + 5);
		assertTrue(CoolBeatClient.purchaseSoundPack(id, paid.price));
		assertEquals(5, CoolBeatClient.fetchCoinBalance(id));

		// One list is uploaded, then a different local list is downloaded over, and the file must
		// end up holding both names.
		write(StoragePaths.nameListPath, "[\"SynthLoops\"]".getBytes(StandardCharsets.UTF_8));
		CoolBeatClient.uploadPurchasedList(id);
		write(StoragePaths.nameListPath, "[\"BasicSoundPack\"]".getBytes(StandardCharsets.UTF_8));
		CoolBeatClient.downloadPurchases(id);
		assertEquals("[\"BasicSoundPack\",\"SynthLoops\"]",
				new String(Files.readAllBytes(new File(StoragePaths.nameListPath).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void cloudBackupTutorialsPagesAndService() throws Exception
	{
		int id = server.addUser("dan@example.com", "pw");
		byte[] pack = "projects packed by FilePacker".getBytes(StandardCharsets.UTF_8);
		// The upload is expected to send the file at tempProjectPackPath, since projectUrl must
		// return exactly these bytes.
		write(StoragePaths.tempProjectPackPath, pack);
		CoolBeatClient.uploadProject(id);
		assertArrayEquals(pack, fetch(CoolBeatClient.projectUrl(id)));

		JSONArray tutorials = CoolBeatClient.fetchTutorialList();
		assertTrue(tutorials.length() > 0);
		String base = CoolBeatClient.getServerUrl();
		// The tutorial page is named by the first entry's webName; this fetch and the pages below
		// only need to answer HTTP 200.
		fetch(base + "/tutorial/cb/" + tutorials.getJSONObject(0).getString("webName") + ".html");
		fetch(base + "/other/cb/user_agreement.html");
		fetch(base + "/other/cb/privacy_policy.html");
		fetch(base + "/other/common/deregister_agreement.html");

		// Service type 0 with an empty query returns the menu; asking with "2" returns type 2 with
		// different content.
		CoolBeatClient.ServiceReply menu = CoolBeatClient.requestService(0, "");
		assertEquals(0, menu.serviceType);
		CoolBeatClient.ServiceReply topic = CoolBeatClient.requestService(menu.serviceType, "2");
		assertEquals(2, topic.serviceType);
		assertFalse(topic.content.equals(menu.content));
	}

	/** GETs a URL as the app's downloads do, requiring HTTP 200. */
	private static byte[] fetch(String url) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// getResponseCode sends the request, and any status other than 200 fails before the body
		// is read.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads in 4 KB chunks until read returns -1.
			for (int n; (n = in.read(buf)) != -1; )
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	private static void write(String path, byte[] data) throws Exception
	{
		// Replaces the file at path with data, creating it if absent; try-with-resources closes
		// the stream even if the write fails.
		try (FileOutputStream out = new FileOutputStream(path))
		{
			out.write(data);
		}
	}
}
