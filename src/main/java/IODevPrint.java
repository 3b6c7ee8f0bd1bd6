/*
 * Provides a write-only output device with five registers at byte offsets 0 to 16 from base, which
 * print a NUL-terminated string, a hex number, a signed or unsigned decimal, or a C-style
 * formatted message into a text area in an internal window. The constructor registers a SparcAsm
 * name for each register and builds the window with Save As and Clear buttons; the window appears
 * on the first write. For formatted output, writereg passes an argument-block address to doprintf.
 * doprintf walks the format string in BigEndianMemory and keeps all parse state, the argument
 * pointer and a 256-char output buffer in one Par object.
 */
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class IODevPrint extends IODev {

    private JInternalFrame printframe;
    private JTextArea printarea;
    /**
     * Set to true the first time writereg shows the window and never reset, so later writes skip
     * setVisible.
     */
    private boolean visible;
    /**
     * Last file chosen in the save dialog, offered again as the default next time; null until the
     * first save.
     */
    private File savefile = null;

    public IODevPrint () {
        super (0xFFFFFFE0, 0xFFFFF000);
        // Each name marks one register; the offsets 0, 4, 8, 12 and 16 are the reg values that
        // writereg switches on.
        SparcAsm.defpermasym ("IODevPrintStrz", base + 0);
        SparcAsm.defpermasym ("IODevPrintHex",  base + 4);
        SparcAsm.defpermasym ("IODevPrintInt",  base + 8);
        SparcAsm.defpermasym ("IODevPrintUint", base + 12);
        SparcAsm.defpermasym ("IODevPrintfArgs", base + 16);

        /*
         * popup text area
         */
        printarea = new JTextArea (20, 60);
        printarea.setFont (SparcSim.monofont);
        printarea.setEditable (false);
        JScrollPane printscroll = new JScrollPane (printarea);

        /*
         * save/clear buttons
         */
        JButton savebutton = new JButton ("Save As");
        savebutton.addActionListener (new SaveButtonListener ());
        JButton clearbutton = new JButton ("Clear");
        clearbutton.addActionListener (new ClearButtonListener ());

        /*
         * window frame
         */
        printframe = new JInternalFrame ("IODevPrint", true, false, true, true);
        JPanel printpanel = (JPanel) printframe.getContentPane ();

        GridBagLayout gbl = new GridBagLayout ();
        GridBagConstraints gbc = new GridBagConstraints ();
        printpanel.setLayout (gbl);

        // The scroll area spans the whole row, takes every row but the last (RELATIVE height) and,
        // with weighty 1, absorbs all extra space in both directions.
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = GridBagConstraints.RELATIVE;
        gbc.weighty = 1.0;
        gbl.setConstraints (printscroll, gbc);
        printpanel.add (printscroll);

        // The same constraints object is reused: the button row takes the last row at its
        // preferred size and, with weighty 0, gets no extra height when the frame grows.
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        JPanel buttonpanel = new JPanel ();
        buttonpanel.setLayout (new FlowLayout ());
        buttonpanel.add (savebutton);
        buttonpanel.add (clearbutton);
        gbc.weighty = 0;
        gbl.setConstraints (buttonpanel, gbc);
        printpanel.add (buttonpanel);

        printframe.pack ();
        visible = false;
        SparcSim.addtomainpane (printframe);
    }

    private class SaveButtonListener implements ActionListener {
        public void actionPerformed (ActionEvent e) {
            JFileChooser filechooser = new JFileChooser ();
            // Preselects the previous file so repeated saves default to the same name.
            if (savefile != null) filechooser.setSelectedFile (savefile);
            filechooser.setDialogTitle ("Save IODevPrint text to file");
            int rc = filechooser.showSaveDialog (printframe);
            if (rc == JFileChooser.APPROVE_OPTION) {
                FileOutputStream fileoutputstream = null;
                savefile = filechooser.getSelectedFile ();
                try {
                    int version = 0;
                    // If the chosen file exists, rename it to the first unused "name.N~". For
                    // example, with "out.txt" and "out.txt.1~" both present, the old file becomes
                    // "out.txt.2~". Where renaming is refused, the file is written over.
                    while (! savefile.createNewFile ()) {
                        File newname = new File (savefile.getAbsolutePath () + "." + (++ version) + "~");
                        if (! newname.exists ()) {
                            savefile.renameTo (newname);
                            break;
                        }
                    }
                    // At this point the chosen path is either a fresh empty file or free after the
                    // rename, so the stream starts empty; an exception from either step is
                    // reported and nothing is written.
                    fileoutputstream = new FileOutputStream (savefile);
                } catch (IOException ioe) {
                    JOptionPane.showMessageDialog (null, "Error creating " + savefile.getAbsolutePath () + ": " + ioe.getMessage ());
                    fileoutputstream = null;
                }
                if (fileoutputstream != null) {
                    // Uses the platform default charset; closing the writer also closes the
                    // underlying stream, so the second close runs only after a write failure.
                    OutputStreamWriter outputstreamwriter = new OutputStreamWriter (fileoutputstream);
                    try {
                        outputstreamwriter.write (printarea.getText ());
                        outputstreamwriter.close ();
                    } catch (IOException ioe) {
                        JOptionPane.showMessageDialog (null, "Error writing " + savefile.getAbsolutePath () + ": " + ioe.getMessage ());
                        try { fileoutputstream.close (); } catch (IOException ioe2) { }
                    }
                }
            }
        }
    }

    private class ClearButtonListener implements ActionListener {
        public void actionPerformed (ActionEvent e) {
            // Only empties the window; the remembered save file is kept.
            printarea.setText ("");
        }
    }

    /**
     * Every register reads back as 0; the device acts only on writes.
     */
    public int readreg (int reg, int size) {
        return 0;
    }

    /**
     * reg is the byte offset written and size is the access width in bytes, with 1 and 2 handled
     * specially by the decimal cases; offsets other than the five cases are ignored. For offsets
     * 4, 8 and 12 data is the value to print; for 0 and 16 it is an address in BigEndianMemory.
     */
    public void writereg (int reg, int size, int data) {
        // The window stays hidden until the program first prints something.
        if (! visible) {
            printframe.setVisible (true);
            visible = true;
        }

        switch (reg) {

            case 0: {
                StringBuffer s = new StringBuffer ();
                char c;
                // Bytes are read one at a time up to a zero byte, which is not printed; no newline
                // is added.
                while ((c = (char) BigEndianMemory.read8 (data ++)) != 0) {
                    s.append (c);
                }
                printarea.append (s.toString ());
                break;
            }

            case 4: {
                // Asks HexTextField.hexstring for two digits per byte of the access, e.g. 8 for a
                // 4-byte write.
                printarea.append (HexTextField.hexstring (data, size * 2));
                break;
            }

            case 8: {
                // Narrow writes are sign-extended, so a 1-byte 0xFF prints -1.
                if (size == 1) data = (byte) data;
                if (size == 2) data = (short) data;
                printarea.append (Integer.toString (data));
                break;
            }

            case 12: {
                // Narrow writes are zero-extended, so a 1-byte 0xFF prints 255 and only 4-byte
                // values can still be negative below.
                if (size == 1) data &= 0xFF;
                if (size == 2) data &= 0xFFFF;
                if (data >= 0) {
                    printarea.append (Integer.toString (data));
                } else {
                    // A negative int here stands for a value of 2^31 or more. For 0x80000000
                    // (2147483648), subtracting 1000000000 wraps past the int minimum to
                    // 1147483648 with billions = 1, then gives 147483648 with billions = 2. Adding
                    // 1000000000 and taking characters 1 to 9 keeps any leading zeros, so the
                    // output is "2" + "147483648".
                    int billions = 0;
                    do {
                        data -= 1000000000;
                        billions ++;
                    } while ((data < 0) || (data >= 1000000000));
                    printarea.append (Integer.toString (billions) + Integer.toString (1000000000 + data).substring (1, 10));
                }
                break;
            }

            case 16: {
                doprintf (data);
                break;
            }
        }
    }

    /**
     * Reads a block at address: the first word is the format string's address, and the following
     * 4-byte words are the arguments in order. Ordinary characters are copied. Each '%' starts a
     * conversion: flags, width and precision are parsed into the Par, then the conversion letter
     * chooses how the next argument is consumed and laid out.
     */
    private void doprintf (int address) {
        Par par = new Par ();
        par.fp = BigEndianMemory.read32 (address);
        par.ap = address + 4;

        char fc;
        while ((fc = (char) BigEndianMemory.read8 (par.fp)) != 0) {
            par.fp ++;
            if (fc != '%') {
                // Each newline is preceded by a carriage return, so both are counted in the %n
                // total.
                if (fc == '\n') par.putch ('\r');
                par.putch (fc);
            } else {
                // Flags, width and precision are reset for every conversion; precision -1 means
                // none was given.
                par.altform = false;
                par.zeropad = false;
                par.leftjust = false;
                par.posblank = false;
                par.plussign = false;
                par.minwidth = 0;
                par.precision = -1;
                // Each flag, width or precision element continues this loop; the first other
                // character breaks out and is left in fc as the conversion letter.
                while ((fc = (char) BigEndianMemory.read8 (par.fp)) != 0) {
                    par.fp ++;
                    switch (fc) {

                        /*
                         * flag characters
                         */
                        case ' ': {
                            // '+' wins over ' ' in either order: a ' ' after '+' is ignored, and
                            // '+' clears an earlier ' '.
                            if (! par.plussign) par.posblank = true;
                            continue;
                        }
                        case '#': {
                            par.altform = true;
                            continue;
                        }
                        // '-' wins over '0' in either order, because '-' clears zeropad and '0' is
                        // ignored once leftjust is set.
                        case '-': {
                            par.leftjust = true;
                            par.zeropad = false;
                            continue;
                        }
                        case '0': {
                            if (! par.leftjust) par.zeropad = true;
                            continue;
                        }
                        case '+': {
                            par.plussign = true;
                            par.posblank = false;
                            continue;
                        }

                        /*
                         * integer gets pushed back and read as the width
                         */
                        case '*':
                        case '1': case '2': case '3':
                        case '4': case '5': case '6':
                        case '7': case '8': case '9': {
                            // Steps back so getfmtint sees the '*' or the first digit itself; '*'
                            // takes the width from the next argument, and digits are read as a
                            // decimal number.
                            par.fp --;
                            par.minwidth = par.getfmtint ();
                            continue;
                        }

                        /*
                         * get precision integer
                         */
                        case '.': {
                            // fp already points past the '.', so a following '*' or digits give
                            // the precision; with neither, precision becomes 0.
                            par.precision = par.getfmtint ();
                            continue;
                        }
                    }
                    break;
                }

                /*
                 * std argument
                 */
                switch (fc) {

                    /*
                     * integer formats
                     */
                    case 'i':
                    case 'd':
                    case 'D': {
                        par.getsignednum ();
                        // Digits are written from the end of ncb backwards, leaving nci on the
                        // first digit; putint then reads ncb from nci onward and adds the sign,
                        // prefix and padding.
                        par.nci = par.ncb.length;
                        // Unsigned, so the magnitude of -2147483648 prints as 2147483648.
                        do {
                            par.ncb[--par.nci] = (char) (Integer.remainderUnsigned (par.unsignednum, 10) + '0');
                            par.unsignednum = Integer.divideUnsigned (par.unsignednum, 10);
                        } while (par.unsignednum != 0);
                        par.putint ("");
                        break;
                    }

                    case 'u':
                    case 'U': {
                        int billions = 0;
                        par.getunsignednum ();
                        // Same wraparound as writereg. For -1, the loop ends with 294967295 and
                        // billions = 4; adding 1000000000 makes a leading '1', which the
                        // billions digit overwrites with '4'.
                        if (par.unsignednum < 0) {
                            do {
                                ++ billions;
                                par.unsignednum -= 1000000000;
                            } while ((par.unsignednum < 0) || (par.unsignednum > 999999999));
                            par.unsignednum += 1000000000;
                        }
                        par.nci = par.ncb.length;
                        do {
                            par.ncb[--par.nci] = (char) ((par.unsignednum % 10) + '0');
                            par.unsignednum /= 10;
                        } while (par.unsignednum != 0);
                        if (billions > 0) par.ncb[par.nci] = (char) (billions + '0');
                        par.putint ("");
                        break;
                    }

                    case 'o':
                    case 'O': {
                        par.getunsignednum ();
                        par.nci = par.ncb.length;
                        do {
                            par.ncb[--par.nci] = (char) ((par.unsignednum & 7) + '0');
                            // Masking after the arithmetic shift clears the copied sign bits, so a
                            // negative argument prints as its unsigned 32-bit value (11 octal
                            // digits for -1) and the loop ends.
                            par.unsignednum = (par.unsignednum >> 3) & 0x1FFFFFFF;
                        } while (par.unsignednum != 0);
                        par.putint ("0");
                        break;
                    }

                    case 'x': {
                        par.getunsignednum ();
                        par.nci = par.ncb.length;
                        do {
                            // Same unsigned shift as octal, four bits at a time; 255 gives "ff".
                            par.ncb[--par.nci] = "0123456789abcdef".charAt (par.unsignednum & 15);
                            par.unsignednum = (par.unsignednum >> 4) & 0x0FFFFFFF;
                        } while (par.unsignednum != 0);
                        par.putint ("0x");
                        break;
                    }

                    case 'X': {
                        par.getunsignednum ();
                        par.nci = par.ncb.length;
                        do {
                            par.ncb[--par.nci] = "0123456789ABCDEF".charAt (par.unsignednum & 15);
                            par.unsignednum = (par.unsignednum >> 4) & 0xFFFFFFF;
                        } while (par.unsignednum != 0);
                        par.putint ("0x");
                        break;
                    }

                    /*
                     * other formats
                     */
                    case 'c': {
                        char fc1 = (char) BigEndianMemory.read8 (par.ap);
                        par.ap += 4;
                        // Right-justified by default, with padding to minwidth - 1 first.
                        // putrightfill pads afterwards only when left-justified, because otherwise
                        // minwidth has already been counted down to zero.
                        if (! par.leftjust) par.putfc (par.minwidth - 1, ' ');
                        par.putch (fc1);
                        par.putrightfill ();
                        break;
                    }

                    case 's': {
                        StringBuffer sb = new StringBuffer ();
                        int sp = BigEndianMemory.read32 (par.ap);
                        par.ap += 4;
                        int i;
                        // With a precision, at most that many bytes are counted, stopping early at
                        // a zero byte. Without one, the whole NUL-terminated length is taken, or 5
                        // for a null pointer, the length of "(nil)".
                        if (par.precision >= 0) {
                            for (i = 0; i < par.precision; i ++) {
                                if (BigEndianMemory.read8 (sp + i) == 0) break;
                            }
                        } else {
                            if (sp != 0) {
                                for (i = 0; BigEndianMemory.read8 (sp + i) != 0; i ++) { }
                            } else {
                                i = 5;  // "(nil)"
                            }
                        }
                        // precision now holds the number of characters to print, the smaller of
                        // the given precision and the length found. For "%-8.3s" with "hello",
                        // this prints "hel" with no left fill, then five blanks from putrightfill.
                        if ((par.precision < 0) || (par.precision > i)) par.precision = i;
                        if (! par.leftjust) par.putfc (par.minwidth - par.precision, ' ');
                        if (sp != 0) {
                            for (i = 0; i < par.precision; i ++) sb.append ((char) BigEndianMemory.read8 (sp + i));
                        } else {
                            sb.append ("(nil)");
                        }
                        par.putst (par.precision, sb.toString ());
                        par.putrightfill ();
                        break;
                    }

                    case 'p': {
                        par.getunsignednum ();
                        // Pointers never carry a sign, and altform is forced so every pointer
                        // prints with a 0x prefix, e.g. 0x1000.
                        par.negative = false;
                        par.nci = par.ncb.length;
                        do {
                            par.ncb[--par.nci] = "0123456789abcdef".charAt (par.unsignednum & 15);
                            par.unsignednum = (par.unsignednum >> 4) & 0x0FFFFFFF;
                        } while (par.unsignednum != 0);
                        par.altform = true;
                        par.putint ("0x");
                        break;
                    }

                    case 'n': {
                        // Stores the count of characters emitted so far by this call into the word
                        // whose address is the next argument; nothing is printed.
                        int outaddr = BigEndianMemory.read32 (par.ap);
                        par.ap += 4;
                        BigEndianMemory.write32 (outaddr, par.numout);
                        break;
                    }

                    /*
                     * unrecognized format
                     */
                    default: {
                        // Any other letter, including '%', is printed as itself, so "%%" yields
                        // one '%'.
                        par.putch (fc);
                        break;
                    }
                }
            }
        }
        // Flushes whatever remains in the buffer after the format string's terminating zero.
        if (par.oi > 0) {
            printarea.append (new String (par.ob, 0, par.oi));
        }
    }

    /**
     * Holds the state of one doprintf call: the format and argument pointers, the flags and field
     * sizes of the current conversion, a digit scratch buffer and an output buffer. Each put
     * method adds what it emits to numout and subtracts it from minwidth, which lets the padding
     * helpers work out how much fill remains.
     */
    private class Par {
        boolean altform;
        boolean leftjust;
        boolean negative;
        boolean plussign;
        boolean posblank;
        boolean zeropad;
        /**
         * Digit scratch space, filled from the end; 32 chars holds the longest 32-bit value, which
         * is 11 octal digits.
         */
        char[] ncb;
        /**
         * Output buffer; each put method appends it to printarea and restarts at index 0 when it
         * is full.
         */
        char[] ob;
        /**
         * Address of the next argument word; each consumed argument, including a '*' width,
         * advances it by 4.
         */
        int ap;
        int fp;
        /**
         * Requested field width, counted down by every emitted character; after the field it holds
         * the fill still owed, and zero or less means none.
         */
        int minwidth;
        /**
         * Index in ncb of the first digit of the current number.
         */
        int nci;
        /**
         * Characters emitted since doprintf began, whether flushed or still buffered; reported by
         * %n.
         */
        int numout;
        int oi;
        int precision;
        int signednum;
        int unsignednum;

        public Par () {
            oi = 0;
            ob = new char[256];
            ncb = new char[32];
        }

        /**
         * A '*' consumes the next argument word as the value; otherwise decimal digits are
         * accumulated and fp is left on the first non-digit. With no digits the result is 0, and a
         * negative width from '*' leaves no padding.
         */
        public int getfmtint ()
        {
            int fc, val;

            if (BigEndianMemory.read8 (fp) == '*') {
                fp ++;
                val = BigEndianMemory.read32 (ap);
                ap += 4;
            } else {
                val = 0;
                while ((fc = (char) BigEndianMemory.read8 (fp)) >= '0' && fc <= '9') {
                    val = val * 10 + fc - '0';
                    fp ++;
                }
            }
            return val;
        }

        /**
         * Splits the next argument into the negative flag and its magnitude in unsignednum, which
         * callers then treat as unsigned.
         */
        public void getsignednum ()
            {
            signednum = BigEndianMemory.read32 (ap);
            ap += 4;
            negative = signednum < 0;
            unsignednum = signednum;
            if (signednum < 0) unsignednum = - signednum;
            }

        /**
         * Takes the next argument as raw bits; clearing negative keeps putsign from printing a
         * minus.
         */
        public void getunsignednum ()
            {
            unsignednum = BigEndianMemory.read32 (ap);
            ap += 4;
            negative = false;
            }

        /**
         * Appends one character, flushing a full buffer first, and counts it against the width.
         */
        public void putch (char c)
        {
            if (oi == ob.length) {
                printarea.append (new String (ob));
                oi = 0;
            }
            ob[oi++] = c;
            numout ++;
            minwidth --;
        }

        /**
         * Emits s copies of c. A zero or negative count, as when the content already fills the
         * width, emits nothing; because callers pass minwidth - n, this is where field widths take
         * effect.
         */
        public void putfc (int s, char c)
        {
            if (s > 0) {
                numout += s;
                minwidth -= s;
                while (-- s >= 0) {
                    if (oi == ob.length) {
                        printarea.append (new String (ob));
                        oi = 0;
                    }
                    ob[oi++] = c;
                }
            }
            return;
        }

        /**
         * Lays out one number in this order: blank fill, sign, alt prefix, zero fill to the width,
         * precision zeros, digits, then right fill. For "%+6d" with 42, 2 digits plus 1 sign give
         * 3 blanks, then "+42". For "%08x" with 0x1234, the blank fill is skipped and putleftzero
         * adds 4 zeros, giving "00001234".
         */
        public void putint (String alt)
        {
            int numdigs = ncb.length - nci;
            int signneeded = 0;
            if ((negative) || (plussign) || (posblank)) signneeded = 1;
            int altneeded = 0;
            if (altform) altneeded = alt.length ();
            int numzeroes = 0;
            if (numdigs < precision) numzeroes = precision - numdigs;
            putleftfill (signneeded + altneeded + numzeroes + numdigs);
            putsign ();
            putst (altneeded, alt);
            putleftzero (numzeroes + numdigs);
            putfc (numzeroes, '0');
            putst (numdigs, new String (ncb, nci, numdigs));
            putrightfill ();
        }

        /*
         * blank fill on the left when neither left-justified nor zero-padded
         */
        public void putleftfill (int n)
        {
            if ((! leftjust) && (! zeropad)) {
                putfc (minwidth - n, ' ');
            }
        }

        /**
         * Zero fill goes between the sign or prefix and the digits. n counts only the digits and
         * precision zeros, because the sign and prefix were already subtracted from minwidth when
         * they were emitted.
         */
        public void putleftzero (int n)
        {
            if ((! leftjust) && (zeropad)) {
                putfc (minwidth - n, '0');
            }
        }

        /*
         * called when done putting text
         * no effect if not left-justified
         * otherwise fill with blanks out to minwidth
         */
        public void putrightfill ()
        {
            putfc (minwidth, ' ');
        }

        /*
         * sign of a number
         */
        public void putsign ()
        {
            if (negative) {
                putch ('-');
            } else if (plussign) {
                putch ('+');
            } else if (posblank) {
                putch (' ');
            }
        }

        /**
         * Emits the first s characters of b; s must not exceed b's length.
         */
        public void putst (int s, String b)
        {
            if (s > 0) {
                numout += s;
                minwidth -= s;
                for (int i = 0; i < s; i ++) {
                    if (oi == ob.length) {
                        printarea.append (new String (ob));
                        oi = 0;
                    }
                    ob[oi++] = b.charAt (i);
                }
            }
            return;
        }
    }
}
