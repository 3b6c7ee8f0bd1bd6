/**
 * Memory-mapped register interface to a multiplier and divider.
**/

public class IODevMuldiv extends IODev {
  private int dh;
  private int div;
  private int dl;
  private int m1;
  private int m2;


  public IODevMuldiv ()
  { super(0xFFFFFFE0, 0xFFFFF020);
    SparcAsm.defpermasym("IODevMulM1", base + 0x00);  // multiplier 1 register
    SparcAsm.defpermasym("IODevMulM2", base + 0x04);  // multiplier 2 register
    // Offsets read differently than written: writing 0x00 sets m1, reading it returns the product
    // high half.
    SparcAsm.defpermasym("IODevMulUPH", base + 0x00); // read unsigned product high half
    SparcAsm.defpermasym("IODevMulUPL", base + 0x04); // read unsigned product low half
    SparcAsm.defpermasym("IODevMulSPH", base + 0x08); // read signed product high half
    SparcAsm.defpermasym("IODevMulSPL", base + 0x0C); // read signed product low half
    SparcAsm.defpermasym("IODevDivDH", base + 0x10);  // dividend high half register
    SparcAsm.defpermasym("IODevDivDL", base + 0x14);  // dividend low half register
    SparcAsm.defpermasym("IODevDivDiv", base + 0x18); // divisor register
    SparcAsm.defpermasym("IODevDivUQ", base + 0x10);  // unsigned quotient
    SparcAsm.defpermasym("IODevDivUR", base + 0x14);  // unsigned remainder
    SparcAsm.defpermasym("IODevDivSQ", base + 0x18);  // signed quotient
    SparcAsm.defpermasym("IODevDivSR", base + 0x1C);  // signed remainder
  }


  /**
   * Read a multiplier or divider register or product
  **/

  public int readreg (int reg, int size)
  { long d, v, x, y, z;
    int i;

    // Only 4-byte accesses count: other sizes read 0, and writereg ignores them.
    if (size != 4) return (0);
    switch (reg) {

      // unsigned product high
      case 0x00:
        x = m1 & 0x00000000FFFFFFFFL;
        y = m2 & 0x00000000FFFFFFFFL;
        z = x * y;
        return ((int)(z >> 32));

      // unsigned product low
      case 0x04:
        x = m1 & 0x00000000FFFFFFFFL;
        y = m2 & 0x00000000FFFFFFFFL;
        z = x * y;
        return ((int)z);

      // signed product high
      case 0x08:
        // Example: m1 = -1, m2 = 2 gives signed high 0xFFFFFFFF but unsigned high 0x00000001.
        x = m1;
        y = m2;
        z = x * y;
        return ((int)(z >> 32));

      // signed product low
      case 0x0C:
        x = m1;
        y = m2;
        z = x * y;
        return ((int)z);

      // unsigned quotient
      case 0x10:
        // The dividend is dh:dl; dl is masked so its sign bit does not spill into dh. A zero
        // divisor reads 0 instead of throwing.
        d = (((long)dh) << 32) + (dl & 0x00000000FFFFFFFFL);
        v = div & 0x00000000FFFFFFFFL;

        // non-negative dividend can use the signed long division directly
        if (v == 0) return (0);
        if (d >= 0) return ((int)(d / v));

        // otherwise do bitwise shift-and-subtract division
        i = 32;
        // A dividend with the top bit set is negative as a long, so restoring division is used: 32
        // shift steps, each setting a quotient bit when the shifted high half, with the bit shifted
        // out of it, is at least the divisor. The low half ends as the quotient, the high half as
        // the remainder.
        while (-- i >= 0) {
          if ((d >> 31 & 0x00000001FFFFFFFFL) < v) d = d + d;
          else d = d + d + 1 - (v << 32);
        }
        return ((int)d);

      // unsigned remainder
      case 0x14:
        d = (((long)dh) << 32) + (dl & 0x00000000FFFFFFFFL);
        v = div & 0x00000000FFFFFFFFL;

        // same as case 0x10 above
        // except we return the remainder
        if (v == 0) return (0);
        if (d >= 0) return ((int)(d % v));
        i = 32;
        while (-- i >= 0) {
          if ((d >> 31 & 0x00000001FFFFFFFFL) < v) d = d + d;
          else d = d + d + 1 - (v << 32);
        }
        return ((int)(d >> 32));

      // signed quotient
      case 0x18:
        d = (((long)dh) << 32) + (dl & 0x00000000FFFFFFFFL);

        if (div == 0) return (0);
        // Division truncates toward zero and the remainder takes the dividend's sign: -7 / 2 gives
        // quotient -3, remainder -1. A quotient wider than 32 bits keeps only its low half.
        return ((int)(d / div));

      // signed remainder
      case 0x1C:
        d = (((long)dh) << 32) + (dl & 0x00000000FFFFFFFFL);

        // same as case 0x18 above
        // except we return the remainder
        if (div == 0) return (0);
        return ((int)(d % div));

      default:
        return (0);
    }
  }


  /**
   * Write a multiplier or divider register
  **/

  public void writereg (int reg, int size, int data)
  { if (size == 4) switch (reg) {
      case 0x00: m1 = data; break;
      case 0x04: m2 = data; break;
      case 0x10: dh = data; break;
      case 0x14: dl = data; break;
      case 0x18: div = data; break;
    }
  }
}
