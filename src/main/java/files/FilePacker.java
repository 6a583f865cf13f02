package files;

import app.files.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip archive, each under its own name, for the cloud backup of projects;
 * unpack restores them into a folder. A failed build leaves no archive behind.
 */
public class FilePacker
{
	private final String packPath;
	private final ArrayList<File> files = new ArrayList<File>();

	public FilePacker(String packPath)
	{
		this.packPath = packPath;
	}

	public void addFile(File file)
	{
		files.add(file);
	}

	public void build()
	{
		byte[] buf = new byte[8192];
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(packPath)))
		{
			for (File file : files)
			{
				out.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file))
				{
					int n;
					while ((n = in.read(buf)) != -1)
						out.write(buf, 0, n);
				}
				out.closeEntry();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			new File(packPath).delete();
		}
	}

	public static void unpack(String packPath, String destDir) throws IOException
	{
		FileUtils.extract(packPath, destDir);
	}
}
