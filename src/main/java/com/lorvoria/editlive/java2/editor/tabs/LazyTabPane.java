package com.lorvoria.editlive.java2.editor.tabs;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.LayoutManager;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Extension of JTabbedPane that shares one content component between all of
 * its tabs, moving it into whichever tab is selected.  Tab selection is
 * reported to the command handler as an event, and pending tab selection
 * events from the command handler select the matching tab.
 */
public class LazyTabPane extends JTabbedPane implements ChangeListener, EventHandler {
    
    //The component shown inside the selected tab
    private Component tabContent = null;
    
    //The command handler that tab selection events are dispatched to
    private EditorCommandHandler commandHandler = null;
    
    /**
     * Registering as a view means handleEvent receives the command handler's events;
     * commandHandler must be non-null.
     */
    public LazyTabPane(EditorCommandHandler commandHandler, Component tabContent) {
        this.commandHandler = commandHandler;
        this.tabContent = tabContent;
        
        //Listen to editor events to follow pending tab selections
        commandHandler.addView(this);
    }
    
    /**
     * Adds a tab with the given title and no icon.
     * @param title
     */
    public void addPlainTab(String title) {
        addTabWithIcon(title, (Icon) null);
    }
    
    // Flag used to tell the action event that a tab addition will invoke - it should do nothing.
    boolean adding = false;
    
    /**
     * Adds a tab with the given title and icon and an empty container.
     * @param title
     * @param icon
     */
    public void addTabWithIcon(String title, Icon icon) {
        // The flag is read by the deferred task that super.addTab's selection change schedules
        // through selectTab.
        adding = true;
        super.addTab(title, icon, createTabContainer());
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                adding = false;
            }
        });
    }
  
    /**
     * Creates but does not add or attach the container to put the content in.
     * @return a new container - used to change the content of the currently selected tab
     */
    protected Container createTabContainer() {
      // A 1x1 GridLayout makes the single shared content component fill the whole tab.
      return new PlaceholderPanel(new GridLayout(1, 1));
    }
    
    /**
     * Implementation of JTabbedPane.setSelectedIndex.  Selects the tab and
     * dispatches a tab selection event.
     * @param index the index to select
     */
    public void setSelectedIndex(int index) {
        // Every selection made through this method, including the pane's own, is routed through
        // selectTab and dispatches a selection event.
        selectTab(index, true);
    }

    /**
     * Selects the given tab.
     * @param index the index to select.
     * @param invokeEvent whether to make an event if the tab selection changes.  If this is specified as false,
     * the the event isn't invoked.
     */
    public void selectTab(final int index, final boolean invokeEvent) {
        super.setSelectedIndex(index);
        
        // Empty the selected tab so its placeholder shows until the content is moved in.
        int selectedIndex = getSelectedIndex();
        // getSelectedIndex is -1 when there are no tabs, so the guard skips emptying in that case.
        if (selectedIndex >= 0) {
            if (getTabCount() > 0) {
              JComponent component = (JComponent) getComponentAt(selectedIndex);
              // After removeAll the placeholder has no children, so PlaceholderPanel paints its
              // wait text pane until the content arrives.
              component.removeAll();
              component.invalidate();
              component.repaint();
            }
        }
        // The wait cursor is restored to the default at the end of the deferred task.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        // Move the content into the tab later on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            // index was captured when selectTab was called and must still name an existing tab
            // when this runs.
            public void run() {
              if (!adding && invokeEvent) {
                commandHandler.dispatchEvent(new EditorEvent(this, 95, String.valueOf(index), index));
              }
              adding = false;

              if (index >= 0) {
                if (getTabCount() > 0) {
                  Container component = (Container) getComponentAt(index);
                  component.removeAll();
                  // Adding tabContent removes it from its previous parent, so the tab shown before
                  // loses the shared content.
                  component.add(tabContent);
                  component.invalidate();
                  component.repaint();
                }
              }
              
              setCursor(Cursor.getDefaultCursor());
            }
        });
    }

    /**
     * Returning this routes model changes to stateChanged, which fires the pane's own change
     * event.
     */
    public ChangeListener createChangeListener() {
      // Model change events are forwarded through stateChanged.
      return this;
    }
    public void stateChanged(ChangeEvent e) {
      fireStateChanged();
    }
    
    public void handleEvent(EditorEvent event) {
      switch (event.getType()) {
        case 96:
          // Find the tab whose pending action matches the event.
          for (int i = 0; commandHandler.getPendingAction(i) != null; i++) {
            if (commandHandler.getPendingAction(i) == event.getData()) {
              // No event is dispatched, so a selection requested by the handler is not echoed back
              // to it.
              selectTab(i, false);
              break;
            }
          }
          break;
      }
    }
    
    
    /**
     * Shows an empty text pane with a wait cursor while the tab has no content.
     */
    private static final class PlaceholderPanel extends JPanel
    {
      private JTextPane textPane = new JTextPane();
      public PlaceholderPanel(LayoutManager layout)
      {
        super(layout);
        textPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        add(textPane);
      }

      /**
       * While empty, the panel draws the wait text pane directly over its own bounds. That text
       * pane was added as a child only so the first removeAll clears it.
       */
      public void paint(Graphics g)
      {
        super.paint(g);
        if (getComponentCount() == 0)
        {
          textPane.setLocation(getLocation());
          textPane.setSize(getSize());
          textPane.paint(g);
        }
      }

    }
}
