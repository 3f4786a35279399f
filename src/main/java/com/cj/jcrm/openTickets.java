package com.cj.jcrm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Retrieves array of ticket id's which represents open tickets.
 * Parameter defined through setId() is used as id for new page scope
 * variable created
 */
public class openTickets implements Tag,JCRM_const
{
// private members
 private PageContext pageContext;
 private Tag parent;
// tag attributes
 private String id;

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

 /**
  * Only an administrator or staff user gets a result. Others return without any page attribute
  * set.
  */
 public int    doEndTag() throws JspException
  {
   Vector v=new Vector();
   // Starts as a zero-length array so an empty result is never null.
   String s[]=new String[0];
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
         return(Tag.EVAL_PAGE);
        }
     }
   Connection con=JCRM_util.getConnection(config);
   if (con!=null)
     {
      try
        {
         StringBuffer query=new StringBuffer();
         query.append("select Id from ");
         query.append(config.get(TABLE1));
         // Selects tickets none of whose messages has an Author other than the empty one of the
         // customer, so the tickets that no staff member has answered, those without messages
         // included. Rows with a NULL Author exclude nothing.
         query.append(" where Id not in (");
         query.append("select distinct Id from ");
         query.append(config.get(TABLE2));
         query.append(" where Author<>?)");
         PreparedStatement ps=con.prepareStatement(query.toString());
         if (ps!=null)
           {
            ps.setString(1,"");
            ResultSet rs=ps.executeQuery();
            if (rs!=null)
              {
               while (rs.next())
                  v.addElement(rs.getString(1));
               rs.close();
              }
            ps.close();
           }
         con.close();
        }
      catch (Exception e)
        {
         // Unlike getTicket and getMessages, a database failure here stops the page.
         JCRM_util.close(con);
         throw(new JspException(e.toString()));
        }
     }
   if (v.size()!=0)
     {
      s=new String[v.size()];
      for (int i=0;i<v.size();i++)
         s[i]=(String) v.elementAt(i);
     }
   pageContext.setAttribute(id,s,PageContext.PAGE_SCOPE);
   return(Tag.EVAL_PAGE);
  }

 public void    release()
  {
   id=null;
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
