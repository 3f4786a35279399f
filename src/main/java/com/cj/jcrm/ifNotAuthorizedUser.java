package com.cj.jcrm;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Custom tag which allows code execution if StandardUser is not logged in.
 * It checkes a session scope attribute to determine it
 */
public class ifNotAuthorizedUser extends TagSupport implements JCRM_const
{
 /**
  * The body runs only when no standard user is in the session. Any non-null value counts as logged
  * in.
  */
 public int doStartTag() throws JspException
  {
   String cs=(String)
      pageContext.getAttribute(LOGIN_USER,PageContext.SESSION_SCOPE);
   if (cs!=null)
     {
      return(Tag.SKIP_BODY);
     }
   else
     {
      return(Tag.EVAL_BODY_INCLUDE);
     }
  }
};
