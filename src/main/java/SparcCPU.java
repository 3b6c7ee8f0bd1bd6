import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

// SPARC instruction set implementation and registers
public class SparcCPU extends JInternalFrame
{
  public static final String EXC_BADMEMADDR = "Bad memory address";
  public static final String EXC_NOMOREFRAMES = "No more register frames";
  public static final String EXC_ODDREGISTER = "Odd register number";
  public static final String EXC_UNALIGNEDADDR = "Unaligned address";
  public static final String EXC_UNDEFOPCODE = "Undefined opcode";

  private static final int N = 8;		// Registers per group (globals, outs, ...)
  private static final int NN = 4;		// Number of special registers

  public static final int NPC = -2;	// Next program counter register
  public static final int O6 = 14;	//  o6 register (stack pointer or sp)
  public static final int O7 = 15;	//  o7 register (link register)
  public static final int PC = -1;	// Special registers
  public static final int PS = -3;
  public static final int Y = -4;

  private int active_index;		// Index of activeregisters (set 0)
  private RegisterSet activeregisters;
  private SparcCPU cpuframe = this;
  private RegisterSet displayedregisters;
  private int[] globalregisters;
  private HexTextField globalregistervalues[];	// g0-g7
  private JButton haltbutton;		// Button to stop running machine
  private int[] negativeregisters;	// pc,npc,ps,y
  private HexTextField[] negativeregistervalues;
  private int opcode;			// Opcode of current instruction
  private RegisterSet outermostregisters;
  private JScrollBar registerscrollbar;
  private JButton resetbutton;		// Puts everything in initial state
  private JButton runbutton;		// Start running machine
  private volatile boolean running;	// Flag for run thread to finish
  private Thread runthread;		// Thread which does simulation
  private JButton stepbutton;		// Run just one instruction
  private HexTextField[] windowregistervalues;	// o0-o7,l0-l7,i0-i7


  // Constructor and associated utility methods --------------------------------

  // Constructor: set up display, etc.
  public SparcCPU()
  {
    super("Sparc CPU", true, true, true, true);

    JPanel cpupanel = (JPanel)cpuframe.getContentPane();
    cpupanel.setLayout(new BoxLayout(cpupanel, BoxLayout.Y_AXIS));
    
    cpupanel.add(constructregisterpanel());
    cpupanel.add(constructbuttonpanel());
    
    // Display the window
    cpuframe.pack();
    cpuframe.setVisible(true);

    // Form a very rough guess of adding top and bottom borders
    Dimension cpuframesize = cpuframe.getSize();
    cpuframesize.height += 10;
    cpuframesize.width += 10;
    cpuframe.setSize(cpuframesize);

    cpuframe.validate();
    cpuframe.doLayout();
    
    // reset uses the text fields and scrollbar, so it must come after the panels are built.
    reset();			// Put machine in consistent state
  }	

  // Construct panel with run, halt, step, and reset buttons
  private JPanel constructbuttonpanel()
  {
    JPanel buttonpanel = new JPanel();
    buttonpanel.setLayout(new BoxLayout(buttonpanel, BoxLayout.X_AXIS));

    runbutton = new JButton("Run");
    runbutton.addActionListener(new RunButtonListener());
    buttonpanel.add(runbutton);
    haltbutton = new JButton("Halt");
    haltbutton.addActionListener(new HaltButtonListener());
    buttonpanel.add(haltbutton);
    stepbutton = new JButton("Step");
    stepbutton.addActionListener(new StepButtonListener());
    buttonpanel.add(stepbutton);
    resetbutton = new JButton("Reset");
    resetbutton.addActionListener(new ResetButtonListener());
    buttonpanel.add(resetbutton);
    
    return buttonpanel;
  }
  
  // Construct register panel
  private JPanel constructregisterpanel()
  {
    globalregisters = new int[N];
    negativeregisters = new int[NN];
    
    activeregisters = new RegisterSet();
    // The first frame gets an inner frame at once because its outs live there.
    activeregisters.inner = new RegisterSet();
    activeregisters.inner.outer = activeregisters;
    displayedregisters = activeregisters;
    outermostregisters = activeregisters;
    active_index = 0;

    // Make labels for register display (naming registers)
    JLabel[] globalregisterlabels = new JLabel[N];
    JLabel[] negativeregisterlabels = new JLabel[NN];
    JLabel[] windowregisterlabels = new JLabel[3*N];

    // Make textfields for register display (displaying register values)
    globalregistervalues = new HexTextField[N];
    negativeregistervalues = new HexTextField[NN];
    windowregistervalues = new HexTextField[3*N];

    // Initialize labels and text fields for global and window registers
    for (int i=0; i<N; i++)
    {
      // Edits in a register textfield are written back when focus is lost
      globalregistervalues[i] = new HexTextField(8);
      globalregistervalues[i].addFocusListener(new
        RegisterFocusListener(this, 0, i, globalregistervalues));
      globalregisterlabels[i] = new JLabel("  g" + i);
      windowregisterlabels[i+0] = new JLabel("  o" + i);
      windowregisterlabels[i+N] = new JLabel("  l" + i);
      windowregisterlabels[i+2*N] = new JLabel("  i" + i);
    }

    // Setup register naming/textfield editing
    globalregistervalues[0].setEditable(false);	// g0 always zero, can't change
    windowregisterlabels[6].setText("  sp");	// Call o6 stack pointer or sp
    windowregisterlabels[22].setText("  fp");	// Call i6 frame pointer or fp

    // Initialize special register textfields and labels
    for (int i=0; i<NN; i++)
    {
      negativeregistervalues[i] = new HexTextField(8);
      negativeregistervalues[i].addFocusListener(new
        RegisterFocusListener(this, -1, i, negativeregistervalues));
    }
    negativeregisterlabels[0] = new JLabel("pc");
    negativeregisterlabels[1] = new JLabel("npc");
    negativeregisterlabels[2] = new JLabel("ps");
    negativeregisterlabels[3] = new JLabel("y");

    // Initialize window register textfields
    for (int i=0; i<3*N; i++)
    {
      windowregistervalues[i] = new HexTextField(8);
      windowregistervalues[i].addFocusListener(new
        RegisterFocusListener(this, 1, i, windowregistervalues));
    }

    // Add labels and textfields to register panel
    JPanel registerpanel = new JPanel();
    // setMaximum grows the range with frame depth; extent 1 gives one value per frame.
    registerscrollbar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 1);
    registerscrollbar.addAdjustmentListener(new RegisterScrollbarListener());
    GridBagLayout rlgbl = new GridBagLayout();
    GridBagConstraints rlgbc = new GridBagConstraints();
    registerpanel.setLayout(rlgbl);
    rlgbc.fill = GridBagConstraints.BOTH;
    rlgbc.weightx = 1; 
    // With NN 4 and N 8 this builds rows 0 to 8: special-register rows, then blank-first rows, and
    // row N holding the scrollbar.
    for (int i=0; i<NN || i<=N; i++)
    {
      if (i < NN)
      {
        // gridwidth is reset here because the previous row ended with REMAINDER.
        rlgbc.gridwidth = 1;		// Special register name
        rlgbl.setConstraints(negativeregisterlabels[i], rlgbc);
        registerpanel.add(negativeregisterlabels[i]);
        rlgbl.setConstraints(negativeregistervalues[i], rlgbc);
        registerpanel.add(negativeregistervalues[i]);
      }
      else
      {
        rlgbc.gridwidth = 1;
        JLabel filler = new JLabel(" ");			// Blank
        rlgbl.setConstraints(filler, rlgbc);
        registerpanel.add(filler);
        filler = new JLabel(" ");				// Blank
        rlgbl.setConstraints(filler, rlgbc);
        registerpanel.add(filler);
      }
      if (i < N)
      {
        rlgbc.gridwidth = 1;		// Global register name
        rlgbl.setConstraints(globalregisterlabels[i], rlgbc);
        registerpanel.add(globalregisterlabels[i]);
        rlgbl.setConstraints(globalregistervalues[i], rlgbc);
        registerpanel.add(globalregistervalues[i]);
        for (int j=0; j<3*N; j+=N)
        {
          // RELATIVE on the last label and REMAINDER on the last field end the row.
          if (j == 2*N)
            rlgbc.gridwidth = GridBagConstraints.RELATIVE;
          rlgbl.setConstraints(windowregisterlabels[i+j], rlgbc);
          registerpanel.add(windowregisterlabels[i+j]);
          if (j == 2*N)
            rlgbc.gridwidth = GridBagConstraints.REMAINDER;
          rlgbl.setConstraints(windowregistervalues[i+j], rlgbc);
          registerpanel.add(windowregistervalues[i+j]);
        }
      }
      else
      {
        rlgbc.gridwidth = 1;
        JLabel filler = new JLabel(" ");			// Blank
        rlgbl.setConstraints(filler, rlgbc);
        registerpanel.add(filler);
        filler = new JLabel(" ");				// Blank
        rlgbl.setConstraints(filler, rlgbc);
        registerpanel.add(filler);
        // This branch runs only for rows past N, which needs NN greater than N + 1.
        if (i != N)
        {
          for (int j=0; j<3*N; j+=N)
          {
            if (j == 2*N)
              rlgbc.gridwidth = GridBagConstraints.RELATIVE;
            filler = new JLabel(" ");
            rlgbl.setConstraints(filler, rlgbc);
            registerpanel.add(filler);
            if (j == 2*N)
              rlgbc.gridwidth = GridBagConstraints.REMAINDER;
            filler = new JLabel(" ");
            rlgbl.setConstraints(filler, rlgbc);
            registerpanel.add(filler);
          }
        }
        else
        {
          rlgbc.gridwidth = GridBagConstraints.REMAINDER;
          rlgbl.setConstraints(registerscrollbar, rlgbc);
          registerpanel.add(registerscrollbar);
        }
      }
    }
   return registerpanel;
  }
  
  // Throw an exception carrying the pc, opcode and reason of the error
  private void cpuexception(String reason) throws CPUException
  {
    // PC still holds the faulting instruction's address, because step writes PC last.
    throw new CPUException(this, getregister(SparcCPU.PC), opcode, reason);
  }

  // Get second operand of arithmetic/shift instruction
  private int getarithop2(int opcode)
  {
    if ((opcode & 0x2000) == 0)	// rs2 field or simm13 field depends on bit 13
      return getregister(opcode & 0x1f);
    else
    {
      // Example: simm13 0x1fff becomes -1 and 0x0fff stays 4095; only bits 0-12 survive the two
      // shifts.
      opcode <<= 19;		// Immediate field shifted to upper 13 bits
      return opcode >> 19;	// Then sign-extended
    }
  }

  private int getcbit()
  {
    return getregister(SparcCPU.PS) >> 20 & 0x1;
  }

  // Get address for Load or Store instruction
  private int getmemaddr(int opcode)
  {
    // rs1 is bits 14-18; simm13 is sign-extended as in getarithop2.
    if ((opcode&0x2000) != 0)
      return getregister(opcode >> 14 & 0x1f) + (opcode << 19 >> 19);
    else
      return getregister(opcode >> 14 & 0x1f) + getregister(opcode & 0x1f);
  }

  private int getnbit()
  {
    return getregister(SparcCPU.PS) >> 23 & 0x1;
  }
  
  // Get register contents given number
  public int getregister(int regnum)
  {
    if (regnum < 0)
      return negativeregisters[~regnum];
    else if (regnum < N)
      return globalregisters[regnum];
    else if (regnum < 2*N)
      return activeregisters.inner.regs[regnum];
    else		// In regs. not overwritten by call/save instructions
      return activeregisters.regs[regnum-2*N];
  }

  private int getvbit()
  {
    return getregister(SparcCPU.PS) >> 21 & 0x1;
  }

  // If old thread running, set flag for it to finish and wait for it to finish
  private void killoldthread()
  {
    Thread tr = runthread;
    if (tr != null)
    {
      // running is volatile so the run thread sees this at its next loop test; it finishes its
      // current step first.
      running = false;			// Stop old thread
      // join is retried after an interrupt, so this returns only once the run thread has ended and
      // can no longer change registers.
      while (tr.isAlive())
      {
        try
        {
          tr.join();
        }
        catch (InterruptedException ie)
        {
          JOptionPane.showMessageDialog(cpuframe, "Waiting for old thread but it was interrupted");
        }
      }
      runthread = null;
    }
  }
  
  // Read 16-bit word from virtual address addr (bomb if address unaligned)
  private int memread16(int address) throws CPUException
  {
    // Hardware may trap if not on a 2-byte boundary
    if ((address & 0x1) != 0)
      cpuexception(EXC_UNALIGNEDADDR);

    return BigEndianMemory.read16(address);
  }

  // Read 32-bit word from virtual address addr (bomb if address unaligned)
  private int memread32(int address) throws CPUException
  {
    // Hardware may trap if not on a 4-byte boundary
    if ((address & 0x3) != 0)
      cpuexception(EXC_UNALIGNEDADDR);

    return BigEndianMemory.read32(address);
  }

  // Read 8-bit byte from virtual address addr
  private int memread8(int address) throws CPUException
  {
    return BigEndianMemory.read8(address);
  }

    // Write 16-bit halfword at virtual address addr (bomb if unaligned address)
  private void memwrite16(int address, int value) throws CPUException
  {
    // Hardware may trap if not on a 2-byte boundary
    if ((address & 0x1) != 0)
      cpuexception(EXC_UNALIGNEDADDR);

    BigEndianMemory.write16(address, value);
  }

  // Write 32-bit word at virtual address addr (bomb if unaligned address)
  private void memwrite32(int address, int value) throws CPUException
  {
    // Hardware may trap if not on a 4-byte boundary
    if ((address & 0x3) != 0)
      cpuexception(EXC_UNALIGNEDADDR);

    BigEndianMemory.write32(address, value);
  }

  // Write 8-bit byte at virtual address addr
  private void memwrite8(int address, int value) throws CPUException
  {
    BigEndianMemory.write8(address, value);
  }

  // Put machine in consistent state with registers cleared
  public void reset()
  {
    // Stop running thread, if in progress
    killoldthread();

    // Reset register frame data structure to one frame and zero registers
    activeregisters = outermostregisters;
    // Frames inside the outermost are kept for later saves. The loop below zeroes only the
    // outermost locals/ins and its inner frame's ins, which are the outs.
    displayedregisters = outermostregisters;
    active_index = 0;
    registerscrollbar.setMaximum(1);
    for (int i=-4; i<32; i++)		// This syncs register textfields
      setregister(i, 0);

    // Stack pointer starts at top of memory
    setregister(O6, BigEndianMemory.getsize());

    // Give pc and npc proper values
    int startaddr = SparcAsm.getstartaddr();
    setregister(PC, startaddr);
    // npc starts one word after pc, so the first step has no pending branch.
    setregister(NPC, startaddr + 4);

    // Turn off running flag
    setrunflag(false);
  }
  
  // Restore in registers and out registers from previous frame if possible
  private boolean restoreregisters()
  {
    // The outermost frame has no outer, and false lets step raise EXC_NOMOREFRAMES.
    if (activeregisters.outer == null) return false;
    activeregisters = activeregisters.outer;
    active_index--;
    // The scrollbar range is 0 to active_index; value 0 shows the active frame.
    registerscrollbar.setMaximum(active_index + 1);
    return true;
  }

  // Save in registers and out registers for subroutine call
  private void saveregisters()
  {
    // An inner frame left by an earlier save is reused with its old contents. A new one is added
    // only at the end of the chain, so the active frame always has an inner frame holding its
    // outs; depth has no limit.
    activeregisters = activeregisters.inner;
    if (activeregisters.inner == null)
    {
      activeregisters.inner = new RegisterSet();
      activeregisters.inner.outer = activeregisters;
    }
    active_index++;
    registerscrollbar.setMaximum(active_index + 1);
  }

  // Set Sparc Negative (n) and Zero (z) and oVerflow and Carry condition codes
  private void setnzvc(boolean nbit, boolean zbit, boolean vbit, boolean cbit)
  {
    // n, z, v and c are PS bits 23, 22, 21 and 20. All four are cleared first, then the set ones
    // are ORed back.
    int ps = getregister(SparcCPU.PS) & ~0x00f0_0000;
    if (nbit) ps |= 0x0080_0000;
    if (zbit) ps |= 0x0040_0000;
    if (vbit) ps |= 0x0020_0000;
    if (cbit) ps |= 0x0010_0000;
    setregister(SparcCPU.PS, ps);
  }

  // Set register with given number to value
  public void setregister(int regnum, int value)
  {
    if (regnum == 0)		// Reg. 0 numerical value, but always zero register
      return;
    if (regnum < 0)		// Negative register numbers are special
    {
      negativeregisters[~regnum] = value;
      negativeregistervalues[~regnum].setBinary(value);
    }
    else if (regnum < N)
    {				// Global register (can range from g0 to g7)
      globalregisters[regnum] = value;
      globalregistervalues[regnum].setBinary(value);
    }
    else if (regnum < 2*N)
    {				// Out register (held in the inner frame)
      activeregisters.inner.regs[regnum] = value;
      if (activeregisters.inner == displayedregisters.inner)
        windowregistervalues[regnum-N].setBinary(value);
      if (activeregisters.inner == displayedregisters)
        windowregistervalues[regnum-N].setBinary(value);
    }
    else			// Register not overwritten by call/save inst.
    {
      activeregisters.regs[regnum-2*N] = value;
      // When the active frame is shown, locals and ins are fields 8-23. Active ins also appear as
      // the outs of a displayed frame one level outward.
      if (activeregisters == displayedregisters)
        windowregistervalues[regnum-N].setBinary(value);
      if (activeregisters == displayedregisters.inner && regnum >= 3*N)
        windowregistervalues[regnum-3*N].setBinary(value);
    }
  }

  // Enable/disable buttons for running code
  private void setrunflag(boolean rf)
  {
    if (rf)
    {
      runbutton.setEnabled(false);
      haltbutton.setEnabled(true);
      stepbutton.setEnabled(false);
      resetbutton.setEnabled(true);
    }
    else
    {
      runbutton.setEnabled(true);
      haltbutton.setEnabled(false);
      stepbutton.setEnabled(true);
      resetbutton.setEnabled(true);
      SparcSim.updateselocation();
    }
    running = rf;
  }
  

  
  // Simulation methods --------------------------------------------------------
  
  // Partially implemented SPARC simulator
  public void step() throws CPUException
  {
    int destination;
    int out;
    int op1, op2;
    int rd;

    // Get pc and npc values from registers
    int pc = getregister(PC);
    int npc = getregister(NPC);

    // Fetch instruction
    opcode = memread32(pc);		// Instruction at PC

    // Most simulation errors should raise exceptions so dialog message appears
    switch (opcode >> 30 & 0x3)
    {
    case 0:				// Branch or sethi (format 2)
      boolean cond = false;		// Really dumb default
      // The key is bits 22-28: cond in the upper four bits and op2 in the lower three. The annul
      // bit 29 is outside it, so annulled branches share these cases. Example: 0x0a is cond 1 with
      // op2 2.
      switch (opcode >> 22 & 0x7f)
      {
      case 0x02:			// bn (branch never)
        cond = false;
        break;
      case 0x0a:			// be (branch if zero)
        cond = testzbit();
        break;
      case 0x12:			// ble (branch if <= zero)
        // After subcc, n xor v means signed less-than, so ble also accepts z.
        cond = testnbit() ^ testvbit() || testzbit();
        break;
      case 0x1a:			// bl (branch if < zero)
        cond = testnbit() ^ testvbit();
        break;
      case 0x22:			// bleu (branch if <= unsigned)
        cond = testcbit() || testzbit();
        break;
      case 0x2a:			// bcs (branch on carry set)
        cond = testcbit();
        break;
      case 0x32:			// bneg (branch if negative)
        cond = testnbit();
        break;
      case 0x3a:			// bvs (branch on overflow set)
        cond = testvbit();
        break;
      case 0x42:			// ba (branch always)
        cond = true;
        break;
      case 0x4a:			// bne (branch if <> zero)
        cond = !testzbit();
        break;
      case 0x52:			// bg (branch if > zero)
        cond = !(testnbit() ^ testvbit()) && !testzbit();
        break;
      case 0x5a:			// bge (branch if >= zero)
        cond = !(testnbit() ^ testvbit());
        break;
      case 0x62:			// bgu (branch if > unsigned)
        cond = !testcbit() && !testzbit();
        break;
      case 0x6a:			// bcc (branch on carry clear)
        cond = !testcbit();
        break;
      case 0x72:			// bpos (branch if nonnegative)
        cond = !testnbit();
        break;
      case 0x7a:			// bvc (branch on overflow clear)
        cond = !testvbit();
        break;
      // sethi has op2 4, and its rd takes bits 25-29, so all sixteen values of key bits 25-28 are
      // listed; bit 29 is dropped by the mask.
      case 0x04:			// sethi (op2 = 4, any rd)
      case 0x0c:
      case 0x14:
      case 0x1c:
      case 0x24:
      case 0x2c:
      case 0x34:
      case 0x3c:
      case 0x44:
      case 0x4c:
      case 0x54:
      case 0x5c:
      case 0x64:
      case 0x6c:
      case 0x74:
      case 0x7c:
        // Set 22 high order bits of rd to immediate value in imm22
        rd = opcode >> 25 & 0x1f;
        // Shifting left by 10 drops op, rd and op2, leaving imm22 in the high bits and the low 10
        // bits zero.
        setregister(rd, opcode << 10);
        pc = npc;
        npc += 4;
        setregister(PC, pc);
        setregister(NPC, npc);
        return;
      default:  // Unimplemented branch/sethi encodings
        cpuexception(EXC_UNDEFOPCODE);
      }
      if (cond)
      {
        // disp22 is moved to the top bits, and the arithmetic shift back by 8 sign-extends it and
        // multiplies it by 4. Example: disp22 0x3fffff becomes 0xfffffc00, then -4, one
        // instruction back.
        int brdest = pc + (opcode << 10 >> 8);
        pc = npc;
        npc = brdest;
        // The mask covers bits 22-29 (annul, cond and op2); 0x30800000 is annul set, cond 8, op2
        // 2. Only this form goes straight to the target; other taken branches still run their
        // delay slot.
        if ((opcode & 0x3fc0_0000) == 0x3080_0000)	// ba,a: no delay slot
        {
          pc = brdest;
          npc = pc + 4;
        }
      }
      else
      {
        pc = npc;
        // An untaken branch with the annul bit set advances pc one extra word, skipping its delay
        // slot instruction.
        if ((opcode & 0x2000_0000) != 0)	// Annul bit set: skip delay slot
          pc += 4;
        npc = pc + 4;
      }
      break;
    // Shifting by 2 drops the op bits and scales disp30 to a byte offset with its sign. Example:
    // disp30 0x3fffffff gives -4.
    case 1:		// call instruction
			//  (Format 1 has only this instruction)
      destination = pc + (opcode << 2);
      // o7 gets the address of the call itself, so the code after the call and its delay slot is 8
      // bytes past this value.
      setregister(O7, pc);	// Link register is o7
      pc = npc;			// Proceed to delay slot instruction
      npc = destination;	// Dest will be pc in next instruction
      break;
    case 2:			// Arithmetic/logical, jmpl, save/restore, etc.
      // Both operands are read before any register write or window change, so rd may name a source
      // register, and save/restore sum their operands in the old window.
      op1 = getregister(opcode >> 14 & 0x1f);
      op2 = getarithop2(opcode);
      rd = opcode >> 25 & 0x1f;
      switch (opcode >> 19 & 0x3f)
      {
      case 0x0:				// add
        out = op1 + op2;
        setregister(rd,out);
        break;
      case 0x1:				// and
        out = op1 & op2;
        setregister(rd,out);
        break;
      case 0x2:				// or
        out = op1 | op2;
        setregister(rd, out);
        break;
      case 0x3:				// xor
        out = op1 ^ op2;
        setregister(rd,out);
        break;
      case 0x4:				// sub
        out = op1 - op2;
        setregister(rd,out);
        break;
      case 0x5:				// andn
        out = op1 & ~op2;
        setregister(rd,out);
        break;
      case 0x6:				// orn
        out = op1 | ~op2;
        setregister(rd,out);
        break;
      case 0x7:				// xnor
        out = op1 ^ ~op2;
        setregister(rd,out);
        break;
      case 0x8:				// addx
        // getcbit yields 0 or 1, so the carry is added as a number.
        out = op1 + op2 + getcbit();		// getcbit is ps register bit
        setregister(rd,out);
        break;
      case 0xc:				// subx
        out = op1 - op2 - getcbit();
        setregister(rd,out);
        break;
      case 0x10:			// addcc
        out = op1 + op2;
        // In the flags below, c is the unsigned carry out of bit 31: both top bits set, or one set
        // and the result's top bit clear. Example: 0xffffffff + 1 gives 0 with z and c set and v
        // clear.
        setregister(rd,out);
        // Set result of operation into ps register
        setnzvc(out < 0, out == 0, (op1 < 0 && op2 < 0 && out >= 0)
          || (op1 >= 0 && op2 >= 0 && out < 0), (op1 < 0 && op2 < 0)
          || (out >= 0 && (op1 < 0 || op2 < 0)));
        break;
      case 0x11:			// andcc
        out = op1 & op2;
        setregister(rd,out);
        setnzvc(out < 0, out == 0, false, false);
        break;
      case 0x12:			// orcc
        out = op1 | op2;
        setregister(rd,out);
        setnzvc(out < 0, out == 0, false, false);
        break;
      case 0x13:			// xorcc
        out = op1 ^ op2;
        setregister(rd,out);
        setnzvc(out < 0, out == 0, false, false);
        break;
      case 0x14:			// subcc
        out = op1 - op2;
        // In the flags below, c is the borrow: op1 top bit clear with op2 top bit set, or result
        // top bit set with op1 clear or op2 set. Example: 0 - 1 gives 0xffffffff with n and c set,
        // z and v clear.
        setregister(rd,out);
        setnzvc(out < 0, out == 0, (op1 < 0 && op2 >= 0 && out >= 0)
          || (op1 >= 0 && op2 < 0 && out < 0), (op1 >= 0 && op2 < 0) ||
          (out < 0 && (op1 >= 0 || op2 < 0)));
        break;
      case 0x15:			// andncc
        out = op1 & ~op2;
        setregister(rd,out);
        setnzvc(out < 0, out == 0, false, false);
        break;
      case 0x16:			// orncc
        out = op1 | ~op2;
        setregister(rd,out);
        setnzvc(out < 0, out == 0, false, false);
        break;
      case 0x17:			// xnorcc
        out = op1 ^ ~op2;
        setregister(rd,out);
        setnzvc(out < 0, out == 0, false, false);
        break;
      case 0x18:			// addxcc
        out = op1 + op2 + getcbit();
        setregister(rd,out);
        // Set result of operation into ps register
        setnzvc(out < 0, out == 0, (op1 < 0 && op2 < 0 && out >= 0)
          || (op1 >= 0 && op2 >= 0 && out < 0), (op1 < 0 && op2 < 0)
          || (out >= 0 && (op1 < 0 || op2 < 0)));
        break;
      case 0x1c:			// subxcc
        out = op1 - op2 - getcbit();
        setregister(rd, out);
        setnzvc(out < 0, out == 0, (op1 < 0 && op2 >= 0 && out >= 0)
          || (op1 >= 0 && op2 < 0 && out < 0), (op1 >= 0 && op2 < 0) ||
          (out < 0 && (op1 >= 0 || op2 < 0)));
        break;
      case 0x24:			// mulscc (multiply step)
        // op1 shifts right one, taking N xor V as its new top bit; op2 is added only when y's low
        // bit is 1, else 0 is. y then shifts right, taking op1's low bit as its top bit. The flags
        // are those of the add, from the shifted op1 and the addend.
        int y = getregister(Y);
        if ((y & 0x1) == 0)
          op2 = 0;
        y = y >> 1 & 0x7fff_ffff | op1 << 31;
        op1 = op1 >> 1 & 0x7fff_ffff | (getnbit() ^ getvbit()) << 31;
        out = op1 + op2;
        setregister(rd, out);
        setregister(Y, y);
        setnzvc(out < 0, out == 0, (op1 < 0 && op2 < 0 && out >= 0)
          || (op1 >= 0 && op2 >= 0 && out < 0), (op1 < 0 && op2 < 0)
          || (out >= 0 && (op1 < 0 || op2 < 0)));
        break;
      case 0x28:			// rd y. reg.
        setregister(rd, getregister(Y));
        break;
      case 0x25:			// sll
        // Only the low five bits of op2 count, so the shift is 0 to 31.
        out = op1 << (op2 & 0x1f);
        setregister(rd, out);
        break;
      case 0x26:			// srl
        // Java's >> copies the sign bit, so the mask below clears those copies to make the shift
        // logical. Example: 0x80000000 shifted by 4 gives 0xf8000000, then masked with 0x0fffffff
        // to 0x08000000. With a zero count, 1 << 32 is 1 in Java and the mask would be 0.
        out = op1 >> (op2 & 0x1f);
        if ((op2 & 0x1f) != 0)		// Shift by zero keeps all bits
          out &= (1 << (32 - (op2 & 0x1f))) - 1;
        setregister(rd, out);
        break;
      case 0x27:			// sra
        out = op1 >> (op2 & 0x1f);
        setregister(rd, out);
        break;
      case 0x30:			// wr y reg
        setregister(Y, op1 ^ op2);
        break;
      case 0x38:			// jmpl
        // rd gets the address of the jmpl itself. The early return skips the common pc/npc
        // advance, because npc already holds the target.
        setregister(rd, pc);
        pc = npc;
        npc = op1 + op2;		// Target address
        setregister(PC, pc);
        setregister(NPC, npc);
        return;
      case 0x3c:			// save
        out = op1 + op2;
        // The sum came from the caller's window; rd is written in the new one.
        saveregisters();
        setregister(rd, out);
        break;
      case 0x3d:			// restore
        out = op1 + op2;
        // In the outermost frame restore throws before rd is written, so registers and pc stay
        // unchanged.
        if (!restoreregisters())
          cpuexception(EXC_NOMOREFRAMES);
        setregister(rd, out);
        break;
      default:  // Unimplemented instructions in this format
        cpuexception(EXC_UNDEFOPCODE);
      }
      pc = npc;		// Normal instruction with pc's shifted by instruction
      npc += 4;
      break;
    case 3:			// Memory instruction formats (Ld and St)
      switch (opcode >> 19 & 0x3f)
      {
      case 0x0:				// ld (load word)
        setregister(opcode >> 25 & 0x1f, memread32(getmemaddr(opcode)));
        break;
      case 0x1:				// ldub (load unsigned byte)
        setregister(opcode >> 25 & 0x1f, memread8(getmemaddr(opcode)) & 0xff);
        break;
      case 0x2:				// lduh (load unsigned halfword)
        setregister(opcode >> 25 & 0x1f, memread16(getmemaddr(opcode)) & 0xffff);
        break;
      case 0x3:				// ldd (load doubleword)
        // The register must be even and the address 8-byte aligned; bit 2 is tested here and bits
        // 0-1 in memread32. Both words are read before either register is written, so a fault
        // leaves the registers unchanged.
        int memoryaddress = getmemaddr(opcode);
        int registernumber = opcode >> 25 & 0x1f;
        if ((registernumber & 0x1) != 0)
          cpuexception(EXC_ODDREGISTER);
        if ((memoryaddress & 0x4) != 0)
          cpuexception(EXC_UNALIGNEDADDR);
        int data0 = memread32(memoryaddress);
        int data1 = memread32(memoryaddress + 4);
        setregister(registernumber, data0);
        setregister(registernumber + 1, data1);
        break;
      case 0x4:				// st (store word)
        memwrite32(getmemaddr(opcode), getregister(opcode >> 25 & 0x1f));
        break;
      case 0x5:				// stb (store byte)
        memwrite8(getmemaddr(opcode), getregister(opcode >> 25 & 0x1f));
        break;
      case 0x6:				// sth (store halfword)
        memwrite16(getmemaddr(opcode), getregister(opcode >> 25 & 0x1f));
        break;
      case 0x7:				// std (store doubleword)
        // Same checks as ldd; the even register goes to the lower address.
        memoryaddress = getmemaddr(opcode);
        registernumber = opcode >> 25 & 0x1f;
        if ((registernumber & 0x1) != 0)
          cpuexception(EXC_ODDREGISTER);
        if ((memoryaddress & 0x4) != 0)
          cpuexception(EXC_UNALIGNEDADDR);
        memwrite32(memoryaddress, getregister(registernumber));
        memwrite32(memoryaddress + 4, getregister(registernumber + 1));
        break;
      case 0x9:				// ldsb (load sign byte)
        // Unlike ldub and lduh, no mask is applied; the value is stored as the read returns it.
        setregister(opcode >> 25 & 0x1f, memread8(getmemaddr(opcode)));
        break;
      case 0xa:				// ldsh (load sign halfword)
        setregister(opcode >> 25 & 0x1f, memread16(getmemaddr(opcode)));
        break;
      case 0xf:				// swap (exchange register and memory word)
        memoryaddress = getmemaddr(opcode);
        registernumber = opcode >> 25 & 0x1f;
        // The old word is read first, which also checks alignment, so a misaligned swap changes
        // neither memory nor the register.
        int temp = memread32(memoryaddress);
        memwrite32(memoryaddress, getregister(registernumber));
        setregister(registernumber, temp);
        break;
      default:  // Unimplemented instructions in this format
        cpuexception(EXC_UNDEFOPCODE);
      }
      pc = npc;
      npc += 4;
      break;
    default:  // Uh, oh
      cpuexception(EXC_UNDEFOPCODE);
    }
    // pc and npc are written here, after the instruction finishes, so an exception leaves PC at
    // the faulting instruction, which is the pc that cpuexception reports.
    setregister(PC, pc);		// Register pc is actual machine pc
    setregister(NPC, npc);		// Next pc gives the delay slot effect
  }
      
  // Return true if c bit of ps register is set
  private boolean testcbit()
  {
    return (getregister(SparcCPU.PS) & 0x0010_0000) != 0;
  }

  // Return true if n bit of ps register is set
  private boolean testnbit()
  {
    return (getregister(SparcCPU.PS) & 0x0080_0000) != 0;
  }

  // Return true if v bit of ps register is set
  private boolean testvbit()
  {
    return (getregister(SparcCPU.PS) & 0x0020_0000) != 0;
  }

  // Return true if z bit of ps register is set
  private boolean testzbit()
  {
    return (getregister(SparcCPU.PS) & 0x0040_0000) != 0;
  }



// Inner classes ---------------------------------------------------------------

  // Exception for foreground CPU simulator
  public static class CPUException extends Exception
  {
    public int opcode;			// Opcode associated with exception
    public String reason;		// Reason for exception
    public int registerpc;		// pc register
    private final SparcCPU cpu;

    public CPUException(SparcCPU cpu, int registerpc, int opcode, String reason)
    {
      this.cpu = cpu;
      this.registerpc = registerpc;
      this.opcode = opcode;
      this.reason = reason;
    }
  }

  // Set of registers in an ins/locals frame (in regs overlap with outs)
  private class RegisterSet
  {
    public RegisterSet inner;		// Frame entered by save
    public RegisterSet outer;		// Frame returned to by restore
    /**
     * regs 0 to N-1 are locals and N to 2N-1 are ins; the ins double as the outer frame's outs.
     */
    public int[] regs;			// Array of 2*N registers, locals and ins

    public RegisterSet()
    {
      regs = new int[2*N];		// ins/locals frame
    }
  }

  // Write edited register fields back to the CPU registers
  private static class RegisterFocusListener extends FocusAdapter
  {
    private int domain;		// Field type (negative/global/window regs)
    private int index;		// Field number (pc/npc/etc, g0-g7 or o0-i7)
    private HexTextField[] textfields;
    private final SparcCPU cpu;

    public RegisterFocusListener(SparcCPU cpu, int domain, int index, HexTextField[] textfields)
    {
      this.cpu = cpu;
      this.domain = domain;
      this.index = index;
      this.textfields = textfields;
    }

    // Update actual CPU register on focus change
    public void focusLost(FocusEvent fe)
    {
      // Writes go straight to the arrays, bypassing setregister, so g0 is protected only by its
      // read-only field. Window edits go to the displayed frame, which may differ from the active
      // one. Nothing is written while the run thread changes the registers.
      int value = textfields[index].getBinary();
      if (cpu.running) return;
      switch (domain)
      {
      case -1:
        // An unchanged pc keeps npc, so a pending branch survives focus moving to Step.
        if (index == 0 && value != cpu.negativeregisters[0])	// Don't set PC w/o NPC too for delay effect
        {
          cpu.negativeregisters[1] = value + 4;
          cpu.negativeregistervalues[1].setBinary(value + 4);
        }
        cpu.negativeregisters[index] = value;
        break;
      case 0:
        cpu.globalregisters[index] = value;
        break;
      case 1:		// Outs live in the inner frame, locals/ins in this one
        if (index < N)
          cpu.displayedregisters.inner.regs[index+N] = value;
        else
          cpu.displayedregisters.regs[index-N] = value;
      }
    }
  }

  // Manage display when register scrollbar is moved
  private class RegisterScrollbarListener implements AdjustmentListener
  {
    public void adjustmentValueChanged(AdjustmentEvent e)
    {
      // The scrollbar value counts frames outward from the active one, while displayed_index
      // counts inward from the outermost. Example: active_index 3 and value 1 show the frame two
      // inner steps in.
      int displayed_index = active_index - registerscrollbar.getValue();	// Index of frame displayed
      displayedregisters = outermostregisters;
      while (--displayed_index >= 0)
        displayedregisters = displayedregisters.inner;
      // The displayed frame's outs come from its inner frame's ins, matching getregister.
      for (int i=0; i<N; i++)
      {
        windowregistervalues[i+0].setBinary(displayedregisters.inner.regs[i+N]);
        windowregistervalues[i+N].setBinary(displayedregisters.regs[i+0]);
        windowregistervalues[i+2*N].setBinary(displayedregisters.regs[i+N]);
      }
    }
  }

  // Stop button pressed, take care of it
  private class HaltButtonListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      killoldthread();
    }
  }
  
  // Run thread that executes code
  private static class RunThread extends Thread
  {
    private final SparcCPU cpu;

    private RunThread(SparcCPU cpu)
    {
      this.cpu = cpu;
    }

    public void run()
    {
      try
      {
        // The do-while runs one step before checking breakpoints, so Run started on a breakpoint
        // moves past it.
        do
        {
          cpu.step();
        }
        while (cpu.running && !SparcSim.checkbreakpoints(cpu.getregister(SparcCPU.PC)));
      }
      catch (CPUException sce)
      {
        JOptionPane.showMessageDialog(cpu.cpuframe, "SparcCPU: Fatal exception\n" + sce.reason + "\n  At PC=" + HexTextField.hexstring(sce.registerpc) + "\n  Opcode=" + HexTextField.hexstring(sce.opcode));
      }
      cpu.setrunflag(false);
    }
  }

  // Run button pressed, take care of it
  private class RunButtonListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      killoldthread();
      RunThread rt = new RunThread(SparcCPU.this);
      // running must be true before the thread starts, or the loop would stop after one step.
      setrunflag(true);
      runthread = rt;
      rt.start();
    }
  }

  // Step button pressed, execute next instruction
  private class StepButtonListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      killoldthread();
      // The buttons stay disabled during the step; setrunflag(false) re-enables them and calls
      // SparcSim.updateselocation.
      setrunflag(true);
      try
      {
        step();
      }
      catch (CPUException sce)
      {
        JOptionPane.showMessageDialog(cpuframe, "SparcCPU: Fatal exception\n" + sce.reason + "\n  At PC=" + HexTextField.hexstring(sce.registerpc) + "\n  Opcode=" + HexTextField.hexstring(sce.opcode));
      }
      setrunflag(false);
    }
  }

  // Reset button pressed
  private class ResetButtonListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      reset();
    }
  }
}
