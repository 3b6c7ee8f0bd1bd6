import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * This is a text field that accepts only 0-F hex digits 
 * and keeps the string at a constant length.
 * Upper or lower case is fine and it is converted to upper case.
 * Be sure and use getBinary to get the value, don't use getText.
**/

public class HexTextField extends JTextField implements FocusListener {
  private int binaryvalue;
  private int ndigits;
  private String oldstring;


  /**
   * One column more than the digit count; the field starts as nd zeros, right aligned.
   */
  public HexTextField (int nd)
  { super(nd + 1);
    ndigits = nd;
    super.setFont(SparcSim.monofont);
    super.setHorizontalAlignment(JTextField.TRAILING);
    setString(hexstring(0, nd));

    super.addKeyListener(new HexKeyListener());
    super.addFocusListener(this);
  }


  public void focusGained (FocusEvent fe)
  { }


  /**
   * Called when focus lost from field.
   * This is for keeping track of the current value in binaryvalue.
   * Also maintains oldstring field for keyhit method.
  **/

  public void focusLost (FocusEvent fe)
  { String canonstring, strfield;
    char c;
    int i, value;

    // On an invalid character or empty text, binaryvalue keeps its old value and the field is
    // rewritten from it.
    strfield = getText();
    for (i = value = 0; i < strfield.length(); i ++) {
      c = strfield.charAt(i);
      if (c >= '0' && c <= '9') value = value * 16 + c - '0';
      else if (c >= 'A' && c <= 'F') value = value * 16 + c - 'A' + 10;
      else if (c >= 'a' && c <= 'f') value = value * 16 + c - 'a' + 10;
      else {
        JOptionPane.showMessageDialog(null, "Invalid hexadecimal number");
        i = -1;
        break;
      }
    }
    if (i > 0) binaryvalue = value;
    // Always written back as exactly ndigits upper-case digits: "ab" with ndigits 4 becomes
    // "00AB".
    canonstring = hexstring(binaryvalue, ndigits);
    if (!strfield.equals(canonstring)) setString(canonstring);
  }


  public int getBinary ()
  { focusLost(null);
    return (binaryvalue);
  }


  /**
   * Convert binary value to hex string, default is 8 hex digits.
  **/

  public static String hexstring (int value, int digits)
  { char[] buffer;
    int digit, i;

    buffer = new char[digits];
    for (i = 0; i < digits; i ++) {
      // Digits are taken most significant first, shift (digits-1-i)*4. Example: 0x1234 with 2
      // digits gives "34"; higher digits are dropped.
      digit = value >> ((digits * 4) - (i * 4) - 4) & 0xF;
      if (digit < 10) {
        buffer[i] = (char)('0' + digit);
      } else {
        buffer[i] = (char)('A' + digit - 10);
      }
    }
    return (new String(buffer));
  }


  public static String hexstring (int value)
  { return (hexstring(value, 8));
  }


  /**
   * Called for any key press, key release or key type.
  **/

  private void keyhit ()
  { char c;
    int cp, i;
    StringBuffer sb;
    String str;

    // Runs on press, release and typed events of each key, so it must give the same result when
    // repeated.
    str = getText();
    cp = getCaretPosition();

    /*
     * Strip leading '0' characters.
     */

    for (i = str.length(); (i > ndigits) && (str.charAt(0) == '0'); -- i) {
      // Leading zeros go only while the text is longer than ndigits: with 4 digits, "0012" plus
      // '3' becomes "0123". Each stripped zero moves the caret left one place.
      str = str.substring(1, i);
      if (cp > 0) -- cp;
    }

    /*
     * Classify the characters and make sure they are all
     * hex characters.  If char is lower case, convert to upper case.
     */

    if (i <= ndigits) {
      // Checked right to left; lower-case a-f are upper-cased, and any other character stops the
      // loop with i >= 0.
      sb = new StringBuffer(str);
      while (-- i >= 0) {
        c = str.charAt(i);
        if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F')) {
          if (c >= 'a' && c <= 'f') {
            sb.setCharAt(i, ((char)(c - 'a' + 'A')));
          } else break;
        }
      }
      if (i < 0) {

        /*
         * Only update if it converted cleanly.
         */

        str = sb.toString();
        // Skips rewriting unchanged text, since three events arrive for one key.
        if (!str.equals(oldstring)) {
          setString(str);
          setCaretPosition(cp);
        }
        return;
      }
    }

    /*
     * Contained an invalid character so leave old string
     * back with unchanged value.
     */

    setString(oldstring);
    // An extra nonzero leading digit or an invalid character lands here: the last accepted text is
    // restored, the caret steps back one place, within that text, and the bell sounds.
    -- cp;
    setCaretPosition(Math.min(cp, oldstring.length()));
    Toolkit.getDefaultToolkit().beep();
  }


  /**
   * Set new value into the hex text field.
  **/

  public void setBinary (int bv)
  { binaryvalue = bv;
    setString(hexstring(bv, ndigits));
  }


  /**
   * Private method that actually sets the new string into the box,
   * remembering it in oldstring.
  **/

  private void setString (String str)
  { oldstring = str;
    // Uses super.setText because this class's setText always throws.
    super.setText(str);
  }


  /**
   * Cause an exception just in case something tries to call this.
  **/

  public void setText (String s)
  { throw new IllegalArgumentException("cannot set to arbitrary string, use setBinary");
  }


  private class HexKeyListener implements KeyListener {
    public void keyPressed (KeyEvent ke)
    { HexTextField.this.keyhit();
    }


    public void keyReleased (KeyEvent ke)
    { HexTextField.this.keyhit();
    }


    public void keyTyped (KeyEvent ke)
    { HexTextField.this.keyhit();
    }
  }
}
