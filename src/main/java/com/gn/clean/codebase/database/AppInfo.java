package com.gn.clean.codebase.database;

/**
 * A wrapper for application information.
 *
 */
public final class AppInfo {
	/** The application name **/
	public String appName;
	/** The package name **/
	public String packageName;
	/** The version code **/
	public int versionCode;
	/** The version name **/
	public String versionName;
	/** The disabled state **/
	public boolean disabled;
	/** The package size **/
	public long size;
	
}
