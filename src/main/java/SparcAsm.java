/*
 * Assembles SPARC assembly text from a SourceEditor into big-endian memory, one line at a time,
 * with every method sharing the static state below. assemble takes a pass flag: on the first pass
 * errors are silent and nothing is written, so labels get their addresses; on the second pass
 * errors are reported and code is written through output8, output16 and output32. Lines come from
 * fetchsourceline, which prefers pending macro expansion lines, then open include files, then the
 * editor text. processsourceline splits each line into Tok tokens, defines labels and dispatches
 * on the Op table. reset must run before the first assemble, since it creates the symbol, macro
 * and opcode maps.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JOptionPane;

public class SparcAsm
{
	/**
	 * Location where assembly starts; after assemble it holds the final location counter, so a
	 * following editor can continue from there.
	 */
	public static int currentlocation;
	/**
	 * Set only by errormessage during the second pass; assemble returns its negation.
	 */
	private static boolean haveerrors;
	/**
	 * Turned off when the user presses Cancel in an error dialog; reset turns it back on.
	 */
	private static boolean popuperrorsenabled;

	/**
	 * The "." symbol of the current editor, used as the location counter; labels, the output
	 * methods and .align/.skip all read or advance dot.value.
	 */
	private static Sym dot;
	/**
	 * False on the first pass, when errormessage ignores everything and the output methods only
	 * advance dot.
	 */
	private static boolean pass2;
	private static SourceEditor sourceeditor;
	/**
	 * Whole editor text, split into lines by fetchsourceline. sourcefileidx is the start of the
	 * next unread line, and sourcelinenum counts editor lines only, so errors inside macros and
	 * includes are reported at the editor line that led to them.
	 */
	private static String sourcefilebuf;
	private static int sourcefileidx;
	private static int sourcelinenum;

	/**
	 * Filled by defpermasym and not cleared by reset; getoperand searches it last.
	 */
	private static HashMap<String, Sym> permasymbols;    // built-in symbols HashMap <String, Sym>
	private static HashMap<String, Sym> globalsymbols;   // global symbols HashMap <String, Sym>
	/**
	 * Kept across passes and calls, so labels found in the first pass are already defined when the
	 * second pass evaluates forward references.
	 */
	private static HashMap<SourceEditor, HashMap<String, Sym>> localsymboltables;  // local symbols HashMap <editor,HashMap<String,Sym>>
	private static HashMap<String, Sym> localsymbols;    // local symbols HashMap <String, Sym>
	/**
	 * Non-null only during assemble; Tok replaces a symbol found here with the stored token.
	 */
	private static HashMap<String, Tok> definitions;     // symdef symbols HashMap <String, Tok>

	/**
	 * Token types returned in Tok.tokentype; the same values are packed into the Tok character
	 * tables, so the two must stay in step.
	 */
	private static final int TOK_ENDLINE  =  1;
	private static final int TOK_SYMBOL   =  2;
	private static final int TOK_COLON    =  3;
	private static final int TOK_COMMA    =  4;
	private static final int TOK_OPBRACK  =  5;
	private static final int TOK_CLBRACK  =  6;
	private static final int TOK_ASSIGN   =  7;
	private static final int TOK_QUOTED   =  8;
	private static final int TOK_INTEGER  =  9;
	private static final int TOK_MINUS    = 10;
	private static final int TOK_TILDE    = 11;
	private static final int TOK_PERCENT  = 12;
	private static final int TOK_AMPER    = 13;
	private static final int TOK_OPPAREN  = 14;
	private static final int TOK_CLPAREN  = 15;
	private static final int TOK_PLUS     = 16;
	private static final int TOK_SLASH    = 17;
	private static final int TOK_SPLAT    = 18;
	private static final int TOK_BAR      = 19;
	private static final int TOK_LSHIFT   = 20;
	private static final int TOK_RSHIFT   = 21;

	/**
	 * Operand formats that processsourceline dispatches on; each Op pairs one of these with its
	 * base opcode word or data size.
	 */
	private static final int OP_ALIGN   = 1;
	private static final int OP_ARITH1A = 2;
	private static final int OP_ARITH1C = 3;
	private static final int OP_ARITH2A = 4;
	private static final int OP_ARITH2C = 5;
	private static final int OP_ARITH3  = 6;
	private static final int OP_ASCII   = 7;
	private static final int OP_BRANCH  = 8;
	private static final int OP_CALL    = 9;
	private static final int OP_DATA    = 10;
	private static final int OP_DEFINE  = 11;
	private static final int OP_FIXED   = 12;
	private static final int OP_GLOBAL  = 13;
	private static final int OP_JMP     = 14;
	private static final int OP_JMPL    = 15;
	private static final int OP_LOAD    = 16;
	private static final int OP_SETHI   = 17;
	private static final int OP_SKIP    = 18;
	private static final int OP_STORE   = 19;
	private static final int OP_MACRO   = 20;
	private static final int OP_INCL    = 21;

	/**
	 * Innermost open include file; outer files chain through outerfile.
	 */
	private static SrcFile sourcelinesrcfile;
	/**
	 * Innermost active macro expansion; outer ones chain through nextouter.
	 */
	private static MacExp macroexpand;
	/**
	 * Line being tokenized and the read position in it; every Tok advances sourcelineidx and undo
	 * rewinds it.
	 */
	private static String sourcelinebuf;
	private static int sourcelineidx;

	/**
	 * Built once by reset and kept afterwards; keys are lowercase mnemonics and directives.
	 */
	private static HashMap<String, Op> ops = null;
	/**
	 * Macros defined by .macro; cleared only by reset, so a definition from the first pass is
	 * still present on the second, where it is stored again.
	 */
	private static HashMap<String, Mac> macrodefs;

	/**
	 * Assembles the editor's text from basepc and returns true when this pass reported no errors.
	 * It gets or creates the editor's local table holding the "." entry, whose value is set to
	 * basepc. "." is not fixed, so ". = expr" can move the location counter.
	 */
	public static boolean assemble (SourceEditor editor, boolean secondpass, int basepc) {
		currentlocation = basepc;
		sourceeditor    = editor;
		sourcefilebuf   = sourceeditor.gettextstring ();
		sourcelinenum   = 0;
		sourcefileidx   = 0;
		pass2           = secondpass;
		haveerrors      = false;
		macroexpand     = null;

		localsymbols    = localsymboltables.get (editor);
		if (localsymbols == null) {
			dot          = new Sym ();
			dot.fixed    = false;
			dot.isdefined = true;
			dot.markedglobal = false;
			localsymbols = new HashMap<String, Sym> ();
			localsymbols.put (".", dot);
			localsymboltables.put (editor, localsymbols);
		} else {
			dot = localsymbols.get (".");
		}
		dot.value = basepc;

		// Definitions made by the define directive last only for this pass.
		definitions  = new HashMap<String, Tok> ();

		sourceeditor.resetasminfo ();
		while (fetchsourceline ()) {
			processsourceline ();
		}

		definitions = null;

		// Exporting after the whole pass lets .global appear before the label it names. A defined
		// local marked global is copied to the global table, and a different value for an existing
		// global is reported as a conflict.
		for (Iterator localsymboliterator = localsymbols.keySet ().iterator ();
		     localsymboliterator.hasNext ();) {
			String name = (String) localsymboliterator.next ();
			Sym lclsym = localsymbols.get (name);
			if (lclsym.isdefined && lclsym.markedglobal) {
				Sym gblsym = globalsymbols.get (name);
				if (gblsym == null) {
					globalsymbols.put (name, lclsym);
				} else if (gblsym.value != lclsym.value) {
					errormessage (name + " definition conflict");
				}
			}
		}
		localsymbols = null;

		// Hands the end address back through currentlocation; the next assemble looks dot up again
		// from the editor's table.
		currentlocation = dot.value;
		dot = null;
		return ! haveerrors;
	}

	/**
	 * Registers a predefined symbol that is global, defined and fixed; it is used only when a name
	 * is found in neither the local nor the global table.
	 */
	public static void defpermasym (String name, int value)
	{
		if (permasymbols == null) permasymbols = new HashMap<String, Sym> ();
		Sym sym = new Sym ();
		sym.markedglobal = true;
		sym.isdefined = true;
		sym.fixed = true;
		sym.value = value;
		permasymbols.put (name, sym);
	}

	/**
	 * Reports only during the second pass, so undefined forward references on the first pass stay
	 * quiet. The editor always gets the error line. While popups are on, a dialog shows the macro
	 * chain innermost first, then each include file, then the editor name and line.
	 */
	private static void errormessage (String msg) {
		if (pass2) {
			haveerrors = true;
			sourceeditor.errormsg (sourcelinenum, msg);
			if (popuperrorsenabled) {
				StringBuffer where = new StringBuffer (msg);
				for (MacExp macexp = macroexpand; macexp != null; macexp = macexp.nextouter) {
					if (macexp.currentline != null) {
						where.append ("\n  macro ");
						where.append (macexp.mac.name);
						where.append (" ");
						where.append (macexp.lineindex);
						where.append (": ");
						where.append (macexp.currentline);
					}
				}
				for (SrcFile sf = sourcelinesrcfile; sf != null; sf = sf.outerfile) {
					if (sf.currentline != null) {
						where.append ("\n  include ");
						where.append (sf.filename);
						where.append (" ");
						where.append (sf.linenumber);
						where.append (": ");
						where.append (sf.currentline);
					}
				}
				where.append ("\n  ");
				where.append (sourceeditor.getsourcename ());
				where.append (" ");
				where.append (sourcelinenum);
				// Cancel turns off further dialogs until the next reset.
				if (JOptionPane.showConfirmDialog (null, where.toString (),
						"SparcAsm error", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) popuperrorsenabled = false;
			}
		}
	}

	/**
	 * Evaluate arithmetic expression
	 *    <val> [ <op> <val> [ <op> <val> ...]]
	 *    <op> := + | - | * | / | % | & | << | >>
	 */
	private static int evaluate (int terminator) {
		// Operators are applied strictly left to right with no precedence, so 2+3*4 gives 20;
		// parentheses read through getoperand are the only grouping.
		int left = getoperand ();
		while (true) {
			Tok optok = new Tok ();
			// A terminator of 0 means the caller checks what follows, as in data lists that stop
			// at a comma.
			if (optok.tokentype == terminator) return left;
			switch (optok.tokentype) {
				case TOK_MINUS: {
					left -= getoperand ();
					continue;
				}
				case TOK_PLUS: {
					left += getoperand ();
					continue;
				}
				case TOK_SPLAT: {
					left *= getoperand ();
					continue;
				}
				case TOK_SLASH: {
					int divisor = getoperand ();
					// A zero divisor reports an error and leaves left unchanged.
					if (divisor == 0) errormessage ("Divide by zero");
					else left /= divisor;
					continue;
				}
				case TOK_PERCENT: {
					int divisor = getoperand ();
					if (divisor == 0) errormessage ("Divide by zero");
					else left %= divisor;
					continue;
				}
				case TOK_AMPER: {
					left &= getoperand ();
					continue;
				}
				case TOK_LSHIFT: {
					// Shift counts come straight from the operand; Java uses only the low five
					// bits of an int shift count.
					left <<= getoperand ();
					continue;
				}
				case TOK_RSHIFT: {
					left >>= getoperand ();
					continue;
				}
				default: {
					// With terminator 0 the unknown token is pushed back for the caller. Otherwise
					// it is an error, and the rest of the expression up to the terminator or line
					// end is skipped.
					if (terminator == 0) optok.undo ();
					else {
						errormessage ("Invalid operator " + optok.strvalue);
						do optok = new Tok ();
						while ((optok.tokentype != terminator) && (optok.tokentype != TOK_ENDLINE));
					}
					return left;
				}
			}
		}
	}

	/**
	 * See if another source code line is available.
	 */
	private static boolean fetchsourceline () {
		// An exhausted expansion or include file is dropped and its outer one is tried, so nesting
		// unwinds one level at a time.
		sourcelinebuf = null;

		while (macroexpand != null) {
			sourcelinebuf = macroexpand.getnextline ();
			if (sourcelinebuf != null) break;
			macroexpand = macroexpand.nextouter;
		}

		if (sourcelinebuf == null) {
			while (sourcelinesrcfile != null) {
				sourcelinebuf = sourcelinesrcfile.readline ();
				if (sourcelinebuf != null) break;
				sourcelinesrcfile.close ();
				sourcelinesrcfile = sourcelinesrcfile.outerfile;
			}
		}

		if (sourcelinebuf == null) {
			// After the last line sourcefileidx is one past the buffer length, so i, which is at
			// most the length, is smaller and reading ends. A buffer ending in a newline therefore
			// yields one last empty line.
			int i = sourcefilebuf.indexOf ('\n', sourcefileidx);
			if (i < 0) i = sourcefilebuf.length ();
			if (i < sourcefileidx) return false;
			sourcelinebuf = sourcefilebuf.substring (sourcefileidx, i);
			sourcefileidx = i + 1;
			sourcelinenum ++;
		}

		sourcelineidx = 0;
		return true;
	}

	/**
	 * Get address expression
	 * := [ <ldrreg> [ + <regimm> ] ]
	 */
	private static int getaddrexp (int terminator) {

		/*
		 * Get openbracket token and base register token.
		 */
		Tok tok = new Tok ();
		// A missing bracket is reported but parsing goes on.
		if (tok.tokentype != TOK_OPBRACK) errormessage ("Missing [ for address expression");
		// Terminator 0 leaves the token after the base register for this method to read.
		int rs1 = getregnum (0);

		/*
		 * Get possible index operand, either imm or reg.
		 */
		int ri2 = 0;
		tok = new Tok ();
		// A minus is pushed back so it becomes the sign of the immediate, e.g. [%o0-4] encodes -4;
		// a plus is just consumed. With no index ri2 stays 0: no immediate flag and register
		// number 0.
		if ((tok.tokentype == TOK_PLUS) || (tok.tokentype == TOK_MINUS)) {
			if (tok.tokentype == TOK_MINUS) tok.undo ();
			ri2 = getregimm (TOK_CLBRACK);
		} else if (tok.tokentype != TOK_CLBRACK) errormessage ("Missing ] or +-regimm] after load register");

		/*
		 * Get terminating token.
		 */
		tok = new Tok ();
		if (tok.tokentype != terminator) {
			errormessage ("Bad address expression terminator " + tok.strvalue);
		}

		// Puts rs1 at bit 14 and adds the register or flagged immediate from getregimm; callers
		// add the opcode and rd.
		return ((rs1 << 14) + ri2);
	}

	/**
	 * Get non-brackets address expression
	 * <ldrreg> [ + <regimm> ]
	 */
	private static int getaddrexpnb (int terminator)
	{
		/*
		 * Get base register token.
		 */
		int rs1 = getregnum (0);

		/*
		 * Get possible index operand, either imm or reg.
		 */
		int ri2 = 0;
		Tok tok = new Tok ();
		// Same as getaddrexp but without brackets. getregimm(0) leaves the terminator unread, and
		// when no + or - follows, the token is pushed back so it is checked as the terminator
		// below.
		if ((tok.tokentype == TOK_PLUS) || (tok.tokentype == TOK_MINUS)) {
			if (tok.tokentype == TOK_MINUS) tok.undo ();
			ri2 = getregimm (0);
		} else {
			tok.undo ();
		}

		/*
		 * Get terminating token.
		 */
		tok = new Tok ();
		if (tok.tokentype != terminator) {
			errormessage ("Bad address expression terminator " + tok.strvalue);
		}

		return ((rs1 << 14) + ri2);
	}

	/**
	 * Get operand for evaluating.
	 *    <symbol>
	 *    <number>
	 *    <op><operand>
	 *    (<term> <op> ...>)
	 *    %hi(<val>)
	 */
	private static int getoperand () {
		Tok tok = new Tok ();
		switch (tok.tokentype) {
			case TOK_SYMBOL: {
				// Names are looked up locally, then globally, then among the permanent symbols. An
				// entry that exists but is not defined yet, as one created by .global, falls
				// through to the next table.
				Sym sym = localsymbols.get (tok.strvalue);
				if ((sym == null) || !sym.isdefined) sym = globalsymbols.get (tok.strvalue);
				if ((sym == null) || !sym.isdefined) {
					if (permasymbols == null) permasymbols = new HashMap<String, Sym> ();
					sym = permasymbols.get (tok.strvalue);
				}
				if ((sym == null) || !sym.isdefined) {
					// On the first pass a forward reference lands here silently and counts as 0;
					// by the second pass the label is defined.
					errormessage ("Undefined symbol " + tok.strvalue);
					return 0;
				}
				return sym.value;
			}
			case TOK_INTEGER: {
				return tok.intvalue;
			}
			case TOK_MINUS: {
				return - getoperand ();
			}
			case TOK_TILDE: {
				return ~ getoperand ();
			}
			case TOK_PERCENT: {
				Tok nextok = new Tok ();
				if (nextok.tokentype == TOK_SYMBOL) {
					if (nextok.strvalue.equalsIgnoreCase ("hi")) {
						// %hi keeps bits 10 and up and %lo the low ten bits: for 0x12345678, %hi
						// gives 0x48D15 and %lo gives 0x278. The operand after hi or lo is usually
						// a parenthesized expression.
						return getoperand () >> 10;
					}
					if (nextok.strvalue.equalsIgnoreCase ("lo")) {
						return (getoperand () & 0x3FF);
					}
				}
				// A % not followed by hi or lo is no operand here; the name is pushed back and the
				// error below reports the % token.
				nextok.undo ();
				break;
			}
			case TOK_OPPAREN: {
				return (evaluate (TOK_CLPAREN));
			}
		}
		errormessage ("Invalid operand " + tok.strvalue);
		return 0;
	}

	/**
	 * We have just read the opening quote.  Put all the characters
	 * in the string buffer until we read the terminating quote.
	 */
	private static String getquotedstring (char terminator) {
		// Reads from just after the opening quote, handles backslash escapes and leaves
		// sourcelineidx past the closing quote. An escape letter with no special meaning, such as
		// \q, yields the letter itself; a backslash at line end counts as end of line.
		StringBuffer sb = new StringBuffer ();
		while (sourcelineidx < sourcelinebuf.length ()) {
			char c = sourcelinebuf.charAt (sourcelineidx ++);
			if (c == terminator) return sb.toString ();
			if (c == '\\') {
				if (sourcelineidx >= sourcelinebuf.length ()) break;
				c = sourcelinebuf.charAt (sourcelineidx ++);
				if (c == 'b') c = '\b';
				if (c == 'n') c = '\n';
				if (c == 't') c = '\t';
				if (c == '\\') c = '\\';
				if (c == '\'') c = '\'';
				if (c == '"')  c = '"';
			}
			sb.append (c);
		}
		// Reaching line end without the closing quote is reported, and the text read so far is
		// returned.
		errormessage ("End-of-line in quoted string");
		return sb.toString ();
	}

	/**
	 *   <regimm> := <regnum>
	 *            := [%hi(<reloc>) | %lo(<reloc>) | + | - | <number>]
	 */
	private static int getregimm (int terminator) {
		// A % followed by hi or lo starts an immediate expression; any other % starts a register,
		// which getregnum parses from the % onward after the undo.
		Tok tok = new Tok ();
		if (tok.tokentype == TOK_PERCENT) {
			Tok nextok = new Tok ();
			if ((nextok.tokentype != TOK_SYMBOL) ||
			    (! nextok.strvalue.equalsIgnoreCase ("hi") && ! nextok.strvalue.equalsIgnoreCase ("lo"))) {
				tok.undo ();
				return getregnum (terminator);
			}
		}

		tok.undo ();
		int retval = evaluate (terminator);
		// Immediates must fit in 13 signed bits. The value is masked to 13 bits and bit 13 is set,
		// which marks the immediate form in the SPARC format: -1 becomes 0x1FFF | 0x2000 = 0x3FFF.
		if ((retval < -4096) || (retval > 4095)) errormessage ("Immediate value " + retval + " out of range");
		return (retval & 0x1FFF) | 0x2000;
	}

	/**
	 * Get register number.
	 */
	private static int getregnum (int terminator) {
		// each entry: register number << 16 | two lowercase name characters
		int[] reglist = {
				26416, 1076272, 91953, 1141809, 157490, 1207346, 223027, 1272883,
				288564, 1338420, 354101, 1403957, 419638, 1469494, 485175, 1535031,
				552752, 1599792, 618289, 1665329, 683826, 1730866, 749363, 1796403,
				814900, 1861940, 880437, 1927477, 945974, 1993014, 1011511, 2058551,
				947056, 1992304
		};
		// A register is % followed by a two-character name, matched without regard to case.
		Tok tok = new Tok ();
		if (tok.tokentype != TOK_PERCENT) {
			errormessage ("Expected register at " + tok.strvalue);
			return 0;
		}
		tok = new Tok ();
		// For a symbol token intvalue holds the name length.
		if ((tok.tokentype != TOK_SYMBOL) || (tok.intvalue != 2)) {
			errormessage ("Expected register at " + tok.strvalue);
			return 0;
		}
		// Packs the lowered first character above the lowered second one, for comparison with the
		// low 16 bits of each table entry.
		int cc = tok.strvalue.charAt (0);
		if ((cc >= 'A') && (cc <= 'Z')) cc += 'a' - 'A';
		cc <<= 8;
		cc += tok.strvalue.charAt (1);
		if (((cc & 0xFF) >= 'A') && ((cc & 0xFF) <= 'Z')) cc += 'a' - 'A';
		int regnum;
		// Searches from the end; regnum ends at -1 when no entry matches.
		for (regnum = reglist.length; -- regnum >= 0 && ((reglist [regnum] & 0xFFFF) != cc);) { }
		if (regnum < 0) {
			errormessage ("Bad register name " + tok.strvalue);
			return 0;
		}
		// The register number sits above the packed name.
		regnum = reglist [regnum] >> 16;

		// A nonzero terminator must follow the register directly; 0 leaves the next token to the
		// caller.
		if (terminator != 0) {
			Tok termtok = new Tok ();
			if (termtok.tokentype != terminator) {
				errormessage ("Invalid terminator following register at " + tok.strvalue);
				return 0;
			}
		}
		return regnum;
	}

	/**
	 * Get starting address.
	 */
	public static int getstartaddr () {
		// Returns 0 before any reset. After a reset, a missing or undefined global _start shows a
		// dialog and also gives 0.
		if (globalsymbols != null) {
			Sym startsym = globalsymbols.get ("_start");
			if ((startsym != null) && startsym.isdefined) return startsym.value;
			JOptionPane.showMessageDialog (null, "No global symbol _start defined");
		}
		return 0;
	}

	private static void output16 (int value)
	{
		// An unaligned write is reported, but dot still advances by two, so the addresses of later
		// lines are the same in both passes.
		if ((dot.value & 1) != 0) {
			errormessage ("Writing 16-bit unaligned value at " + HexTextField.hexstring (dot.value));
		} else {
			// The first pass only sizes the code; memory and the editor's objcode are written on
			// the second.
			if (pass2) {
				BigEndianMemory.write16 (dot.value, value);
				sourceeditor.objcode (sourcelinenum, dot.value, 2, value);
			}
		}
		dot.value += 2;
	}

	private static void output32 (int value)
	{
		// 32-bit values must be four-byte aligned; as in output16, dot advances either way.
		if ((dot.value & 3) != 0) {
			errormessage ("Writing 32-bit unaligned value at " + HexTextField.hexstring (dot.value));
		} else if (pass2) {
			BigEndianMemory.write32 (dot.value, value);
			sourceeditor.objcode (sourcelinenum, dot.value, 4, value);
		}
		dot.value += 4;
	}

	private static void output8 (int value)
	{
		// Bytes have no alignment rule.
		if (pass2) {
			BigEndianMemory.write8 (dot.value, value);
			sourceeditor.objcode (sourcelinenum, dot.value, 1, value);
		}
		dot.value += 1;
	}

	/**
	 * Process the source code line just read in.
	 */
	private static void processsourceline () {

		Tok nextok = null;
		Tok tok;

		// Leading "name:" pairs are labels, any number per line. The loop stops at end of line or
		// at the first symbol not followed by a colon, which is then the mnemonic, macro or
		// assigned name.
		while ((tok = new Tok ()).tokentype != TOK_ENDLINE) {
			if (tok.tokentype != TOK_SYMBOL) {
				errormessage ("Bad token %s at beg of line" + tok.strvalue);
				return;
			}

			nextok = new Tok ();
			if (nextok.tokentype != TOK_COLON) break;

			Sym sym = localsymbols.get (tok.strvalue);
			// A new label takes the current dot, and a name created by .global but not yet defined
			// is filled in. On the second pass the label already exists with the same value and is
			// accepted; a different value, or a symbol made by assignment, is a multiple
			// definition.
			if (sym == null) {
				sym = new Sym ();
				sym.fixed    = true;
				sym.isdefined = true;
				sym.markedglobal = false;
				sym.value    = dot.value;
				localsymbols.put (tok.strvalue, sym);
			} else if (! sym.isdefined) {
				sym.fixed   = true;
				sym.isdefined = true;
				sym.value   = dot.value;
			} else if (! sym.fixed || (sym.value != dot.value)) {
				errormessage ("Symbol multiple definition");
			}
		}

		// Empty line, comment-only line or labels only.
		if (tok.tokentype == TOK_ENDLINE) return;

		// name = expression defines or changes a non-fixed symbol; labels are fixed and cannot be
		// assigned. Because "." is not fixed, ". = 0x2000" moves the location counter.
		if (nextok.tokentype == TOK_ASSIGN) {
			Sym sym = localsymbols.get (tok.strvalue);
			if (sym == null) {
				sym = new Sym ();
				sym.fixed    = false;
				sym.isdefined = true;
				sym.markedglobal = false;
				sym.value    = evaluate (TOK_ENDLINE);
				localsymbols.put (tok.strvalue, sym);
			} else {
				if (sym.fixed) {
					errormessage ("Fixed symbol cannot be redefined");
				} else {
					sym.value = evaluate (TOK_ENDLINE);
				}
				sym.isdefined = true;
			}
			return;
		}

		// Rewinds to just after the name so operand parsing starts there; MacExp relies on this
		// position to read its arguments.
		nextok.undo ();

		// Macro names are matched exactly as written and take priority over opcodes, which are
		// matched in lowercase.
		Mac mac = macrodefs.get (tok.strvalue);
		if (mac != null) {
			// The constructor reads the arguments from the rest of this line, and the expansion's
			// lines are then fetched before any other source.
			MacExp macexp = new MacExp (mac);
			macexp.nextouter = macroexpand;
			macroexpand = macexp;
			return;
		}

		Op op = ops.get (tok.strvalue.toLowerCase ());
		if (op == null) {
			errormessage ("Bad opcode/directive/macro " + tok.strvalue);
			return;
		}

		switch (op.optype) {
			case OP_ALIGN: {
				int alignto = evaluate (TOK_ENDLINE);
				// Rounds dot up to a multiple of alignto: 0x105 aligned to 4 gives (0x105 + 3) &
				// -4 = 0x108.
				if ((alignto == 1) || (alignto == 2) || (alignto == 4) || (alignto == 8) || (alignto == 16)) {
					dot.value = (dot.value + alignto - 1) & - alignto;
				} else {
					errormessage ("Alignment must be 1,2,4,8,16");
				}
				break;
			}
			case OP_ARITH1A: {
				// The single register goes in the rs1 field at bit 14; for ARITH1C below it goes
				// in the rd field at bit 25.
				int reg = getregnum (TOK_ENDLINE);
				output32 (op.opcode + (reg << 14));
				break;
			}
			case OP_ARITH1C: {
				int reg = getregnum (TOK_ENDLINE);
				output32 (op.opcode + (reg << 25));
				break;
			}
			// Source then destination, as in mov regimm, rd; rs1 is left 0.
			case OP_ARITH2A: {
				int ri2 = getregimm (TOK_COMMA);
				int rd  = getregnum (TOK_ENDLINE);
				output32 (op.opcode + ri2 + (rd << 25));
				break;
			}
			// Two sources and no destination, as in cmp rs1, regimm; rd is left 0.
			case OP_ARITH2C: {
				int rs1 = getregnum (TOK_COMMA);
				int ri2 = getregimm (TOK_ENDLINE);
				output32 (op.opcode + (rs1 << 14) + ri2);
				break;
			}
			// rs1, regimm, rd in that order, with rs1 at bit 14 and rd at bit 25.
			case OP_ARITH3: {
				int rs1 = getregnum (TOK_COMMA);
				int ri2 = getregimm (TOK_COMMA);
				int rd  = getregnum (TOK_ENDLINE);
				output32 (op.opcode + (rs1 << 14) + ri2 + (rd << 25));
				break;
			}
			case OP_ASCII: {
				// Quoted strings give one byte per character, integers and character constants one
				// byte each, and commas are skipped, so .ascii "hi", 0 writes three bytes.
				for (;;) {
					Tok argtok = new Tok ();
					if (argtok.tokentype == TOK_ENDLINE) break;
					if (argtok.tokentype == TOK_QUOTED) {
						for (int j = 0; j < argtok.strvalue.length (); j ++) {
							output8 (argtok.strvalue.charAt (j));
						}
					} else if (argtok.tokentype == TOK_INTEGER) {
						output8 (argtok.intvalue);
					} else if (argtok.tokentype != TOK_COMMA) {
						errormessage ("Bad string token " + argtok.strvalue);
						return;
					}
				}
				break;
			}
			case OP_BRANCH: {
				Tok comma = new Tok ();
				int abit = 0;
				// An optional ",a" sets the annul bit, bit 29.
				if (comma.tokentype == TOK_COMMA) {
					comma = new Tok ();
					if ((comma.tokentype == TOK_SYMBOL) && comma.strvalue.equalsIgnoreCase ("a")) {
						abit = 0x20000000;
					} else {
						errormessage ("Branch comma not followed by 'a' annul flag");
					}
				} else {
					comma.undo ();
				}
				int dest = evaluate (TOK_ENDLINE);
				// The displacement counts words from this instruction and is kept to 22 bits: a
				// branch at 0x100 to 0xF8 gives -8, then -2, then 0x3FFFFE.
				dest -= dot.value;
				if ((dest & 3) != 0) errormessage ("Unaligned branch destination");
				dest >>= 2;
				dest &= 0x3FFFFF;
				output32 (op.opcode + abit + dest);
				break;
			}
			case OP_CALL: {
				// Peeks at the next token: a % means a register address encoded with op.opcode and
				// the address fields, anything else a PC-relative target.
				Tok probe = new Tok ();
				probe.undo ();
				if (probe.tokentype == TOK_PERCENT) {
					int adr = getaddrexpnb (TOK_ENDLINE);
					output32 (op.opcode + adr);
				} else {
					int dest = evaluate (TOK_ENDLINE);
					// The 30-bit word displacement goes below the 01 in the top two bits: calling
					// 0x1000 from 0x1008 gives -8, then -2, then 0x3FFFFFFE, plus 1 << 30 making
					// 0x7FFFFFFE.
					dest -= dot.value;
					if ((dest & 3) != 0) errormessage ("Unaligned call destination");
					dest >>= 2;
					dest &= 0x3FFFFFFF;
					output32 ((1 << 30) + dest);
				}
				break;
			}
			case OP_DATA: {
				do {
					// op.opcode holds the item size in bytes; evaluate(0) stops before the comma
					// or end of line, which is read next.
					int value = evaluate (0);
					nextok = null;
					switch (op.opcode) {
						case 1: {
							output8 (value);
							break;
						}
						case 2: {
							output16 (value);
							break;
						}
						case 4: {
							output32 (value);
							break;
						}
					}
					Tok argtok = new Tok ();
					if (argtok.tokentype == TOK_COMMA) continue;
					if (argtok.tokentype != TOK_ENDLINE) {
						errormessage ("Bad data value " + argtok.strvalue);
					}
					break;
				} while (true);
				break;
			}
			// Syntax is define(name, value) with value a number or symbol; Tok(false) keeps both
			// from being replaced by earlier defines. For the rest of this pass, each later symbol
			// token with that name becomes the stored token.
			case OP_DEFINE: {
				Tok argtok = new Tok ();
				if (argtok.tokentype != TOK_OPPAREN) {
					errormessage ("Missing ( after define");
					break;
				}
				argtok = new Tok (false);
				if (argtok.tokentype != TOK_SYMBOL) {
					errormessage ("Missing symbolname after (");
					break;
				}
				String symbol = argtok.strvalue;
				argtok = new Tok ();
				if (argtok.tokentype != TOK_COMMA) {
					errormessage ("Missing , after symbolname");
					break;
				}
				argtok = new Tok (false);
				if ((argtok.tokentype != TOK_INTEGER) && (argtok.tokentype != TOK_SYMBOL)) {
					errormessage ("Missing integer or symbolname after ,");
					break;
				}
				Tok valueTok = argtok;
				argtok = new Tok ();
				if (argtok.tokentype != TOK_CLPAREN) {
					errormessage ("Missing ) at end");
					break;
				}
				argtok = new Tok ();
				if (argtok.tokentype != TOK_ENDLINE) {
					errormessage ("Extra stuff after )");
					break;
				}
				// A later define of the same name replaces the earlier value.
				definitions.put (symbol, valueTok);
				break;
			}
			case OP_FIXED: {
				Tok argtok = new Tok ();
				if (argtok.tokentype != TOK_ENDLINE) {
					errormessage ("Extra stuff at end of line");
				}
				// The whole instruction word is op.opcode.
				output32 (op.opcode);
				break;
			}
			case OP_GLOBAL: {
				// Names may be separated by commas. A name not seen yet gets an undefined
				// placeholder that a later label or assignment fills in; the move to the global
				// table happens at the end of assemble.
				do {
					Tok argtok = new Tok ();
					if (argtok.tokentype == TOK_ENDLINE) break;
					if (argtok.tokentype == TOK_COMMA) continue;
					if (argtok.tokentype != TOK_SYMBOL) {
						errormessage ("bad symbol name " + argtok.strvalue);
						continue;
					}
					Sym sym = localsymbols.get (argtok.strvalue);
					if (sym != null) {
						sym.markedglobal = true;
						continue;
					}
					sym = new Sym ();
					sym.isdefined = false;
					sym.markedglobal = true;
					localsymbols.put (argtok.strvalue, sym);
				} while (true);
				break;
			}
			case OP_JMP: {
				// Address without brackets and no destination register, so rd stays 0.
				int adr = getaddrexpnb (TOK_ENDLINE);
				output32 (op.opcode + adr);
				break;
			}
			case OP_JMPL: {
				int adr = getaddrexpnb (TOK_COMMA);
				int rd  = getregnum (TOK_ENDLINE);
				output32 (op.opcode + (rd << 25) + adr);
				break;
			}
			case OP_LOAD: {
				// Load syntax is [address], rd; store below is rs, [address], with the register in
				// the same bit-25 field.
				int adr = getaddrexp (TOK_COMMA);
				int rd  = getregnum (TOK_ENDLINE);
				output32 (op.opcode + (rd << 25) + adr);
				break;
			}
			case OP_SETHI: {
				// Only the low 22 bits are kept, so sethi %hi(0x12345678), %g1 stores 0x48D15.
				int value = evaluate (TOK_COMMA) & 0x3FFFFF;
				int rd = getregnum (TOK_ENDLINE);
				output32 (op.opcode + (rd << 25) + value);
				break;
			}
			case OP_SKIP: {
				// Moves dot without writing, so the skipped memory keeps whatever it held.
				int nbytes = evaluate (TOK_ENDLINE);
				dot.value += nbytes;
				break;
			}
			case OP_STORE: {
				int rs = getregnum (TOK_COMMA);
				int adr = getaddrexp (TOK_ENDLINE);
				output32 (op.opcode + (rs << 25) + adr);
				break;
			}
			case OP_MACRO: {
				// The header is .macro name p1, p2, ...; the lines that follow are stored
				// unexpanded up to a line whose first token is .endm, which is not stored. The
				// macro is registered only at .endm, so one cut short by end of input is not kept.
				Tok nametok = new Tok ();
				if (nametok.tokentype != TOK_SYMBOL) {
					errormessage ("Bad or missing macro name");
					break;
				}
				mac = new Mac (nametok.strvalue);
				Tok argtok;
				do {
					argtok = new Tok ();
					if (argtok.tokentype != TOK_SYMBOL) break;
					mac.parameters.add (argtok.strvalue);
					argtok = new Tok ();
					if (argtok.tokentype != TOK_COMMA) break;
				} while (true);
				if (argtok.tokentype != TOK_ENDLINE) {
					errormessage ("Bad macro parameter token " + argtok.strvalue);
				}
				do {
					// Body lines come through fetchsourceline, so they are consumed here instead
					// of being assembled.
					if (! fetchsourceline ()) {
						errormessage ("End-of-file during macro definition " + nametok.strvalue);
						return;
					}
					argtok = new Tok ();
					if ((argtok.tokentype == TOK_SYMBOL) && argtok.strvalue.equalsIgnoreCase (".endm")) {
						macrodefs.put (nametok.strvalue, mac);
						break;
					}
					mac.codelines.add (sourcelinebuf);
				} while (true);
				break;
			}
			case OP_INCL: {
				Tok argtok = new Tok ();
				if (argtok.tokentype != TOK_QUOTED) {
					errormessage ("Included filename must be in double quotes");
					break;
				}
				// A file that fails to open is reported and skipped. Otherwise its lines come
				// before the rest of the current source, though after any pending macro lines.
				SrcFile newsrcfile = new SrcFile (argtok.strvalue);
				if (newsrcfile.open ()) {
					newsrcfile.outerfile  = sourcelinesrcfile;
					sourcelinesrcfile = newsrcfile;
				}
				break;
			}
		}
	}

	/**
	 * Reset all (so we can assemble again).
	 */
	public static void reset () {
		// Clears global symbols, per-editor local tables and macros, and re-enables dialogs;
		// permanent symbols are kept. The opcode table is built only on the first call.
		globalsymbols = new HashMap<String, Sym> ();
		localsymboltables = new HashMap<SourceEditor, HashMap<String, Sym>> ();
		macrodefs = new HashMap<String, Mac> ();
		popuperrorsenabled = true;
		if (ops != null) return;
		ops = new HashMap<String, Op> ();
		ops.put (".align", new Op (OP_ALIGN, 0));
		ops.put (".ascii", new Op (OP_ASCII, 0));
		ops.put (".byte", new Op (OP_DATA, 1));
		ops.put (".global", new Op (OP_GLOBAL, 0));
		ops.put (".half", new Op (OP_DATA, 2));
		ops.put (".include", new Op (OP_INCL, 0));
		ops.put (".macro", new Op (OP_MACRO, 0));
		ops.put (".skip", new Op (OP_SKIP, 0));
		ops.put (".word", new Op (OP_DATA, 4));
		ops.put ("add", new Op (OP_ARITH3, 0x80000000));
		ops.put ("addcc", new Op (OP_ARITH3, 0x80800000));
		ops.put ("addx", new Op (OP_ARITH3, 0x80400000));
		ops.put ("addxcc", new Op (OP_ARITH3, 0x80C00000));
		ops.put ("and", new Op (OP_ARITH3, 0x80080000));
		ops.put ("andcc", new Op (OP_ARITH3, 0x80880000));
		ops.put ("andn", new Op (OP_ARITH3, 0x80280000));
		ops.put ("andncc", new Op (OP_ARITH3, 0x80A80000));
		ops.put ("b", new Op (OP_BRANCH, 0x10800000));
		ops.put ("ba", new Op (OP_BRANCH, 0x10800000));
		ops.put ("bcc", new Op (OP_BRANCH, 0x1a800000));
		ops.put ("bcs", new Op (OP_BRANCH, 0xa800000));
		ops.put ("be", new Op (OP_BRANCH, 0x2800000));
		ops.put ("bg", new Op (OP_BRANCH, 0x14800000));
		ops.put ("bge", new Op (OP_BRANCH, 0x16800000));
		ops.put ("bgeu", new Op (OP_BRANCH, 0x1a800000));
		ops.put ("bgu", new Op (OP_BRANCH, 0x18800000));
		ops.put ("bl", new Op (OP_BRANCH, 0x6800000));
		ops.put ("ble", new Op (OP_BRANCH, 0x4800000));
		ops.put ("bleu", new Op (OP_BRANCH, 0x8800000));
		ops.put ("blu", new Op (OP_BRANCH, 0xa800000));
		ops.put ("bn", new Op (OP_BRANCH, 0x800000));
		ops.put ("bne", new Op (OP_BRANCH, 0x12800000));
		ops.put ("bneg", new Op (OP_BRANCH, 0xc800000));
		ops.put ("bpos", new Op (OP_BRANCH, 0x1c800000));
		ops.put ("bvc", new Op (OP_BRANCH, 0x1e800000));
		ops.put ("bvs", new Op (OP_BRANCH, 0xe800000));
		ops.put ("call", new Op (OP_CALL, 0x9fc00000));
		ops.put ("cmp", new Op (OP_ARITH2C, 0x80a00000));
		ops.put ("define", new Op (OP_DEFINE, 0));
		ops.put ("jmp", new Op (OP_JMP, 0x81c00000));
		ops.put ("jmpl", new Op (OP_JMPL, 0x81c00000));
		ops.put ("ld", new Op (OP_LOAD, 0xC0000000));
		ops.put ("ldd", new Op (OP_LOAD, 0xc0180000));
		ops.put ("ldsb", new Op (OP_LOAD, 0xc0480000));
		ops.put ("ldsh", new Op (OP_LOAD, 0xc0500000));
		ops.put ("ldub", new Op (OP_LOAD, 0xc0080000));
		ops.put ("lduh", new Op (OP_LOAD, 0xc0100000));
		ops.put ("mov", new Op (OP_ARITH2A, 0x80000000));
		ops.put ("mulscc", new Op (OP_ARITH3, 0x81200000));
		ops.put ("nop", new Op (OP_FIXED, 0x80000000));
		ops.put ("or", new Op (OP_ARITH3, 0x80100000));
		ops.put ("orcc", new Op (OP_ARITH3, 0x80900000));
		ops.put ("orn", new Op (OP_ARITH3, 0x80300000));
		ops.put ("orncc", new Op (OP_ARITH3, 0x80B00000));
		ops.put ("rdy", new Op (OP_ARITH1C, 0x81400000));
		ops.put ("restore", new Op (OP_FIXED, 0x81e80000));
		ops.put ("ret", new Op (OP_FIXED, 0x81c7e008));
		ops.put ("retl", new Op (OP_FIXED, 0x81c3e008));
		ops.put ("save", new Op (OP_ARITH3, 0x81e00000));
		ops.put ("sethi", new Op (OP_SETHI, 0x01000000));
		ops.put ("sll", new Op (OP_ARITH3, 0x81280000));
		ops.put ("sra", new Op (OP_ARITH3, 0x81380000));
		ops.put ("srl", new Op (OP_ARITH3, 0x81300000));
		ops.put ("st", new Op (OP_STORE, 0xc0200000));
		ops.put ("stb", new Op (OP_STORE, 0xc0280000));
		ops.put ("std", new Op (OP_STORE, 0xc0380000));
		ops.put ("sth", new Op (OP_STORE, 0xc0300000));
		ops.put ("sub", new Op (OP_ARITH3, 0x80200000));
		ops.put ("subcc", new Op (OP_ARITH3, 0x80a00000));
		ops.put ("subx", new Op (OP_ARITH3, 0x80600000));
		ops.put ("subxcc", new Op (OP_ARITH3, 0x80e00000));
		ops.put ("swap", new Op (OP_LOAD, 0xc0780000));
		ops.put ("tst", new Op (OP_ARITH1A, 0x80900000));
		ops.put ("wry", new Op (OP_ARITH2C, 0x81800000));
		ops.put ("xnor", new Op (OP_ARITH3, 0x80380000));
		ops.put ("xnorcc", new Op (OP_ARITH3, 0x80b80000));
		ops.put ("xor", new Op (OP_ARITH3, 0x80180000));
		ops.put ("xorcc", new Op (OP_ARITH3, 0x80980000));
	}

	/**
	 * Symbol table entry.
	 */
	private static class Sym {
		int value;
		/**
		 * Labels are fixed; assigned symbols and "." are not.
		 */
		boolean fixed;           // can't be re-equated
		boolean markedglobal;    // has been marked as .global
		/**
		 * False for names only mentioned in .global so far.
		 */
		boolean isdefined;       // has already been assigned a value
	}

	/**
	 * This holds info about a single token.
	 */
	private static class Tok {
		// type: TOK_...
		public int tokentype;

		// literal value text including surrounding quotes
		public String strvalue;

		// numeric value, or length
		public int intvalue;

		// so we can backup if necessary
		private int srcindex = sourcelineidx;

		// double-character tokens
		private final int[] dchrlist = {
				0x143C3C, 0x153E3E
		};

		// single-character tokens
		private final int[] schrlist = {
				0x033A, 0x042C, 0x055B, 0x065D, 0x073D, 0x0E28,
				0x0F29, 0x0A2D, 0x0B7E, 0x102B, 0x0C25, 0x0D26,
				0x112F, 0x122A, 0x137C
		};

		/**
		 * Constructor gets next token.
		 */
		public Tok () {
			// Substitution of defined names is on by default.
			this (true);
		}

		/**
		 * Constructor gets next token.
		 * @param substitute = true: substitute definition for symbol
		 *                           false: don't substitute definition
		 */
		public Tok (boolean substitute) {
			// Skips blanks and control characters, then reads one token and moves sourcelineidx
			// past it. At line end the token is TOK_ENDLINE, and it stays so for every later call
			// on that line.
			int i = 0;
			int sbl = sourcelinebuf.length ();
			for (; sourcelineidx < sbl; sourcelineidx ++) {
				char c = sourcelinebuf.charAt (sourcelineidx);
				if (c <= ' ') continue;
				// ! starts a comment running to the end of the line.
				if (c == '!') {
					sourcelineidx = sourcelinebuf.length ();
					tokentype = TOK_ENDLINE;
					return;
				}
				// For double-quoted tokens strvalue is the unescaped text without quotes, and
				// intvalue is its length.
				if (c == '"') {
					sourcelineidx ++;
					tokentype = TOK_QUOTED;
					strvalue  = getquotedstring ('"');
					intvalue  = strvalue.length ();
					return;
				}
				// A single-quoted constant is an integer packing up to four characters, the first
				// one highest: 'ab' gives 'a' * 256 + 'b'. strvalue keeps the quotes.
				if (c == '\'') {
					tokentype = TOK_INTEGER;
					i = sourcelineidx ++;
					String sb = getquotedstring ('\'');
					intvalue  = 0;
					strvalue  = sourcelinebuf.substring (i, sourcelineidx);
					if (sb.length () <= 4) {
						for (i = 0; i < sb.length (); i ++) {
							intvalue = (intvalue << 8) + sb.charAt (i);
						}
					} else {
						errormessage ("Single-quoted string too long " + sb);
					}
					return;
				}
				if ((c >= '0') && (c <= '9')) {
					tokentype = TOK_INTEGER;
					intvalue  = 0;
					int base  = 10;
					// A leading 0 means octal, and 0x or 0X means hexadecimal: 017 is 15 and 0x1F
					// is 31.
					if (c == '0') {
						base = 8;
						if (sourcelineidx + 1 < sbl) {
							if ((sourcelinebuf.charAt (sourcelineidx + 1) == 'x') ||
							    (sourcelinebuf.charAt (sourcelineidx + 1) == 'X')) {
								c = 'x';
								for (i = 2; i + sourcelineidx < sbl; i ++) {
									c = sourcelinebuf.charAt (sourcelineidx + i);
									if ((c >= '0') && (c <= '9')) intvalue = intvalue * 16 + c - '0';
									else if ((c >= 'A') && (c <= 'F')) intvalue = intvalue * 16 + c - 'A' + 10;
									else if ((c >= 'a') && (c <= 'f')) intvalue = intvalue * 16 + c - 'a' + 10;
									else break;
									// c is reset after each digit used, so after the loop it holds
									// the character that stopped the number, or 0 at line end.
									c = 0;
								}
								// base 0 skips the octal/decimal loop below.
								base = 0;
							}
						}
					}
					if (base > 0) {
						for (i = 0; i + sourcelineidx < sbl; i ++) {
							c = sourcelinebuf.charAt (sourcelineidx + i);
							if (c < '0' || c >= '0' + base) break;
							intvalue = intvalue * base + c - '0';
							c = 0;
						}
					}
					// A number running straight into a name character or an out-of-range digit, as
					// in 08 or 12ab, is an error.
					if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_.$".indexOf (c) >= 0) {
						errormessage ("Illegal digit in " +
								sourcelinebuf.substring (sourcelineidx, sourcelineidx + i + 1));
					}
					strvalue = sourcelinebuf.substring (sourcelineidx, sourcelineidx + i);
					sourcelineidx += i;
					return;
				}
				// Names may contain letters, digits, _, . and $; numbers are checked first, so a
				// leading digit always starts a number.
				if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_.$".indexOf (c) >= 0) {
					tokentype = TOK_SYMBOL;
					for (i = 1; i + sourcelineidx < sbl; i ++) {
						c = sourcelinebuf.charAt (sourcelineidx + i);
						if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_.$".indexOf (c) < 0) break;
					}
					// intvalue holds the name length, which getregnum checks.
					intvalue = i;
					strvalue = sourcelinebuf.substring (sourcelineidx, sourcelineidx + i);
					sourcelineidx += i;
					// A name with a definition takes the stored token's type and values, so it can
					// turn into an integer.
					if (substitute) {
						Tok def = definitions.get (strvalue);
						if (def != null) {
							tokentype = def.tokentype;
							strvalue  = def.strvalue;
							intvalue  = def.intvalue;
						}
					}
					return;
				}
				// Two-character operators are tried before single characters; each table entry
				// packs a token type above the character codes it matches.
				if (sourcelineidx + 1 < sbl) {
					int cc = (c << 8) + sourcelinebuf.charAt (sourcelineidx + 1);
					for (i = dchrlist.length; -- i >= 0 && ((dchrlist [i] & 0xFFFF) != cc);) { }
					if (i >= 0) {
						tokentype = dchrlist [i] >> 16;
						strvalue  = sourcelinebuf.substring (sourcelineidx, sourcelineidx + 2);
						sourcelineidx += 2;
						return;
					}
				}
				// Single-character entries pack the token type above one character code.
				for (i = schrlist.length; -- i >= 0 && ((schrlist [i] & 0xFF) != c);) { }
				if (i >= 0) {
					tokentype = schrlist [i] >> 8;
					strvalue  = sourcelinebuf.substring (sourcelineidx, sourcelineidx + 1);
					sourcelineidx ++;
					return;
				}
				// An unknown character is reported and skipped, and scanning continues.
				errormessage ("Invalid character " + c);
			}
			tokentype = TOK_ENDLINE;
			return;
		}

		/**
		 * Go back in current line, one token.
		 */
		private void undo () {
			// Rewinds to where this token began, before its leading blanks; undoing an earlier
			// token also discards any read after it.
			sourcelineidx = srcindex;
		}
	}

	/**
	 * This structure holds a particular opcode or directive.
	 */
	private static class Op {
		/**
		 * optype selects the case in processsourceline; opcode is the base instruction word, or
		 * the item size for data directives.
		 */
		int optype;
		int opcode;

		public Op (int type, int code) {
			optype = type;
			opcode = code;
		}
	}

	/**
	 * This structure holds a particular's macro definition info.
	 */
	private static class Mac {
		public String name;
		/**
		 * Parameter names as written; codelines are raw body lines, substituted again on each
		 * expansion.
		 */
		public ArrayList parameters;
		public ArrayList codelines;

		public Mac (String macname) {
			name       = macname;
			parameters = new ArrayList ();
			codelines  = new ArrayList ();
		}
	}

	/**
	 * This is so we can expand the macro
	 */
	private static class MacExp {
		/**
		 * lineindex is the next body line, and currentline the last line produced, shown in error
		 * dialogs.
		 */
		public int lineindex;
		public String currentline;
		private String[] arguments;
		private Mac mac;
		private MacExp nextouter;

		/**
		 * Must be built while sourcelineidx sits just after the macro name. Each argument is the
		 * raw text between commas, up to the end of its last token, so leading blanks stay and
		 * trailing ones drop: "m r1, 5" gives " r1" and " 5". Too many arguments is an error; too
		 * few is an error, and the rest are filled with empty strings.
		 */
		public MacExp (Mac macro) {
			mac = macro;
			lineindex = 0;
			arguments = new String[mac.parameters.size()];
			int i = 0;
			int begindex, endindex;
			Tok tok;
			do {
				begindex  = sourcelineidx;
				endindex  = sourcelineidx;
				while (true) {
					tok = new Tok ();
					if ((tok.tokentype == TOK_COMMA) || (tok.tokentype == TOK_ENDLINE)) break;
					endindex = sourcelineidx;
				}
				if (i >= arguments.length) {
					// A macro without parameters called with nothing after its name has no extra.
					if ((i > 0) || (endindex > begindex) || (tok.tokentype != TOK_ENDLINE)) {
						errormessage ("Extra macro parameter " + sourcelinebuf.substring (begindex, endindex));
					}
					break;
				}
				arguments[i++] = sourcelinebuf.substring (begindex, endindex);
			} while (tok.tokentype != TOK_ENDLINE);
			if (i < arguments.length) {
				errormessage ("Missing macro parameter " + mac.parameters.get (i));
				while (i < arguments.length) arguments[i ++] = "";
			}
		}

		/**
		 * Returns the next body line with each parameter replaced by its argument wherever it
		 * stands as a whole name, or null after the last line. With parameter x and argument r1,
		 * "add x, xy, x" becomes "add r1, xy, r1".
		 */
		public String getnextline () {
			currentline = null;
			if (lineindex >= mac.codelines.size ()) return null;
			StringBuffer codeline = new StringBuffer ((String) mac.codelines.get (lineindex ++));
			int cll = codeline.length ();
			String param, argument;
			for (int i = 0; i < cll; i ++) {
				// Only positions that start a name are tried.
				if ((i > 0) && ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_.$".indexOf 
						(codeline.charAt (i - 1)) >= 0)) continue;
				for (int j = 0; j < arguments.length; j ++) {
					param = (String) mac.parameters.get (j);
					int len = param.length ();
					if (i + len > cll) continue;
					if ((i + len < cll) && ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_.$".indexOf 
							(codeline.charAt (i + len)) >= 0)) continue;
					if (! param.equals (codeline.substring (i, i + len))) continue;
					argument = arguments[j];
					codeline.replace (i, i + len, argument);
					cll += argument.length () - len;
					// Moves past the inserted argument so its text is not substituted again.
					i += argument.length () - 1;
					// The first matching parameter wins.
					break;
				}
			}
			currentline = codeline.toString ();
			return currentline;
		}
	}

	/**
	 * This is so we can read source files from included files.
	 */
	private static class SrcFile {
		public String filename;
		public String currentline;
		public int linenumber;
		public SrcFile outerfile;
		private BufferedReader sourcefile;

		public SrcFile (String name) {
			// The name goes to FileReader as given, so a relative name resolves against the
			// process's working directory.
			filename = name;
		}

		public void close () {
			// Errors from closing are ignored.
			try {
				sourcefile.close ();
			} catch (IOException ioe) { }
			sourcefile = null;
		}

		public boolean open () {
			// Opening errors are reported through errormessage, on the second pass only, and
			// return false.
			try {
				sourcefile = new BufferedReader (new FileReader (filename));
			} catch (IOException ioe) {
				errormessage ("Error opening " + filename + ": " + ioe.getMessage ());
				return false;
			}
			linenumber = 0;
			return true;
		}

		public String readline () {
			// Returns null at end of file or after a read error; linenumber counts the reads, for
			// error dialogs.
			try {
				currentline = sourcefile.readLine ();
				linenumber ++;
			} catch (IOException ioe) {
				errormessage ("Error reading " + filename + ": " + ioe.getMessage ());
				currentline = null;
			}
			return currentline;
		}
	}
}
