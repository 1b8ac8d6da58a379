package com.lorvoria.editlive.java2;

import java.awt.Dimension;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Applet that triggers a single AppletRegistry action on the Swing event thread when initialised.
 * With a CustomAction parameter, it renames a registered source on the page named by PageID.
 * Otherwise, with GetContent set, it uploads that page. With neither, it only logs an error.
 */
public class POSTApplet extends JApplet {
    boolean useSystemProperties = false;
    Log log = LogFactory.getLog(POSTApplet.class);

    /**
     * With useSystemProperties false, this returns the applet parameter, or defaultValue when the
     * parameter is absent. For example, a missing param gives defaultValue.
     */
    public String getParameterOr(String param, String defaultValue) {
        return useSystemProperties ?
               System.getProperty(param, defaultValue) :
               (getParameter(param) != null ? getParameter(param) : defaultValue);
    }

    /**Construct the applet*/
    public POSTApplet() {
        log.trace("enter POSTApplet()");
    }

    /**Initialize the applet*/
    public void init() {
        log.trace("enter init()");

        // Exceptions from runPageAction are logged and printed, and the resize below still runs.
        try {
            runPageAction();
        } catch (Exception e) {
            log.fatal("Exception thrown while setting up POSTApplet.", e);
            e.printStackTrace();
        }
        // Shrinks the applet to 1 by 1 pixel.
        setSize(new Dimension(1, 1));
    }

    /**Start the applet*/
    public void start() {
    }

    private void runPageAction() throws Exception {
        log.trace("enter jbInit()");

        // CustomAction is checked first, so it wins when both CustomAction and GetContent are
        // given.
        if (getParameter("CustomAction") != null) {
            log.debug("Performing custom action.");
            Runnable doCustomAction = new Runnable() {
                public void run() {
                    log.trace("enter doCustomAction.run()");

                    // The parameters are read when the Runnable runs on the event thread:
                    // CustomActionTarget is the current name and CustomAction the new one.
                    AppletRegistry.performAction(getParameter("PageID"),
                                                 getParameter("CustomActionTarget"),
                                                 getParameter("CustomAction"));

                    log.trace("Exit doCustomAction.run()");
                }
            };
            try {
                // invokeLater only queues the work. Exceptions raised by the action itself occur
                // later on the event thread and are not caught here.
                SwingUtilities.invokeLater(doCustomAction);
            } catch (Exception e) {
                log.error("Error while trying to call a custom action.");
                e.printStackTrace();
            }
        } else if (getParameter("GetContent") != null) {
            log.debug("Retrieving content.");
            Runnable doGetContent = new Runnable() {
                public void run() {
                    log.trace("enter doGetContent.run()");

                    AppletRegistry.uploadPage(getParameter("PageID"));

                    log.trace("exit doGetContent.run()");
                }
            };
            try {
                SwingUtilities.invokeLater(doGetContent);
            } catch (Exception e) {
                log.error("Error while trying to get content.");
                e.printStackTrace();
            }
        } else {
            log.error("No action to perform.");
        }
    }

    /**Return the applet's information*/
    public String getAppletInfo() {
        return "Applet Information";
    }

    /**Return parameter info about the applet*/
    public String[][] getParameterInfo() {
        // Returning null, as the Applet default does, describes no parameters.
        return null;
    }

}
