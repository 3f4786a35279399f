/*
 * Loads all messages of one ticket from the configured TABLE2 table, ordered by Moment, and stores
 * them as a messageBean array in page scope under the name given by id. Access goes to an
 * administrator first, then staff, then a standard user whose session value equals the ticket Id.
 * Any other caller gets an early return, and no page attribute is set. A database failure is
 * swallowed, so the array holds whatever rows were read before it, possibly none.
 */
package com.cj.jcrm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Retrieves array of messageBean which represents messages for the ticket.
 * Ticket Id should be supplied through setTicketId attribute string.
 * Parameter defined through setId() is used as id for new page scope variable.
 * Check if Administrator or Staff User or the Standard User owning the
 * ticket is logged in and only then perform operation
 */
public class getMessages implements Tag,JCRM_const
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
   Vector tmp=new Vector();
   Hashtable config=(Hashtable)
      pageContext.getAttribute(CURRENT_CONFIG,PageContext.APPLICATION_SCOPE);
   if (config==null)
      throw(new JspException(NO_CONFIG));
   // The cast means a non-String value stored under this key throws ClassCastException rather than
   // counting as not logged in.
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
         // The standard user's session value is compared with the ticket Id itself. For example, a
         // session holding "A12" may read ticket "A12" but returns early for "A13".
         if (cs!=null)
           {
            if (!cs.equals(ticketId))
              {
               return(Tag.EVAL_PAGE);
              }
           }
         else
           {
            // This early return leaves the page attribute named by id unset.
            return(Tag.EVAL_PAGE);
           }
        }
     }
   Connection con=JCRM_util.getConnection(config);
   // When no connection is obtained, the code still falls through and stores an empty array.
   if (con!=null)
     {
      try
        {
         StringBuffer query=new StringBuffer();
         query.append("select Moment,Msg,Author from ");
         query.append(config.get(TABLE2));
         query.append(" where Id=? order by Moment");
         PreparedStatement ps=con.prepareStatement(query.toString());
         if (ps!=null)
           {
            ps.setString(1,ticketId);
            ResultSet rs=ps.executeQuery();
            if (rs!=null)
              {
               while (rs.next())
                 {
                  messageBean mb=new messageBean();
                  // Moment holds milliseconds since the epoch as text: "1000" becomes a Date one
                  // second after the epoch. Text that is not a number throws, and the catch below
                  // stops the loop with the rows read so far.
                  mb.setDate(new Date(Long.parseLong(rs.getString(1))));
                  mb.setMessage(rs.getString(2));
                  mb.setAuthor(rs.getString(3));
                  tmp.addElement(mb);
                 }
               rs.close();
              }
            ps.close();
           }
         con.close();
        }
      catch (Exception e)
        {
         // The exception is dropped, and the page receives the messages collected before the
         // failure.
         JCRM_util.close(con);
        }
     }
   // The Vector is copied into a typed array so the page gets messageBean[]. With zero rows the
   // array has length 0 rather than being null.
   messageBean mba[]=new messageBean [tmp.size()];
   for (int i=0;i<tmp.size();i++)
      mba[i]=(messageBean) tmp.elementAt(i);
   pageContext.setAttribute(id,mba,PageContext.PAGE_SCOPE);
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
