/*
 * Checks that LineParser.parse returns true once a whole line is present, that getLine gives that
 * line without its terminator, and that the buffer position is left just past the terminator.
 * Partial lines must be kept across calls.
 */
package cz.drabevex.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class LineParserTest
{
  private static ByteBuffer bytes(String text) throws Exception {
    return ByteBuffer.wrap(text.getBytes("iso-8859-1"));
  }

  private static String next(LineParser parser, ByteBuffer buffer) {
    assertTrue(parser.parse(buffer));
    return parser.getLine();
  }

  @Test
  public void eachLineEndEndsOneLineAndLeavesPositionPastIt() throws Exception {
    LineParser parser = new LineParser(100);
    // Traced positions: "crlf\r\n" ends at 6; "lfcr\n\r" takes LF then CR as one terminator,
    // ending at 12; "cr\r" ends at 15; "lf\n" ends at 18; "rest" has no terminator, so parse
    // returns false.
    ByteBuffer buffer = bytes("crlf\r\nlfcr\n\rcr\rlf\nrest");
    assertEquals("crlf", next(parser, buffer));
    assertEquals(6, buffer.position());
    assertEquals("lfcr", next(parser, buffer));
    assertEquals(12, buffer.position());
    assertEquals("cr", next(parser, buffer));
    assertEquals(15, buffer.position());
    assertEquals("lf", next(parser, buffer));
    assertEquals(18, buffer.position());
    assertFalse(parser.parse(buffer));
  }

  @Test
  public void lineSpreadOverTwoCallsComesBackWhole() throws Exception {
    LineParser parser = new LineParser(100);
    assertFalse(parser.parse(bytes("HTTP/1.0 200 Conn")));
    // The CR ends this buffer, and the LF at the start of the next call is consumed as part of the
    // same terminator, so the position becomes 1.
    assertFalse(parser.parse(bytes("ection established\r")));
    ByteBuffer last = bytes("\nX");
    assertEquals("HTTP/1.0 200 Connection established", next(parser, last));
    assertEquals(1, last.position());
  }
}
