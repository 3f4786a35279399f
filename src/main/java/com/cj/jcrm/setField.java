/*
 * Captures a tag's body text as the value of a named ticket field and passes the name and value to
 * the enclosing updateTicket tag through addElement. At the end tag it requires both the
 * configuration in application scope and an updateTicket ancestor, and throws JspException if
 * either is missing.
 */
package com.cj.jcrm;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Determines single field which might be updated on ticket
 * edit page.
 */
public class setField extends BodyTagSupport implements JCRM_const
{
// private members
 private PageContext pageContext;
 private Tag parent;
// tag attributes
 private String name=null;
 private String  value=null;


 public void    setName(String _name)
  {
   name=_name;
  }

 public String  getName()
  {
   return(name);
  }


 public int     doAfterBody() throws JspException
  {
   BodyContent body=getBodyContent();
   // The body is kept exactly as written, whitespace included. clearBody stops it from also being
   // written to the page.
   value=body.getString();
   body.clearBody();
   return(SKIP_BODY);
  }

 public int     doEndTag() throws JspException
  {
   if (pageContext.getAttribute(CURRENT_CONFIG,
                                            PageContext.APPLICATION_SCOPE)==null)
      throw(new JspException(NO_CONFIG));
   // The ancestor is searched through the getParent chain, which starts at the parent set on this
   // handler.
   updateTicket ut=(updateTicket)
      TagSupport.findAncestorWithClass(this,updateTicket.class);
   if (ut==null)
      throw(new JspException(NO_PARENT_UPDATE));
   // An empty body never calls doAfterBody, so value is still null here and is sent as "".
   if (value==null)
      value="";
   ut.addElement(name,value);
   // a reused handler whose next body is empty gets no doAfterBody call
   value=null;
   return(EVAL_PAGE);
  }

 public void    release()
  {
   name=null;
   value=null;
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
