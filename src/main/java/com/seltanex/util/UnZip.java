package com.seltanex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip file (e.g. a downloaded JRE) into a directory.
 */
public final class UnZip
{
	private UnZip()
	{
	}

	/**
	 * Extracts every entry of the zip file below the target directory, which is created when
	 * missing. Entries that would land outside the target directory are refused.
	 */
	public static void unzip(String zipFile, String targetDirectory) throws IOException
	{
		File target = new File(targetDirectory).getCanonicalFile();
		if (!target.isDirectory() && !target.mkdirs())
			throw new IOException("Unable to create " + target);
		byte[] buffer = new byte[64 * 1024];
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(target, entry.getName()).getCanonicalFile();
				if (!out.toPath().startsWith(target.toPath()))
					throw new IOException("Zip entry outside the target directory: " + entry.getName());
				if (entry.isDirectory()) {
					if (!out.isDirectory() && !out.mkdirs())
						throw new IOException("Unable to create " + out);
					continue;
				}
				File parent = out.getParentFile();
				if (parent != null && !parent.isDirectory() && !parent.mkdirs())
					throw new IOException("Unable to create " + parent);
				try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					int n;
					while ((n = in.read(buffer)) > 0)
						os.write(buffer, 0, n);
				}
			}
		}
	}
}
