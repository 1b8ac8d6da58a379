/*
 * Value holder for a link target: a base URL with an optional relative path, plus a title, a file
 * name, a description and a directory flag, all set once by the constructor.
 */
package com.lorvoria.editlive.java2.b;

import java.net.MalformedURLException;
import java.net.URL;

public class LinkTarget {

	private URL baseUrl;
	private String relativePath;
	private String title;
	private String fileName;
	private String description;
	private boolean directory;
	private String mimeType;
	private String parentPath;
	private String label;

	public LinkTarget(
		URL baseUrl, String relativePath,
		String title, String fileName, String description,
		boolean directory, String mimeType, String parentPath,
		String label)
	{
		this.baseUrl = baseUrl;
		this.relativePath = relativePath;
		this.title = title;
		this.fileName = fileName;
		this.description = description;
		this.directory = directory;
		this.mimeType = mimeType;
		this.parentPath = parentPath;
		this.label = label;
	}

	public URL getBaseUrl() {
		return baseUrl;
	}

	/**
	 * A non-empty relative path is resolved against the base with URL(URL, String); a null or
	 * empty path returns the base URL object itself. Resolution can throw MalformedURLException.
	 */
	public URL getUrl() throws MalformedURLException {
		if (relativePath != null && !relativePath.equals("")) {
			return new URL(baseUrl, relativePath);
		} else {
			return baseUrl;
		}
	}

	public String getTitle() {
		return title;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDescription() {
		return description;
	}

	public boolean isDirectory() {
		return directory;
	}

	// XMLConfig passes the WebDAV user name, password and domain in the last three places.

	public String getUsername() {
		return mimeType;
	}

	public String getPassword() {
		return parentPath;
	}

	public String getDomain() {
		return label;
	}

	/**
	 * Returns the title, so lists and combo boxes holding these objects show the title.
	 */
	public String toString() {
		return getTitle();
	}

}
