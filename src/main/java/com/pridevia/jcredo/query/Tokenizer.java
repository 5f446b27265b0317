package com.pridevia.jcredo.query;

import com.pridevia.util.Stack;

import java.math.BigDecimal;

/** This is a simple, fast tokenizer for query filter strings.  <br/>
 *  The end of the parsed string is signalled by <code>NO_CHAR</code>.
 */
class Tokenizer implements Cloneable {

	/**
	 * DEBUG is never read inside this class.
	 */
	static final private boolean DEBUG = false;

	static final private byte FLAG_WHITESPACE = 1;
	static final private byte FLAG_DIGIT = 1 << 1;
	static final private byte FLAG_WORD = 1 << 2;
	static final private byte FLAG_QUOTE = 1 << 3;
    static final private byte FLAG_COMMENT = 1 << 4;
	static final private byte FLAG_DECIMAL = 1 << 5;
	static final private byte FLAG_SIGN = 1 << 6;
	
	static final private int NO_CHAR = -1;
	static final private int NO_PEEK = Integer.MAX_VALUE;
	static final private int PEEK_REREAD = NO_PEEK -1;

	/** Used internally to signify that no token has been read yet.
	 *  Other tokens have their <code>ttype</code> set to their literal chars. */
	static final private int TT_NOTHING = -4;
	static final public int TT_EOL = (int)'\n';
	static final public int TT_MINUS = (int)'-';
	static final public int TT_EOF = NO_CHAR;
	/** A number token, its value is in <code>nval</code>. */
	static final public int TT_NUMBER = -2;
	/** A word token, its value is in <code>sval</code>. */
	static final public int TT_WORD = -3;
	
	private static class StringSource {
		private final char[] chars;
		private int pos;
		{ pos=0; }

		StringSource(String s) { 
			this.chars = s.toCharArray(); 
		}
			
		final int read() {
			return pos < chars.length ? (int)chars[pos++] : NO_CHAR; 
		}
	}
	
    /** Character table.  The elements contain 0 for "special" characters and at least one of the respective flag values defined above */
    private final byte[] charFlags = new byte[0xa0];   // flags are kept for the first 160 characters only
	
	private final void initCharTable() {
		// Make white-space characters parseable. 
		addFlags(0, 32, FLAG_WHITESPACE);
		
		// Make words parseable. 
		addFlags('A', 'Z', FLAG_WORD);
		addFlags('a', 'z', FLAG_WORD);
		addFlags('_', '_', FLAG_WORD);
		addFlags('$', '$', FLAG_WORD);
		// Make ':' parseable.  
		addFlags(':', ':', FLAG_WORD);

		// Make digits parseable. 
		addFlags('0', '9', FLAG_DIGIT);
		// '-' carries FLAG_DIGIT so that scanToken() enters the number branch, which then returns
		// it as TT_MINUS.
		addFlags('-', '-', FLAG_DIGIT);
		
		// FLAG_SIGN on '-' and '.' ends a word, so "a.b" yields "a", '.', "b" and "x-1" yields
		// "x", TT_MINUS, 1.
		addFlags('-', '-', FLAG_SIGN);
		addFlags('.', '.', FLAG_SIGN);

		// Make quotes (" and ') parseable.
		addFlags('\'', '\'', FLAG_QUOTE);
		addFlags('"', '"', FLAG_QUOTE);

		// '.' is both DECIMAL and DIGIT. It continues a number ("1.5"), but a lone '.' comes back
		// as the character token '.'.
		addFlags('.', '.', FLAG_DECIMAL);
		addFlags('.', '.', FLAG_DIGIT);
	}


	/** adds [<i>from</i>...<i>to</i>]  to this character's flag mask. */
	private final void addFlags(int from, int to, byte flag) {
		// Bounds are inclusive, and from/to must lie below 160 or the table index fails.
		for (; from <= to; from++) { 
			charFlags[from] |= flag; 
		}
	}
	
	/** removes [<i>from</i>...<i>to</i>] from this character's flag mask. */
	private final void removeFlags(int from, int to, byte flag) {
		byte mask = (byte)(~flag & 0xff);
		for (; from <= to; from++) {
			charFlags[from] &= mask;
		}
	}

	/** resets  [<i>from</i>...<i>to</i>]  to the specified flag. */
	private final void setFlags(int from, int to, byte flag) {
		for (; from <= to; from++) {
			charFlags[from] = flag;
		}
	}
	
    public final void wordChars(int from, int to) {
    	setFlags(from, to, FLAG_WORD);
    }

    /** '.' is no longer considered a digit character */
    public final void ordinaryDot() {
    	// Afterwards '.' has neither DIGIT nor WORD, so it ends numbers and is always returned as
    	// its own character token.
    	removeFlags('.', '.', FLAG_DIGIT);
    }
    
    /**
     * Callers must not pass NO_CHAR (-1), because a negative index would fail. The scan loops
     * guard against this.
     */
    private final byte flagsOf(int c) { 
    	return (c < charFlags.length) ? charFlags[c] : FLAG_WORD;
    }

	/** The stack of pushed back word values. */
	private final Stack     pushedBack;

	/** Input characters are saved in this buffer. */
	private char[]          buffer;
	/** Remember if we pushed back the current token. */
	private boolean         hasPendingToken;

	/** This field contains the type of the token that has just been read from the input stream.
	 *  For a character token, its value is the character itself that was read.
	 *  Otherwise its value is one of TT_NUMBER, TT_WORD, ... defined above. */
	private int             ttype;

	/** when a TT_WORD token is pushed back back here. */
	private String          savedSval;
	/** The source position at the time of <code>saveState()</code>. */
	private int             savedPos;
	/** A string describing the value of the last word token parsed. */
	String                  sval;
	/** A Number describing the value of the last TT_NUMBER parsed. */
	Number                  nval;

	/** If the current character has been peeked at, this variable holds its value. 
	 *  The default value = NO_PEEK.  A value PEEK_REREAD makes the next scan read a new character, skipping a '\n'.
	 */
	private int             peekChar;

	/** From where the chars come. */
	private StringSource    source;
	/** A saved state of the parser, retrieved via <code>saveState()</code> and restored with <code>restoreState()</code>. */
	private Tokenizer       saved;

	/** The current line number. */
	private int             lineNo;

	/** A flag indicating whether this tokenizer should parse "//"-style comments. */
	private boolean         slashSlashComments;
	/** A flag indicating whether this tokenizer should parse "/*"-style comments. */
	private boolean         slashStarComments;
	
	public Tokenizer() {
		initCharTable();
		pushedBack = new Stack(4);
    }
	
	final void saveState() {
		try {
			// Object.clone() is shallow, so the copy shares source, buffer and pushedBack with
			// this tokenizer.
			this.saved = (Tokenizer)clone();
			if (source != null)
				this.saved.savedPos = source.pos;
		}
		catch (CloneNotSupportedException unlikely) {
			throw (InternalError)new InternalError().initCause(unlikely);
		}
	}

    /**
     * Token fields and the source position are copied back. Pushed-back values are not
     * rewound. A second call does nothing until saveState() runs again.
     */
    final void restoreState() {
        if (saved!=null) {
        	this.hasPendingToken = saved.hasPendingToken;
        	this.lineNo = saved.lineNo;
        	this.peekChar = saved.peekChar;
        	
        	this.sval = saved.sval;
        	this.ttype = saved.ttype;
        	this.savedSval = saved.savedSval;
        	this.nval = saved.nval;
        	if (source != null)
        		source.pos = saved.savedPos;
        	this.saved = null;
        }
    }

	/** Extends the buffer size by double */
	private final void growBuffer() {
		// The buffer doubles, for example 32 -> 64, and keeps the chars already read.
		char[] newBuffer = new char[buffer.length*2];
		System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
		buffer = newBuffer;
	}

	
	/** Puts back the read value as an identifier. */
	public final void pushBackValue(String value) {
		// Ignored before the first token. The current sval is kept so that nextToken() can restore
		// it once the pushed values are used up.
		if (ttype != TT_NOTHING) {
			savedSval = sval;
			pushedBack.push(value);
		}
	}
	
	/** Puts back the read token.
	 * 	The next time nextToken() is called, the previous token will be returned. 
	 */
	public final void pushBack() {
		// This only sets a flag, so pushing back twice still replays the token once.
		if (ttype != TT_NOTHING) {
			hasPendingToken = true;
		}
	}

	/** Returns the current line number. */
	public final int getLineNumber() {
		return lineNo;
	}
	
	public final void setSource(String data) {
		source = new StringSource(data);
		// A buffer grown by a long token is shrunk back to 32 chars for the next source.
		if (this.buffer == null || this.buffer.length > 32) { 
			this.buffer = new char[32];
		}
		this.ttype = TT_NOTHING;
		this.peekChar = NO_PEEK;
		this.lineNo = 0;
		this.nval = null;
		this.sval = null;
		this.savedSval = null;
		this.slashStarComments = false;
		this.slashSlashComments = false;
	}
	
    /** reads from "source", sets the values of nval and sval and returns the token type.
     */
	private final int scanToken() {
		// Skip white space and set sval to null.
		sval = null;	
		// A stored NO_CHAR (EOF) is turned into NO_PEEK, so the source is read again and keeps
		// returning EOF.
		int ch = peekChar;
		if (ch < 0)
			ch = NO_PEEK;
		// PEEK_REREAD reads a fresh char and drops it if it is '\n'.
		if (ch == PEEK_REREAD) {
			ch = source.read();
    		if (ch < 0) {
    			return TT_EOF;
    		}
    		else if (ch == '\n') {
    			ch = NO_PEEK;
    		}
    	}

    	if (ch == NO_PEEK) {
    		ch = source.read();
    		if (ch < 0) {
    			return TT_EOF;
    		}
    	}
		// nextToken() overwrites ttype with the returned value anyway.
		ttype = ch;         // this is the token that will be returned, maybe.

		// Every branch below stores the first char past its token here, so that char is not lost.
		peekChar = NO_PEEK;	// this is where we need to 'push-back' the read character.

		byte flags = flagsOf(ch); 
		while ((flags & FLAG_WHITESPACE) != 0) {
			// "\r\n" counts as one line, and a lone '\r' or '\n' counts as one each.
			if (ch == '\r') {
                lineNo++;
				ch = source.read();		// read next char after \r.
				if (ch == '\n') {		// if it's \r\n, keep on reading..
					ch = source.read();
				}
			}
			else {
				if (ch == '\n')
					lineNo++;

				ch = source.read();
			}
			if (ch < 0) {
				return TT_EOF;
			}
			flags = flagsOf(ch);
		}
		
		if ((flags & FLAG_DIGIT) != 0) {        // get digit.
			// Read a number of the form ###.###
			boolean negative = false;
			// A leading '-' is never part of the number. "-5" yields TT_MINUS and then 5.
			if (ch == '-') {	// a leading '-' is returned as its own token
				peekChar = source.read();
				return TT_MINUS;
			}
			int i = 0;
			do {
				if (i >= this.buffer.length)
					growBuffer();
				this.buffer[i++] = (char)ch;
				ch = source.read();
				// NO_CHAR is mapped to 0 so that flagsOf() never sees -1.
				flags = ch != NO_CHAR ? flagsOf(ch) : 0;
			}  while (ch != '-' && (flags & FLAG_DIGIT) != 0);  // parse sign chars only at front
			// A run made of a single '.' is not a number and is returned as the char '.'.
			if (i == 1 && (flagsOf(this.buffer[0]) & FLAG_DECIMAL) != 0) {
				peekChar = ch;
				return this.buffer[0];
			}
			// A trailing F/f/D/d is consumed and dropped. "1.5f" still gives BigDecimal 1.5.
			if (ch == 'F' || ch == 'f'		/* float/double */
			    || ch == 'D' || ch == 'd') {
				ch = source.read();
			}
			peekChar = ch;
			String s = String.copyValueOf(this.buffer, 0, i);
			if (negative) {
				s = '-'+s;
			}
			// A run such as "1.2.3" reaches BigDecimal whole, and BigDecimal throws
			// NumberFormatException.
			nval = new BigDecimal(s);
			return TT_NUMBER;
		} 
		else if ((flags & FLAG_WORD) != 0) {	// get word SYNTAX := <CHAR><any>*  
			int i = 0;
			do { 
				if (i >= this.buffer.length)
					growBuffer();
				this.buffer[i++] = (char)ch;
				ch = source.read();
				flags = ch != NO_CHAR ? flagsOf(ch) : 0;
			} while ((flags & (FLAG_DIGIT | FLAG_WORD)) != 0 &&
					(flags & FLAG_SIGN) == 0); // stop at sign chars
			peekChar = ch;
			this.sval = String.copyValueOf(this.buffer, 0, i);
			return TT_WORD;
		} 
		else if ((flags & FLAG_QUOTE) != 0) {	// Get string literal.
			// Backslash escapes (octal codes up to \377 and \a \b \f \n \r \t \v) are decoded.
			int quote = ttype = ch;	// Quote is either ''' or '"'; it is returned as the token type.
			int i = 0;
			// So long as not end or eol, add char.
			ch = source.read();
			// A string left open ends at end of line or end of input without an error.
			while (ch >= 0 && ch != quote && ch != '\n' && ch != '\r') { 
				int groups[] = { 0, 0, 0 };

 				if (ch == '\\') {
					ch = source.read();
					int c1 = ch;
					if ('0' <= ch && ch <= '7') {

						// Up to three octal digits are read. "\101" gives 65, and "\12x" gives 10
						// with 'x' carried into the next loop pass.
						ch = groups[0] = ch - '0';
						ch = source.read();
						if ('0' <= ch && ch <= '7') {
							ch = groups[1] = ch - '0';
							ch = groups[0] = (groups[0]<<3) + ch;
							ch = source.read();
							// A third digit is taken only if the first was 0-3, keeping the value
							// at or below 0377 (255).
							if ('0' <= ch && ch <= '7' && c1 <= '3') {	// max is "\377"		
								ch = groups[2] = ch - '0';
								ch = groups[0] = (groups[0]<<3) + ch;
								ch = source.read();
							}
						}
						
					} else {
						switch (ch) {
							case 'a':
								groups[0]= 0x7;
								break;
							case 'b':
								groups[0]= 0x8;
								break;
							case 'f':
								groups[0]= 0xC;
								break;
							case 'n':
								groups[0]= 0xA;
								break;
							case 'r':
								groups[0]= 0xD;
								break;
							case 't':
								groups[0]= 0x9;
								break;
							case 'v':
								groups[0]= 0xB;
								break;
							// Any other escaped char stands for itself, as in \\, \" and \'.
							default:
								groups[0]= ch;
								break;
						}
						ch = source.read();
					}
				} else {
					groups[0] = ch;
					ch = source.read();
				}

				if (i >= this.buffer.length)
					growBuffer();
				this.buffer[i++] = (char)groups[0];
			}
			
			// The closing quote is consumed. A '\n', '\r' or EOF that ended the loop is kept for
			// the next scan.
			peekChar = (ch == quote) ? NO_PEEK : ch;
			this.sval = String.copyValueOf(this.buffer, 0, i);
			return ttype;
		} 
		else if ((ch == '/') && (slashSlashComments || slashStarComments)) { // a comment
			ch = source.read();
			if (ch == '*' && slashStarComments) {
				int prevc = 0;
				// The loop runs until a '*' is followed by '/'. EOF inside the comment yields
				// TT_EOF.
				while ((ch = source.read()) != '/' || prevc != '*') {
					if (ch == '\r') {
                        lineNo++;
						ch = source.read();		// read next char after \r.
						if (ch == '\n') {		// if it's \r\n, keep on reading..
							ch = source.read();
						}
					}
					else {
						if (ch == '\n') {
							lineNo++;
							ch = source.read();
						}
					}
					if (ch < 0) {
						return TT_EOF;
					}
					prevc = ch;
				}
				// Each skipped comment adds one recursive call before the next token is returned.
				return scanToken();
			} else if (ch == '/' && slashSlashComments) {
				while ((ch = source.read()) != '\n' && ch != '\r' && ch >= 0) {
				}
				peekChar = ch;
				return scanToken();
			} else if ((flagsOf('/') & FLAG_COMMENT) != 0) {
				while ((ch = source.read()) != '\n' && ch != '\r' && ch >= 0) {
				}
				peekChar = ch;
				return scanToken();
			} else {
				// A '/' that does not start a comment is a token of its own. The char after it is
				// kept as the peek.
				peekChar = ch;
				return '/';
			}
		} else if ((flags & FLAG_COMMENT) != 0) {
			while ((ch = source.read()) != '\n' && ch != '\r' && ch >= 0) {
			}
	 		peekChar = ch;
			return scanToken();
		}
		// Any other char is its own token type, for example '(' gives 40.
		return ch;	// such as (,),=,...
    }	// scanToken

	
    /** Parses the source code and returns the next token.
     */
	public final int nextToken() {
		// Order: pushed values (LIFO) first, then the saved sval, then the pushed-back token, and
		// only then a new scan.
		if (!pushedBack.isEmpty()) {
			this.sval = (String)pushedBack.pop();
			// A popped null leaves the current ttype as the result.
			if (this.sval != null) {
				return TT_WORD;
			}
		} else if (this.savedSval != null) {
			this.sval = savedSval;
			savedSval = null;
		} else if (hasPendingToken) {
			hasPendingToken = false;
		} else {
			this.ttype = scanToken();
		}
		return ttype;
	}
	
	/** Returns the String representation of the current token.
	 *  Ex: Token[baz], line 10
	 */
	public final String toString() {
		String ttypeString;
		if (this.ttype == TT_NOTHING) {
			ttypeString = "NOTHING";
		} else if (this.ttype == TT_EOF) {
			ttypeString = "EOF";
		} else if (this.ttype == TT_EOL) {
			ttypeString = "EOL";
		} else if (this.ttype == TT_NUMBER) {
			ttypeString = "n="+String.valueOf(nval);
		} else if (this.ttype == TT_WORD) {
			ttypeString = sval;
		} else if ((flagsOf(this.ttype) & FLAG_QUOTE) != 0) {
			ttypeString = sval;
		} else {
			char c[] = new char[3];
			c[0] = c[2] = '\'';
			c[1] = (char)this.ttype;
			ttypeString = new String(c);
		}
		return "Token["+ttypeString+"], line "+this.lineNo;
	}

}
