package com.lorvoria.editlive.java2.editor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Hashtable;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import com.lorvoria.editlive.EditLiveBean;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler;

import org.junit.Test;

public class EditorToolbarTest {

	@Test
	public void theStandardSettingsToolbarsHaveTheirNamedActions() throws Exception {
		EditorCommandHandler handler = new EditorCommandHandler();
		Scanner standard = new Scanner(EditLiveBean.class.getResourceAsStream("standard.xml"), "UTF-8");
		handler.initFromXmlText(standard.useDelimiter("\\A").next(), new File("page.html").toURI().toURL());
		ActionHandler actions = new ActionHandler(handler);
		EditorToolbar toolbar = new EditorToolbar(handler, actions, false);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});

		Set built = new HashSet();
		collectActions(toolbar, actions, built);
		Vector bars = handler.getDocumentSource().getElements("toolbars");
		int named = 0;
		for (int i = 0; i < bars.size(); i++) {
			Vector items = handler.getDocumentSource().getElements("toolbars." + ((Hashtable) bars.get(i)).get("XMLID"));
			for (int j = 0; j < items.size(); j++) {
				Hashtable item = (Hashtable) items.get(j);
				String xmlId = (String) item.get("XMLID");
				if (xmlId.equals("toolbarButton") || xmlId.equals("toolbarComboBox")) {
					assertTrue(item.get("name") + " in " + built, built.contains(((String) item.get("name")).toLowerCase()));
					named++;
				}
			}
		}
		assertTrue(named > 20);
	}

	@Test
	public void aFontComboWithNoItemsStillBuilds() throws Exception {
		EditorCommandHandler handler = new EditorCommandHandler();
		Scanner standard = new Scanner(EditLiveBean.class.getResourceAsStream("standard.xml"), "UTF-8");
		String settings = standard.useDelimiter("\\A").next()
			.replaceAll("(?s)<toolbarComboBox name=\"tlbFace\">.*?</toolbarComboBox>", "<toolbarComboBox name=\"tlbFace\"/>");
		handler.initFromXmlText(settings, new File("page.html").toURI().toURL());
		ActionHandler actions = new ActionHandler(handler);
		assertNotNull(new EditorToolbar(handler, actions, false));
	}

	/** Adds the name of the action of each button and combo box below the container. */
	private static void collectActions(Container container, ActionHandler actions, Set names) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component c = container.getComponent(i);
			String key = c instanceof AbstractButton ? ((AbstractButton) c).getActionCommand()
				: c instanceof JComboBox ? ((JComboBox) c).getActionCommand() : null;
			if (key != null) {
				Hashtable action = actions.resolveActionByKey(key);
				assertNotNull(action.get("name") + " has no command", action.get("eventCommand"));
				names.add(((String) action.get("name")).toLowerCase());
			} else if (c instanceof Container) {
				collectActions((Container) c, actions, names);
			}
		}
	}
}
