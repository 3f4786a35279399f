/*
 * Drives the JSP tag handlers through Spring's mock page context the way a page would, against a
 * separate in-memory H2 database for each config written. Each test starts with setConfig loading
 * a config from a temporary file. login replaces the session to switch between anonymous, customer
 * and staff users, and the helpers each run one tag and return what it put into page scope. The
 * tests cover case creation, who may read, answer, edit and delete, failed writes, and config
 * reloading.
 */
package com.cj.jcrm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

public class WebTagsTest
{
  /**
   * Each written config names a new database, so rows kept alive by DB_CLOSE_DELAY=-1 never leak
   * between configs, including the rewrite in the reload test.
   */
  private static int databases = 0;

  @TempDir
  Path dir;
  private File config;
  /**
   * setConfig stores the loaded config here under "crrntcnfg", so it outlives the new sessions
   * that login creates.
   */
  private MockServletContext application = new MockServletContext();
  private MockHttpSession session;
  private PageContext page;

  @BeforeEach
  public void configure() throws Exception
  {
    config = dir.resolve( "jcrm.conf" ).toFile();
    // The staff password is "staff" and the administrator password is always "admin".
    writeConfig( "staff" );
    // Starts from an anonymous session, before any login tag has run.
    login( null );
    setConfig set = new setConfig();
    set.setConfigFile( config.getPath());
    run( set );
  }

  private void writeConfig( String staffPassword ) throws Exception
  {
    Files.write( config.toPath(), ( "driver=org.h2.Driver\nurl=jdbc:h2:mem:web" + ( ++databases )
      + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'\ntable1=table1\ntable2=table2"
      + "\nhost1=127.0.0.1\nuser1=support\npassword1=support\nhost2=127.0.0.1\ndomain=localhost"
      + "\nfrom=support@localhost\ntemplate=src/main/resources/reply.txt"
      + "\npassword3=" + staffPassword + "\npassword4=admin\n" ).getBytes());
  }

  // a new request, in a new session
  private void login( Tag loginTag ) throws JspException
  {
    // The old session is dropped, so its login attributes are gone.
    session = new MockHttpSession( application );
    newPage();
    if( loginTag != null )
      run( loginTag );
  }

  private void newPage()
  {
    MockHttpServletRequest request = new MockHttpServletRequest( application );
    request.setSession( session );
    page = new MockPageContext( application, request, new MockHttpServletResponse());
  }

  /**
   * Runs a tag without evaluating its body and ignores both return values. The page context must
   * be set first.
   */
  private void run( Tag tag ) throws JspException
  {
    tag.setPageContext( page );
    tag.setParent( null );
    tag.doStartTag();
    tag.doEndTag();
  }

  private String[] createCase( String message ) throws JspException
  {
    createTicket create = new createTicket();
    create.setEmail( "ann@example.org" );
    create.setMessage( message );
    create.setId( "newId" );
    create.setPassword( "newPwd" );
    run( create );
    // The tag exports the new case's id and password under the page attribute names given by setId
    // and setPassword.
    return new String[] { (String)page.getAttribute( "newId" ), (String)page.getAttribute( "newPwd" ) };
  }

  /**
   * Returns the tag unrun, so login can run it in a fresh session.
   */
  private Tag customer( String ticketId, String password )
  {
    userLogin login = new userLogin();
    login.setTicketId( ticketId );
    login.setPassword( password );
    return login;
  }

  private Tag staff( String password )
  {
    staffLogin login = new staffLogin();
    login.setName( "Sam" );
    login.setPassword( password );
    return login;
  }

  private void reply( String ticketId, String message ) throws JspException
  {
    postReply reply = new postReply();
    reply.setTicketId( ticketId );
    reply.setMessage( message );
    run( reply );
  }

  private ticketBean ticket( String ticketId ) throws JspException
  {
    getTicket get = new getTicket();
    get.setTicketId( ticketId );
    get.setId( "t" );
    run( get );
    // This is null when the tag refuses, as for a customer asking for another customer's case.
    return (ticketBean)page.getAttribute( "t" );
  }

  private messageBean[] messages( String ticketId ) throws JspException
  {
    getMessages get = new getMessages();
    get.setTicketId( ticketId );
    get.setId( "msgs" );
    run( get );
    return (messageBean[])page.getAttribute( "msgs" );
  }

  private String[] openCases() throws JspException
  {
    openTickets open = new openTickets();
    open.setId( "open" );
    run( open );
    return (String[])page.getAttribute( "open" );
  }

  // staff's edit form: one field in updateTicket, its body evaluated unless null
  private void update( String ticketId, setField field, String name, String body ) throws JspException
  {
    updateTicket update = new updateTicket();
    update.setPageContext( page );
    update.setTicketId( ticketId );
    // The body is included only for staff; the customer test expects SKIP_BODY instead.
    assertEquals( Tag.EVAL_BODY_INCLUDE, update.doStartTag());
    field.setPageContext( page );
    // The parent lets setField find the enclosing updateTicket. Without it the handler throws, as
    // setFieldOutsideUpdateTicketFails expects.
    field.setParent( update );
    field.setName( name );
    field.doStartTag();
    // When the body is null the field gets no body content, and the Account test then expects an
    // empty string to be stored.
    if( body != null )
    {
      field.setBodyContent( new MockBodyContent( body, new MockHttpServletResponse()));
      field.doInitBody();
      field.doAfterBody();
    }
    field.doEndTag();
    update.doEndTag();
  }

  // the open sessions of the test's database, db's own included
  private int sessions( Connection db ) throws Exception
  {
    // Counts H2's open sessions, which lets the failure test check that every failed write
    // released its connection.
    ResultSet rs = db.createStatement().executeQuery( "select count(*) from information_schema.sessions" );
    rs.next();
    return rs.getInt( 1 );
  }

  @Test
  public void customerOpensCaseLogsInReadsAndAnswersIt() throws Exception
  {
    String[] created = createCase( "My screen is black" );
    login( customer( created[ 0 ], created[ 1 ] ));
    assertEquals( created[ 0 ], session.getAttribute( "lgnsr" ));
    reply( created[ 0 ], "Any news?" );
    assertEquals( "ann@example.org", ticket( created[ 0 ] ).getEmail());
    messageBean[] read = messages( created[ 0 ] );
    assertEquals( 2, read.length );
    assertEquals( "My screen is black", read[ 0 ].getMessage());
    assertEquals( "Any news?", read[ 1 ].getMessage());
    // An empty author marks a message from the customer.
    assertEquals( "", read[ 1 ].getAuthor());
  }

  @Test
  public void customerReadsAndAnswersOnlyOwnCase() throws Exception
  {
    String[] own = createCase( "mine" );
    String[] other = createCase( "not mine" );
    // Another case's password must not log in to this case.
    login( customer( own[ 0 ], other[ 1 ] ));
    assertNull( session.getAttribute( "lgnsr" ));
    login( customer( own[ 0 ], own[ 1 ] ));
    assertNull( ticket( other[ 0 ] ));
    assertNull( messages( other[ 0 ] ));
    // This reply goes to a case the customer does not own. The staff check at the end shows it was
    // not stored.
    reply( other[ 0 ], "intruding" );
    updateTicket update = new updateTicket();
    update.setPageContext( page );
    // A customer must not get the staff edit form.
    assertEquals( Tag.SKIP_BODY, update.doStartTag());
    login( staff( "staff" ));
    assertEquals( 1, messages( other[ 0 ] ).length );
  }

  @Test
  public void staffListsCasesThatNoStaffMemberAnswered() throws Exception
  {
    String[] first = createCase( "first" );
    String[] second = createCase( "second" );
    login( customer( first[ 0 ], first[ 1 ] ));
    reply( first[ 0 ], "customer again" );
    login( staff( "staff" ));
    assertEquals( "Sam", session.getAttribute( "lgnstff" ));
    assertEquals( 2, openCases().length );
    reply( second[ 0 ], "Try the power button." );
    // A customer's reply leaves the case open, while a staff reply removes it from the list.
    assertArrayEquals( new String[] { first[ 0 ] }, openCases());
    // Staff messages carry the staff member's name as their author.
    assertEquals( "Sam", messages( second[ 0 ] )[ 1 ].getAuthor());
  }

  @Test
  public void staffEditsCaseThroughSetFieldInUpdateTicket() throws Exception
  {
    String[] created = createCase( "edit me" );
    login( staff( "staff" ));
    setField field = new setField();
    update( created[ 0 ], field, "Status", "1" );
    assertEquals( '1', ticket( created[ 0 ] ).getStatus());
    // the same handler, pooled, on a field with an empty body
    update( created[ 0 ], field, "Account", null );
    assertEquals( "", ticket( created[ 0 ] ).getAccount());
  }

  @Test
  public void failedWritesStopThePageAndReleaseTheirConnection() throws Exception
  {
    String[] created = createCase( "kept" );
    login( staff( "staff" ));
    // The test's own connection, opened before the failures, so the session count includes it both
    // times.
    Connection db = JCRM_util.getConnection( (Hashtable)application.getAttribute( "crrntcnfg" ));
    int sessions = sessions( db );
    // 300 characters, which the test expects the email and ticket id columns to refuse.
    String tooLong = "x".repeat( 300 );
    createTicket create = new createTicket();
    create.setEmail( tooLong );
    create.setMessage( "lost" );
    create.setId( "newId" );
    assertThrows( JspException.class, () -> run( create ));
    // A failed create must export no id.
    assertNull( page.getAttribute( "newId" ));
    assertThrows( JspException.class, () -> update( created[ 0 ], new setField(), "Status", "completed" ));
    // A status of "completed" is refused, and the case keeps '0'.
    assertEquals( '0', ticket( created[ 0 ] ).getStatus());
    assertThrows( JspException.class, () -> reply( tooLong, "lost" ));
    assertEquals( sessions, sessions( db ));
    db.close();
  }

  @Test
  public void setFieldOutsideUpdateTicketFails()
  {
    setField field = new setField();
    field.setName( "Status" );
    assertThrows( JspException.class, () -> run( field ));
  }

  @Test
  public void onlyAdministratorDeletes() throws Exception
  {
    String[] created = createCase( "delete me" );
    deleteTicket delete = new deleteTicket();
    delete.setTicketId( created[ 0 ] );
    login( staff( "staff" ));
    // Staff who are not the administrator delete nothing.
    run( delete );
    assertEquals( 1, messages( created[ 0 ] ).length );
    login( staff( "admin" ));
    assertEquals( "Sam", session.getAttribute( "lgndmn" ));
    run( delete );
    assertEquals( 0, messages( created[ 0 ] ).length );
    // After deletion there are no messages, and the bean from getTicket has no email.
    assertNull( ticket( created[ 0 ] ).getEmail());
  }

  @Test
  public void setConfigReloadsOnlyWhenFileChanges() throws Exception
  {
    Hashtable before = (Hashtable)application.getAttribute( "crrntcnfg" );
    setConfig set = new setConfig();
    set.setConfigFile( config.getPath());
    run( set );
    // An unchanged file must keep the very same Hashtable.
    assertSame( before, application.getAttribute( "crrntcnfg" ));
    writeConfig( "newstaff" );
    // Moves the modification time 2 seconds on, so the rewrite counts as a change even if it
    // landed within the same timestamp.
    config.setLastModified( config.lastModified() + 2000 );
    run( set );
    Hashtable after = (Hashtable)application.getAttribute( "crrntcnfg" );
    assertNotSame( before, after );
    assertEquals( "newstaff", after.get( "password3" ));
  }
}
