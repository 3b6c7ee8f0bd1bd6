/*
 * Checks that edited text in the Source Editor survives when its save prompt is closed or the
 * save's file chooser is cancelled, and is replaced once the user answers No. Dialogs are answered
 * by background threads from Sim.answer, each interrupted after its step so it cannot answer a
 * later prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SourceEditorTest {

    /**
     * A dialog left unanswered would block the test, and the timeout ends it.
     */
    @Test (timeout = 20000)
    public void unsavedTextStaysWhenItsSaveIsGivenUp () throws Exception
    {
        String source = "        .global _start\n_start: nop\n";
        Sim.assemble (source);
        SourceEditor editor = (SourceEditor) Sim.frame (SourceEditor.class, null);
        JTextArea text = Sim.find (editor, JTextArea.class);
        // A typed 'x' makes the text differ from what was opened, so closing or opening must first
        // ask about saving.
        SwingUtilities.invokeAndWait (() -> text.dispatchEvent (
            new KeyEvent (text, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x')));
        String edited = text.getText ();

        // Open, with the save prompt closed by its window control
        Thread closer = Sim.answer ("Closing source editor", null);
        // openfile returns false when the open is given up, so other.s is never read.
        assertFalse (editor.openfile ("other.s"));
        closer.interrupt ();

        // Closing the editor, then the main window: Yes to saving, then Cancel in the file chooser
        Thread yes = Sim.answer ("Closing source editor", "Yes");
        Thread cancel = Sim.answer ("Save source to file", "Cancel");
        SwingUtilities.invokeAndWait (editor::doDefaultCloseAction);
        assertFalse (editor.isClosed ());
        Window main = SwingUtilities.getWindowAncestor (Sim.start ());
        SwingUtilities.invokeAndWait (() -> main.dispatchEvent (new WindowEvent (main, WindowEvent.WINDOW_CLOSING)));
        // Both closes are given up at the file chooser, so the editor stays open and the main
        // window stays visible.
        assertTrue (main.isVisible ());
        yes.interrupt ();
        cancel.interrupt ();
        assertEquals (edited, text.getText ());

        // No lets the open go on
        Thread no = Sim.answer ("Closing source editor", "No");
        Sim.assemble (source);
        no.interrupt ();
        // After No, the editor reopens the assembled file, so the typed 'x' is gone.
        assertEquals (source, text.getText ());
    }
}
