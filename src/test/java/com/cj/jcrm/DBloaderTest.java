/*
 * Runs DBloader end to end against an in-memory H2 database and a GreenMail server that offers
 * both SMTP and POP3. A mail to the support mailbox should open a case and answer the customer
 * with the case id and password, and a later mail quoting that id in its subject should join the
 * same case. Each test gets a fresh mail server and a config file in a temporary directory.
 */
package com.cj.jcrm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DBloaderTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between DBloader's connections and the
   * test's own, and INIT runs schema.sql from the classpath on connecting.
   */
  private static final String URL = "jdbc:h2:mem:loader;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

  @TempDir
  Path dir;
  private GreenMail greenMail;
  private GreenMailUser support;
  private String config;

  @BeforeEach
  public void start() throws Exception
  {
    // Dynamic ports avoid clashes with fixed ones, so the config is written only after start, once
    // the real ports are known.
    greenMail = new GreenMail( new ServerSetup[] { ServerSetupTest.SMTP.dynamicPort(),
                                                   ServerSetupTest.POP3.dynamicPort() } );
    greenMail.start();
    support = greenMail.setUser( "support@localhost", "support", "secret" );
    config = dir.resolve( "jcrm.conf" ).toString();
    // The POP3 port goes into port1 with the support login, and the SMTP port goes into port2.
    Files.write( dir.resolve( "jcrm.conf" ), ( "driver=org.h2.Driver\nurl=" + URL
      + "\ntable1=table1\ntable2=table2\nhost1=127.0.0.1\nport1=" + greenMail.getPop3().getPort()
      + "\nuser1=support\npassword1=secret\nhost2=127.0.0.1\nport2=" + greenMail.getSmtp().getPort()
      + "\ndomain=localhost\nfrom=support@localhost\nnotify=staff@localhost"
      + "\ntemplate=src/main/resources/reply.txt\n" ).getBytes());
  }

  @AfterEach
  public void stop()
  {
    greenMail.stop();
  }

  private void mailSupport( String subject, String text )
  {
    // Sends from joe to support through GreenMail's SMTP server, which puts the mail into the
    // support user's mailbox for DBloader to fetch.
    GreenMailUtil.sendTextEmail( "support@localhost", "joe@example.com", subject, text,
                                 greenMail.getSmtp().getServerSetup());
  }

  /**
   * Expects a query returning one row with one numeric column, such as count(*).
   */
  private int count( Connection db, String sql ) throws Exception
  {
    ResultSet rs = db.createStatement().executeQuery( sql );
    rs.next();
    return rs.getInt( 1 );
  }

  @Test
  public void opensCaseAnswersItAndAddsReplies() throws Exception
  {
    mailSupport( "Printer broken", "It prints nothing." );
    DBloader.main( new String[] { config } );

    Connection db = DriverManager.getConnection( URL );
    ResultSet rs = db.createStatement().executeQuery( "select Id, Pwd, Email from table1" );
    assertTrue( rs.next());
    String id = rs.getString( 1 );
    String pwd = rs.getString( 2 );
    assertEquals( "joe@example.com", rs.getString( 3 ));
    rs = db.createStatement().executeQuery( "select Msg from table2 where Id='" + id + "'" );
    assertTrue( rs.next());
    // The stored message is the subject, an empty line, then the body.
    assertEquals( "Printer broken\n\nIt prints nothing.", rs.getString( 1 ));

    MimeMessage[] toJoe = greenMail.getReceivedMessagesForDomain( "example.com" );
    assertEquals( 1, toJoe.length );
    assertEquals( "Re:JCRM Case Id=" + id, toJoe[ 0 ].getSubject());
    assertTrue( GreenMailUtil.getBody( toJoe[ 0 ] ).contains( "case id is " + id + " and its password is " + pwd ));

    mailSupport( "Re: Re:JCRM Case Id=" + id, "Still broken." );
    DBloader.main( new String[] { config } );

    assertEquals( 1, count( db, "select count(*) from table1" ));
    assertEquals( 2, count( db, "select count(*) from table2 where Id='" + id + "'" ));
    // The second run adds the mail to the existing case: joe gets no second answer, but staff are
    // notified once on each run.
    assertEquals( 1, greenMail.getReceivedMessagesForDomain( "example.com" ).length );
    assertEquals( 2, greenMail.getReceivedMessagesForDomain( "staff@localhost" ).length );
    // The support mailbox is expected to be empty after loading.
    assertEquals( 0, greenMail.getManagers().getImapHostManager().getInbox( support ).getMessageCount());
    db.close();
  }
}
