/*
 * Sends one message through smtpMail to a GreenMail SMTP server on a free port, then checks that
 * the subject, recipient and body arrive intact.
 */
package com.cj.jcrm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class smtpMailTest
{
  private GreenMail greenMail;

  @BeforeEach
  public void start()
  {
    greenMail = new GreenMail( ServerSetupTest.SMTP.dynamicPort());
    greenMail.start();
  }

  @AfterEach
  public void stop()
  {
    greenMail.stop();
  }

  @Test
  public void deliversSubjectAndDotStuffedText() throws Exception
  {
    smtpMail mail = new smtpMail();
    assertEquals( 1, mail.open( "127.0.0.1", greenMail.getSmtp().getPort()));
    mail.setDomain( "localhost" );
    mail.setFrom( "support@localhost" );
    mail.setTo( "customer@localhost" );
    mail.addHeader( "Subject", "Re:JCRM Case Id=42" );
    // The lines "." and ".second" get an extra dot from transmit, which the server removes again.
    mail.addData( "first line\n.\n.second" );
    assertEquals( 1, mail.transmit());
    mail.close();

    MimeMessage[] received = greenMail.getReceivedMessages();
    assertEquals( 1, received.length );
    assertEquals( "Re:JCRM Case Id=42", received[ 0 ].getSubject());
    assertEquals( "customer@localhost", received[ 0 ].getAllRecipients()[ 0 ].toString());
    // trim drops the CRLF that transmit puts after the last line too, and the lines come back
    // separated by CRLF.
    assertEquals( "first line\r\n.\r\n.second", GreenMailUtil.getBody( received[ 0 ] ).trim());
  }
}
