/*
 * Checks that storing the page uploads a local image. The test writes the image and a page into a
 * temporary folder, starts an ImageUploadServer that stores into that folder's stored subfolder,
 * and opens the page in the AppletViewer host. The settings allow local images and point uploads
 * at the server's upload and images URLs. Once the editor pane exists, the image URL is added to
 * the handler's selected items and storeSource is played. The printed form value must then hold
 * the server's image URL, and the stored file must equal the bytes that were written.
 */
package com.lorvoria.editlive.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.lorvoria.editlive.examples.AppletViewer;
import com.lorvoria.editlive.servers.ImageUploadServer;

public class ImageUploadTest {

	/**
	 * Written to dot.gif and compared byte for byte with the file the server stored.
	 */
	private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, -1, -1, -1, 0, 0, 0, 33, -7, 4,
		1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

	private ImageUploadServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test(timeout = 120000)
	public void storingThePageUploadsTheLocalImageAndStoresItsUrl() throws Exception {
		File dir = Files.createTempDirectory("upload").toFile();
		server = new ImageUploadServer(new File(dir, "stored"), 0);
		File image = new File(dir, "dot.gif");
		FileOutputStream out = new FileOutputStream(image);
		out.write(GIF);
		out.close();
		// The same string goes into the page body and into the selected items, so the two must
		// match exactly.
		String imageUrl = image.toURL().toExternalForm();
		String settings = "<editLiveForJava><mediaSettings><images allowLocalImages=\"true\">"
			+ "<httpImageUpload href=\"" + server.getUploadUrl() + "\" base=\"" + server.getImagesUrl() + "\"/>"
			+ "</images></mediaSettings></editLiveForJava>";
		File page = new File(dir, "page.html");
		Files.write(page.toPath(), ("<applet code=\"com.lorvoria.editlive.linux.EditLiveJava\" name=\"editor\" width=\"600\" height=\"400\">"
			+ "<param name=\"NAME\" value=\"body\"><param name=\"setPreload\" value=\"loaded\">"
			+ "<param name=\"setXML\" value=\"" + URLEncoder.encode(settings, "UTF-8") + "\">"
			+ "<param name=\"Body\" value=\"" + URLEncoder.encode("<p>A dot: <img src=\"" + imageUrl + "\"></p>", "UTF-8") + "\">"
			+ "</applet>").getBytes("UTF-8"));

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		AppletViewer viewer = new AppletViewer(page.toURI().toURL(), new PrintStream(printed, true));
		viewer.open();
		EditLiveApplet applet = (EditLiveApplet) viewer.getApplet("editor");
		// Waits with no count limit. The test's 120-second timeout bounds it.
		while (applet.getCommandHandler() == null || applet.getCommandHandler().getEditorPane() == null) {
			Thread.sleep(100);
		}
		// Recorded as ImageInserter records an image chosen from the disk.
		applet.getCommandHandler().getSelectedItems().add(imageUrl);
		// the host plays the store once the editor has called its setPreload function
		viewer.play(new ByteArrayInputStream("storeSource\n".getBytes()));

		String stored = printed.toString("UTF-8");
		// The expected src is the images URL followed by the file's own name.
		assertTrue(stored, stored.indexOf("setFormValue body = <p>A dot: <img src=\"" + server.getImagesUrl() + "dot.gif\"") >= 0);
		assertArrayEquals(GIF, Files.readAllBytes(new File(dir, "stored/dot.gif").toPath()));
	}
}
