/*
 * Tests the help window opened by HelpPane.main: the index labels must match helpindex.txt line
 * for line, typing in the text field marks matching entries red and scrolls a marked entry into
 * view, and clicking an entry scrolls the page to its tagged line. The helpers find index entries
 * depth-first as labels that are also mouse listeners, and do all Swing work on the event thread,
 * handing results back through an array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs in help/, where HelpPane finds its files. */
public class HelpPaneTest {
    /**
     * This is the top-level Frame titled "Help", or null if none was found, in which case every
     * test fails on it.
     */
    private static Frame frame;

    @BeforeClass
    public static void start ()
    {
        HelpPane.main (new String[0]);
        for (Frame f : Frame.getFrames ()) {
            if (f.getTitle ().equals ("Help")) frame = f;
        }
    }

    /** The index entries are the labels that handle their own clicks. */
    private static void entries (Container c, List<JLabel> list)
    {
        for (Component child : c.getComponents ()) {
            if (child instanceof JLabel && child instanceof MouseListener) list.add ((JLabel) child);
            // The walk is depth-first in component order, so the list comes out in the order the
            // test compares against the lines of the index file.
            if (child instanceof Container) entries ((Container) child, list);
        }
    }

    private static JLabel entry (String keyword)
    {
        List<JLabel> list = new ArrayList<> ();
        entries (frame, list);
        // Text must match exactly, leading spaces included; a keyword with no entry returns null,
        // and callers then fail with a NullPointerException.
        for (JLabel label : list) if (label.getText ().equals (keyword)) return label;
        return null;
    }

    /** Clicks the entry and returns the line at the top of the page. */
    private static int click (String keyword) throws Exception
    {
        JLabel label = entry (keyword);
        // A one-element array is used because the lambda run on the event thread cannot assign a
        // local variable.
        int[] top = new int[1];
        // The label's own mouseClicked is called directly with a one-click BUTTON1 event, so no
        // real mouse or screen position is needed.
        SwingUtilities.invokeAndWait (() -> ((MouseListener) label).mouseClicked (
            new MouseEvent (label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
        // Reading the position in a second event-thread task lets any work the click queued on the
        // event thread run first.
        SwingUtilities.invokeAndWait (() -> {
            JTextArea page = Sim.find (frame, JTextArea.class);
            try {
                // The viewport's view position is the top-left point shown; viewToModel2D maps it
                // to a text offset and getLineOfOffset maps that to a zero-based line number.
                top[0] = page.getLineOfOffset (page.viewToModel2D (((JViewport) page.getParent ()).getViewPosition ()));
            } catch (Exception e) {
                // BadLocationException is checked, so it is wrapped; invokeAndWait then rethrows
                // it as an InvocationTargetException that fails the test.
                throw new RuntimeException (e);
            }
        });
        return top[0];
    }

    @Test
    public void indexListsWholeKeywordsAndTypingMarksAnEntry () throws Exception
    {
        List<String> lines = Files.readAllLines (Paths.get ("helpindex.txt"));
        List<JLabel> list = new ArrayList<> ();
        entries (frame, list);
        assertEquals (lines.size (), list.size ());
        for (int i = 0; i < lines.size (); i ++) {
            String line = lines.get (i);
            // The label is the line up to its last space with trailing blanks removed; leading
            // spaces are kept, which is why the nested entry "  Expressions" keeps its indent.
            assertEquals (line.substring (0, line.lastIndexOf (' ')).stripTrailing (), list.get (i).getText ());
        }
        SwingUtilities.invokeAndWait (() -> Sim.find (frame, JTextField.class).setText ("sp"));
        // "sp" marks "Sparc CPU" although the case differs, so the expected matching ignores case.
        assertEquals (Color.RED, entry ("Sparc CPU").getForeground ());
        assertEquals (Color.BLACK, entry ("Main window").getForeground ());

        // In a window too low for the whole index, the marked entry is scrolled into view.
        SwingUtilities.invokeAndWait (() -> {
            // A height of 250 pixels makes the index taller than its viewport, so the marked entry
            // must be scrolled to become visible.
            frame.setSize (frame.getWidth (), 250);
            frame.validate ();
            Sim.find (frame, JTextField.class).setText ("iodevm");
        });
        JLabel last = entry ("IODevMuldiv");
        // The label's parent is the scrolled view and its grandparent the viewport, so the view
        // rectangle and the label's bounds share one coordinate space.
        Rectangle shown = ((JViewport) last.getParent ().getParent ()).getViewRect ();
        Rectangle row = last.getBounds ();
        // pack returns the window to its preferred size, so the other test is not left with the
        // short window.
        SwingUtilities.invokeAndWait (frame::pack);
        assertEquals (Color.RED, last.getForeground ());
        assertTrue (shown + " " + row, shown.contains (row));
    }

    @Test
    public void clickShowsThePageFromTheTaggedLine () throws Exception
    {
        List<String> page = Files.readAllLines (Paths.get ("helppage_1.txt"));
        // indexOf gives a zero-based line number, the same scale as getLineOfOffset, so each click
        // must put its tag line at the top of the page.
        assertEquals (page.indexOf ("#cpu"), click ("Sparc CPU"));
        assertEquals (page.indexOf ("#expr"), click ("  Expressions"));
    }
}
