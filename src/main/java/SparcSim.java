import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SparcSim extends JFrame {

    public static final String aboutit = "SparcSim v38 - Sparc Simulator\n" +
            "Copyright 2004,2005, Pat Sample, Exampleville, USA\n" +
            "EXPECT it to FAIL when someone's HeALTh or PROpeRTy is at RISk\n" +
            "See http://sim.example/sparcsim.html\n" +
            "\n" +
            "This program is free software; you can redistribute it and/or modify\n" +
            "it under the terms of the GNU General Public License as published by\n" +
            "the Free Software Foundation; version 2 of the License.\n" +
            "See http://www.gnu.org/licenses/gpl.html\n" +
            "\n" +
            "This program is distributed in the hope that it will be useful,\n" +
            "but WITHOUT ANY WARRANTY; without even the implied warranty of\n" +
            "MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the\n" +
            "GNU General Public License for more details.";                /* about box and license text */
    /**
     * One bit per 4-byte instruction word, so each int covers 32 words, or 128 bytes. With 1048576
     * bytes of memory this gives 8192 ints.
     */
    private static int[] breakpointlist;                /* one bit per instruction word, set where a breakpoint is */
    private static MainPane mainpane;           /* contains the internal frames */
    public static BigEndianMemory memory;
    private static LinkedList memwindowlist;            /* list of open memory windows */
    private static int minwindowx;                      /* minimum new window location */
    private static int minwindowy;
    public static Font monofont;                        /* default font to use */

    public static final String namever = "SparcSim v38";
    private static int newwindowx;                      /* new window location */
    private static int newwindowy;
    private static LinkedList sourceeditorlist;         /* list of source editor windows */
    private static LinkedList sparccpulist;             /* list of cpu windows */

    public SparcSim()
    {
        super(namever);

        /* set initial size of main window */

        Dimension screensize = Toolkit.getDefaultToolkit ().getScreenSize ();
        // A 30-pixel margin on each side of the screen.
        super.setBounds(30, 30, screensize.width - 60, screensize.height - 60);

        /* main window consists of a desktop pane */

        mainpane = new MainPane("salem1952.jpg");
        super.setContentPane(mainpane);

        /* menu bar along the top */

        JMenuBar buttonpanel = new JMenuBar();
        super.setJMenuBar(buttonpanel);
        buttonpanel.setLayout(new FlowLayout());
        JButton sourceeditorbutton = new JButton("Open Source Editor");
        sourceeditorbutton.addActionListener(new SourceEditorButtonListener());
        JButton sparccpubutton = new JButton("Open Sparc CPU");
        sparccpubutton.addActionListener(new SparcCPUButtonListener());
        JButton memorybutton = new JButton("Open Memory Viewer");
        memorybutton.addActionListener(new MemoryButtonListener());
        JButton exitbutton = new JButton("Exit Simulator");
        exitbutton.addActionListener(new ExitButtonListener());
        JButton aboutbutton = new JButton("About");
        aboutbutton.addActionListener(new AboutButtonListener());
        buttonpanel.add(sourceeditorbutton);
        buttonpanel.add(sparccpubutton);
        buttonpanel.add(memorybutton);
        buttonpanel.add(exitbutton);
        buttonpanel.add(aboutbutton);

        /* init window location for new windows */

        newwindowx = 30;
        minwindowx = 30;
        newwindowy = 0;
        minwindowy = 0;

        /* set window visible */

        super.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);     /* exitsimulator exits, or keeps the window */
        super.addWindowListener(new MainWindowListener(this));
        super.setVisible(true);
    }

    /**
     * Add an internal frame to the main window's desktop pane.
     *
     * @param jif - internal frame to be added to the desktop pane
     */
    public static void addtomainpane(JInternalFrame jif)
    {
        mainpane.add(jif);
        jif.setLocation(whereitsat());
    }

    /* check for memory address breakpoint
       input:
        address = memory address of instruction just about to execute
       output:
        returns true iff breakpoint exists
    */
    public static boolean checkbreakpoints (int address)
    {
        boolean hit = false;
        int i = address / 128;
        // Shift binds tighter than &, so this tests bit (address/4)&31 of word address/128. For
        // example, address 0x4084 (16516) is word 129, bit 1. Indices outside the array report no
        // hit. The array must already be allocated by main.
        if (i >= 0 && i < breakpointlist.length) hit = (breakpointlist[i] >> ((address / 4) & 0x1F) & 1) != 0;
        return hit;
    }

    /* clear all breakpoints */

    public static void clearallbreakpoints ()
    {
        // Unlike the other breakpoint methods, this one tolerates being called before main
        // allocates the array.
        if (breakpointlist != null) {
            synchronized (breakpointlist) {
                for (int i = breakpointlist.length;-- i >= 0;) breakpointlist[i] = 0;
            }
        }
    }

    /* clear a breakpoint
       input:
        address = memory address to clear
    */
    public static void clearbreakpoint (int address)
    {
        int i = address / 128;
        // Indices outside the array are ignored here, while setbreakpoint reports them.
        if (i >= 0 && i < breakpointlist.length) breakpointlist[i] &= ~(1 << ((address / 4) & 0x1F));
    }

    /**
     * Assemble all source editor windows in two passes, then clear all
     * breakpoints and reset every SparcCPU window.
     */
    public static void compileall()
    {
        // Pass one runs with pass2 false, pass two with it true. Both restart at 0x4000 and walk
        // the editors in the same list order, so each pass lays code at the same addresses.
        boolean pass2 = false;

        SparcAsm.reset();
        do {

            /* each pass starts assembling at the same location */

            SparcAsm.currentlocation = 0x4000;

            /* assemble each source file for each pass */

            for (int i = 0;;i ++) {
                SourceEditor se = null;
                // The lock is held only while fetching one editor, so assembly runs without it.
                // Size is rechecked each time, so an editor closed mid-pass just ends the loop
                // sooner or shifts the index.
                synchronized (sourceeditorlist) {
                    if (i < sourceeditorlist.size()) se = (SourceEditor)sourceeditorlist.get(i);
                }
                if (se == null) break;

                SparcAsm.assemble(se, pass2, SparcAsm.currentlocation);
            }

            if (pass2) {
                // Breakpoints and CPU state from the previous build are discarded only after pass
                // two completes.
                clearallbreakpoints();
                for (int i = 0;;i ++) {
                    SparcCPU sc = null;
                    synchronized (sparccpulist) {
                        if (i < sparccpulist.size()) sc = (SparcCPU)sparccpulist.get(i);
                    }
                    if (sc == null) break;
                    sc.reset();
                }
                return;                     // done
            }
            pass2 = true;
        } while (true);
    }

    /* called on main window closing and by the exit button to give each
       source editor a chance to save changes before terminating
       input:
        yes_no_option = option type passed to each editor's save prompt
    */
    private static void exitsimulator(int yes_no_option)
    {
        synchronized (sourceeditorlist) {
            for (int i = 0;i < sourceeditorlist.size();i ++) {
                SourceEditor se = (SourceEditor)sourceeditorlist.get(i);
                // One editor declining stops the shutdown, and no later editor is asked. The
                // program exits only after every editor agrees.
                if (! se.maybesavechanges(yes_no_option)) return;
            }
        }
        System.exit(0);
    }

    /* main - start here */
    public static void main (String[] args)
    {
        // The lists must exist before any window or listener that locks them is created.
        sparccpulist = new LinkedList();
        sourceeditorlist = new LinkedList();
        memwindowlist = new LinkedList();
        monofont = new Font("Monospaced", Font.PLAIN, 12);

        /* see if proper license is accepted */

        File gpl = new File ("SparcSim.gpl");
        // The file only marks acceptance. Cancel exits before it is created, and if creation fails
        // the license is simply asked again next run.
        if (! gpl.exists ()) {
            if (JOptionPane.showConfirmDialog(null, aboutit, namever + " License", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                System.exit (0);
            }
            try {
                gpl.createNewFile ();
            } catch (IOException ioe) {
                ;
            }
        }

        /* set up remaining main window */

        new SparcSim();

        // Size must be set before the first memory window is built and before the breakpoint array
        // is sized from it.
        BigEndianMemory.setsize(1048576);
        BigEndianMemory bem = new BigEndianMemory();
        bem.addInternalFrameListener(new FrameCloseListener(bem, memwindowlist));
        mainpane.add(bem);
        bem.setLocation(whereitsat());
        synchronized (memwindowlist) {
            memwindowlist.addLast(bem);
        }

        // 1048576 / 128 = 8192 ints, one bit for every word of memory.
        breakpointlist = new int[BigEndianMemory.getsize() / 128];

        new IODevPrint ();
        new IODevMuldiv ();

        SparcCPU sc = new SparcCPU();
        sc.addInternalFrameListener(new FrameCloseListener(sc, sparccpulist));
        mainpane.add(sc);
        sc.setLocation(whereitsat());
        synchronized (sparccpulist) {
            sparccpulist.addLast(sc);
        }

        /* if command line arguments, open window on each file listed */

        if (args.length > 0) {
            for (int i = 0;i < args.length;i ++) {
                SourceEditor se = new SourceEditor();
                se.addInternalFrameListener(new FrameCloseListener(se, sourceeditorlist));
                mainpane.add(se);
                se.setLocation(whereitsat());
                se.openfile(args[i]);
                synchronized (sourceeditorlist) {
                    sourceeditorlist.addLast(se);
                }
            }
            // Files on the command line replace the blank editor.
            return;
        }

        /* otherwise, create a blank editor window */

        SourceEditor se = new SourceEditor();
        se.addInternalFrameListener(new FrameCloseListener(se, sourceeditorlist));
        mainpane.add(se);
        se.setLocation(whereitsat());
        synchronized (sourceeditorlist) {
            sourceeditorlist.addLast(se);
        }
    }

    /* set breakpoint
       input:
        address = memory address the breakpoint goes on
       output:
        breakpointlist = breakpoint has been set there
    */
    public static void setbreakpoint (int address)
    {
        int i = address / 128;
        // Same word/bit mapping as checkbreakpoints, so a set bit is found there for the same
        // address.
        if (i >= 0 && i < breakpointlist.length) {
            breakpointlist[i] |= 1 << ((address / 4) & 0x1F);
        } else {
            JOptionPane.showMessageDialog(null, "Attempting to set breakpoint at invalid address " + HexTextField.hexstring(address));
        }
    }

    /* update all memory windows after a memory change
       input:
        address = memory address that changed
     */
    public static void updatememwindows(int address)
    {
        for (int i = 0;;i ++) {
            BigEndianMemory bem = null;
            // Lock held only per fetch, so updatedisplay runs outside it and closing windows just
            // ends the loop early.
            synchronized (memwindowlist) {
                if (i < memwindowlist.size()) bem = (BigEndianMemory)memwindowlist.get(i);
            }
            if (bem == null) break;

            bem.updatedisplay(address);
        }
    }

    /* update cpu locations in all source editor windows
    */
    public static void updateselocation ()
    {
        int[] addresses;

        // CPU values are copied out and this lock released before the editor lock is taken, so the
        // two locks are never held together. addresses[i] belongs to the i-th CPU in list order.
        synchronized (sparccpulist) {
            addresses = new int[sparccpulist.size()];
            for (int i = addresses.length;-- i >= 0;) {
                SparcCPU sc = (SparcCPU)sparccpulist.get(i);
                addresses[i] = sc.getregister(-1);
            }
        }
        synchronized (sourceeditorlist) {
            for (int i = sourceeditorlist.size();-- i >= 0;) {
                SourceEditor se = (SourceEditor)sourceeditorlist.get(i);
                se.updatecpulocation(addresses);
            }
        }
    }

    /* allocate a place to put a new internal frame window,
       cascading down and wrapping back when past the main pane's edge
    */
    private static Point whereitsat()
    {
        // Each new frame goes 30 pixels right and down. Once the next corner would come within 30
        // of the pane's edge, placement wraps to the start. With a width of 600, x goes 30, 60, up
        // to 570, then wraps.
        if ((newwindowx + 30 > mainpane.getWidth()) || (newwindowy + 30 > mainpane.getHeight())) {
            newwindowx = minwindowx;
            newwindowy = minwindowy;
        }
        Point p = new Point(newwindowx, newwindowy);
        newwindowx += 30;
        newwindowy += 30;
        return p;
    }

    /* window closing, remove from linked list
    */
    private static class FrameCloseListener extends InternalFrameAdapter {
        JInternalFrame internalframe;
        LinkedList linkedlist;

        public FrameCloseListener(JInternalFrame jif, LinkedList ll)
        {
            internalframe = jif;
            linkedlist = ll;
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent e)
        {
            synchronized (linkedlist) {
                // Removing once closed keeps the loops over these lists from reaching a closed
                // frame, and keeps an editor whose close was given up.
                linkedlist.remove(internalframe);
            }
        }
    }

    private static class MainWindowListener extends WindowAdapter {
        private final SparcSim owner;

        private MainWindowListener(SparcSim owner)
        {
            this.owner = owner;
        }

        public void windowClosing(WindowEvent e)
        {
            SparcSim.exitsimulator(JOptionPane.YES_NO_OPTION);
        }

    }

    private class AboutButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e)
        {
            JOptionPane.showMessageDialog(null, aboutit, "About " + namever, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private class ExitButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e)
        {
            int ok = JOptionPane.showConfirmDialog(null, "Are you sure you want to exit?", "Exit Button", JOptionPane.YES_NO_OPTION);
            if (ok == JOptionPane.YES_OPTION) {
                SparcSim.exitsimulator(JOptionPane.YES_NO_CANCEL_OPTION);
            }
        }
    }

    private class MemoryButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e)
        {
            BigEndianMemory bem = new BigEndianMemory();
            bem.addInternalFrameListener(new FrameCloseListener(bem, SparcSim.memwindowlist));
            mainpane.add(bem);
            bem.setLocation(whereitsat());
            // Brings the new window above the ones already open. It is listed only after it is
            // placed on the pane.
            bem.moveToFront();
            synchronized (memwindowlist) {
                memwindowlist.addLast(bem);
            }
        }
    }

    private class SparcCPUButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e)
        {
            SparcCPU sc = new SparcCPU();
            sc.addInternalFrameListener(new FrameCloseListener(sc, sparccpulist));
            mainpane.add(sc);
            sc.setLocation(whereitsat());
            sc.moveToFront();
            synchronized (sparccpulist) {
                sparccpulist.addLast(sc);
            }
        }
    }

    private class SourceEditorButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e)
        {
            SourceEditor se = new SourceEditor();
            se.addInternalFrameListener(new FrameCloseListener(se, sourceeditorlist));
            mainpane.add(se);
            se.setLocation(whereitsat());
            se.moveToFront();
            synchronized (sourceeditorlist) {
                sourceeditorlist.addLast(se);
            }
        }
    }

}
