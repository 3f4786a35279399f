/*
 * A body tag that updates one row of the configured ticket table. doStartTag clears the collected
 * pairs and evaluates the body only when the session holds a staff or admin login; code in the
 * body adds column/value pairs through addElement. doEndTag then checks each column name against
 * the table's real columns, read by tableColumns, builds a parameterised update keyed by ticketId,
 * and runs it on a connection from JCRM_util. With no pairs, or with any unknown column, nothing
 * is written.
 */
package com.cj.jcrm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class updateTicket extends TagSupport implements JCRM_const
{
  private String ticketId = null;
  /**
   * Column name to value, filled by addElement; null means there is nothing to set.
   */
  private HashMap sets = null;
  
  public void setTicketId( String ticketId )
  { this.ticketId = ticketId; }
  
  public String getTicketId()
  { return ticketId; }
  
  public void addElement( String key, String value )
  {
    // Created on first use; a second put for the same key replaces the value, so each column
    // appears once in the update.
    if( sets == null )
      sets = new HashMap();
    sets.put( key, value );
  }
  
  @Override
  public int doStartTag() throws JspException
  {
    // Clearing here keeps pairs left from an earlier use of this handler from being written again.
    sets = null;
    Hashtable currentConfig = (Hashtable)pageContext.getAttribute( CURRENT_CONFIG,
                                                                   PageContext.APPLICATION_SCOPE );
    if( currentConfig == null )
      throw new JspException( NO_CONFIG );
    String loginStaff;
    loginStaff = (String)pageContext.getAttribute( LOGIN_STAFF, PageContext.SESSION_SCOPE );
    if( loginStaff == null )
      loginStaff = (String)pageContext.getAttribute( LOGIN_ADMIN, PageContext.SESSION_SCOPE );
    // Without a login the body is skipped, no pairs are added from it, and doEndTag writes
    // nothing.
    if( loginStaff == null )
      return Tag.SKIP_BODY;
    else
      return Tag.EVAL_BODY_INCLUDE;
  }
    
  @Override
  public int doEndTag() throws JspException      
  {
    String sSets;
    sSets = "";
    Hashtable currentConfig = (Hashtable)pageContext.getAttribute( CURRENT_CONFIG,
                                                                   PageContext.APPLICATION_SCOPE );
    if( sets != null )
    {
      Iterator iterator;
      Connection connection;
      if(( connection = JCRM_util.getConnection( currentConfig )) != null )
      {
        PreparedStatement sqlStatement;
        try
        {
          // Build the parameterised update from the collected column/value pairs,
          // accepting only names that are columns of the ticket table
          Set columnNames = tableColumns( connection, (String)currentConfig.get( TABLE1 ));
          boolean knownColumns = true;
          // Example: pairs Status=closed and Owner=ann give "update <table> set Status=?,Owner=?
          // where Id=?", with the column order taken from the map's iteration.
          for( iterator = sets.keySet().iterator(); iterator.hasNext(); )
          {
            String column = (String)iterator.next();
            if( column == null || !columnNames.contains( column.toLowerCase( Locale.ROOT )))
            {
              knownColumns = false;
              break;
            }
            if( sSets.length() > 0 )
              sSets += ",";
            sSets += column+"=?";
          }
          sSets = "update "+currentConfig.get( TABLE1 )+" set "+sSets+
                  " where Id=?";
          // If any column was unknown the statement is not prepared, but the connection is still
          // closed below.
          if( knownColumns && ( sqlStatement = connection.prepareStatement( sSets )) != null )
          {
            int paramNumber = 1;
            // The map is unchanged since the SQL was built, so this second pass visits the keys in
            // the same order and parameter n binds the n-th column; ticketId takes the last
            // placeholder.
            for( iterator = sets.keySet().iterator(); iterator.hasNext(); )
            {
              sqlStatement.setString( paramNumber, (String)sets.get( iterator.next()));
              paramNumber++;
            }
            sqlStatement.setString( paramNumber, ticketId );
            sqlStatement.executeUpdate();
            sqlStatement.close();
          }
          connection.close();
        }
        catch( Exception ex )
        {
          // On any failure the connection is closed through JCRM_util before the error is rethrown
          // as a JspException carrying ex.toString().
          JCRM_util.close( connection );
          throw new JspException( ex.toString() );
        };
      }
    }
    return Tag.EVAL_PAGE;    
  }
    
  /**
   * Reads the table's column names from the metadata of a query whose where 1=0 returns no rows,
   * lowercased with the root locale so the check in doEndTag ignores case.
   */
  private static Set tableColumns( Connection connection, String table ) throws SQLException
  {
    Set names = new HashSet();
    Statement statement = connection.createStatement();
    try
    {
      ResultSet resultSet = statement.executeQuery( "select * from "+table+" where 1=0" );
      ResultSetMetaData metaData = resultSet.getMetaData();
      for( int i = 1; i <= metaData.getColumnCount(); i++ )
        names.add( metaData.getColumnName( i ).toLowerCase( Locale.ROOT ));
      resultSet.close();
    }
    finally
    {
      // The statement is closed even when the query fails; the SQLException still reaches the
      // catch in doEndTag.
      statement.close();
    }
    return names;
  }
  
  @Override
  public void release()
  {
    sets = null;
    ticketId = null;
  }
}
