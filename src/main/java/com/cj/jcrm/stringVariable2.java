/*
 * Declares two new String scripting variables for the tag, in scope after its end tag, named by
 * the values of its id and password attributes. If either attribute is absent no variables are
 * declared.
 */
package com.cj.jcrm;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class stringVariable2 extends TagExtraInfo
{    
  public VariableInfo[] getVariableInfo( TagData tagData )
  {
    VariableInfo[] variableInfoArray = null;
    String paramID;
    String paramID2;
    // The || short-circuits, so password is read only once id is present.
    if(( paramID = tagData.getAttributeString( "id" )) == null ||
       ( paramID2 = tagData.getAttributeString( "password" )) == null )
      return null;
    variableInfoArray = new VariableInfo[ 2 ];
    variableInfoArray[ 0 ] = new VariableInfo( paramID, "java.lang.String", true, VariableInfo.AT_END );
    variableInfoArray[ 1 ] = new VariableInfo( paramID2, "java.lang.String", true, VariableInfo.AT_END );
    return variableInfoArray;
  }
}
