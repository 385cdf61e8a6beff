package com.garsalia.smartmusik.utils;

public class FileUtils {
	
	public static String calcSize(long lsize) {
		String size = lsize + "B";
		// Strict comparisons with truncating division: 1024 gives "1024B", 1536 gives "1KB".
		if (lsize > (1024 * 1024 * 1024)) {
			size = (lsize / (1024 * 1024 * 1024)) + "GB";
		} else if (lsize > (1024 * 1024)) {
			size = (lsize / (1024 * 1024)) + "MB";
		} else if (lsize > (1024)) {
			size = (lsize / 1024) + "KB";
		}
		return size;
	}

	/** The size of a size in bytes given as text, or "" when the text is missing or not a number. */
	public static String calcSize(String size) {
		try {
			return calcSize(Long.parseLong(size));
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
