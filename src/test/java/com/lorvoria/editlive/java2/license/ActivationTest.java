package com.lorvoria.editlive.java2.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.http.Dialogs;
import com.lorvoria.editlive.languages.Languages;
import com.lorvoria.editlive.servers.ActivationServer;

public class ActivationTest {

	@Test(timeout = 60000)
	public void aRefusedActivationIsReportedAndLeavesTheTrialAsItWas() throws Exception {
		URL page = new URL("http://www.example.org/page.html");
		EditorCommandHandler plain = new EditorCommandHandler();
		plain.initFromXmlText("<editLiveForJava/>", page);

		ActivationServer server = new ActivationServer(0);
		Dialogs user = new Dialogs("", "");
		EditorCommandHandler handler = new EditorCommandHandler();
		try {
			handler.initFromXmlText("<editLiveForJava><lorvoriaLicenses><license licensee=\"Example\" domain=\"example.org\""
				+ " key=\"1ABC0123456789AB\" accountID=\"42\" activationURL=\"" + server.getActivationUrl() + "\"/>"
				+ "</lorvoriaLicenses></editLiveForJava>", page);
		} finally {
			user.interrupt();
			server.stop();
		}

		assertEquals(1, server.getQueries().size());
		assertEquals("AccountID=42&Domain=example.org&MachineID=" + handler.readRegistry("Component ID")
			+ "&Version=EditLive%20for%20Java|3.0", server.getQueries().get(0));
		assertTrue(user.messages.toString(), user.messages.contains(Languages.getString(99,
			new String[] {ActivationServer.ERROR_CODE, ActivationServer.ERROR_DESCRIPTION})));
		assertFalse(handler.registryHasKey("License_example.org"));
		assertEquals(plain.isLicensed(), handler.isLicensed());
		assertTrue(handler.isInitialized());
	}
}
