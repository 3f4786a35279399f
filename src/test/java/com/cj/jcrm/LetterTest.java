/*
 * Writes a raw mail to a temporary file, has Letter parse it, and checks the headers it extracts
 * and the parts it splits the body into, reading the parts back through getPart. The cases cover a
 * plain body, an empty body, multipart bodies with and without a closing boundary, a boundary
 * parameter followed by another parameter, and part headers in either order.
 */
package com.cj.jcrm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LetterTest
{
  @TempDir
  Path dir;

  /**
   * Every call writes the same file. setFile comes before parseFile, which reads from that file.
   */
  private Letter parse( String text ) throws Exception
  {
    File file = dir.resolve( "letter" ).toFile();
    Files.write( file.toPath(), text.getBytes( "US-ASCII" ));
    Letter letter = new Letter();
    letter.setFile( file.getPath());
    letter.parseFile();
    return letter;
  }

  @Test
  public void oneLineBodyIsItsOnlyPart() throws Exception
  {
    Letter letter = parse( "From: Joe <joe@example.com>\nSubject: Help\n\nMy printer is broken.\n" );
    // The display name and angle brackets are expected to be stripped, leaving the bare address.
    assertEquals( "joe@example.com", letter.getFrom());
    assertEquals( "Help", letter.getSubject());
    assertEquals( 1, letter.getParts().size());
    assertEquals( "My printer is broken.\n", letter.getPart( 0 ));
  }

  @Test
  public void emptyBodyStaysEmpty() throws Exception
  {
    // With no line after the blank separator there is still one part, and it is empty.
    Letter letter = parse( "From: joe@example.com\nSubject: Help\n\n" );
    assertEquals( 1, letter.getParts().size());
    assertEquals( "", letter.getPart( 0 ));
  }

  @Test
  public void multipartWithAttachmentEndingOnItsClosingBoundary() throws Exception
  {
    Letter letter = parse( "From: joe@example.com\nSubject: Log\n"
                           + "Content-Type: multipart/mixed; boundary=\"XYZ\"\n\n"
                           + "This is a multi-part message.\n"
                           + "--XYZ\nContent-Type: text/plain\n\nSee the log.\nThanks\n"
                           + "--XYZ\nContent-Type: application/octet-stream; name=\"log.bin\"\n"
                           + "Content-Transfer-Encoding: base64\n\nAAEC\n"
                           + "--XYZ--\n" );
    // The text before the first boundary counts as part 0, so two boundaries give three parts.
    assertEquals( 3, letter.getParts().size());
    assertEquals( "This is a multi-part message.\n", letter.getPart( 0 ));
    assertEquals( "See the log.\nThanks\n", letter.getPart( 1 ));
    MessagePart attachment = (MessagePart)letter.getParts().elementAt( 2 );
    // The part is not text/plain, so it gets type 1, and its file name comes from the name
    // parameter.
    assertEquals( 1, attachment.getType());
    assertEquals( "log.bin", attachment.getFileName());
    // The closing boundary line is not part of the last part.
    assertEquals( "AAEC\n", letter.getPart( 2 ));
  }

  @Test
  public void boundaryBeforeAnotherParameterAndPartHeaderNotStartingWithContentType() throws Exception
  {
    Letter letter = parse( "From: joe@example.com\nSubject: Log\n"
                           + "Content-Type: multipart/mixed; boundary=\"XYZ\"; charset=us-ascii\n\n"
                           + "--XYZ\nContent-Type: text/plain\n\nSee the log.\n"
                           + "--XYZ\nContent-Transfer-Encoding: base64\n"
                           + "Content-Type: application/octet-stream; name=\"log.bin\"\n\nAAEC\n"
                           + "--XYZ--\n" );
    // Only two parts here, since nothing precedes the first boundary. The quoted boundary is read
    // correctly despite the charset parameter after it, and the attachment is found although its
    // Content-Type is its second header.
    assertEquals( 2, letter.getParts().size());
    assertEquals( "See the log.\n", letter.getPart( 0 ));
    MessagePart attachment = (MessagePart)letter.getParts().elementAt( 1 );
    assertEquals( 1, attachment.getType());
    assertEquals( "log.bin", attachment.getFileName());
    assertEquals( "AAEC\n", letter.getPart( 1 ));
  }

  @Test
  public void multipartWithoutClosingBoundaryKeepsItsParts() throws Exception
  {
    // The boundary is unquoted and never closed, so the last part runs to the end of the file.
    Letter letter = parse( "From: joe@example.com\nSubject: Cut\n"
                           + "Content-Type: multipart/mixed; boundary=XYZ\n\n"
                           + "--XYZ\nContent-Type: text/plain\n\nFirst part\n"
                           + "--XYZ\nContent-Type: text/plain\n\nSecond part\nends here\n" );
    assertEquals( 2, letter.getParts().size());
    assertEquals( "First part\n", letter.getPart( 0 ));
    assertEquals( "Second part\nends here\n", letter.getPart( 1 ));
  }
}
