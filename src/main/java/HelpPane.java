import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * The pane that comes up in the Help window,
 * with an index on the left, and actual help text on the right.
**/

public class HelpPane extends JPanel {
  /**
   * Opened by plain file name, so it is looked up in the working directory. Each used line reads
   * "keyword<whitespace>filenumber#linetag"; leading spaces on the keyword mark an indented entry.
   */
  private static final String helpindexfilename = "helpindex.txt";
  private JScrollPane helppagescrollpane;
  private JTextArea helppagetextarea;


  public HelpPane ()
  { super();
    setLayout(new BorderLayout());
    // The index panel is built before the text area exists; this works because it only reaches
    // helppagetextarea when an entry is clicked.
    add(new IndexPanel(this), BorderLayout.WEST);
    helppagetextarea = new JTextArea(30, 50);
    helppagescrollpane = new JScrollPane(helppagetextarea);
    add(helppagescrollpane, BorderLayout.CENTER);
  }


  public static void main (String[] argv)
  { HelpPane hp = new HelpPane();
    JFrame hf = new JFrame("Help");
    // Closing this window ends the whole JVM.
    hf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    hf.setContentPane(hp);
    hf.pack();
    hf.setVisible(true);
  }


  /**
   * Scroll pane for the index keyword list, scrolling vertically only.
  **/

  private static class VerticalScrollPane extends JScrollPane {
    private final HelpPane helpPane;
    private JScrollBar vscrollbar;


    /**
     * ntotal is the number of index rows. The bar's range starts as 0..ntotal-1, but the viewport
     * sets it to pixels once it lays out the rows, so setvalue takes a row and finds its pixels.
     */
    public VerticalScrollPane (HelpPane helpPane, JComponent view, int ntotal)
    { super(view, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      this.helpPane = helpPane;
      vscrollbar = getVerticalScrollBar();
      vscrollbar.setMaximum(ntotal-1);
      vscrollbar.setMinimum(0);
    }


    public void setvalue (int value)
    { vscrollbar.setValue(((JComponent)getViewport().getView()).getComponent(value).getY());
    }
  }


  private static class SearchKeywordTextField extends JTextField implements CaretListener {
    private String lastvalue;
    private final HelpPane helpPane;


    private SearchKeywordTextField (HelpPane helpPane)
    { this.helpPane = helpPane;
      lastvalue = "";
    }


    // this gets called after any character is added/removed by either typing or by cut/paste!
    public void caretUpdate (CaretEvent ce)
    { String newvalue;
      if ((newvalue = getText().toLowerCase()).equals(lastvalue)) return;
      lastvalue = newvalue;
    }
  }


  /**
   * The index panel that goes in the left portion of the help file.
  **/

  private static class IndexPanel extends JPanel implements CaretListener {
    private final HelpPane helpPane;  // reference to HelpPane to allow access to helppagetextarea

    private HashMap currentfilehashmap;
    private String currentfilenumber;
    private int highlightedkeyword;
    private Ikwn[] indexkeywordnumberarray;
    private VerticalScrollPane indexkeywordscrollpane;
    private Ikws[] indexkeywordstringarray;
    private JPanel indexkeywordtextarea;
    private JTextField indexkeywordtextfield;
    private String lastvalue;


    public IndexPanel (HelpPane helpPane)
    { this.helpPane = helpPane;

      String s, keywordbare;
      int i, j, kwi, width;

      highlightedkeyword = -1;
      width = 0;
      lastvalue = "";
      ArrayList ikwna = new ArrayList();
      TreeSet ikwsa = new TreeSet();
      Font textfieldfont = new JTextField(10).getFont();
      try {
        BufferedReader keywordfile =
          new BufferedReader (
            new InputStreamReader (
              new FileInputStream (helpindexfilename)));

        indexkeywordtextarea = new JPanel(new GridLayout(0, 1));
        indexkeywordtextarea.setBackground(Color.WHITE);
        // kwi counts only accepted lines, so it equals the entry's row in the display panel and
        // its slot in indexkeywordnumberarray.
        for (kwi = 0; (s = keywordfile.readLine()) != null;) {

          // find last whitespace, which precedes the file/line reference
          for (i = s.length(); -- i >= 0;) if (s.charAt(i) <= ' ') break;
          // Lines with no whitespace, or whose only whitespace is the first character, leave i at
          // -1 or 0 and are skipped; so is a reference whose '#' is missing or comes first.
          if (i > 0) {

            // strip whitespace between keyword and reference
            j = i;
            while (-- j > 0) if (s.charAt(j - 1) > ' ') break;
            // Example: "  foo   3#ab" gives i = 7, j = 5, keyword "  foo" with its indent kept,
            // file "3", tag "ab". Width counts up to i, so trailing padding is included.
            keywordbare = s.substring(0, j);

            // find '#' separating file number from line number
            j = s.substring(i + 1).indexOf('#');
            // make sure there is a file number
            if (j > 0) {

              // save width of longest keyword
              if (width < i) width = i;

              // create new keyword/filenumber/linenumber triplet entry
              Ikwn ikwn =
                new Ikwn(this, kwi, textfieldfont, keywordbare, s.substring(i + 1, i + 1 + j), s.substring(i + 1 + j + 1));

              // add it to component display list
              indexkeywordtextarea.add(ikwn);

              // add same component to scrollable list
              ikwna.add(ikwn);

              // temporarily add keyword without any leading spaces to sorted array
              if (s.charAt(0) > ' ') ikwsa.add(new Ikws(keywordbare.toLowerCase(), kwi));

              // next one down in index
              kwi ++;
            }
          }
        }
        keywordfile.close();
      } catch (IOException ioe) {
        // On a read error the constructor returns here, so the panel gets no layout, search field
        // or list, and the arrays stay null.
        JOptionPane.showMessageDialog(this,
          "Error reading " + helpindexfilename + ": " + ioe.getMessage());
        return;
      }

      // Row order is kept: slot i holds the label created with kwi = i.
      i = ikwna.size();
      indexkeywordnumberarray = new Ikwn[i];
      while (-- i >= 0) indexkeywordnumberarray[i] = (Ikwn)ikwna.get(i);

      // create the scrollable sorted array of keyword strings and index numbers
      indexkeywordstringarray = new Ikws[ikwsa.size()];
      Iterator it = ikwsa.iterator();
      // The TreeSet iterates in ascending order, so this array is sorted for the scan in
      // caretUpdate. Only unindented keywords were added, and one equal, ignoring case, to an
      // earlier keyword was dropped by the set, keeping the first row.
      for (i = 0; it.hasNext();) indexkeywordstringarray[i++] = (Ikws)it.next();

      setLayout(new BorderLayout());

      JPanel upperpanel = new JPanel(new GridLayout(0, 1));
      upperpanel.add(new JLabel("Enter keyword:"));
      // width is the offset of the last whitespace on the longest line, so the field fits the
      // widest keyword plus its padding.
      indexkeywordtextfield = new JTextField(width);
      indexkeywordtextfield.addCaretListener(this);
      upperpanel.add(indexkeywordtextfield);
      upperpanel.add(new JLabel("Click on desired entry:"));
      add(upperpanel, BorderLayout.NORTH);

      indexkeywordscrollpane =
        new VerticalScrollPane(helpPane, indexkeywordtextarea, indexkeywordnumberarray.length);
      add(indexkeywordscrollpane, BorderLayout.CENTER);
    }


    // this gets called after any character is added/removed by either typing or by cut/paste!
    public void caretUpdate (CaretEvent ce)
    { int j;
      String newvalue;

      // Caret moves that leave the text unchanged return here. Matching ignores case and
      // surrounding spaces.
      if ((newvalue = indexkeywordtextfield.getText().toLowerCase().trim()).equals(lastvalue)) return;
      lastvalue = newvalue;

      // find first entry that is >= our string
      for (j = 0; j < indexkeywordstringarray.length; j ++) {
        // Linear scan for the first sorted keyword not less than the typed text: "re" selects the
        // first keyword from "re" onward, an emptied field selects the first keyword, and text
        // sorting after every keyword selects nothing.
        if (indexkeywordstringarray[j].keyword.compareTo(lastvalue) >= 0) break;
      }

      if (j < indexkeywordstringarray.length) selectline(indexkeywordstringarray[j].index);
    }


    /**
     * Display desired help file, scrolled to the line with the given tag.
    **/

    private void displayfile (String filenumber, String linenumber)
    { BufferedReader helpfile;
      Integer lineindex;
      int idx, len;
      String filename, line;

      // The file is read again only when a different file number is asked for; otherwise the
      // cached text and tag map are reused.
      if ((currentfilenumber == null) || !currentfilenumber.equals(filenumber)) {

        // Example: file number "3" opens "helppage_3.txt" in the working directory.
        filename = HelpPane.helptextfilenameprefix + filenumber + HelpPane.helptextfilenamesuffix;
        try {
          helpfile = new BufferedReader (new InputStreamReader (new FileInputStream (filename)));
          currentfilehashmap = new HashMap();
          helpPane.helppagetextarea.setText("");
          for (idx = 0; (line = helpfile.readLine()) != null; idx ++) {
            // A line starting with '#' holds only tags and shows as a blank line. Each tag runs
            // from a '#' to the next '#' or line end, so "#a#b" maps both "a" and "b" to this line
            // index; a repeated tag keeps its last line.
            while ((line.length() > 0) && (line.charAt(0) == '#')) {
              len = line.substring(1).indexOf('#');
              if (len < 0) len = line.length() - 1;
              // A len of 0 comes from "##" and adds no tag; the loop still advances one character.
              if (len > 0) currentfilehashmap.put(line.substring(1, len + 1), new Integer(idx));
              line = line.substring(len + 1);
            }
            helpPane.helppagetextarea.append(line);
            helpPane.helppagetextarea.append("\n");
          }
          helpfile.close();
          currentfilenumber = filenumber;
        } catch (IOException ioe) {
          // Clearing the cache makes the next call retry the read.
          currentfilenumber = null;
          currentfilehashmap = null;
          helpPane.helppagetextarea.setText("");
          JOptionPane.showMessageDialog(this, "Error reading " + filename + ": " + ioe.getMessage());
          return;
        }
      }

      // scan hash table for desired entry line number
      if ((lineindex = (Integer)currentfilehashmap.get(linenumber)) != null) {
        // An unknown tag leaves the scroll position as it was. The caret goes to the tagged line,
        // so its own scrolling leaves that line in view, and the bar, which counts pixels, puts the
        // line at the top once the pane is laid out for the new text.
        JTextArea ta = helpPane.helppagetextarea;
        ta.setCaretPosition(ta.getDocument().getDefaultRootElement().getElement(lineindex.intValue()).getStartOffset());
        helpPane.helppagescrollpane.validate();
        helpPane.helppagescrollpane.getVerticalScrollBar().setValue(lineindex.intValue() * ta.getFontMetrics(ta.getFont()).getHeight());
      }
    }


    /**
     * Change selected line in scrollable index
    **/

    private void selectline (int i)
    { indexkeywordscrollpane.setvalue(i);
      // -1 means no row is highlighted yet; at most one row is red at a time.
      if (highlightedkeyword >= 0) indexkeywordnumberarray[highlightedkeyword].selected(false);
      highlightedkeyword = i;
      indexkeywordnumberarray[highlightedkeyword].selected(true);
    }


    /**
     * Definition for a temporary sorted index keyword array.
     * compareTo should be same conventions as for string.compareTo.
     */
    public class Ikws implements Comparable {
      public int index;
      public String keyword;                  // this one should be lower case for sorting


      public Ikws (String kw, int ix)
      { keyword = kw;
        index = ix;
      }


      /**
       * Compares keywords only, so the TreeSet treats two entries with the same lowercase keyword
       * as duplicates whatever their rows.
       */
      public int compareTo (Object o)
      { return keyword.compareTo(((Ikws)o).keyword);
      }
    }


    /**
     * Contents of scrollable index keywords array.
    **/

    private static class Ikwn extends JLabel implements MouseListener {
      private final IndexPanel indexPanel;

      public String filenumber;               // help file number
      public int index;                       // position in index
      public String linenumber;               // help file line tag


      public Ikwn (IndexPanel indexPanel, int i, Font f, String kw, String fn, String ln)
      { super(kw);
        this.indexPanel = indexPanel;
        index = i;
        filenumber = fn;
        linenumber = ln;
        setFont(f);
        setForeground(Color.BLACK);
        setBackground(Color.WHITE);
        addMouseListener(this);
      }


      /**
       * Only a left-button click acts; the label text, indent included, is copied to the search
       * field before the page is shown.
       */
      public void mouseClicked (MouseEvent me)
      { if (me.getButton() == MouseEvent.BUTTON1) {
          indexPanel.indexkeywordtextfield.setText(getText());
          indexPanel.displayfile(filenumber, linenumber);
        }
      }


      public void mouseEntered (MouseEvent me)
      { }


      public void mouseExited (MouseEvent me)
      { }


      public void mousePressed (MouseEvent me)
      { }


      public void mouseReleased (MouseEvent me)
      { }


      public void selected (boolean s)
      { setForeground(s ? Color.RED : Color.BLACK);
      }
    }
  }


  // help page file is helppage_<filenumber>.txt
  private static final String helptextfilenameprefix = "helppage_";
  private static final String helptextfilenamesuffix = ".txt";
}
