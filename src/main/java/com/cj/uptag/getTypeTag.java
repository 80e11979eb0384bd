package com.cj.uptag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Gets type of the current file: image/jpeg, image/gif, image/x-png etc.
 * When the type is not known, "undefined" is used.
 * <br>
 * Note.  getTypeTag has to be a child of parseTag.
 *<p>
 * With an id the type is stored in the page context, otherwise it is written to the page.
*/ 

public class getTypeTag extends TagSupport {
   
   
   private String id=null;


	/**
	*Optional.  Assign an id to this tag to store content type in the page context.
	* <br>Default is null.
	*/
	public void setId(String newId) {
		id = newId;
	}
	public String getId() {
		return id;
	}
	
	/**
	* @exception JspException if a JSP exception has occurred 
	*/   
	public int doEndTag() throws JspException {
		parseTag aboveTag=(parseTag) findAncestorWithClass(this, com.cj.uptag.parseTag.class);
		if (aboveTag==null) throw new JspException("Could not find ancestor parseTag");
		
		String theType=aboveTag.getType();
		if (id!=null)
			pageContext.setAttribute(id,theType,PageContext.PAGE_SCOPE);
		else
			try {
				JspWriter out = pageContext.getOut();
				out.write(theType);
			} catch (Exception e) {
				throw new JspException("Could not write data");
			}

		return EVAL_PAGE ;
	}	
	
	public void release() {
		 this.id=null;
	}

      
}
