/*
 * JFrame that places the given component in the centre of a BorderLayout. It also tries to set a
 * small logo, loaded relative to this class, as the window icon. A failure there is printed, and
 * the frame is still built.
 */
package com.lorvoria.editlive.java2;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class LogoFrame extends JFrame {

    public LogoFrame( JComponent pnForm, String sTitle ) {

        super( sTitle );

        BorderLayout layout = new BorderLayout();

        try {
            URL iconURL;

            iconURL = getClass().getResource("images/Small_Logo.gif");

            Toolkit tkTool = Toolkit.getDefaultToolkit();

            setIconImage(tkTool.createImage( iconURL ));
        } catch ( Exception e ) {
            System.err.println( "Error Loading EditLive! Icon" );
            e.printStackTrace();
        }

        Container contentPane = getContentPane();
        contentPane.setLayout( layout );
        contentPane.add( pnForm, BorderLayout.CENTER );
    }

}
