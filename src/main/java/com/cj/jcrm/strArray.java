/*
 * Declares one scripting variable of type String array for the tag, named by its id attribute,
 * created by the tag and in scope after its end tag; without an id nothing is declared.
 */
package com.cj.jcrm;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strArray extends TagExtraInfo
{
  public VariableInfo[] getVariableInfo( TagData tagData )
  {
    VariableInfo[] variableInfoArray = null;
    String paramID;
    if( ( paramID = tagData.getAttributeString( "id" )) == null )
      return null;
    variableInfoArray = new VariableInfo[ 1 ];
    variableInfoArray[ 0 ] = new VariableInfo( paramID, "java.lang.String[]", true, VariableInfo.AT_END );
    return variableInfoArray;
  }
}
