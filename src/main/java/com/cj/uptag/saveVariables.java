/*
 * Tells the JSP container which scripting variables a tag declares from its idName and idSize
 * attributes: a String named by idName and a Long named by idSize, each declared new and available
 * after the end tag.
 */
package com.cj.uptag;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class saveVariables extends TagExtraInfo {
	
	public VariableInfo[] getVariableInfo(TagData data) {
		String idName=data.getAttributeString("idName");
		String idSize=data.getAttributeString("idSize");
		// With neither attribute given, no variables are declared.
		if (idName==null && idSize==null) {
		    return null;
		}
		if (idName!=null && idSize==null) {
		   VariableInfo v1=new VariableInfo(idName,"java.lang.String", true,VariableInfo.AT_END);
		   return new VariableInfo[] {v1};
		}
		if (idName==null && idSize!=null) {
			VariableInfo v2=new VariableInfo(idSize,"java.lang.Long", true,VariableInfo.AT_END);
		   return new VariableInfo[] {v2};
		}
		
		// Both attributes given: two variables, the idName one first.
		VariableInfo v1=new VariableInfo(idName,"java.lang.String", true,VariableInfo.AT_END);
		VariableInfo v2=new VariableInfo(idSize,"java.lang.Long", true,VariableInfo.AT_END);
		
		
		return new VariableInfo[] { v1, v2};
		
	}
}
