package com.cj.uptag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Saves the current file on the server.
 * <br>Note.  saveFileTag has to be a child of parseTag.
 *<p>
 * The full path of the saved file and its size can be stored in the page
 * context with idName and idSize.
 *<p>
 * Note.  When there is no current file, or it has been saved already,
 * the tag throws an exception.
 */ 

public class saveFileTag extends TagSupport {
   
   private String path=null;
   private String idSize=null;
   private String idName=null;
   private Long maxSize=null;


	/**
	* Optional.
	* Directory, file name or full path to file for saving.  
	* See parseTag.
	*
	*/   
	public void setPath(String newPath) {
		path = newPath;
	}
	public String getPath() {
		return path;
	}


	/**
	* Optional.  Assign id of the current file size in  Long (bytes) in the 
	* page context.
	*/   
	public void setIdSize(String newId) {
		idSize = newId;
	}
	public String getIdSize() {
		return idSize;
	}
	
	
	/**
	* Optional.  Assign id for the fullPath to the saved file.
	*/   
	public void setIdName(String newId) {
		idName = newId;
	}
	public String getIdName() {
		return idName;
	}
	
	
	/**
	* @return the maximum size of the uploaded
	* file, in bytes (not Kb).  If there is no maximum
	* limit, the method returns 0.
	*/   
	public long getMaxSize() {
		if  (maxSize==null) return 0;
		return maxSize.longValue();
	}
	
	
	/**
	* Sets the maximum size of the uploaded
	* file, in bytes (not Kb).
	* <br>public void setMaxSize(long newSize)
	* @param newSize - save this size, but drop everything what's 
	*        behind.  If  newSize<=0, no content of the file is written.  
	*        Without this attribute the whole file is saved, regardless 
	*        of its size.  
	*/   
	public void setMaxSize(long newSize) {
		maxSize=new Long(newSize);
	}
	
	/**
	* Sets the maximum size of the uploaded
	* file, in bytes (not Kb).
	* <br>public void setMaxSize(int newSize)
	* @param newSize - save this size, but drop everything what's behind.
	*        If  newSize<=0, no content of the file is written.
	*/   
	public void setMaxSize(int newSize) {
		maxSize=new Long(newSize);
	}
	
	
	
	
	/**
	* @exception JspException if a JSP exception has occurred 
	*/   
	public int doEndTag() throws JspException {
	    
	    //[0] - path, [1] - size in bytes (not char)
	    Object[] returnedObjects;

		parseTag aboveTag=(parseTag) findAncestorWithClass(this, com.cj.uptag.parseTag.class);
		if (aboveTag==null) throw new JspException("Could not find an ancestor parseTag");
		 String name=aboveTag.getName();
		 if (name==null) throw new JspException("Could not find a current file");
		 if  (name.length()==0) throw new JspException("Could not find a current file");
		 if (aboveTag.getSaved()) throw new JspException("Current file has been saved already");
		
		returnedObjects=aboveTag.saveFile(path,maxSize);
		
		if (idName!=null) {
	        if (returnedObjects[0]==null) 
			        pageContext.setAttribute(idName,"",PageContext.PAGE_SCOPE);
		    else	
	            pageContext.setAttribute(idName,returnedObjects[0],PageContext.PAGE_SCOPE);
		}
		if (idSize!=null) {
			pageContext.setAttribute(idSize,returnedObjects[1],PageContext.PAGE_SCOPE);
		}
		
		return EVAL_PAGE ;
	}	
	
	
	public void release() {
		 path=null;
		 idSize=null;
		 idName=null;
		 maxSize=null;
	}
	      
}
