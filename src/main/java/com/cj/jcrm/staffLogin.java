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
    Hashtable currentConfig = (Hashtable)pageContext.getAttribute( "crrntcnfg",
                                                                   pageContext.APPLICATION_SCOPE );
    if( currentConfig == null )
      throw new JspException( "Could not get JCRM config. Use setConfig tag" );
    pageContext.removeAttribute( "lgndmn", pageContext.SESSION_SCOPE );
    pageContext.removeAttribute( "lgnstff", pageContext.SESSION_SCOPE );
    pageContext.removeAttribute( "lgnsr", pageContext.SESSION_SCOPE );
    if( name == null )
      name = "support";
    else
      if( name.length() == 0 )
        name = "support";
    // Match against the two configured staff passwords
    if( password.equals( (String)currentConfig.get( "password3" ) ))
      pageContext.setAttribute( "lgnstff", name, pageContext.SESSION_SCOPE );
    else   
      if( password.equals( (String)currentConfig.get( "password4" ) ))
        pageContext.setAttribute( "lgndmn", name, pageContext.SESSION_SCOPE );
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
