/*
 * Assembles small programs through the Source Editor and checks the words they place in memory
 * from 0x4000, and that source errors appear as red labels in the editor. Each test starts from a
 * fresh assembly, so nothing carries over from one program to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

public class SparcAsmTest {

    @BeforeClass
    public static void start () throws Exception
    {
        Sim.start ();
    }

    /**
     * Words are compared as hex strings, so a failure names the address and shows both words in
     * hex.
     */
    private static void assertWords (int address, int... words)
    {
        for (int i = 0; i < words.length; i ++) {
            assertEquals ("word at " + HexTextField.hexstring (address + 4 * i),
                HexTextField.hexstring (words[i]), HexTextField.hexstring (BigEndianMemory.read32 (address + 4 * i)));
        }
    }

    @Test (timeout = 20000)
    public void assemblesAFileOpenedInTheEditor () throws Exception
    {
        Sim.assemble (
            "! forward references, %hi/%lo, define, macros and data\n" +
            "        .global _start\n" +
            "        define (count, 3)\n" +
            "        .macro twice reg\n" +
            "        add   reg, reg, reg\n" +
            "        .endm\n" +
            "        .macro pad\n" +
            "        nop\n" +
            "        .endm\n" +
            "_start: sethi %hi(data), %o0\n" +
            "        or    %o0, %lo(data), %o0\n" +
            "        ld    [%o0 + 4], %o1\n" +
            "        ba    _start\n" +
            "        add   %o1, count, %o1\n" +
            "        twice %o2\n" +
            "data:   .word 1 + 2 * 3, -1\n" +
            "        .half 0x1234\n" +
            "        .byte 'A', 010\n" +
            "        .ascii \"hi\", 0\n" +
            "        .align 4\n" +
            "        .word data\n" +
            "        pad\n");
        // data is at 0x4018, after six instruction words, giving %hi 0x4018 >> 10 = 0x10 and %lo
        // 0x18; ba at 0x400c branches back 3 words; 1 + 2 * 3 yields 9, so operators are applied
        // left to right; 010 is octal 8, following 'A' (0x41) after the halfword.
        assertWords (0x4000, 0x11000010, 0x90122018, 0xD2022004, 0x10BFFFFD, 0x92026003, 0x9402800A,
            9, -1, 0x12344108);
        // The shift drops the fourth byte, which .align skips, leaving the bytes of "hi" and the
        // zero.
        assertEquals (0x686900, BigEndianMemory.read32 (0x4024) >>> 8);    // .align skips the last byte
        assertWords (0x4028, 0x4018, 0x80000000);     // pad, a macro without parameters
    }

    @Test (timeout = 20000)
    public void jumpsTakeARegisterPlusOffsetWithoutBrackets () throws Exception
    {
        Sim.assemble (
            "        .global _start\n" +
            "_start: jmp   %o7+8\n" +
            "        jmpl  %o7+8, %g0\n" +
            "        call  %o1+4\n" +
            "        jmp   %o7\n" +
            "        jmp   %o7 - 4\n" +
            "        jmpl  %o1 + %o2, %o3\n");
        // A register plus an offset is encoded as a 13-bit immediate, so -4 appears as 0x1FFC in
        // the low bits; call with a register links into %o7, while jmp links into %g0.
        assertWords (0x4000, 0x81C3E008, 0x81C3E008, 0x9FC26004, 0x81C3C000, 0x81C3FFFC, 0x97C2400A);
    }

    /** The texts of the red labels in a container, in order. */
    private static void scan (Container c, List<String> redtexts)
    {
        for (Component child : c.getComponents ()) {
            // Identity comparison with Color.RED means a label counts only if it was given that
            // exact constant.
            if (child instanceof JLabel && child.getForeground () == Color.RED) redtexts.add (((JLabel) child).getText ());
            if (child instanceof Container) scan ((Container) child, redtexts);
        }
    }

    @Test (timeout = 20000)
    public void aLineMissingASeparatorEndsInItsError () throws Exception
    {
        // Each "SparcAsm error" dialog is answered with Cancel, so assembly does not wait on it.
        Thread canceller = Sim.answer ("SparcAsm error", "Cancel");
        Sim.assemble (
            "        .global _start\n" +
            "_start: mov   5 %o1\n" +
            "        ld    [%o0 + 4, %o2\n");
        canceller.interrupt ();
        List<String> errors = new ArrayList<String> ();
        scan (Sim.frame (SourceEditor.class, null), errors);
        // Two errors, one for each faulty line, with the missing bracket reported as an invalid
        // operator.
        assertEquals (2, errors.size ());
        assertEquals ("Undefined symbol o1", errors.get (0));     // 5 % o1, then no comma
        assertTrue (errors.get (1), errors.get (1).startsWith ("Invalid operator"));
    }
}
