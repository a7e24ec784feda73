package com.seltanex.util;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows folders and the files with one of the given extensions.
 */
public class ExtensionFilter extends FileFilter implements java.io.FileFilter {

	private final String description;
	private final String[] extensions;

	public ExtensionFilter(String description, String extension) {
		this(description, new String[] { extension });
	}

	public ExtensionFilter(String description, String[] extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	/** @return the lower-case extension of the file's name, without the dot, or null when it has none. */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot <= 0 || dot == name.length() - 1)
			return null;
		return name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory())
			return true;
		String extension = getExtension(file);
		if (extension == null)
			return false;
		for (String e : extensions)
			if (e.equalsIgnoreCase(extension))
				return true;
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
