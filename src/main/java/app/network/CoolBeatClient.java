package app.network;

import android.content.Context;

import app.files.JsonFiles;
import app.files.PrefsManager;
import app.project.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the CoolBeat server: accounts, the pro licence, pay orders, the sound-pack store,
 * cloud backup of projects, tutorials and customer service, over HTTP with JSON answers.
 * Every server call blocks, so callers make them on worker threads (the *Url methods,
 * getLocalIpAddress, getLoginType, getUserToken, isLoggedIn, clearSession and getDeviceId only
 * use local state). A failure returns null,
 * false, -1, or an id below 1, as each method says.
 * The server address is the system property "coolbeat.server" (default: this machine, port 8080).
 * The session lives in the "user" preferences: "id" (the user id, which is also the token of the
 * newer screens), "loginType" (0 WeChat, 1 QQ, 2 e-mail) and "ctft" (pro).
 */
public class CoolBeatClient
{
	/** Pro price in fen, with the price before the discount (0 = no discount). */
	public static class PriceInfo
	{
		public int price;
		public int originalPrice;
		public String discountInfo;
	}

	/** One answer of customer service and the topic it switched to. */
	public static class ServiceReply
	{
		public int serviceType;
		public String content;
	}

	public static String getServerUrl()
	{
		return System.getProperty("coolbeat.server", "http://127.0.0.1:8080");
	}

	// ---------------------------------------------------------------- accounts and session

	/** @return the user id, or a value below 1 */
	public static int loginWithEmail(String email, String password)
	{
		return loggedIn(post("/login/email", "email", email, "password", password), 2);
	}

	/** @return the user id of this QQ sign-in, or a value below 1 */
	public static int loginQq(String openid)
	{
		return loggedIn(post("/login/qq", "code", openid), 1);
	}

	/** @return the user id of this WeChat sign-in code, or a value below 1 */
	public static int loginWeChat(String code)
	{
		return loggedIn(post("/login/wechat", "code", code), 0);
	}

	private static int loggedIn(JSONObject answer, int loginType)
	{
		int id = answer == null ? -1 : answer.optInt("id", -1);
		if (id > 0)
		{
			PrefsManager.getInstance().beginEdit();
			PrefsManager.getInstance().putInt("loginType", loginType);
			PrefsManager.getInstance().commit();
		}
		return id;
	}

	/**
	 * Stores the session of a sign-in (id, login type, pro flag).
	 *
	 * @return -1 if the sign-in failed, else 1 if the account is pro and 0 if not
	 */
	public static int handleLogin(int userId, int loginType)
	{
		if (userId <= 0)
			return -1;
		int proState = fetchProState(userId);
		PrefsManager.getInstance().beginEdit();
		PrefsManager.getInstance().putInt("id", userId);
		PrefsManager.getInstance().putInt("loginType", loginType);
		if (proState >= 0)
			PrefsManager.getInstance().putBoolean("ctft", proState == 1);
		PrefsManager.getInstance().commit();
		return proState == 1 ? 1 : 0;
	}

	/**
	 * Binds an e-mail account to the signed-in WeChat or QQ account; the session moves to the
	 * e-mail account.
	 *
	 * @return 0 bound, 1 no such e-mail, other values failed
	 */
	public static int login(String email, String password, String deviceId)
	{
		JSONObject answer = post("/login/bind", "id", getUserToken(), "email", email,
				"password", password, "device", deviceId);
		int result = answer == null ? -1 : answer.optInt("result", -1);
		if (result == 0)
		{
			PrefsManager.getInstance().beginEdit();
			PrefsManager.getInstance().putInt("id", answer.optInt("id", -1));
			PrefsManager.getInstance().putString("email", email);
			PrefsManager.getInstance().commit();
		}
		return result;
	}

	/** @return 0 WeChat, 1 QQ, 2 e-mail, -1 not signed in */
	public static int getLoginType()
	{
		return PrefsManager.getInstance().getInt("loginType", -1);
	}

	/** The token of the session: the signed-in user id, or -1. */
	public static int getUserToken()
	{
		return PrefsManager.getInstance().getInt("id", -1);
	}

	public static boolean isLoggedIn(int token)
	{
		return token > 0;
	}

	public static void clearSession()
	{
		PrefsManager.getInstance().beginEdit();
		PrefsManager.getInstance().putInt("id", -1);
		PrefsManager.getInstance().putInt("loginType", -1);
		PrefsManager.getInstance().putBoolean("ctft", false);
		PrefsManager.getInstance().putString("email", null);
		PrefsManager.getInstance().commit();
	}

	/** A random id made once and kept in the preferences. */
	public static String getDeviceId()
	{
		String id = PrefsManager.getInstance().getString("deviceId", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			PrefsManager.getInstance().beginEdit();
			PrefsManager.getInstance().putString("deviceId", id);
			PrefsManager.getInstance().commit();
		}
		return id;
	}

	/**
	 * Finds the account of a WeChat (loginType 0) or QQ (1) sign-in code; mode 1 only verifies,
	 * mode 0 deletes the account.
	 *
	 * @return the account's user id, or -1
	 */
	public static int requestAccount(String authCode, int loginType, int mode)
	{
		JSONObject answer = post("/account", "code", authCode, "type", loginType, "mode", mode);
		return answer == null ? -1 : answer.optInt("id", -1);
	}

	// ---------------------------------------------------------------- pro licence and coins

	/** @return the pro price in fen, or -1 */
	public static int fetchProPrice()
	{
		PriceInfo info = fetchVipPrice();
		return info == null ? -1 : info.price;
	}

	public static PriceInfo fetchVipPrice()
	{
		JSONObject answer = object(get("/pro/price"));
		if (answer == null)
			return null;
		PriceInfo info = new PriceInfo();
		info.price = answer.optInt("price");
		info.originalPrice = answer.optInt("originalPrice");
		info.discountInfo = answer.optString("discountInfo");
		return info;
	}

	/** @return 1 pro, 0 not, -1 unknown */
	public static int fetchProState(int userId)
	{
		JSONObject answer = object(get("/pro/state?id=" + userId));
		return answer == null ? -1 : answer.optInt("state", -1);
	}

	/** @return the coins, or -1 */
	public static int fetchCoinBalance(int userId)
	{
		JSONObject answer = object(get("/coins?id=" + userId));
		return answer == null ? -1 : answer.optInt("coins", -1);
	}

	// ---------------------------------------------------------------- pay orders (item 0 = pro, 1..3 = coins)

	/** @return the order string for Alipay, or null */
	public static String createAlipayOrder(int userId, int item)
	{
		JSONObject answer = post("/order/alipay", "id", userId, "item", item);
		return answer == null ? null : answer.optString("order", null);
	}

	/** @return appid, partnerid, prepayid, noncestr, timestamp, package, sign and trade_no; or null */
	public static Map<String, String> createWxPayOrder(int userId, int item, String ip)
	{
		return strings(post("/order/wxpay", "id", userId, "item", item, "ip", ip));
	}

	/** @return serial_number, token_id, nonce, timestamp, bargainor_id and sign; or null */
	public static Map<String, String> createQqPayOrder(int userId, int item, String ip)
	{
		return strings(post("/order/qqpay", "id", userId, "item", item, "ip", ip));
	}

	/** Asks the server to check an order with its payment service and credit it if paid. */
	public static void verifyAlipayTrade(String outTradeNo)
	{
		post("/order/verify", "trade", outTradeNo);
	}

	public static void verifyWxPayTrade(String tradeNo)
	{
		post("/order/verify", "trade", tradeNo);
	}

	public static void verifyQqPayTrade(String serialNumber)
	{
		post("/order/verify", "trade", serialNumber);
	}

	/** The device's own IPv4 address, which the pay services want with an order. */
	public static String getLocalIpAddress(Context context)
	{
		try
		{
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(nif.getInetAddresses()))
					if (!address.isLoopbackAddress() && address instanceof Inet4Address)
						return address.getHostAddress();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "127.0.0.1";
	}

	// ---------------------------------------------------------------- sound-pack store

	/**
	 * One page of the catalogue, newest first: packs with id <= cursor, or the newest for -1.
	 *
	 * @return the packs, or null
	 */
	public static PackInfo[] querySoundPacks(int cursor, int userId)
	{
		JSONArray answer = array(get("/packs?cursor=" + cursor + "&id=" + userId));
		if (answer == null)
			return null;
		PackInfo[] packs = new PackInfo[answer.length()];
		for (int i = 0; i < packs.length; ++i)
		{
			JSONObject json = answer.optJSONObject(i);
			if (json == null)
				return null;
			PackInfo pack = new PackInfo();
			pack.id = json.optInt("id");
			pack.fileName = json.optString("fileName");
			pack.version = json.optInt("version");
			pack.price = json.optInt("price");
			pack.title = json.optString("title");
			pack.genre = json.optString("genre");
			pack.description = json.optString("description");
			packs[i] = pack;
		}
		return packs;
	}

	/** Pays price coins from the user's balance. */
	public static boolean purchaseSoundPack(int userId, int price)
	{
		JSONObject answer = post("/packs/purchase", "id", userId, "price", price);
		return answer != null && answer.optBoolean("ok");
	}

	/** Adds the packs the server keeps for the user to the local name list. */
	public static void downloadPurchases(int userId)
	{
		JSONArray server = array(get("/purchases?id=" + userId));
		if (server == null)
			return;
		JSONArray local = JsonFiles.loadArray(StoragePaths.nameListPath);
		if (local == null)
			local = new JSONArray();
		for (int i = 0; i < server.length(); ++i)
		{
			String name = server.optString(i, null);
			boolean known = false;
			for (int j = 0; j < local.length() && !known; ++j)
				known = local.optString(j).equals(name);
			if (name != null && !known)
				local.put(name);
		}
		JsonFiles.saveArray(local, StoragePaths.nameListPath);
	}

	/** Sends the local name list to the server as the user's pack list. */
	public static void uploadPurchasedList(int userId)
	{
		JSONArray local = JsonFiles.loadArray(StoragePaths.nameListPath);
		if (local != null)
			request("POST", "/purchases?id=" + userId, "application/json", utf8(local.toString()));
	}

	public static String soundPackImageUrl(PackInfo pack)
	{
		return getServerUrl() + "/packs/" + pack.id + "/cover.png";
	}

	public static String soundPackAudioUrl(PackInfo pack)
	{
		return getServerUrl() + "/packs/" + pack.id + "/preview.wav";
	}

	public static String soundPackFileUrl(PackInfo pack)
	{
		return getServerUrl() + "/packs/" + pack.id + "/pack.zip";
	}

	// ---------------------------------------------------------------- cloud backup, tutorials, service

	/** Uploads the packed projects at StoragePaths.tempProjectPackPath as the user's backup. */
	public static void uploadProject(int userId)
	{
		try
		{
			request("POST", "/project/" + userId, "application/octet-stream",
					readFile(StoragePaths.tempProjectPackPath));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static String projectUrl(int userId)
	{
		return getServerUrl() + "/project/" + userId;
	}

	/** @return an array of {name, webName}, or null */
	public static JSONArray fetchTutorialList()
	{
		return array(get("/tutorial/list"));
	}

	/** Sends one message ("" to start) to customer service under a topic. */
	public static ServiceReply requestService(int serviceType, String input)
	{
		JSONObject answer = post("/service", "type", serviceType, "input", input);
		if (answer == null)
			return null;
		ServiceReply reply = new ServiceReply();
		reply.serviceType = answer.optInt("serviceType");
		reply.content = answer.optString("content");
		return reply;
	}

	// ---------------------------------------------------------------- HTTP

	/** @return the body of a 200 answer, or null */
	private static byte[] request(String method, String path, String contentType, byte[] body)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(method);
			if (body != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(body);
				}
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			try (InputStream in = connection.getInputStream())
			{
				return in.readAllBytes();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String get(String path)
	{
		byte[] body = request("GET", path, null, null);
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	/** Posts name/value pairs as a form and reads a JSON object answer. */
	private static JSONObject post(String path, Object... params)
	{
		StringBuilder form = new StringBuilder();
		try
		{
			for (int i = 0; i < params.length; i += 2)
			{
				if (form.length() > 0)
					form.append('&');
				form.append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
		}
		catch (IOException e)
		{
			return null;
		}
		byte[] body = request("POST", path, "application/x-www-form-urlencoded", utf8(form.toString()));
		return object(body == null ? null : new String(body, StandardCharsets.UTF_8));
	}

	private static JSONObject object(String text)
	{
		try
		{
			return text == null ? null : new JSONObject(text);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	private static JSONArray array(String text)
	{
		try
		{
			return text == null ? null : new JSONArray(text);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	private static Map<String, String> strings(JSONObject json)
	{
		if (json == null)
			return null;
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			map.put(key, json.optString(key));
		}
		return map;
	}

	private static byte[] utf8(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] readFile(String path) throws IOException
	{
		try (InputStream in = new FileInputStream(new File(path)))
		{
			return in.readAllBytes();
		}
	}
}
