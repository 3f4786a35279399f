/*
 * JSP tag that stores a request as a new ticket when the page reaches its end. doEndTag reads the
 * configuration table from application scope and, for a non-empty message, inserts a ticket row
 * and a first log row in one transaction, publishes the new id and password as page attributes
 * under the names set in the id and password attributes, commits, and, when NOTIFY is configured,
 * mails a notice. getUniqueId and getTicketPassword draw from a static SecureRandom under a static
 * lock shared by all instances. release resets every attribute for reuse.
 */
package com.cj.jcrm;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public class createTicket implements Tag,JCRM_const
{

    private PageContext pageContext;
    private Tag parent;
    private String account=null;
    private String firstName=null;
    private String lastName=null;
    private String email=null;
    private String message=null;
    private String id=null;
    private String password=null;
    private boolean notify=false;

    /**
     * Static but reassigned by every constructor call, so all instances share the most recently
     * created generator.
     */
    public static Random rand;
    /**
     * Guards rand for both id and password generation.
     */
    public static Object SessionIdLock=new Object();

    public createTicket()
    {
      // ids also serve as ticket passwords
      rand=new SecureRandom();
    }

    public void setAccount(String account)
    {
      this.account=account;
    }

    public String getAccount()
    {
      return account;
    }

    public void setFirstName(String firstName)
    {
      this.firstName=firstName;
    }

    public String getFirstName()
    {
      return firstName;
    }

    public void setLastName(String lastName)
    {
      this.lastName=lastName;
    }

    public String getLastName()
    {
      return lastName;
    }

    public void setEmail(String email)
    {
      this.email=email;
    }

    public String getEmail()
    {
      return email;
    }

    public void setMessage(String message)
    {
      // Stored trimmed; a null argument fails in trim.
      this.message=message.trim();
    }

    public String getMessage()
    {
      return message;
    }

    public void setNotify(boolean notify)
    {
      this.notify=notify;
    }

    public boolean getNotify()
    {
      return notify;
    }

    public void setId(String id)
    {
      this.id=id;
    }

    public String getId()
    {
      return id;
    }

    public void setPassword(String password)
    {
      this.password=password;
    }

    public String getPassword()
    {
      return password;
    }

    public int doStartTag() throws JspException
    {
      // No body is evaluated; all work happens in doEndTag.
      return Tag.SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
      String uid;
      String pwd;
      String sql;
      String sql1;
	  PreparedStatement dbStmt;
	  smtpMail mail;
      String host;
      String domain;

	  // Configuration must already be in application scope under CURRENT_CONFIG.
	  Hashtable cnfg=(Hashtable)pageContext.getAttribute(CURRENT_CONFIG,PageContext.APPLICATION_SCOPE);
	  if (cnfg==null)
	  {
		throw (new JspException(NO_CONFIG));
	  }

      // Since setMessage trims, a whitespace-only message counts as empty, and no database work
      // happens.
      if (message==null) return EVAL_PAGE;
      if (message.length()==0) return EVAL_PAGE;

	  Connection db=JCRM_util.getConnection(cnfg);
	  // Without a connection nothing is stored and the tag still returns EVAL_PAGE.
	  if (db!=null)
	  {
		try
		{
          // setting auto commit false
          db.setAutoCommit(false);

          // generating uid
          uid=getUniqueId();

          // generating password
          pwd=getTicketPassword(HOW_LONG);

		  // TABLE1 names the ticket table, joined into the SQL; column values are bound as
		  // parameters.
		  sql=(String)cnfg.get(TABLE1);
		  sql="insert into "+sql+" ";
		  sql1="(Id,Status,Pwd,Account,FirstName,LastName,Email,NotifyUser,NotifyStaff)";
		  dbStmt=db.prepareStatement(sql+sql1+" values (?,?,?,?,?,?,?,?,?)");
		  if (dbStmt!=null)
		  {
			dbStmt.setString(1,uid);
			// New tickets start with status 0 and NotifyStaff 0; NotifyUser is 1 only when notify
			// is true.
			dbStmt.setString(2,"0");
			dbStmt.setString(3,pwd);
			if (account==null) dbStmt.setString(4,"");
			else dbStmt.setString(4,account);
			if (firstName==null) dbStmt.setString(5,"");
			else dbStmt.setString(5,firstName);
			if (lastName==null) dbStmt.setString(6,"");
			else dbStmt.setString(6,lastName);
			if (email==null) dbStmt.setString(7,"");
			else dbStmt.setString(7,email);
			if (notify==true) dbStmt.setString(8,"1");
			else dbStmt.setString(8,"0");
			dbStmt.setString(9,"0");
			dbStmt.executeUpdate();
			dbStmt.close();
		  }

		  // make log
		  sql=(String)cnfg.get(TABLE2);
		  // TABLE2 names the log table; the row gets a fresh id, the ticket id as its link, the
		  // current time in milliseconds as a decimal string, the message, and an empty author.
		  sql="insert into "+sql+" (Id,Id1,Moment,Msg,Author) values ";
		  dbStmt=db.prepareStatement(sql+"(?,?,?,?,?)");
		  if (dbStmt!=null)
		  {
			dbStmt.setString(1,uid);
			dbStmt.setString(2,getUniqueId());
			dbStmt.setString(3,""+(new Date()).getTime());
			dbStmt.setString(4,message);
            dbStmt.setString(5,"");
            dbStmt.executeUpdate();
            dbStmt.close();
		  }

          // A null attribute name publishes nothing.
          if (id!=null) pageContext.setAttribute(id,uid,PageContext.PAGE_SCOPE);
          if (password!=null) pageContext.setAttribute(password,pwd,PageContext.PAGE_SCOPE);

          // Commit comes before mailing, so a mail failure cannot undo the stored ticket. A
          // database failure undoes both inserts and stops the page; a mail failure is swallowed.
          db.commit();
          db.close();

          String mailto=(String)cnfg.get(NOTIFY);
          if (mailto!=null)
          {
			mail=new smtpMail();
			host=(String)cnfg.get(HOST2);
			// Mail is sent only when open returns 1; a missing or non-numeric PORT2 throws
			// NumberFormatException, which the general catch swallows after the commit.
			if (mail.open(host,Integer.parseInt((String)cnfg.get(PORT2)))==1)
			{
			  domain=(String)cnfg.get(DOMAIN);
			  mail.setDomain(domain);
			  mail.setFrom((String)cnfg.get(FROM));
			  mail.setTo(mailto);
			  // Subject is JCRMPREFIX followed by the ticket id.
			  mail.addHeader("Subject",JCRMPREFIX+uid);
			  mail.addData("New request has been posted"+"\n"+"Request Id:"+uid+"\n"+"User's email:"+(email==null?"":email));
			  mail.transmit();
			  mail.close();
			}
		  }
		}
		catch (SQLException e)
		{
		  // Closes the connection through JCRM_util and reports the SQL error as a JspException,
		  // which stops the page.
		  JCRM_util.close(db);
		  throw (new JspException(e.toString()));
		}
		catch (Exception e)
		{

		}
      }

	  return EVAL_PAGE;
    }

    /**
     * Resets every attribute to its default so a reused instance starts without values from its
     * previous use.
     */
    public void release()
    {
      account=null;
      firstName=null;
      lastName=null;
      email=null;
      message=null;
      id=null;
      password=null;
      notify=false;
    }

    public void setPageContext(PageContext pageContext)
    {
      this.pageContext=pageContext;
    }

    public void setParent(Tag parent)
    {
      this.parent=parent;
    }

    public Tag getParent()
    {
      return parent;
    }

    // this component generates uid
    // for new session and for new log posting
    private String getUniqueId()
    {
      // Concatenates the current milliseconds with HOW_LONG random decimal digits, so two ids made
      // in the same millisecond differ only in those digits; the lock keeps concurrent calls from
      // interleaving on the shared generator.
      String id="";
      long t;
      synchronized (SessionIdLock)
      {
        t=System.currentTimeMillis();
        id=String.valueOf(t);
        for (int i=1; i<=HOW_LONG; i++)
        {
           id=id+rand.nextInt(10);
        }
        return id;
      }
    }

    // this component generates ticket passwords
    private String getTicketPassword(int length)
    {
      // Each character is drawn uniformly from these 62 letters and digits with nextInt(62): index
      // 0 gives 'A', 26 gives 'a', 61 gives '9'.
      String chars="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
      StringBuffer sb=new StringBuffer(length);
      synchronized (SessionIdLock)
      {
        for (int i=0; i<length; i++)
        {
          sb.append(chars.charAt(rand.nextInt(chars.length())));
        }
      }
      return sb.toString();
    }
}
