/*
 * Stand-in for the HelpGUI library's help viewer, which no registry here serves. It shows the
 * page helpFolder + "index.html" from the class path in a read-only pane that follows links.
 */
package net.sourceforge.helpgui.gui;

import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class MainFrame extends JFrame {
    public MainFrame(String helpFolder, String lookAndFeel) {
        super("Help");
        final JEditorPane page = new JEditorPane();
        page.setEditable(false);
        try {
            page.setPage(MainFrame.class.getResource(helpFolder + "index.html"));
        } catch (IOException ioe) {
            System.err.println("Error trying to load help: " + ioe);
        }
        page.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent he) {
                    if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        try {
                            page.setPage(he.getURL());
                        } catch (IOException ioe) {
                            System.err.println("Error trying to follow link: " + ioe);
                        }
                    }
                }
            });
        getContentPane().add(new JScrollPane(page));
        setSize(600,600);
    }
}
