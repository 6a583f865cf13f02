package app.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive into a folder, keeping the paths it holds.
 */
public class FileUtils2
{
	public static void copyFile(String archivePath, String desDir) throws IOException
	{
		extract(archivePath, desDir);
	}

	public static void extract(String archivePath, String desDir) throws IOException
	{
		File root = new File(desDir);
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(archivePath)))
		{
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = in.getNextEntry()) != null)
			{
				File out = new File(root, entry.getName());
				if (entry.isDirectory())
				{
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (FileOutputStream os = new FileOutputStream(out))
				{
					int n;
					while ((n = in.read(buf)) != -1)
						os.write(buf, 0, n);
				}
			}
		}
	}
}
