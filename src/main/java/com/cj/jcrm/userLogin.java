/*
 * A JSP tag that logs a customer in against one ticket. The page supplies ticketId and password,
 * and doEndTag reads the Pwd column of the ticket table row with that Id. Every role attribute is
 * removed from the session first; the user role attribute, holding the ticket id, is set only when
 * such a row exists and its stored password equals the given one. The body is always skipped and
 * the page always continues.
 */
package com.cj.jcrm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public class userLogin implements Tag, JCRM_const
{
  private PageContext pageContext;
  private Tag parent;
  private String ticketId = null;
  private String password = null;
  
  public void setTicketId( String ticketId )
  { this.ticketId = ticketId; }
  
  public String getTicketId()
  { return ticketId; }
  
  public void setPassword( String password )
  { this.password = password; }
  
  public String getPassword()
  { return password; }
  
  @Override
  public int doStartTag() throws JspException
  {
    return Tag.SKIP_BODY;
  }
  
  @Override
  public int doEndTag() throws JspException
  {
    Hashtable currentConfig = (Hashtable)pageContext.getAttribute( CURRENT_CONFIG,
                                                                   PageContext.APPLICATION_SCOPE );
    if( currentConfig == null )
      throw new JspException( NO_CONFIG );
    pageContext.removeAttribute( LOGIN_ADMIN, PageContext.SESSION_SCOPE );
    pageContext.removeAttribute( LOGIN_STAFF, PageContext.SESSION_SCOPE );
    pageContext.removeAttribute( LOGIN_USER, PageContext.SESSION_SCOPE );
    Connection connection;
    // If no connection is obtained, the tag returns with all roles cleared and no error.
    if(( connection = JCRM_util.getConnection( currentConfig )) != null )
    {
      PreparedStatement sqlStatement;
      try
      {
        if(( sqlStatement = connection.prepareStatement( "select Pwd from "+currentConfig.get( TABLE1 )+" where Id=?" )) != null )
        {
          sqlStatement.setString( 1, ticketId );
          ResultSet resultSet;
          if(( resultSet = sqlStatement.executeQuery()) != null )
          {
            // Only the first row is examined; with no row the session stays logged out.
            if( resultSet.next())
            {
              String clientPassword;
              // A SQL NULL password never matches, so a ticket without a stored password cannot be
              // logged into.
              if(( clientPassword = resultSet.getString( 1 )) != null &&
                 resultSet.wasNull() == false &&
                 clientPassword.equals( password ))
                pageContext.setAttribute( LOGIN_USER, ticketId, PageContext.SESSION_SCOPE );
            }
            resultSet.close();
          }
          sqlStatement.close();
        }
        connection.close();
      }
      catch( Exception ex )
      {
        // On any error the connection is closed through JCRM_util and the failure is rethrown as a
        // JspException.
        JCRM_util.close( connection );
        throw new JspException( ex.toString() );
      };
    }
    return Tag.EVAL_PAGE;
  }
  
  @Override
  public void release()
  {
    ticketId = null;
    password = null;
  }
  
  @Override
  public void setPageContext(PageContext pageContext)
  { this.pageContext = pageContext; }
  
  @Override
  public void setParent(Tag parent)
  { this.parent = parent; }
  
  @Override
  public Tag getParent()
  { return parent; }
}
