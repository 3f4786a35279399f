/*
 * Deletes one ticket when an administrator is logged in, removing its rows from the two configured
 * tables in a single transaction. The configuration Hashtable is read from application scope, and
 * the tag throws if it is absent. Without the admin session attribute the tag returns and the page
 * goes on with nothing deleted. Rows in TABLE2 are deleted before the row in TABLE1, both matched
 * on ticketId, and then one commit follows.
 */
package com.cj.jcrm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Deletes selected ticket.
 * If administrator is logged in then operation performed. Otherwise just
 * exits
 */
public class deleteTicket implements Tag,JCRM_const
{
// private members
 private PageContext pageContext;
 private Tag parent;
// tag attributes
 private String ticketId=null;

 public void    setTicketId(String _ticketId)
  {
   ticketId=_ticketId;
  }

 public String  getTicketId()
  {
   return(ticketId);
  }

 public int    doStartTag() throws JspException
  {
   return(Tag.SKIP_BODY);
  }

 public int    doEndTag() throws JspException
  {
   Hashtable config=(Hashtable)
      pageContext.getAttribute(CURRENT_CONFIG,PageContext.APPLICATION_SCOPE);
   if (config==null)
      throw(new JspException(NO_CONFIG));
   Object author=
      pageContext.getAttribute(LOGIN_ADMIN,PageContext.SESSION_SCOPE);
   // Only the presence of the admin attribute is tested; its value is never read.
   if (author==null)
     {
      return(Tag.EVAL_PAGE);
     }
   Connection con=JCRM_util.getConnection(config);
   // If no connection is obtained, nothing is deleted, no error is raised and the page goes on.
   if (con!=null)
     {
      try
        {
         // With auto-commit off, neither delete takes effect until the commit after the second
         // one.
         con.setAutoCommit(false);
         PreparedStatement ps;
         StringBuffer query=new StringBuffer();
         query.append("delete from ");
         // The table name is pasted into the SQL text from the configuration; only the Id value is
         // bound as a parameter.
         query.append(config.get(TABLE2));
         query.append(" where Id=?");
         ps=con.prepareStatement(query.toString());
         if (ps!=null)
           {
            ps.setString(1,ticketId);
            ps.executeUpdate();
            ps.close();
           }
         query=new StringBuffer();
         query.append("delete from ");
         query.append(config.get(TABLE1));
         query.append(" where Id=?");
         ps=con.prepareStatement(query.toString());
         if (ps!=null)
           {
            ps.setString(1,ticketId);
            ps.executeUpdate();
            ps.close();
           }
         con.commit();
         con.close();
        }
      catch (Exception e)
        {
         // Neither delete is kept, and the page stops.
         JCRM_util.close(con);
         throw(new JspException(e.toString()));
        }
     }
   return(Tag.EVAL_PAGE);
  }

 /**
  * Only ticketId is reset; pageContext and parent keep their values until the container sets them
  * again.
  */
 public void    release()
  {
   ticketId=null;
  }

 public void    setPageContext(PageContext _pageContext)
  {
   pageContext=_pageContext;
  }

 public void    setParent(Tag _parent)
  {
   parent=_parent;
  }

 public Tag     getParent()
  {
   return(parent);
  }

};
