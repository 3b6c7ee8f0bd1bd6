/*
 * Tests the shared simulated memory through its static read and write methods, after starting the
 * simulator once so that memory has its size. One test checks byte order and sign extension, one
 * checks that bytes past the end read as zero and are not stored, and one drives a Memory window's
 * address field and checks that its text follows later stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

public class BigEndianMemoryTest {

    @BeforeClass
    public static void start () throws Exception
    {
        Sim.start ();
    }

    @Test
    public void bigEndianByteOrderAndSignExtension ()
    {
        // The four bytes land as 80 81 FF 7F at 0x100 through 0x103, most significant first, which
        // the reads below pick apart.
        BigEndianMemory.write32 (0x100, 0x8081FF7F);
        assertEquals (-128, BigEndianMemory.read8 (0x100));
        assertEquals (0x7F, BigEndianMemory.read8 (0x103));
        assertEquals ((short) 0x8081, BigEndianMemory.read16 (0x100));
        // The high byte 0xFF is sign-extended by the shift and the low byte is masked, so
        // 0xFFFFFF00 | 0x7F gives 0xFFFFFF7F, which is -129.
        assertEquals (-129, BigEndianMemory.read16 (0x102));
        BigEndianMemory.write16 (0x102, 0x1234);
        BigEndianMemory.write8 (0x101, 0x56);
        // The halfword replaces FF 7F with 12 34 and the byte replaces 81 with 56, leaving 80 56
        // 12 34.
        assertEquals (0x80561234, BigEndianMemory.read32 (0x100));
    }

    @Test
    public void outsideMemoryReadsZeroAndDropsWrites ()
    {
        int end = BigEndianMemory.getsize ();
        assertEquals (1048576, end);
        BigEndianMemory.write32 (end - 2, 0x11223344);
        // Only 11 22 fit in the last two bytes and 33 44 are dropped; on the read, the two bytes
        // past the end come back as zero.
        assertEquals (0x11220000, BigEndianMemory.read32 (end - 2));
        assertEquals (0, BigEndianMemory.read32 (0x7FFFF000));
    }

    @Test
    public void windowShowsItsAddressAndFollowsStores () throws Exception
    {
        BigEndianMemory window = (BigEndianMemory) Sim.frame (BigEndianMemory.class, null);
        HexTextField address = Sim.find (window, HexTextField.class);
        JTextArea text = Sim.find (window, JTextArea.class);
        // The store comes before the address is set, so the first row must show it when the action
        // event redraws the window.
        BigEndianMemory.write32 (0x204, 0xCAFEF00D);
        address.setBinary (0x200);
        address.postActionEvent ();
        assertTrue (text.getText (), text.getText ().startsWith ("00000200: 00000000 CAFEF00D"));
        // 0x208 lies within the 256 bytes the window shows from 0x200 (16 rows of 4 words), so the
        // text is expected to change without another action event.
        BigEndianMemory.write32 (0x208, 0x12345678);
        assertTrue (text.getText (), text.getText ().startsWith ("00000200: 00000000 CAFEF00D 12345678"));
        // 0x1000 is past 0x2FF, the last address shown, so the text must not pick up this word.
        BigEndianMemory.write32 (0x1000, 0x0BADBEEF);
        assertTrue (text.getText (), text.getText ().indexOf ("0BADBEEF") < 0);
    }
}
