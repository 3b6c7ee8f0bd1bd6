/*
 * Steps the processor of the SparcCPU window through assembled programs one instruction at a time,
 * checking registers, the processor state word and the exception raised when restore leaves the
 * outermost frame. Each test assembles its own program, which puts the program counter back at
 * _start, 0x4000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class SparcCPUTest {
    private static SparcCPU cpu;

    @BeforeClass
    public static void start () throws Exception
    {
        // Sim.frame starts the simulator when needed, so no separate start is called.
        cpu = (SparcCPU) Sim.frame (SparcCPU.class, null);
    }

    /**
     * Any CPUException ends the loop and reaches the caller.
     */
    private static void step (int n) throws SparcCPU.CPUException
    {
        while (-- n >= 0) cpu.step ();
    }

    @Test (timeout = 20000)
    public void stepsArithmeticBranchesCallsAndRegisterWindows () throws Exception
    {
        Sim.assemble (
            "        .global _start\n" +
            "_start: mov   5, %o0\n" +               // 4000
            "        subcc %o0, 7, %o1\n" +          // 4004  -2: n and c set
            "        be    _start\n" +               // 4008  not taken
            "        nop\n" +                        // 400c
            "        bl    less\n" +                 // 4010  taken
            "        nop\n" +                        // 4014
            "        mov   1, %o2\n" +               // 4018  skipped
            "less:   call  double\n" +               // 401c
            "        mov   21, %o0\n" +              // 4020  delay slot
            "        call  leaf\n" +                 // 4024
            "        nop\n" +                        // 4028
            "        restore\n" +                    // 402c  outermost frame
            "double: save  %sp, -96, %sp\n" +        // 4030
            "        add   %i0, %i0, %i0\n" +        // 4034
            "        ret\n" +                        // 4038
            "        restore\n" +                    // 403c
            "leaf:   add   %o0, 1, %o0\n" +          // 4040
            "        jmp   %o7+8\n" +                // 4044
            "        nop\n");                        // 4048
        assertEquals (0x4000, cpu.getregister (SparcCPU.PC));
        step (2);
        // Register 9 is %o1, and 5 - 7 gives -2.
        assertEquals (-2, cpu.getregister (9));
        // n is bit 23 and c is bit 20 of the state word, giving 0x00800000 | 0x00100000.
        assertEquals (0x00900000, cpu.getregister (SparcCPU.PS));
        step (1);
        // The be is not taken, so the next instruction is its delay slot at 0x400c.
        assertEquals (0x400c, cpu.getregister (SparcCPU.PC));
        step (2);
        HexTextField pcfield = Sim.find (cpu, HexTextField.class);      // pc, which focus leaves for Step
        // focusLost is fired on the pc field as when focus moves to Step, and the next step must
        // still follow the taken branch to 0x401c.
        SwingUtilities.invokeAndWait (() -> {
            for (FocusListener l : pcfield.getFocusListeners ()) l.focusLost (new FocusEvent (pcfield, FocusEvent.FOCUS_LOST));
        });
        step (1);
        assertEquals (0x401c, cpu.getregister (SparcCPU.PC));
        // Register 10 is %o2, still 0 because mov 1 at 0x4018 was skipped.
        assertEquals (0, cpu.getregister (10));
        // call, its delay slot and save: the save copies the call address from %o7 into %i7 and
        // drops the stack pointer from 0x100000 by 96.
        step (3);
        assertEquals (0x401c, cpu.getregister (31));                // i7: the caller's o7
        assertEquals (0x100000 - 96, cpu.getregister (SparcCPU.O6));
        // The add doubles 21 to 42 in %i0; ret returns to %i7 + 8 = 0x4024, and restore makes that
        // value the caller's %o0 and restores the stack pointer.
        step (3);
        assertEquals (0x4024, cpu.getregister (SparcCPU.PC));
        assertEquals (42, cpu.getregister (8));
        assertEquals (0x100000, cpu.getregister (SparcCPU.O6));
        // call leaf, nop, add, jmp and nop: %o0 becomes 43 and jmp returns to %o7 + 8 = 0x402c.
        step (5);
        assertEquals (0x402c, cpu.getregister (SparcCPU.PC));
        assertEquals (43, cpu.getregister (8));
        try {
            step (1);
            fail ("restore in the outermost frame");
        } catch (SparcCPU.CPUException e) {
            // The exception carries the reason and the pc of the restore that raised it.
            assertEquals (SparcCPU.EXC_NOMOREFRAMES, e.reason);
            assertEquals (0x402c, e.registerpc);
        }
    }

    @Test (timeout = 20000)
    public void multiplyStepFlagsComeFromTheShiftedAdd () throws Exception
    {
        Sim.assemble (
            "        .global _start\n" +
            "_start: mov   -2, %o0\n" +
            "        mulscc %o0, -1, %o1\n" +       // y bit 0 clear: 0x7fffffff + 0
            "        subcc %g0, 1, %g0\n" +         // n set: shifts in a 1
            "        wry   %g0, 1\n" +
            "        mulscc %g0, %o1, %o2\n");      // 0x80000000 + 0x7fffffff
        // mov and the first mulscc: the state word starts clear, so n xor v is 0; -2 shifted right
        // with a 0 on top is 0x7fffffff, the add is 0, and no flag is set.
        step (2);
        assertEquals (0x7fffffff, cpu.getregister (9));
        assertEquals (0, cpu.getregister (SparcCPU.PS));
        step (3);
        assertEquals (-1, cpu.getregister (10));
        // The sum 0x80000000 + 0x7fffffff is 0xFFFFFFFF with no carry and no overflow, so only n
        // is set.
        assertEquals (0x00800000, cpu.getregister (SparcCPU.PS));
    }
}
