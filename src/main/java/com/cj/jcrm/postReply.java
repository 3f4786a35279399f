/*
 * Appends a reply to a ticket as a row in the configured TABLE2 table, and then e-mails a notice
 * if the configuration names a NOTIFY address. The author stored is the admin or staff login
 * value, or an empty string when the ticket's own standard user posts. Any other caller returns
 * without writing. Each row gets an Id1 built from the current time plus random digits. A
 * SQLException stops the page, while any other exception, such as one from mail sending or port
 * parsing, is silently ignored.
 */
package com.cj.jcrm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Posts reply to ticket.
 * ticket must be defined and operation must be performed by Administrator,
 * Staff User or Standard User who owns ticket
 */
public class postReply implements Tag,JCRM_const
{
// private members
 private PageContext pageContext;
 private Tag parent;
// tag attributes
 private String ticketId=null;
 private String  message=null;
 /**
  * This field is shared by all instances, yet each constructor call replaces it; getUniqueId reads
  * it only while holding SessionIdLock.
  */
 public static Random rand;
 public static Object SessionIdLock=new Object();

 public postReply()
  {
   rand=new Random();
  }

 public void    setTicketId(String _ticketId)
  {
   ticketId=_ticketId;
  }

 public String  getTicketId()
  {
   return(ticketId);
  }

 public void    setMessage(String _message)
  {
   message=_message;
  }

 public String  getMessage()
  {
   return(message);
  }

 public int    doStartTag() throws JspException
  {
   return(Tag.SKIP_BODY);
  }

 public int    doEndTag() throws JspException
  {
   String notifyTo="";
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
         // An empty author marks a reply from the customer. openTickets counts only messages with
         // a non-empty Author as answers, so this value keeps a ticket listed as open.
         author="";
         String cs=(String)
            pageContext.getAttribute(LOGIN_USER,PageContext.SESSION_SCOPE);
         if (cs!=null)
           {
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
         query.append("insert into ");
         query.append(config.get(TABLE2));
         query.append(" (Id,Id1,Moment,Msg,Author) values ");
         PreparedStatement ps=con.prepareStatement(query.toString()+
                                                   "(?,?,?,?,?)");
         if (ps!=null)
           {
            ps.setString(1,ticketId);
            ps.setString(2,getUniqueId());
            // Moment is written as the decimal millisecond count, the form getMessages turns back
            // into a Date with Long.parseLong.
            ps.setString(3,""+(new Date()).getTime());
            ps.setString(4,message);
            ps.setString(5,author);
            ps.executeUpdate();
            ps.close();
           }
         con.close();
         // Mail is attempted only after the insert has run and the connection is closed, and only
         // when a NOTIFY entry exists.
         if ((notifyTo=(String) config.get(NOTIFY))!=null)
           {
            smtpMail sm=new smtpMail();
            String host=(String) config.get(HOST2);
            String port=(String) config.get(PORT2);
            // A missing or non-numeric PORT2 makes parseInt throw into the empty handler below, so
            // no mail is sent and no error appears. A result of 1 from open is the only one that
            // leads to sending.
            if (sm.open(host,Integer.parseInt(port))==1)
              {
               sm.setDomain((String) config.get(DOMAIN));
               sm.setFrom((String) config.get(FROM));
               sm.setTo(notifyTo);
               sm.addHeader("Subject",JCRMPREFIX+ticketId);
               sm.addData("New reply has been posted\nRequest Id:"+ticketId+"\n");
               sm.transmit();
               sm.close();
            }
           }
        }
      catch (SQLException e)
        {
         // The reply is not stored: the page stops.
         JCRM_util.close(con);
         throw(new JspException(e.toString()));
        }
      catch (Exception e)
        {
        }
     }
   return(Tag.EVAL_PAGE);
  }

 public void    release()
  {
   ticketId=null;
   message=null;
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

 /**
  * Builds the id from the current milliseconds followed by HOW_LONG digits, each from 1 to 6,
  * since 1+6*nextDouble() lies in [1,7) before truncation. For example, at 5000 ms with HOW_LONG
  * set to 3, the result could be "5000361".
  */
 private String getUniqueId()
  {
   String ci="";
   // The lock serializes use of the shared Random across threads handling replies at once.
   synchronized (SessionIdLock)
     {
      ci=String.valueOf(System.currentTimeMillis());
      for (int i=1;i<=HOW_LONG;i++)
         ci+=(int)(1+6*rand.nextDouble());
      return(ci);
     }
  }
};
