/*
 * Declares one scripting variable of type ticketBean for the tag, named by its id attribute,
 * created by the tag and in scope after its end tag; without an id nothing is declared.
 */
package com.cj.jcrm;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ticketData extends TagExtraInfo
{
  public VariableInfo[] getVariableInfo( TagData tagData )
  {
    VariableInfo[] variableInfoArray = null;
    String objectID;
    if(( objectID = tagData.getAttributeString( "id" )) == null )
      return null;
    variableInfoArray = new VariableInfo[ 1 ];
    variableInfoArray[ 0 ] = new VariableInfo( objectID, "com.cj.jcrm.ticketBean", true, VariableInfo.AT_END );
    return variableInfoArray;
  }
}
