/*
 * Stand-in for webeq3.lorvoria.LorvoriaEditorFrame, the window of a commercial equation editor
 * built for this editor, which no registry serves. Only the members the editor calls: a plain
 * frame where the MathML is edited as text, with a preview drawn by JEuclid. OK sends the
 * listener an ActionEvent "Completed" whose source is the frame; Cancel closes the frame.
 */
package webeq3.lorvoria;

import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sourceforge.jeuclid.MathMLParserSupport;
import net.sourceforge.jeuclid.swing.JMathComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LorvoriaEditorFrame extends JFrame {

	private static Log log = LogFactory.getLog("webeq3.lorvoria.LorvoriaEditorFrame");

	private JTextArea text = new JTextArea(10, 50);

	private JMathComponent preview = new JMathComponent();

	/**
	 * The licence key, the saved settings and the documentation URL are taken for the caller's
	 * sake: the stand-in has no licence, settings or documentation of its own.
	 */
	public LorvoriaEditorFrame(String licenseKey, final ActionListener listener, String savedConfig, String docsUrl) {
		super(Languages.getString(316));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		text.setLineWrap(true);

		text.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updatePreview();
			}

			public void removeUpdate(DocumentEvent e) {
				updatePreview();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		JScrollPane previewPane = new JScrollPane(preview);
		previewPane.setPreferredSize(new Dimension(300, 120));

		JButton ok = new JButton(Languages.getString(200));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				listener.actionPerformed(new ActionEvent(LorvoriaEditorFrame.this, ActionEvent.ACTION_PERFORMED, "Completed"));
				dispose();
			}
		});
		JButton cancel = new JButton(Languages.getString(29));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		JPanel south = new JPanel(new BorderLayout());
		south.add(previewPane, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Puts the formula's MathML text in the frame.
	 */
	public void setMathML(String mathML) {
		text.setText(mathML);
	}

	/**
	 * The stand-in has no export settings to keep, so there is nothing to store.
	 */
	public String serializeExportOptions() {
		return null;
	}

	/**
	 * The MathML text as edited. The format arguments are for the commercial editor's output
	 * settings, which the stand-in does not have.
	 */
	public String getFormattedMathML(int option1, int option2, boolean option3, String option4, int option5) {
		return text.getText().trim();
	}

	/**
	 * Draws the text in the preview when it parses; while it does not, the last good drawing stays.
	 */
	private void updatePreview() {
		try {
			preview.setDocument(MathMLParserSupport.parseString(text.getText()));
		} catch (Exception e) {
			log.debug("MathML does not parse yet.", e);
		}
	}
}
