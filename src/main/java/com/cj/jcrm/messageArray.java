package com.cj.jcrm;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the scripting variable, named by the tag's id attribute,
 * which holds an array of messageBean
 */
public class messageArray extends TagExtraInfo
{
 /**
  * Without an id attribute no variable is declared. The type must match what getMessages stores;
  * AT_END exposes it after the end tag.
  */
 public VariableInfo[] getVariableInfo(TagData data)
  {
   String id=data.getAttributeString("id");
   if (id==null)
      return(null);
   VariableInfo vi=new VariableInfo(id,
                                    "com.cj.jcrm.messageBean []",
                                    true,
                                    VariableInfo.AT_END);
   VariableInfo res[]={vi};
   return(res);
  }
};
