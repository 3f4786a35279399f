/*
 * Keeps the application-scope configuration Hashtable in step with a file. The tags that read
 * CURRENT_CONFIG throw NO_CONFIG until this one has stored it. An existing table is reused while
 * its EDITED entry equals the file's lastModified value as a decimal string. Otherwise the file is
 * reread into a new table through JCRM_util.readConfig, which then replaces the attribute.
 */
package com.cj.jcrm;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Reads config from the file specified if needed and sets application
 * scope variable with it. If reading fails then throws
 * JspException
 */
public class setConfig implements Tag,JCRM_const
{
// private members
 private PageContext pageContext;
 private Tag parent;
// tag attributes
 private String configFile=null;

 public void    setConfigFile(String _configFile)
  {
   configFile=_configFile;
  }

 public String  getConfigFile()
  {
   return(configFile);
  }

 public int     doStartTag() throws JspException
  {
   return(Tag.SKIP_BODY);
  }

 public int     doEndTag() throws JspException
  {
   Hashtable config=(Hashtable) pageContext.getAttribute(CURRENT_CONFIG,
                                                         PageContext.APPLICATION_SCOPE);
   if (config!=null)
     {
      try
        {
         File f=new File(configFile);
         // A file last modified at 1234 ms matches an EDITED value of "1234". A missing EDITED
         // entry throws, and the catch keeps the old table.
         if (((String) config.get(EDITED)).equals(""+f.lastModified()))
            return(Tag.EVAL_PAGE);
        }
      catch (Exception e)
        {
         // Any failure during the check keeps the existing configuration instead of rereading the
         // file.
         return(Tag.EVAL_PAGE);
        }
     }
   // The file is read into a new table, so the shared one is never seen half-filled.
   config=new Hashtable();
   String err=JCRM_util.readConfig(configFile,config);
   // readConfig reports success with an empty string and failure with the error text.
   if (err.length()!=0)
     {
      throw(new JspException(err));
     }
   pageContext.setAttribute(CURRENT_CONFIG,config,PageContext.APPLICATION_SCOPE);
   return(Tag.EVAL_PAGE);
  }

 public void    release()
  {
   configFile=null;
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
}
