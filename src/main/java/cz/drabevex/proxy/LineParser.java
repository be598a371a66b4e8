package cz.drabevex.proxy;

import java.nio.ByteBuffer;

/**
 * Class for text data parsing of input text in ByteBuffer, sent by parse() calls.
 * After initiation with target line's buffer length, it reads ByteBuffer, sent to
 * parse() and reads until end-of-line. Then returns true and allows to retrieve
 * text of a line read; a line may be spread over several parse() calls.
 * Recognizes CR and LF.
 */
public class LineParser {
  private ByteBuffer lineBuffer;
  /**
   * READING collects bytes. CR and LF mean one line-end byte has been seen. LINE means a line is
   * complete and getLine() is valid.
   */
  private int state = ST_READING;
  public static final int ST_READING = 0;
  public static final int ST_CR = 1;
  public static final int ST_LF = 2;
  public static final int ST_LINE = 3;
  public static final byte BYTE_CR = 0x0d;
  public static final byte BYTE_LF = 0x0a;
  
  /**
   * Resets LineParser. Called by parse() before a new line is started.
   */
  public void reset() {
      state = ST_READING;
      lineBuffer.clear();
  }
  
  /**
   * Constructor, creates LineParser instance.
   * @param capacity Line byte buffer capacity, i.e. maximum number of bytes in a line. 
   */
  public LineParser(int capacity) {
    this.lineBuffer = ByteBuffer.allocate(capacity);
  }

  /**
   * Parses next line in input byte buffer. Stops either when buffer limit is
   * reached or when LF+CR, CR+LF, CR or LF is reached. Line-end markers are
   * not part of the line.
   * @param buffer ByteBuffer with input text data. Data between position and
   * limit are considered.
   * @return In case buffer parsing finish because of limit reach, returns false. If
   * one of line-end markers is reached, returns true. If returns true, position
   * in buffer shows where next search for line-end marker should start. Trailing
   * line end markers are removed if present. To get line read, call getLine().
   */
  public boolean parse(ByteBuffer buffer) {
    // The previous line stays in lineBuffer until the next parse() call, so getLine() works
    // between calls.
    if (state == ST_LINE) {
      reset(); // reset to start new line
    }
    // Reads by absolute index, so the buffer position moves only when a line completes. On false,
    // the position is unchanged although the bytes are already copied.
    for (int pos = buffer.position(); state != ST_LINE && pos < buffer.limit(); pos++) {
      byte b = buffer.get(pos);
      switch (state) {
        case ST_READING : { // normal text is transferred from buffer to line buffer
          if (b == BYTE_CR) state = ST_CR; 
          else if (b == BYTE_LF) state = ST_LF;
          else lineBuffer.put(b);
          break;
        }
        // CR then LF, or LF then CR, counts as one terminator. Any other byte ends the line and is
        // left for the next one. Example: "abc\r" returns false, then "\nxyz" returns true with
        // position 1.
        case ST_CR : { // state after CR reached
          if (b == BYTE_LF) { // eat LF
            state = ST_LINE; // finish
            buffer.position(pos+1); // position behind LF
          } else {
            state = ST_LINE; // finish, position behind CR, b is not a part of line
            buffer.position(pos);
          }
          break;
        }
        case ST_LF : { // state after LF reached
          if (b == BYTE_CR) { // eat CR
            state = ST_LINE; // finish
            buffer.position(pos+1); // position behind CR
          } else {
            state = ST_LINE; // finish, position behind LF, b is not a part of line
            buffer.position(pos);
          }
          break;
        }
      }
    }
    
    if (state == ST_LINE)
      return true;
    
    return false;
  }
  
  /**
   * Retrieves one line parsed last time.
   * @return Line parsed last time.
   */
  public String getLine() {
    // Bytes are decoded with the platform default charset.
    return new String(lineBuffer.array(), 0, lineBuffer.position());
  }
}
