package com.lorvoria.editlive.examples;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class AppletViewerTest {

	@Test
	public void storeSourceOnTheExamplePagePrintsTheBodyField() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AppletViewer viewer = new AppletViewer(new File("examples/page.html").toURI().toURL(), new PrintStream(out, true));
		viewer.open();
		viewer.play(new ByteArrayInputStream("storeSource\n".getBytes()));
		String printed = out.toString();
		String stored = printed.substring(printed.lastIndexOf("setFormValue body = "));
		assertTrue(printed, stored.startsWith("setFormValue body = <h1>Example page</h1>"));
		assertTrue(printed, stored.indexOf("<p>four</p>") > 0 && stored.indexOf("<body") < 0);
	}
}
