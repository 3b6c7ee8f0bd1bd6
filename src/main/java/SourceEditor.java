/*
 * Provides an internal-frame editor for assembly source text, with a gutter beside the text that
 * shows line numbers, one assembler output label per line, and per-line breakpoint checkboxes.
 * Files come in through openfile and go out through writesourcefile, and both go through
 * maybesavechanges and the changesmade flag, which also enables the save button. resetasminfo must
 * build the per-line arrays before objcode, errormsg or updatecpulocation index them by line
 * number minus one. The first keystroke after a load or save empties the gutter panels. The two
 * remembered chooser directories are static, so every editor instance shares them.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SourceEditor extends JInternalFrame {
    /**
     * Gutter and text widths are counted in character columns and are multiplied by
     * sourcetextwidth to get pixels.
     */
    private final int assemblerlabelwidth = 20;
    private final int defaulttextareawidth = 60;
    private final int defaulttextarealines = 20;

    /**
     * Its length sets both the line-number column width and the left padding used to right-align
     * each number.
     */
    private final String linenumberspaces = "    ";

    private JInternalFrame sourceframe;
    private Container sourcepanel;
    /**
     * Built by resetasminfo with one entry per text line and null until then; entry i belongs to
     * line i + 1.
     */
    private JLabel[] assemblerlabelarray;           // to display current assembler status for each line
    private JPanel assemblerlabelpanel;
    /**
     * Each button's address stays 0 until objcode assigns the first address assembled for its
     * line.
     */
    private BptButton[] bptbuttonarray;             // checked if bpt set at line, unchecked if no bpt
    private JPanel bptbuttonpanel;
    private JTextArea sourcetextarea;
    private File sourcefile;                            // used when save btn pressed with "filename" title
    private boolean changesmade;                        // cleared on open/write, set when text modified
    private int sourcetextheight, sourcetextwidth;      // updated in constructor based on default text "m"
    private JPanel linenumberpanel;
    private JButton openbutton, savebutton, compilebutton;
    private int linecount;
    /**
     * Static, so the last save directory carries over between editor windows.
     */
    private static File lastmanualsavedirectory;    // directory used when save button used explicitly
    private static File lastmanualopendirectory;    // directory used when open button used explicitly
    /**
     * Both being 0 means that no address has been recorded yet since the last resetasminfo.
     */
    private int loaddress, hiaddress;          // next 2 updated automatically whenever objcode() called

    // constructor
    public SourceEditor () {
        // JInternalFrame arguments: title, resizable, closable, maximizable, iconifiable.
        super ( "Source Editor", true, true, true, true );
        sourceframe = this;
        sourcepanel = sourceframe.getContentPane();
        bptbuttonpanel = new JPanel ();
        assemblerlabelpanel = new JPanel ();
        linenumberpanel = new JPanel ();
        sourcetextarea = new JTextArea ();
        sourcetextarea.setFont ( SparcSim.monofont );
        sourcetextarea.addKeyListener ( new SourceTextListener ( this ) );
        // The height of one text line in the monospaced font is the row pitch used to place every
        // gutter row, so gutter rows line up with text lines.
        sourcetextheight = sourceframe.getFontMetrics( SparcSim.monofont ).getHeight();
        sourcetextwidth = sourceframe.getFontMetrics( SparcSim.monofont ).charWidth('m');

        //  get line numbers, bpt buttons & assembly label all going the same way in a single panel

        JPanel fiddlybitspanel = new JPanel();
        // X_AXIS lays the three gutter columns left to right in this order: line numbers,
        // assembler labels, breakpoint boxes.
        fiddlybitspanel.setLayout ( new BoxLayout( fiddlybitspanel, BoxLayout.X_AXIS) );
        fiddlybitspanel.add ( linenumberpanel );
        fiddlybitspanel.add ( assemblerlabelpanel );
        fiddlybitspanel.add ( bptbuttonpanel );

        JPanel scrollablepanel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        scrollablepanel.setLayout ( gbl );
        gbc.weighty = 1;                       // allow vertical resizing
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.NONE;
        // RELATIVE makes the gutter the next-to-last cell in its row, and weightx 0 keeps it at
        // its preferred width while the text area takes the rest of the width.
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.weightx = 0;  
        gbl.setConstraints( fiddlybitspanel, gbc );
        scrollablepanel.add ( fiddlybitspanel );

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;      
        gbl.setConstraints( sourcetextarea, gbc );
        scrollablepanel.add ( sourcetextarea );
        // Gutter and text sit in one scrolled panel, so they scroll together and each gutter row
        // stays beside its text line.
        JScrollPane scrolledpanel = new JScrollPane ( scrollablepanel );            // get scroll bar(s)

        // get bottom row of buttons  
          
        openbutton = new JButton ( "Open" );
        openbutton.addActionListener ( new OpenButtonListener() ); 
        savebutton = new JButton ( "Save (As)" );
        savebutton.addActionListener ( new SaveButtonListener() );
        compilebutton = new JButton ( "Assemble" );
        compilebutton.addActionListener ( new CompileButtonListener() );

        JPanel buttonpanel = new JPanel();
        buttonpanel.setLayout ( new FlowLayout() );
        buttonpanel.add ( openbutton );
        buttonpanel.add ( savebutton );
        buttonpanel.add ( compilebutton );

        //  get scrolledpanel and buttonpanel together in invisible container within internal frame

        GridBagLayout gbl1 = new GridBagLayout();
        GridBagConstraints gbc1 = new GridBagConstraints();
        sourcepanel.setLayout ( gbl1 );
        gbc1.weightx = 1;      
        gbc1.gridwidth = GridBagConstraints.REMAINDER;
        gbc1.fill = GridBagConstraints.BOTH;
        gbc1.gridheight = GridBagConstraints.RELATIVE;
        gbc1.weighty = 1;                // allow vertical resizing
        gbl1.setConstraints( scrolledpanel, gbc1 );
        sourcepanel.add ( scrolledpanel );     

        // The button row keeps its natural height, and all extra vertical space goes to the scroll
        // pane, which has weighty 1.
        gbc1.fill = GridBagConstraints.NONE;            // not allow vertical resizing
        gbc1.gridheight = GridBagConstraints.REMAINDER;
        gbc1.weighty = 0;
        gbl1.setConstraints( buttonpanel, gbc1 );
        sourcepanel.add ( buttonpanel );

        // Width is 4 + 1 + 20 + 60 = 85 character columns plus one line height for the checkbox;
        // with an 8-pixel 'm' and 16-pixel lines that gives 8 * 85 + 16 = 696 by 16 * 20 + 50 =
        // 370.
        sourceframe.setSize(
                sourcetextwidth * (linenumberspaces.length() + 1 + assemblerlabelwidth + defaulttextareawidth) +
                    sourcetextheight,   // bpt checkbox is roughly square
                sourcetextheight * defaulttextarealines + 30 + 20 );// 30 for internal frame banner, 20 for buttons
        sourceframe.addInternalFrameListener ( new SourceEditorListener ( this ) );
        // The close button therefore only raises internalFrameClosing, which decides whether to
        // dispose after the save prompt.
        sourceframe.setDefaultCloseOperation ( DO_NOTHING_ON_CLOSE );   // SourceEditorListener disposes
        sourceframe.setVisible ( true );
        changesmade = false;
        // A new editor has nothing to save until the first keystroke enables this button.
        savebutton.setEnabled ( false );
        sourcefile = null;
    }   // end constructor

    /**
     * linenumber is 1-based and must lie within the arrays from the last resetasminfo. Only the
     * first error on a line is shown, because a red label is skipped here. Red also keeps
     * updatecpulocation from recolouring the line. The test compares against the Color.RED
     * constant by reference, which matches because that same constant is set below.
     */
    public void errormsg ( int linenumber, String errorstring ) {
        // only log this error if it isn't already flagged
            if (assemblerlabelarray[linenumber - 1].getForeground() != Color.RED) {
                assemblerlabelarray[linenumber - 1].setText ( errorstring );
                assemblerlabelarray[linenumber - 1].setForeground ( Color.RED);
                sourceframe.setVisible ( true );                         // ensure window not minimized
                sourceframe.moveToFront();
            }
    }   // end errormsg

    /**
     * Returns an empty string until a file has been opened or saved.
     */
    public String getsourcename() {
        if ( sourcefile == null )
            return "";

        return sourcefile.getAbsolutePath();
    }    // end getsourcename

    public String gettextstring() {
        return sourcetextarea.getText ();
    }

    /**
     * Returns false for Cancel, for closing the dialog without choosing, and for Yes when the text
     * was not saved, so callers can abort.
     */
    public boolean maybesavechanges( int yes_no_cancel ) {
        if ( !changesmade ) return true;        // no changes to save
         // offer user the option of saving the changes made so far
        String prompt = "Do you wish to save this new source file?";    
        if ( sourcefile != null ) prompt =
            "Do you wish to save changes to " + sourcefile.getAbsolutePath() + "?";   
        int rc = JOptionPane.showConfirmDialog( sourceframe, prompt,
            "Closing source editor", yes_no_cancel );
        switch ( rc ) {
        case JOptionPane.YES_OPTION:
            writesourcefile();
            // writesourcefile clears changesmade only after a successful write, so this value
            // tells whether the save took place.
            return !changesmade;                // false if the save was cancelled or failed
        case JOptionPane.NO_OPTION:
            return true;
        case JOptionPane.CANCEL_OPTION:
        case JOptionPane.CLOSED_OPTION:
            return false;
        default:
            throw new IllegalArgumentException();
        }
    }    // end maybesavechanges

    /**
     * The label keeps the first word assembled for its line, shown as the address and then the
     * data as size * 2 hex digits; for example, a 4-byte word prints as 8 digits. Later words for
     * the same line leave the label unchanged.
     */
    public void objcode( int linenumber, int address, int size, int data ) {
        if ( assemblerlabelarray[linenumber - 1].getText().equals ( "" ) ) {
            assemblerlabelarray[linenumber - 1].setText(
                HexTextField.hexstring ( address ) + " " +
                HexTextField.hexstring ( data, size * 2) );
        }

        // Only the first address of a line is recorded. It widens the lo/hi range: with 0x1000
        // recorded first, a line at 0x0FF0 sets loaddress to 0x0FF0 and hiaddress stays 0x1000.
        if ( bptbuttonarray[linenumber - 1].address == 0 ) {
            if ( ( loaddress | hiaddress ) == 0 ) {
                hiaddress = address;
                loaddress = address;
            } else if ( address < loaddress ) {
                loaddress = address;
            } else if ( address > hiaddress ) {
                hiaddress = address;
            }

            bptbuttonarray[linenumber - 1].address = address;
            // The checkbox appears only once its line has an address.
            bptbuttonarray[linenumber - 1].setVisible ( true );
        }
    }

    public boolean openfile ( String filename ) {
        FileInputStream fileinputstream = null;
        // A Cancel or an unsaved Yes at the prompt stops the open before the current text is
        // touched.
        if ( !maybesavechanges( JOptionPane.YES_NO_CANCEL_OPTION ) ) return false;
        File oldsourcefile = sourcefile;            // kept with the old text if the open fails
        sourcefile = new File ( filename );
        try {
            fileinputstream = new FileInputStream ( sourcefile );
        } catch ( IOException ioe ) {
            JOptionPane.showMessageDialog ( null,
                "Error opening " + sourcefile.getAbsolutePath() + ": " + ioe.getMessage() );
            // On a failed open, the previous file name is put back, since the text has not been
            // changed.
            sourcefile = oldsourcefile;
            return false;
        }

        // This reader decodes bytes with the platform default charset.
        InputStreamReader inputstreamreader = new InputStreamReader ( fileinputstream );
        try {
        // The file is read in 4096-character chunks and appended until read returns -1 at end of
        // file.
        char[] buf = new char[4096];
            sourcetextarea.setText ( "" );
            int read;
            while ( ( read = inputstreamreader.read( buf, 0, buf.length ) ) > 0 )
                sourcetextarea.append ( new String ( buf, 0, read ) );
            inputstreamreader.close();
        } catch ( IOException ioe ) {
            JOptionPane.showMessageDialog ( null,
                "Error reading " + sourcefile.getAbsolutePath() + ": " + ioe.getMessage() );
            try { inputstreamreader.close(); } catch ( IOException ioe2 ) { }
            return false;
        }
            
        // The frame title and sourcefile are both set to the absolute path, so later saves and
        // prompts show the full path.
        String absolutepath = sourcefile.getAbsolutePath();
        sourceframe.setTitle( absolutepath );
        sourcefile = new File ( absolutepath );
        // The loaded text counts as unchanged until the next keystroke.
        changesmade = false;
        savebutton.setEnabled ( false );
        return true;
    }

    /**
     * Rebuilds every gutter column for the current text, one row per line of the text area. Each
     * row is pinned by SpringLayout at y = i * sourcetextheight from the top of its panel, so row
     * i sits beside text line i + 1.
     */
    public void resetasminfo() {                     // after text file changed
        linecount = sourcetextarea.getLineCount ();
        bptbuttonpanel.removeAll ();
        assemblerlabelpanel.removeAll();
        linenumberpanel.removeAll();
        if ( linecount <= 0 ) return;
        // The preferred heights of linecount rows make the panels as tall as the text, so the
        // scroll pane scrolls over the whole gutter.
        bptbuttonpanel.setPreferredSize (
            new Dimension ( sourcetextheight, linecount * sourcetextheight ) );
        linenumberpanel.setPreferredSize (
            new Dimension ( sourcetextwidth * ( linenumberspaces.length() + 1 ), linecount * sourcetextheight ) );
        assemblerlabelpanel.setPreferredSize (
            new Dimension ( assemblerlabelwidth * sourcetextwidth, linecount * sourcetextheight ) );

        bptbuttonarray = new BptButton[linecount];
        assemblerlabelarray = new JLabel[linecount];
        // get a spring layout for bpt button panel
        SpringLayout bbsl = new SpringLayout ();
        bptbuttonpanel.setLayout ( bbsl );
        // get a spring layout for assembler label panel
        SpringLayout alsl = new SpringLayout ();
        assemblerlabelpanel.setLayout ( alsl );
        // get a spring layout for line number panel
        SpringLayout lnsl = new SpringLayout ();
        linenumberpanel.setLayout ( lnsl );

        // now add line-oriented stuff to panels

        for (int i = 0; i < linecount; i ++) {
            bptbuttonarray[i] = new BptButton ( this );
            // Each box is hidden until objcode gives its line an address, so lines that produced
            // no code show no breakpoint box.
            bptbuttonarray[i].setVisible ( false );
            bbsl.putConstraint (SpringLayout.WEST , bptbuttonarray[i], 0, SpringLayout.WEST, bptbuttonpanel);
            bbsl.putConstraint (SpringLayout.NORTH , bptbuttonarray[i], i * sourcetextheight, SpringLayout.NORTH, bptbuttonpanel);
            bptbuttonpanel.add ( bptbuttonarray[i] );

            assemblerlabelarray[i] = new JLabel ( "" );
            assemblerlabelarray[i].setFont ( SparcSim.monofont );
            alsl.putConstraint ( SpringLayout.WEST , assemblerlabelarray[i], 0, SpringLayout.WEST, assemblerlabelpanel);
            alsl.putConstraint (SpringLayout.NORTH , assemblerlabelarray[i], i * sourcetextheight, SpringLayout.NORTH, assemblerlabelpanel);
            assemblerlabelpanel.add (assemblerlabelarray[i] );

            String labelstring = Integer.toString ( i + 1 );
            // Right-aligns the number in four columns: line 7 gives three spaces plus "7", line 42
            // gives "  42". A five-digit line number gets no spaces.
            JLabel linenumber = new JLabel (
                linenumberspaces.substring( Math.min( labelstring.length(), linenumberspaces.length() ) ) + labelstring );
            linenumber.setFont ( SparcSim.monofont );
            lnsl.putConstraint ( SpringLayout.WEST , linenumber, 0, SpringLayout.WEST, linenumberpanel);
            lnsl.putConstraint (SpringLayout.NORTH , linenumber, i * sourcetextheight, SpringLayout.NORTH, linenumberpanel);
            linenumberpanel.add ( linenumber );
        }

        // The address range starts empty for the next round of objcode calls.
        hiaddress = 0;
        loaddress = 0;
    } // end resetasminfo

    /**
     * Colours every line's label green when its recorded address equals any entry in addresses,
     * and black otherwise. Lines flagged red are skipped. This does nothing until resetasminfo has
     * built the arrays.
     */
    public void updatecpulocation(int addresses[]) {
        if ( bptbuttonarray == null ) return;
        // Each line is decided on its own, so walking from the last line to the first gives the
        // same result.
        for ( int i = bptbuttonarray.length; --i >= 0; ) {
            Color newfgcolor = Color.BLACK;
            Color oldfgcolor = assemblerlabelarray[i].getForeground();
            if ( oldfgcolor == Color.RED ) continue;    // lines flagged with an error keep their colour
            for ( int j = addresses.length; --j >= 0; ) {
                if ( bptbuttonarray[i].address == addresses[j] ) newfgcolor = Color.GREEN;
            }
            // setForeground is called only when the colour actually changes.
            if ( oldfgcolor != newfgcolor )
                assemblerlabelarray[i].setForeground ( newfgcolor );
        }
    } // end updatecpulocation

    /**
     * The save chooser opens on the current file, or failing that the last save directory. On
     * approval it records that directory, moves any existing file aside, writes the whole text,
     * and clears changesmade. On Cancel, or on any error, nothing is marked saved.
     */
    private void writesourcefile() {
        JFileChooser filechooser = new JFileChooser ();
        if ( sourcefile != null ) {
            filechooser.setSelectedFile ( sourcefile );
        } else if ( lastmanualsavedirectory != null ) {
            filechooser.setSelectedFile ( lastmanualsavedirectory );
        }
        filechooser.setDialogTitle ( "Save source to file" );
        int rc = filechooser.showSaveDialog ( sourceframe );
        if ( rc == JFileChooser.APPROVE_OPTION ) {
            FileOutputStream fileoutputstream = null;
            sourcefile = filechooser.getSelectedFile();
            lastmanualsavedirectory = sourcefile.getParentFile();
            try {
                // Counts up the backup suffix; for example, if prog.s and prog.s.1~ exist, prog.s
                // is renamed to prog.s.2~.
                int version = 0;
                // move an existing file aside to the first free "name.N~" backup; where renaming is
                // refused, the file is written over
                while ( !sourcefile.createNewFile() ) {
                    File newname = new File ( sourcefile.getAbsolutePath() + "." + ++version + "~" );
                    if ( newname.exists() ) continue;
                    sourcefile.renameTo ( newname );
                    break;
                }
                // Opening the stream creates the file or truncates it to empty.
                fileoutputstream = new FileOutputStream ( sourcefile );
            } catch ( IOException ioe ) {
                JOptionPane.showMessageDialog ( null,
                    "Error creating " + sourcefile.getAbsolutePath() + ": " + ioe.getMessage() );
                fileoutputstream = null;
            }

            if ( fileoutputstream != null ) {
                // This writer encodes with the platform default charset, the same one openfile
                // reads with.
                OutputStreamWriter outputstreamwriter =
                    new OutputStreamWriter ( fileoutputstream );
                try {
                    outputstreamwriter.write ( sourcetextarea.getText() );
                    outputstreamwriter.close();        // mandatory because write not immediate
                } catch ( IOException ioe ) {
                    JOptionPane.showMessageDialog ( null,
                        "Error writing " + sourcefile.getAbsolutePath() + ": " + ioe.getMessage() );
                    try { fileoutputstream.close(); } catch ( IOException ioe2 ) { }
                    return;                             // the text stays marked as changed
                }

                // Only a completed write retitles the frame and marks the text as saved.
                sourceframe.setTitle( sourcefile.getAbsolutePath() );
                changesmade = false;
                savebutton.setEnabled ( false );
            }
        }
    } // end writesourcefile() method

    // this class is used for the bpt buttons
    private static class BptButton extends JCheckBox implements ChangeListener {
        private final SourceEditor editor;
        public int address;

        public BptButton( SourceEditor source ) {
            editor = source;
            address = 0;
            addChangeListener ( this );
        }
    
        /**
         * ChangeListener fires on every button-model change, including rollover and press. So the
         * matching set or clear call can repeat for the same ticked state.
         */
        public void stateChanged( ChangeEvent ce ) {
            if ( isSelected() ) {
                SparcSim.setbreakpoint ( address );
            } else {
                SparcSim.clearbreakpoint( address );
            }
        }
    } // end BptButton class

    private static class SourceEditorListener extends InternalFrameAdapter {
        private final SourceEditor editor;  
 
        private SourceEditorListener ( SourceEditor source ) {
            editor = source;
        }
    
        public void internalFrameClosing ( InternalFrameEvent e ) {
            // Offers only Yes and No; the frame stays open when the text was not saved after Yes,
            // or when the dialog was closed without an answer.
            if ( editor.maybesavechanges( JOptionPane.YES_NO_OPTION ) ) editor.dispose();    // yes/no only
        } // end internalFrameClosing ( e )
    } // end SourceEditorListener class

    /**
     * Watches typing in the source text to track unsaved changes.
     */
    private static class SourceTextListener extends KeyAdapter {
        private final SourceEditor editor;  
 
        private SourceTextListener ( SourceEditor source ) {
            editor = source;
        }
    
        /**
         * Only the first typed key after a load or save acts. It empties the gutter panels,
         * because assembler output no longer matches the text, then marks the text changed and
         * enables Save. The per-line arrays are kept until resetasminfo rebuilds them.
         */
        public void keyTyped ( KeyEvent e ) {
            if ( !editor.changesmade ) {            // after first keystroke since a save...
                editor.bptbuttonpanel.removeAll ();
                editor.assemblerlabelpanel.removeAll();
                editor.linenumberpanel.removeAll();
                editor.changesmade = true;
                editor.savebutton.setEnabled (true );
            }
        } // end keyTyped ( e )
    } // end SourceTextListener class

    /**
     * The open chooser opens on the current file, or failing that the last open directory.
     */
    private class OpenButtonListener implements ActionListener {
        public void actionPerformed ( ActionEvent e ) {
            JFileChooser filechooser = new JFileChooser ();
            if ( sourcefile != null ) {
                filechooser.setSelectedFile ( sourcefile );
            } else if ( lastmanualopendirectory != null ) {
                filechooser.setSelectedFile ( lastmanualopendirectory );
            }
            filechooser.setDialogTitle ( "Open source file" );
            int rc = filechooser.showOpenDialog ( sourceframe );
            if ( rc == JFileChooser.APPROVE_OPTION ) {
                // The directory is remembered as soon as a file is chosen, even if openfile then
                // stops at the save prompt or fails.
                lastmanualopendirectory = filechooser.getSelectedFile().getParentFile();
                openfile( filechooser.getSelectedFile().getAbsolutePath() );
            }
        }
    } // end OpenButtonListener class

    /**
     * Save always shows the chooser, so it works as both Save and Save As.
     */
    private class SaveButtonListener implements ActionListener {
        public void actionPerformed ( ActionEvent e ) {
            writesourcefile();
        }
    }

    private class CompileButtonListener implements ActionListener {
        public void actionPerformed ( ActionEvent e ) {
            // Assembly is delegated to SparcSim.compileall; this button does nothing else.
            SparcSim.compileall();
        }
    }

} // end SourceEditor class

/* EOF */
