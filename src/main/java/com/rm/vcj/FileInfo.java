package com.rm.vcj;

import java.util.Locale;

/**
 * Holds the app variant and file extension used to match files
 */
public class FileInfo {

	private AppVariant currentApp;

	private String extension;
	
	FileInfo(AppVariant currentApp, String extension) {
		this.currentApp = currentApp;
		this.extension = extension;
	}
	
	public AppVariant getCurrentApp() {
		return currentApp;
	}
	
	public String getExtension() {
		return extension;
	}

	/**
	 * Matches any name containing a dot followed by the lowercased variant name, e.g. GO gives
	 * ".*\.go.*".
	 */
	public String getFileRegex() {
		return ".*\\." + currentApp.getName().toLowerCase(Locale.ROOT) + ".*";
	}
	
}
