import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The simulated memory, big-endian and shared by all (static), with its memory-mapped IO devices.
 * Each instance is a Memory window showing the words from a start address.
**/

public class BigEndianMemory extends JInternalFrame {
  private static final int ROWS = 16;           // rows shown in a memory window
  private static final int WORDSPERROW = 4;     // words shown on each row

  private static byte[] memory = new byte[0];
  // IODev registers itself before any subclass field is set, so the list exists statically.
  private static ArrayList<IODev> iodevlist = new ArrayList<IODev>();

  private HexTextField addressfield;
  private JTextArea memorytextarea;
  private int startaddress;


  public BigEndianMemory ()
  { super("Memory", true, true, true, true);
    addressfield = new HexTextField(8);
    addressfield.addActionListener(new AddressListener());
    JPanel addresspanel = new JPanel();
    addresspanel.add(new JLabel("Address"));
    addresspanel.add(addressfield);
    memorytextarea = new JTextArea(ROWS, 10 + 9 * WORDSPERROW);
    memorytextarea.setFont(SparcSim.monofont);
    memorytextarea.setEditable(false);
    getContentPane().add(addresspanel, BorderLayout.NORTH);
    getContentPane().add(new JScrollPane(memorytextarea), BorderLayout.CENTER);
    redisplay();
    pack();
    setVisible(true);
  }


  /**
   * Devices are searched in the order they were added; the first whose base matches claims the
   * address.
  **/

  public static void addiodev (IODev dev)
  { iodevlist.add(dev);
  }


  private static IODev findiodev (int address)
  { for (IODev dev : iodevlist) {
      if ((address & dev.mask) == dev.base) return dev;
    }
    return null;
  }


  /**
   * A byte outside memory reads as 0.
  **/

  private static byte getbyte (int address)
  { if ((address >= 0) && (address < memory.length)) return memory[address];
    return 0;
  }


  public static int getsize ()
  { return memory.length;
  }


  /**
   * A byte outside memory is dropped. The memory windows are told once per write.
  **/

  private static void putbytes (int address, int size, int value)
  { for (int i = size; -- i >= 0; value >>= 8) {
      if ((address + i >= 0) && (address + i < memory.length)) memory[address + i] = (byte)value;
    }
    SparcSim.updatememwindows(address);
  }


  /**
   * read8 and read16 return the value sign-extended.
  **/

  public static int read8 (int address)
  { IODev dev = findiodev(address);
    if (dev != null) return dev.readreg(address & ~dev.mask, 1);
    return getbyte(address);
  }


  public static int read16 (int address)
  { IODev dev = findiodev(address);
    if (dev != null) return dev.readreg(address & ~dev.mask, 2);
    return (getbyte(address) << 8) | (getbyte(address + 1) & 0xFF);
  }


  public static int read32 (int address)
  { IODev dev = findiodev(address);
    if (dev != null) return dev.readreg(address & ~dev.mask, 4);
    return (getbyte(address) << 24) | ((getbyte(address + 1) & 0xFF) << 16)
         | ((getbyte(address + 2) & 0xFF) << 8) | (getbyte(address + 3) & 0xFF);
  }


  public static void setsize (int size)
  { memory = new byte[size];
  }


  /**
   * Redraw this window if the address is among those it shows.
  **/

  public void updatedisplay (int address)
  { if ((address - startaddress >= 0) && (address - startaddress < ROWS * WORDSPERROW * 4)) redisplay();
  }


  private void redisplay ()
  { StringBuffer sb = new StringBuffer();
    for (int row = 0; row < ROWS; row ++) {
      int address = startaddress + row * WORDSPERROW * 4;
      if (row > 0) sb.append('\n');
      sb.append(HexTextField.hexstring(address));
      sb.append(':');
      for (int i = 0; i < WORDSPERROW; i ++) {
        sb.append(' ');
        sb.append(HexTextField.hexstring(read32(address + i * 4)));
      }
    }
    memorytextarea.setText(sb.toString());
  }


  public static void write8 (int address, int value)
  { IODev dev = findiodev(address);
    if (dev != null) dev.writereg(address & ~dev.mask, 1, value);
    else putbytes(address, 1, value);
  }


  public static void write16 (int address, int value)
  { IODev dev = findiodev(address);
    if (dev != null) dev.writereg(address & ~dev.mask, 2, value);
    else putbytes(address, 2, value);
  }


  public static void write32 (int address, int value)
  { IODev dev = findiodev(address);
    if (dev != null) dev.writereg(address & ~dev.mask, 4, value);
    else putbytes(address, 4, value);
  }


  /**
   * Enter in the address field shows memory from the new address.
  **/

  private class AddressListener implements ActionListener {
    public void actionPerformed (ActionEvent ae)
    { startaddress = addressfield.getBinary();
      redisplay();
    }
  }
}
