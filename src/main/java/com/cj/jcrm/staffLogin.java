/*
 * A JSP tag that logs a staff member into the session by password. The container sets the page
 * context and the name and password attributes. doEndTag then reads the application-scope
 * configuration, removes every login role attribute from the session, and sets the staff or the
 * admin role attribute, holding the name, when the password equals the matching configured value.
 * The body is always skipped and the rest of the page is always evaluated.
 */
package com.cj.jcrm;

import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public class staffLogin implements Tag, JCRM_const
{
  private PageContext pageContext;
  private Tag parent;
  private String name = null;
  private String password = null;
  
  public void setName( String name )
  { this.name = name; }
  
  public String getName()
  { return name; }
  
  public void setPassword( String password )
  { this.password = password; }
  
  public String getPassword()
  { return password; }
  
  @Override
  public int doStartTag() throws JspException
  {
    return Tag.SKIP_BODY;
  }
  
  @Override
  public int doEndTag() throws JspException
  {
    Hashtable currentConfig = (Hashtable)pageContext.getAttribute( CURRENT_CONFIG,
                                                                   PageContext.APPLICATION_SCOPE );
    // Without the configuration no password can be checked, so the tag fails before touching the
    // session.
    if( currentConfig == null )
      throw new JspException( NO_CONFIG );
    // Clearing all three roles first means a failed match leaves the session logged out instead of
    // keeping an earlier login.
    pageContext.removeAttribute( LOGIN_ADMIN, PageContext.SESSION_SCOPE );
    pageContext.removeAttribute( LOGIN_STAFF, PageContext.SESSION_SCOPE );
    pageContext.removeAttribute( LOGIN_USER, PageContext.SESSION_SCOPE );
    // A null or empty name falls back to DEFNAME, so the stored role attribute is never null.
    if( name == null )
      name = DEFNAME;
    else
      if( name.length() == 0 )
        name = DEFNAME;
    // Match against the two configured staff passwords
    if( password.equals( currentConfig.get( PASSWORD3 ) ))
      pageContext.setAttribute( LOGIN_STAFF, name, PageContext.SESSION_SCOPE );
    else   
      if( password.equals( currentConfig.get( PASSWORD4 ) ))
        pageContext.setAttribute( LOGIN_ADMIN, name, PageContext.SESSION_SCOPE );
    return Tag.EVAL_PAGE;
  }
  
  @Override
  public void release()
  {
    name = null;
    password = null;
  }
  
  @Override
  public void setPageContext(PageContext pageContext)
  { this.pageContext = pageContext; }
  
  @Override
  public void setParent(Tag parent)
  { this.parent = parent; }
  
  @Override
  public Tag getParent()
  { return parent; }
}
