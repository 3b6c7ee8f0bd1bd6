/**
 * Base class for any memory-mapped IO devices.
 * Derive subclasses that define readreg() and writereg() methods to do the actual IO.
**/

public abstract class IODev {
  public int base;    // base address that this device sits at
  public int mask;    // address mask


  protected IODev (int m, int b)
  { mask = m;
    base = b;
    // Runs before any subclass constructor body, so subclass fields still hold defaults at
    // registration.
    BigEndianMemory.addiodev(this);
  }


  public abstract int readreg (int reg, int size);

  public abstract void writereg (int reg, int size, int data);
}
