/*
 * Swing table model over the child resources of one WebDAV collection, shown as name, size and
 * modification date, plus a fourth column for a custom property when one is set. setDirectory
 * fetches the children, keeps every collection and any other entry that acceptsFile allows, then
 * fires a full refresh. setFilterEnabled calls setDirectory again so that the new filter mode
 * takes effect. Cell values are worked out on each getValueAt call from the stored resources, and
 * the custom column calls propfindMethod for each cell.
 */
package com.lorvoria.editlive.java2.b;

import com.lorvoria.editlive.languages.Languages;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.httpclient.HttpException;

public class FileTableModel extends AbstractTableModel {

	private org.apache.webdav.lib.WebdavResource directory;

	/**
	 * The three fixed headings; getColumnCount adds a fourth column only while customAttribute is
	 * non-null.
	 */
	private String[] columnNames = {
		Languages.getString(114),	
		Languages.getString(227),	
		Languages.getString(113)	
	};

	private List files = new ArrayList();
	private String[] includeExtensions;
	private String[] excludeExtensions;
	private boolean filterEnabled = false;
	private String customColumnName;
	private String customAttribute;
	private boolean hideAll;

	public FileTableModel(
		String[] includeExtensions,
		String[] excludeExtensions,
		boolean filterEnabled,
		String customColumnName,
		String customAttribute,
		boolean hideAll)
	{
		this.includeExtensions = includeExtensions;
		this.excludeExtensions = excludeExtensions;
		this.filterEnabled = filterEnabled;
		this.customColumnName = customColumnName;
		this.customAttribute = customAttribute;
		this.hideAll = hideAll;
	}

	/**
	 * Fires an event only when the value really changes, compared in a null-safe way, so setting
	 * the same name twice does not rebuild the table.
	 */
	public void setCustomAttribute(String customAttribute) {
		if (
			(customAttribute == null && this.customAttribute != null ) ||
			(customAttribute != null && !customAttribute.equals(this.customAttribute)))
		{
			this.customAttribute = customAttribute;
			fireTableChanged(new TableModelEvent(
				this, TableModelEvent.HEADER_ROW,
				TableModelEvent.HEADER_ROW,
				3,
				TableModelEvent.INSERT));
		}
	}

	public void setDirectory(org.apache.webdav.lib.WebdavResource directory)
		throws HttpException, IOException
	{
		// The file list is replaced before it is refilled; a null directory leaves the table
		// empty, and a full change event still fires.
		this.directory = directory;
		files = new ArrayList();

		if (directory != null) {
			Enumeration entries = directory.getChildResources().getResources();
			while (entries.hasMoreElements()) {
				org.apache.webdav.lib.WebdavResource entry = (org.apache.webdav.lib.WebdavResource)entries.nextElement();
				// Collections are always kept, even with hideAll set. The rest
				// must pass acceptsFile.
				if (entry.isCollection() || acceptsFile(entry.getDisplayName(), entry.getGetContentType())) {
					files.add(entry);
				}
			}
		}

		fireTableChanged(new TableModelEvent(this));
	}

	public void setFilterEnabled(boolean filterEnabled) {
		if (filterEnabled != this.filterEnabled) {
			this.filterEnabled = filterEnabled;
			try {
				// Re-reads the current directory so that entries are refiltered under the new
				// mode; errors are only printed.
				setDirectory(directory);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private boolean acceptsFile(String fileName, String mimeType) {
		String[] extensions;
		String testValue;
		// With the filter on, the content type is tested against includeExtensions; with it off,
		// the display name is tested against excludeExtensions. A null type becomes "", which
		// passes only an empty list or an empty entry.
		if (filterEnabled) {
			testValue = mimeType == null ? "" : mimeType;
			extensions = includeExtensions;
		} else {
			extensions = excludeExtensions;
			testValue = fileName;
		}
		return matchesExtensions(testValue, extensions);
	}

	/**
	 * Case-insensitive suffix test with no dot required. For example, "Index.HTM" matches "htm",
	 * and "page.xhtml" matches "html". hideAll rejects everything, and a null or empty list
	 * accepts everything.
	 */
	private boolean matchesExtensions(String fileName, String[] extensions) {
		if (hideAll) {
			return false;
		} else if (extensions == null || extensions.length == 0) {
			return true;
		}
		for (int i=0; i < extensions.length; i++) {
			if (fileName.toLowerCase().endsWith(extensions[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public int getColumnCount() {
		if (customAttribute == null) {
			return columnNames.length;
		} else {
			return columnNames.length + 1;
		}
	}

	/**
	 * Any column past the fixed three shows customColumnName, falling back to the attribute name
	 * itself when no column name is given.
	 */
	public String getColumnName(int column) {
		if (column < columnNames.length) {
			return columnNames[column];
		} else {
			if (customColumnName == null) {
				return customAttribute;
			} else {
				return customColumnName;
			}
		}
	}

	public int getRowCount() {
		return files.size();
	}

	public Object getValueAt(int row, int column) {
		// Rows past the end of the list yield null rather than throwing.
		if (row >= files.size()) {
			return null;
		}

		Object result = null;

		org.apache.webdav.lib.WebdavResource file = (org.apache.webdav.lib.WebdavResource)files.get(row);

		switch (column) {
			case 0:
				if (file.getResourceType().isCollection()) {
					result = file.getDisplayName() + "/";
				} else {
					result = file.getDisplayName();
				}
				break;
			case 1:
				// Sizes are rounded down to whole KB with a floor of 1. For example, 500 bytes
				// gives max(1, 0) = 1, shown as "1KB", and 2048 gives "2KB". A zero or negative
				// length shows as an empty string.
				long bytes = file.getGetContentLength();
				if (bytes > 0) {
					bytes = Math.max(1, bytes / 1024);
				}
				result = bytes > 0 ? (bytes + "KB") : "";
				break;
			case 2:
				// Date modified
				result = new SimpleDateFormat().format(new Date(file.getGetLastModified()));
				break;
			case 3:
				// Custom attribute
				try {
					// An empty enumeration shows as an empty string; otherwise its first element
					// is shown. If an exception is thrown, the cell value stays null.
					if (!file.propfindMethod(customAttribute).hasMoreElements()) {
						result = "";
					} else {
						result = file.propfindMethod(customAttribute).nextElement();
					}
				} catch (Exception ex) {
					System.err.println("Failed to load custom attribute.");
					ex.printStackTrace();
				}
		}

		return result;
	}

	/**
	 * Every cell is read-only.
	 */
	public boolean isCellEditable(int row, int column) {
		return false;
	}

}
