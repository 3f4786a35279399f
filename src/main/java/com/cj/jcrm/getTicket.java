/*
 * Reads one ticket's row from the configured TABLE1 table into a ticketBean and stores it in page
 * scope under the name given by id. It uses the same access order as the message listing:
 * administrator, then staff, then the standard user whose session value equals the ticket Id. Any
 * other caller returns early with no attribute set. When the row is missing or the query fails,
 * the bean is still stored with the values it was constructed with, plus any fields filled before
 * the failure.
 */
package com.cj.jcrm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Retrieves ticket bean which holds info about ticket.
 * Ticket Id should be supplied through setTicketId attribute string.
 * Parameter defined through setId() is used as id for new page scope variable.
 * Performs check if Administrator or Staff User or the Standard User owning
 * the ticket is logged in and only then performes operation
 */
public class getTicket implements Tag,JCRM_const
{
// private members
 private PageContext pageContext;
 private Tag parent;
// tag attributes
 private String ticketId=null;
 private String id=null;

 public void    setTicketId(String _ticketId)
  {
   ticketId=_ticketId;
  }

 public String  getTicketId()
  {
   return(ticketId);
  }

 public void    setId(String _id)
  {
   id=_id;
  }

 public String  getId()
  {
   return(id);
  }


 public int    doStartTag() throws JspException
  {
   return(Tag.SKIP_BODY);
  }

 public int    doEndTag() throws JspException
  {
   // The bean is built before the access check and the query, so a missing row or a failed query
   // still leaves a bean to store.
   ticketBean tb=new ticketBean();
   Hashtable config=(Hashtable)
      pageContext.getAttribute(CURRENT_CONFIG,PageContext.APPLICATION_SCOPE);
   if (config==null)
      throw(new JspException(NO_CONFIG));
   String author=(String)
      pageContext.getAttribute(LOGIN_ADMIN,PageContext.SESSION_SCOPE);
   if (author==null)
     {
      author=(String)
         pageContext.getAttribute(LOGIN_STAFF,PageContext.SESSION_SCOPE);
      if (author==null)
        {
         String cs=(String)
            pageContext.getAttribute(LOGIN_USER,PageContext.SESSION_SCOPE);
         if (cs!=null)
           {
            // A standard user passes only when its session value equals the requested ticket Id
            // exactly.
            if (!cs.equals(ticketId))
              {
               return(Tag.EVAL_PAGE);
              }
           }
         else
           {
            return(Tag.EVAL_PAGE);
           }
        }
     }
   Connection con=JCRM_util.getConnection(config);
   if (con!=null)
     {
      try
        {
         StringBuffer query=new StringBuffer();
         query.append("select Status,Pwd,Account,FirstName,LastName,");
         query.append("Email,NotifyUser,NotifyStaff from ");
         query.append(config.get(TABLE1));
         query.append(" where Id=?");
         PreparedStatement ps=con.prepareStatement(query.toString());
         if (ps!=null)
           {
            ps.setString(1,ticketId);
            ResultSet rs=ps.executeQuery();
            if (rs!=null)
              {
               // Only the first matching row is read; any further rows are ignored.
               if (rs.next())
                 {
                  // Status is the first character of the column. A null or empty value throws
                  // here, before any other setter runs, and the catch leaves the bean untouched.
                  tb.setStatus(rs.getString(1).charAt(0));
                  tb.setPwd(rs.getString(2));
                  tb.setAccount(rs.getString(3));
                  tb.setFirstName(rs.getString(4));
                  tb.setLastName(rs.getString(5));
                  tb.setEmail(rs.getString(6));
                  // Any value other than "0", including null, turns the notify flag on.
                  tb.setNotifyUser(!"0".equals(rs.getString(7)));
                  tb.setNotifyStaff(!"0".equals(rs.getString(8)));
                 }
               rs.close();
              }
            ps.close();
           }
         con.close();
        }
      catch (Exception e)
        {
         // The failure is dropped, and the page gets the bean in whatever state it had reached.
         JCRM_util.close(con);
        }
     }
   pageContext.setAttribute(id,tb,PageContext.PAGE_SCOPE);
   return(Tag.EVAL_PAGE);
  }

 public void    release()
  {
   id=null;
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
