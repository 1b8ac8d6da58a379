package com.lorvoria.editlive.java2.b;

import com.lorvoria.editlive.common.pool.ThreadPool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.DepthSupport;

/**
 * Browses the folders of the WebDAV servers given as link targets. A combo box holds the servers
 * and the folders down to the current one, and a table lists the current folder. Folders are
 * listed on a pooled thread. Selecting a row fires a ListSelectionEvent with this panel as its
 * source; double-clicking a file fires an ActionEvent, double-clicking a folder opens it.
 */
public class FileChooserPanel extends JPanel {

	private static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.b.FileChooserPanel");

	private ThreadPool threadPool;
	private String startPath;
	private String[] mimeTypes;
	private String[] extensions;
	private String customColumnName;
	private String customAttribute;
	private boolean saveMode;

	private Vector targets = new Vector();
	/** The server being browsed. */
	private LinkTarget target;
	/** Escaped URL of the folder being browsed, ending in "/". */
	private String directoryUrl;

	private JComboBox locationBox;
	private Vector locationTargets = new Vector();
	private Vector locationUrls = new Vector();
	private boolean updatingLocations = false;

	private JTable table;
	private FileTableModel model;

	private Vector selectionListeners = new Vector();
	private Vector actionListeners = new Vector();

	public FileChooserPanel(
		ThreadPool threadPool,
		String startPath,
		String[] mimeTypes,
		String[] extensions,
		String customColumnName,
		String customAttribute)
	{
		this(threadPool, startPath, mimeTypes, extensions, customColumnName, customAttribute, false);
	}

	/**
	 * Save mode adds a button that creates a folder.
	 */
	public FileChooserPanel(
		ThreadPool threadPool,
		String startPath,
		String[] mimeTypes,
		String[] extensions,
		String customColumnName,
		String customAttribute,
		boolean saveMode)
	{
		super(new BorderLayout(4, 4));
		this.threadPool = threadPool;
		this.startPath = startPath;
		this.mimeTypes = mimeTypes;
		this.extensions = extensions;
		this.customColumnName = customColumnName;
		this.customAttribute = customAttribute;
		this.saveMode = saveMode;
		model = new FileTableModel(mimeTypes, extensions, false, customColumnName, customAttribute, false);
		buildLayout();
	}

	private void buildLayout() {
		locationBox = new JComboBox();
		locationBox.setRenderer(new PathCellRenderer(true));
		locationBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = locationBox.getSelectedIndex();
				if (!updatingLocations && index >= 0) {
					list((LinkTarget)locationTargets.get(index), (String)locationUrls.get(index));
				}
			}
		});

		JPanel buttons = new JPanel(new GridLayout(1, 0, 4, 0));
		JButton up = new JButton(UIManager.getIcon("FileChooser.upFolderIcon"));
		up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goUp();
			}
		});
		buttons.add(up);
		if (saveMode) {
			JButton newFolder = new JButton(UIManager.getIcon("FileChooser.newFolderIcon"));
			newFolder.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					createFolder();
				}
			});
			buttons.add(newFolder);
		}

		JPanel top = new JPanel(new BorderLayout(4, 4));
		top.add(locationBox, BorderLayout.CENTER);
		top.add(buttons, BorderLayout.EAST);
		add(top, BorderLayout.NORTH);

		final PathCellRenderer renderer = new PathCellRenderer(false);
		table = new JTable(model) {
			// The columns are rebuilt with each new listing, so the name column's renderer is
			// chosen here rather than set on the column.
			public TableCellRenderer getCellRenderer(int row, int column) {
				if (convertColumnIndexToModel(column) == 0) {
					return renderer;
				}
				return super.getCellRenderer(row, column);
			}
		};
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				ListSelectionEvent event = new ListSelectionEvent(
					FileChooserPanel.this, e.getFirstIndex(), e.getLastIndex(), e.getValueIsAdjusting());
				for (int i = 0; i < selectionListeners.size(); i++) {
					((ListSelectionListener)selectionListeners.get(i)).valueChanged(event);
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && table.getSelectedRow() >= 0) {
					open(table.getSelectedRow());
				}
			}
		});

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(400, 200));
		add(scrollPane, BorderLayout.CENTER);
	}

	public void addSelectionListener(ListSelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void addActionListener(ActionListener listener) {
		actionListeners.add(listener);
	}

	/**
	 * Adds a server. The first one added is browsed until another is chosen.
	 */
	public void addLinkTarget(LinkTarget t) {
		targets.add(t);
		if (target == null) {
			target = t;
			directoryUrl = startUrl(t);
		}
		updateLocations();
	}

	public void setSelection(LinkTarget t) {
		list(t, startUrl(t));
	}

	public LinkTarget getSelection() {
		return target;
	}

	/**
	 * Lists the current folder again.
	 */
	public void refresh() {
		if (target != null) {
			list(target, directoryUrl);
		}
	}

	/**
	 * The server URL of the selected entry, or of the current folder when no entry is selected.
	 */
	public String getSelectedPath() {
		String url = getSelectedEntryUrl();
		return url != null ? url : directoryUrl;
	}

	/**
	 * The URL readers use for the selected entry: under the server's public address
	 * (webDAVBaseURL) when one is configured, else the server URL. "" when nothing is selected.
	 */
	public String getSelectedUrl() {
		String url = getSelectedEntryUrl();
		if (url == null) {
			return "";
		}
		String publicBase = target.getFileName();
		String base = target.getBaseUrl().toExternalForm();
		if (publicBase != null && publicBase.length() > 0 && url.startsWith(base)) {
			if (!publicBase.endsWith("/")) {
				publicBase += "/";
			}
			return publicBase + url.substring(base.length());
		}
		return url;
	}

	private String getSelectedEntryUrl() {
		int row = table.getSelectedRow();
		if (target == null || row < 0 || model.getValueAt(row, 0) == null) {
			return null;
		}
		return entryUrl((String)model.getValueAt(row, 0));
	}

	/**
	 * The model shows folder names with a trailing "/", which the URL keeps.
	 */
	private String entryUrl(String name) {
		boolean folder = name.endsWith("/");
		if (folder) {
			name = name.substring(0, name.length() - 1);
		}
		try {
			name = URIUtil.encodePath(name);
		} catch (IOException ex) {
			log.error("Failed to encode " + name + ".", ex);
		}
		return directoryUrl + name + (folder ? "/" : "");
	}

	private void open(int row) {
		String name = (String)model.getValueAt(row, 0);
		if (name == null) {
			return;
		}
		if (name.endsWith("/")) {
			list(target, entryUrl(name));
		} else {
			ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getSelectedUrl());
			for (int i = 0; i < actionListeners.size(); i++) {
				((ActionListener)actionListeners.get(i)).actionPerformed(event);
			}
		}
	}

	/**
	 * Goes to the parent folder, but not above the server's base folder.
	 */
	private void goUp() {
		if (target == null) {
			return;
		}
		String base = target.getBaseUrl().toExternalForm();
		if (directoryUrl.length() > base.length() && directoryUrl.startsWith(base)) {
			String parent = directoryUrl.substring(0, directoryUrl.length() - 1);
			list(target, parent.substring(0, parent.lastIndexOf('/') + 1));
		}
	}

	private void createFolder() {
		if (target == null) {
			return;
		}
		TextInputDialog dialog = new TextInputDialog(JOptionPane.getFrameForComponent(this));
		dialog.show();
		String name = dialog.getEnteredText();
		if (name != null && name.length() > 0) {
			try {
				openResource(target, entryUrl(name + "/")).mkcolMethod();
			} catch (IOException ex) {
				log.error("Failed to create the folder " + name + ".", ex);
			}
			refresh();
		}
	}

	/**
	 * Lists a folder on a pooled thread and shows it when done, unless another folder was asked
	 * for meanwhile.
	 */
	private void list(final LinkTarget t, final String url) {
		target = t;
		directoryUrl = url;
		model = new FileTableModel(mimeTypes, extensions, false, customColumnName, customAttribute, false);
		table.setModel(model);
		updateLocations();

		final FileTableModel listing = new FileTableModel(
			mimeTypes, extensions, t.isDirectory(), customColumnName,
			customAttribute != null ? customAttribute : t.getDescription(), false);

		threadPool.acquire().execute(new Runnable() {
			public void run() {
				try {
					listing.setDirectory(openResource(t, url));
				} catch (Exception ex) {
					log.error("Failed to list " + url + ".", ex);
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (url.equals(directoryUrl)) {
							model = listing;
							table.setModel(listing);
						}
					}
				});
			}
		});
	}

	/**
	 * The servers at depth 0, with the folders from the current server's base down to the current
	 * folder under it.
	 */
	private void updateLocations() {
		updatingLocations = true;
		locationBox.removeAllItems();
		locationTargets.clear();
		locationUrls.clear();
		int selected = 0;

		for (int i = 0; i < targets.size(); i++) {
			LinkTarget t = (LinkTarget)targets.get(i);
			String base = t.getBaseUrl().toExternalForm();
			addLocation(new PathItem(t.getTitle(), 0), t, t == target ? base : startUrl(t));
			if (t == target) {
				selected = locationUrls.size() - 1;
				if (directoryUrl.startsWith(base)) {
					String url = base;
					StringTokenizer folders = new StringTokenizer(directoryUrl.substring(base.length()), "/");
					for (int depth = 1; folders.hasMoreTokens(); depth++) {
						String folder = folders.nextToken();
						url += folder + "/";
						String label = folder;
						try {
							label = URIUtil.decode(folder);
						} catch (IOException ex) {
							log.debug("Failed to decode " + folder + ".", ex);
						}
						addLocation(new PathItem(label, depth), t, url);
						selected = locationUrls.size() - 1;
					}
				}
			}
		}

		if (locationBox.getItemCount() > 0) {
			locationBox.setSelectedIndex(selected);
		}
		updatingLocations = false;
	}

	private void addLocation(PathItem item, LinkTarget t, String url) {
		locationBox.addItem(item);
		locationTargets.add(t);
		locationUrls.add(url);
	}

	/**
	 * The server's default folder, with startPath below it when one is given.
	 */
	private String startUrl(LinkTarget t) {
		String url = t.getBaseUrl().toExternalForm();
		try {
			url = t.getUrl().toExternalForm();
			if (startPath != null && startPath.length() > 0) {
				url = new URL(t.getUrl(), startPath).toExternalForm();
			}
		} catch (IOException ex) {
			log.error("Invalid WebDAV folder for " + t.getTitle() + ".", ex);
		}
		if (!url.endsWith("/")) {
			url += "/";
		}
		return url;
	}

	/**
	 * A resource for a folder or file on the server, logged in with the server's user name,
	 * password and domain (none without a server). Nothing is fetched until it is used.
	 */
	public static WebdavResource openResource(LinkTarget t, String url) throws IOException {
		HttpURL httpUrl;
		if (url.startsWith("https:")) {
			httpUrl = new HttpsURL(url.toCharArray());
		} else {
			httpUrl = new HttpURL(url.toCharArray());
		}
		Credentials credentials = null;
		if (t != null && t.getUsername() != null && t.getUsername().length() > 0) {
			if (t.getDomain() != null && t.getDomain().length() > 0) {
				credentials = new NTCredentials(t.getUsername(), t.getPassword(), httpUrl.getHost(), t.getDomain());
			} else {
				credentials = new UsernamePasswordCredentials(t.getUsername(), t.getPassword());
			}
		}
		return new Resource(httpUrl, credentials);
	}

	/**
	 * Slide 2.1 builds a child's URL from its href's last segment, which is empty for a folder
	 * href ending in "/". Each such child gets its parent's URL and name, so a listing keeps only
	 * one of the folders. The name is put back when the child's display name is set, which comes
	 * after its URL and before the child is added to the listing. Requests go through the shared
	 * client of org.apache.b.a.g when one is set.
	 */
	private static class Resource extends org.apache.b.a.g {

		private String parentUri;

		Resource(HttpURL url, Credentials credentials) throws IOException {
			super(url, credentials, NOACTION, DepthSupport.DEPTH_0);
		}

		Resource(HttpClient client, String parentUri) {
			super(client);
			this.parentUri = parentUri;
		}

		protected WebdavResource createWebdavResource(HttpClient client) {
			WebdavResource resource = new Resource(client, httpURL.getEscapedURI());
			resource.setProxy(proxyHost, proxyPort);
			resource.setProxyCredentials(proxyCredentials);
			return resource;
		}

		protected void setDisplayName(String displayName) {
			super.setDisplayName(displayName);
			try {
				if (parentUri != null && parentUri.equals(httpURL.getEscapedURI())) {
					String uri = parentUri + (parentUri.endsWith("/") ? "" : "/")
						+ URIUtil.encodePath(displayName) + "/";
					HttpURL childUrl = httpURL instanceof HttpsURL
						? new HttpsURL(uri.toCharArray()) : new HttpURL(uri.toCharArray());
					childUrl.setRawAuthority(httpURL.getRawAuthority());
					httpURL = childUrl;
				}
			} catch (IOException ex) {
				log.error("Failed to name the folder " + displayName + ".", ex);
			}
		}
	}

}
