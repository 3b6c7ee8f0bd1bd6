import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the simulator once per test JVM, through SparcSim.main, after accepting the licence as OK
 * does, and finds its windows.
 */
class Sim {
    private static JDesktopPane desktop;

    static synchronized JDesktopPane start () throws IOException
    {
        if (desktop == null) {
            new File ("SparcSim.gpl").createNewFile ();
            SparcSim.main (new String[0]);
            for (Frame f : Frame.getFrames ()) {
                if (f instanceof SparcSim) desktop = (JDesktopPane) ((SparcSim) f).getContentPane ();
            }
        }
        return desktop;
    }

    /** The first internal frame of the given class, or with the given title. */
    static JInternalFrame frame (Class<?> type, String title) throws IOException
    {
        for (JInternalFrame f : start ().getAllFrames ()) {
            if (type.isInstance (f) || f.getTitle ().equals (title)) return f;
        }
        return null;
    }

    /** The first component of the given class inside a container. */
    static <T> T find (Container c, Class<T> type)
    {
        for (Component child : c.getComponents ()) {
            if (type.isInstance (child)) return type.cast (child);
            if (child instanceof Container) {
                T t = find ((Container) child, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first button with the given text inside a container. */
    static AbstractButton button (Container c, String text)
    {
        for (Component child : c.getComponents ()) {
            if (child instanceof AbstractButton && text.equals (((AbstractButton) child).getText ())) return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton b = button ((Container) child, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Until interrupted, answers each dialog with the given title, once it is up, as a user does:
     * presses the named button, or closes the dialog's window when the name is null.
     */
    static Thread answer (String title, String name)
    {
        Thread answerer = new Thread (() -> {
            try {
                while (true) {
                    for (Window w : Window.getWindows ()) {
                        if (w.isShowing () && w instanceof Dialog && title.equals (((Dialog) w).getTitle ())) {
                            Thread.sleep (50);      // a JOptionPane clears its answer as it shows
                            SwingUtilities.invokeAndWait (() -> {
                                if (name == null) w.dispatchEvent (new WindowEvent (w, WindowEvent.WINDOW_CLOSING));
                                else button (w, name).doClick ();
                            });
                        }
                    }
                    Thread.sleep (50);
                }
            } catch (Exception e) {
            }
        });
        answerer.start ();
        return answerer;
    }

    /** Opens the source in the Source Editor, as its Open button does, and assembles it. */
    static void assemble (String source) throws IOException
    {
        File file = File.createTempFile ("prog", ".s");
        file.deleteOnExit ();
        try (FileWriter w = new FileWriter (file)) {
            w.write (source);
        }
        ((SourceEditor) frame (SourceEditor.class, null)).openfile (file.getPath ());
        SparcSim.compileall ();
    }
}
