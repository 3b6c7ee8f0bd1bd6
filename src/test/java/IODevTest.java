/*
 * Tests the memory-mapped IO devices by storing and loading through BigEndianMemory at addresses
 * from 0xFFFFF000, as a program would. Printer output is read back from the text area of the
 * IODevPrint internal frame, and strings are laid out in memory as zero-terminated bytes.
 */
import static org.junit.Assert.assertEquals;

import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

public class IODevTest {
    private static JTextArea printarea;

    @BeforeClass
    public static void start () throws Exception
    {
        Sim.start ();
        printarea = Sim.find (Sim.frame (IODevPrint.class, "IODevPrint"), JTextArea.class);
    }

    private static void putstring (int address, String s)
    {
        // Each char is stored as one byte, keeping only its low 8 bits, and a zero byte ends the
        // string.
        for (int i = 0; i < s.length (); i ++) BigEndianMemory.write8 (address + i, s.charAt (i));
        BigEndianMemory.write8 (address + s.length (), 0);
    }

    /** Stores value to a print register, the way a program does, and returns what it printed. */
    private static String print (int register, int size, int value)
    {
        // The text length is taken before the store, so the substring returns only what this store
        // printed.
        int before = printarea.getText ().length ();
        // Only sizes 1 and 4 are told apart; any other size is written as a word.
        if (size == 1) BigEndianMemory.write8 (0xFFFFF000 + register, value);
        else BigEndianMemory.write32 (0xFFFFF000 + register, value);
        return printarea.getText ().substring (before);
    }

    @Test
    public void muldivSignedAndUnsignedProductsAndQuotients ()
    {
        BigEndianMemory.write32 (0xFFFFF020, -3);       // IODevMulM1
        BigEndianMemory.write32 (0xFFFFF024, 7);        // IODevMulM2
        assertEquals (-1, BigEndianMemory.read32 (0xFFFFF028));   // signed high
        // -3 times 7 is -21, whose signed 64-bit product has high word -1 and low word -21.
        assertEquals (-21, BigEndianMemory.read32 (0xFFFFF02C));  // signed low
        // As unsigned, 0xFFFFFFFD * 7 = 0x6FFFFFFEB, so the high word read back here is 6.
        assertEquals (6, BigEndianMemory.read32 (0xFFFFF020));    // unsigned high
        BigEndianMemory.write32 (0xFFFFF030, -1);       // dividend -7
        BigEndianMemory.write32 (0xFFFFF034, -7);
        BigEndianMemory.write32 (0xFFFFF038, 2);
        // -7 / 2 truncates toward zero to -3, leaving a remainder of -1.
        assertEquals (-3, BigEndianMemory.read32 (0xFFFFF038));   // signed quotient
        assertEquals (-1, BigEndianMemory.read32 (0xFFFFF03C));   // signed remainder
        BigEndianMemory.write32 (0xFFFFF030, 0x80000000);  // dividend 2^63 + 5
        BigEndianMemory.write32 (0xFFFFF034, 5);
        BigEndianMemory.write32 (0xFFFFF038, -1);
        // Unsigned, 2^63 + 5 divided by 2^32 - 1: 2^31 times the divisor is 2^63 - 2^31, leaving
        // 2^31 + 5, which is below the divisor.
        assertEquals (0x80000000, BigEndianMemory.read32 (0xFFFFF030));  // unsigned quotient
        assertEquals (0x80000005, BigEndianMemory.read32 (0xFFFFF034));  // unsigned remainder
        // The test expects a halfword load from the multiplier register to read 0, unlike the word
        // load above.
        assertEquals (0, BigEndianMemory.read16 (0xFFFFF020));
    }

    @Test
    public void printRegistersFormatBySizeAndSign ()
    {
        putstring (0x300, "Hello");
        // Register 0 takes an address and prints the zero-terminated string stored there.
        assertEquals ("Hello", print (0, 4, 0x300));
        // A byte store to register 8 prints signed decimal, register 12 prints unsigned decimal
        // and register 4 prints eight uppercase hex digits.
        assertEquals ("-1", print (8, 1, 0xFF));
        assertEquals ("4294967295", print (12, 4, -1));
        assertEquals ("0000002A", print (4, 4, 42));
    }

    @Test
    public void printfFormatsItsArguments ()
    {
        putstring (0x400, "[%5d|%-4x|%04X|%s|%u|%%]\n");
        putstring (0x440, "str");
        // The block holds the format address first, then one word per conversion, in order.
        int[] block = { 0x400, -42, 255, 0xAB, 0x440, -2 };
        for (int i = 0; i < block.length; i ++) BigEndianMemory.write32 (0x480 + 4 * i, block[i]);
        // Each field is traced: -42 padded to width 5, 255 left-justified in lowercase hex, 0xAB
        // zero-padded in uppercase, the string at 0x440, -2 as unsigned, and the newline printed
        // as CR LF.
        assertEquals ("[  -42|ff  |00AB|str|4294967294|%]\r\n", print (16, 4, 0x480));
    }
}
