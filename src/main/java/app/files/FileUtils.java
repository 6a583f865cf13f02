/*
 * Static helpers for paths and files: they split names out of paths, delete, copy and move files
 * and folders, unpack zip archives and format a timestamp. The copying helpers catch and print
 * their own exceptions and signal failure by a false return or not at all, while extract throws
 * IOException to its caller. copyAsset joins two of them by writing an asset to a cache file and
 * then unpacking it with extract.
 */
package app.files;

import android.content.res.AssetManager;

import app.project.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils
{
	public static String getFileName(String filePath, boolean discardExtension, boolean discardDirectory)
	{
		// For "music/kick.wav", both flags give "kick", only discardExtension gives "music/kick",
		// and only discardDirectory gives "kick.wav". With no slash the index is -1, so the
		// substring starts at 0.
		int lastSlashIndex = filePath.lastIndexOf("/");
		int dotIndex = filePath.lastIndexOf(".");
		if (discardExtension && discardDirectory)
		{
			if (dotIndex != -1)
			{
				return filePath.substring(lastSlashIndex + 1, dotIndex);
			}
			else
			{
				return filePath.substring(lastSlashIndex + 1);
			}
		}
		else if (discardExtension)
		{
			if (dotIndex != -1)
			{
				return filePath.substring(0, dotIndex);
			}
			return filePath;
		}
		else if (discardDirectory)
		{
			return filePath.substring(lastSlashIndex + 1);
		}
		return filePath;
	}

	public static String getExtension(String filePath)
	{
		int dotIndex = filePath.lastIndexOf(".");
		if (dotIndex != -1)
		{
			return filePath.substring(dotIndex + 1);
		}
		// Returns null, not an empty string, when the path has no dot; "song.mp3" gives "mp3".
		return null;
	}

	/**
	 * Depth-first: children are removed before their folder, since File.delete removes only empty
	 * directories. It stops at the first failure and returns false, and anything already deleted
	 * stays deleted.
	 */
	public static boolean deleteRecursively(String path)
	{
		File file = new File(path);
		if (file.isDirectory())
		{
			String[] children = file.list();
			// A folder that can't be read can't be emptied, so it stays.
			if (children == null)
			{
				return false;
			}
			for (String child : children)
			{
				if (!deleteRecursively(path + "/" + child))
				{
					return false;
				}
			}
		}
		return file.delete();
	}

	public static void deleteFile(String path)
	{
		File file = new File(path);
		file.delete();
	}

	/**
	 * Deletes only the direct entries; a subfolder that still holds files is left in place,
	 * because its delete fails without notice.
	 */
	public static void clearDirectory(String path)
	{
		File folder = new File(path);
		File[] files = folder.listFiles();
		// A missing or unreadable folder has nothing to clear.
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			file.delete();
		}
	}

	public static boolean copyFile(String fromPath, String toPath)
	{
		try (InputStream in = new FileInputStream(fromPath); OutputStream out = new FileOutputStream(toPath))
		{
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public static void saveStream(InputStream in, String toPath)
	{
		// The try-with-resources closes the caller's stream as well as the output, so the caller
		// cannot reuse in afterwards.
		try (in; OutputStream out = new FileOutputStream(toPath))
		{
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void copyDirectory(String sourceDirectory, String outputDirectory)
	{
		try
		{
			new File(outputDirectory).mkdirs();
			// Each entry is either copied as a file or recursed into as a folder; the first
			// exception ends the whole copy and leaves a partial tree.
			for (String fileName : new File(sourceDirectory).list())
			{
				File sourceFile;
				// Avoids a doubled separator when the source path already ends with one.
				if (sourceDirectory.endsWith(File.separator))
				{
					sourceFile = new File(sourceDirectory + fileName);
				}
				else
				{
					sourceFile = new File(sourceDirectory + File.separator + fileName);
				}

				if (sourceFile.isFile())
				{
					try (FileInputStream input = new FileInputStream(sourceFile);
							FileOutputStream output = new FileOutputStream(outputDirectory + "/" + sourceFile.getName()))
					{
						byte[] b = new byte[1024 * 5];
						int len;
						while ((len = input.read(b)) != -1)
						{
							output.write(b, 0, len);
						}
						output.flush();
					}
				}
				if (sourceFile.isDirectory())
				{
					copyDirectory(sourceDirectory + "/" + fileName, outputDirectory + "/" + fileName);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void moveFile(String fromPath, String toPath)
	{
		// The source goes only once its copy is complete.
		if (copyFile(fromPath, toPath))
		{
			new File(fromPath).delete();
		}
	}

	/**
	 * The asset is unpacked as a zip archive: it is written to one fixed file in the cache folder
	 * and then extracted under desPath, so each call overwrites the previous cache file.
	 */
	public static void copyAsset(AssetManager asset, String assetName, String desPath)
	{
		try
		{
			String cachePath = StoragePaths.cacheDir + "tempCmp";
			try (InputStream in = asset.open(assetName); FileOutputStream out = new FileOutputStream(cachePath))
			{
				int readed = 0;
				byte[] buf = new byte[1024];
				while ((readed = in.read(buf)) != -1)
				{
					out.write(buf, 0, readed);
				}
				out.flush();
			}
			extract(cachePath, desPath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Unpacks a zip archive into a folder, keeping the paths it holds.
	 */
	public static void extract(String archivePath, String desDir) throws IOException
	{
		File root = new File(desDir);
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(archivePath)))
		{
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = in.getNextEntry()) != null)
			{
				// Entry names are resolved against desDir, so "sounds/kick.wav" lands at
				// desDir/sounds/kick.wav.
				File out = new File(root, entry.getName());
				if (entry.isDirectory())
				{
					out.mkdirs();
					continue;
				}
				// Creates missing parent folders for files whose directory entry did not come
				// first in the archive.
				out.getParentFile().mkdirs();
				try (FileOutputStream os = new FileOutputStream(out))
				{
					int n;
					// The zip stream returns only the current entry's data and gives -1 at the end
					// of that entry.
					while ((n = in.read(buf)) != -1)
						os.write(buf, 0, n);
				}
			}
		}
	}

	// Current local time as yyyyMMddHHmmss
	public static String getTimestamp()
	{
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added.
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		StringBuilder builder = new StringBuilder();
		builder.append(year);
		// Each field below 10 gets a leading zero, so every part keeps two digits; a minute of 5
		// is written as 05.
		if (month < 10)
		{
			builder.append("0");
		}
		builder.append(month);
		if (day < 10)
		{
			builder.append("0");
		}
		builder.append(day);
		if (hour < 10)
		{
			builder.append("0");
		}
		builder.append(hour);
		if (minute < 10)
		{
			builder.append("0");
		}
		builder.append(minute);
		if (second < 10)
		{
			builder.append("0");
		}
		builder.append(second);

		return builder.toString();
	}
}
