package com.cj.jcrm;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Custom tag which allows code execution if Administrator is not logged in.
 * It checkes a session scope attribute to determine it
 */
public class ifNotAuthorizedAdmin extends TagSupport implements JCRM_const
{
 /**
  * The body runs only when no administrator is in the session. Any non-null value counts as logged
  * in.
  */
 public int doStartTag() throws JspException
  {
   String admin=(String)
      pageContext.getAttribute(LOGIN_ADMIN,PageContext.SESSION_SCOPE);
   if (admin!=null)
     {
      return(Tag.SKIP_BODY);
     }
   else
     {
      return(Tag.EVAL_BODY_INCLUDE);
     }
  }
};
