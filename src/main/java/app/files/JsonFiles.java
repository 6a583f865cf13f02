/*
 * Loads and saves JSON objects and arrays as UTF-8 text files. The private read and write do the
 * file I/O; the load methods parse that text and give null when reading or parsing fails, and the
 * save methods write the JSON's toString form.
 */
package app.files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes a JSON object or array as a UTF-8 file. Reads return null when the file is
 * missing or does not hold the expected JSON.
 */
public class JsonFiles
{
	/**
	 * Whole file as one UTF-8 string; any IOException, a missing file included, gives null.
	 */
	private static String read(String path)
	{
		try
		{
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Replaces any existing content; returns true only once all bytes are written, and prints the
	 * failure otherwise.
	 */
	private static boolean write(String text, String path)
	{
		try
		{
			Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public static JSONObject loadObject(String path)
	{
		String text = read(path);
		try
		{
			return text == null ? null : new JSONObject(text);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	public static JSONObject readJson(String path)
	{
		return loadObject(path);
	}

	public static JSONObject readJsonFile(String path)
	{
		return loadObject(path);
	}

	public static JSONArray loadArray(String path)
	{
		String text = read(path);
		try
		{
			return text == null ? null : new JSONArray(text);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	public static boolean saveObject(JSONObject json, String path)
	{
		return write(json.toString(), path);
	}

	public static void saveArray(JSONArray json, String path)
	{
		write(json.toString(), path);
	}
}
