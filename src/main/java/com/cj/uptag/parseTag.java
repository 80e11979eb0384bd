package com.cj.uptag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * To upload files.
 * <br>Note.  Child tags of parseTag work with the current file of this tag.
 *<p>
 * Regular form fields found in the multipart request are stored as request
 * attributes; a field that comes more than once is stored as a String array.
 * The body is evaluated once for every uploaded file.
 * <p>
 * Note.  You may happen to upload a file under a filename which is already taken.  
 * In that case, the old file will be replaced with the new one.
*/ 

public class parseTag extends BodyTagSupport {
    
   private String id=null; 
   //name of the current file 
   private String name=null;
   private String contentType=null;
   private boolean saved=false;
   private int count=0;
   private ServletInputStream in;
   private String charEncoding=null;
   private String delimeter=null;
   private static String newline=System.getProperty("line.separator");
   private static String separator =System.getProperty("file.separator");
   private static Object uniqueIdLock = new Object();
   private static Object renameLock = new Object();
   private static Random random = new Random();
   private static final int HOW_LONG = 7;
   

	/**
	*Optional.  Assign an id to this tag to use the number of files in the page context.
	* <br>Default is null.
	*/
	public void setId(String newId) {
		id = newId;
	}
	public String getId() {
		return id;
	}
	
	/**
	* @return current file name (unqualified)
	*/   
	public String getName() {
		return name;
	}
	
	/**
	* @return current file type
	*/   
	public String getType() {
		if (contentType==null) return "undefined";
		return contentType;
	}
	
	
  //indicates that the current file has been saved    
	public void setSaved(boolean newFlag) {
		saved = newFlag;
	}
  //indicates that the current file has been saved    
	public boolean getSaved() {
		return saved;
	}
	
	
	
	public int doStartTag() throws JspException {
		
		String s;
		HttpServletRequest  request = (HttpServletRequest ) pageContext.getRequest();  
		byte[] boas=new byte[4096];
		int[] lengthKeeper=new int[1];
		
		boolean wasDelimeter=false;
		StringBuffer valueSB=new StringBuffer("");
		count=0;
		
        //to read the file
		try{
			in = request.getInputStream();
		} catch (Exception e) {
			throw new JspException(e.toString());
		}
		
		charEncoding=request.getCharacterEncoding();
		delimeter=request.getContentType();
		if (delimeter==null) delimeter="";
		int delPos=delimeter.indexOf("boundary=");
		if  (delPos!=-1) { 
				delimeter=delimeter.substring(delPos+9);
				delimeter="--"+delimeter;
		}

		//------------------read all, named params------------
		s=readLine(boas,lengthKeeper,in,charEncoding);

		while (s!=null) {
			
			if (wasDelimeter) { 
				s=readLine(boas,lengthKeeper,in,charEncoding);
				
			 	if (s==null) break;
			}
			else wasDelimeter=true;
			
		      if  (s.startsWith(delimeter) && boas[0]=='-') {
				  //--Content-Disposition: form-data; name="file2"; filename="HistoryTemplate.txt"---
				  s=readLine(boas,lengthKeeper,in,charEncoding);
				  if  (s==null) break;
				  delPos=s.indexOf("filename=");
						if  (delPos>0) { 
							
							s=s.substring(delPos+10);
							int quo=s.indexOf("\"");
							if  (quo==0) {
								   //this is an empty file.  Skip it.
								  s=readLine(boas,lengthKeeper,in,charEncoding);
								  delPos=s.indexOf("Content-Type");
										if  (delPos>=0) { 
											contentType=getContentType(s.substring(delPos+12));
											s=readLine(boas,lengthKeeper,in,charEncoding);
										}
				     			  wasDelimeter=true;			
				     			  continue;
							}	
							//save the name of the file									
							saved=false;
							name=getFileName(s.substring(0,quo));
							contentType=null;
							
							++count;
						    s=readLine(boas,lengthKeeper,in,charEncoding);
							delPos=s.indexOf("Content-Type");
									if  (delPos>=0) { 
										contentType=getContentType(s.substring(delPos+12));
										s=readLine(boas,lengthKeeper,in,charEncoding);
									}
							if (id!=null)
							   pageContext.setAttribute(id,new Integer(count),PageContext.PAGE_SCOPE);
							
							//!!!stop reading the form.  Let child tags do the rest.!!!
							return BodyTag.EVAL_BODY_BUFFERED ;
						} 	
						
				 //----not a file: set field values-----------------------------------------
						   
						String name="";
						delPos=s.indexOf("name=");
						if (delPos>0) {
							s=s.substring(delPos+6);
							int quo=s.indexOf("\"");
							if (quo>0) name=s.substring(0,quo);
						}
						
						s=readLine(boas,lengthKeeper,in,charEncoding);

						if (name.length()==0) {
							  wasDelimeter=true;
							  s=readLine(boas,lengthKeeper,in,charEncoding);
							  continue;
						}
						valueSB.setLength(0);
						
						while  ((s=readLine(boas,lengthKeeper,in,charEncoding))!=null) {
							 if  (s.startsWith(delimeter) && boas[0]=='-') break;
							 if (s.length()!=0) {
							 	 if  (s.charAt(s.length() - 1)=='\n')
							        s = s.substring(0, s.length() - 1);
								 if  (s.length()!= 0) 
									if  (s.charAt(s.length() - 1)=='\r')
									     s = s.substring(0, s.length() - 1);
							 }	 
							valueSB.append(s);
						}
						
				    	setAttribute(request,name,valueSB.toString());
							
						   if (s==null) break;
						   wasDelimeter=false;
	      } 
		   
		} 
		
		if (id!=null)
		   pageContext.setAttribute(id,new Integer(count),PageContext.PAGE_SCOPE);
		if (count==0) return SKIP_BODY;
		return BodyTag.EVAL_BODY_BUFFERED ;
	}
	
	
    public int doAfterBody() throws JspException {
		HttpServletRequest  request = (HttpServletRequest ) pageContext.getRequest();  

		byte[] boas=new byte[4096];
		int[] lengthKeeper=new int[1];

		String s;
		StringBuffer valueSB=new StringBuffer("");
		
					if  (!saved) {
					   while  ((s=readLine(boas,lengthKeeper,in,charEncoding))!=null) {
					   	if  (s.startsWith(delimeter) && boas[0]=='-') break;
					   }
					   if  (s==null) {
					   	  	try {
								getBodyContent().writeOut(getPreviousOut());
					      	} catch (Exception e) {
						  		throw new JspException(e.toString());
							}
					   	    return SKIP_BODY;
					   }
					}   
					saved=false;
					
					//-----------iterate through all files here--------------
				while  ((s=readLine(boas,lengthKeeper,in,charEncoding))!=null) {
									 
					int delPos;
				    //--Content-Disposition: form-data; name="file2"; filename="HistoryTemplate.txt"---
					   if  ((delPos=s.indexOf("filename="))>0) { 
							 s=s.substring(delPos+10);
							 int quo=s.indexOf("\"");
			
							if  (quo==0) {
							 	//this is an empty file.  Skip it.
							 	while  ((s=readLine(boas,lengthKeeper,in,charEncoding))!=null) {
							 		if  (s.startsWith(delimeter) && boas[0]=='-') break;
							 	}
							 	if  (s==null) {
							 	   		try {
							 			   getBodyContent().writeOut(getPreviousOut());
							 			} catch (Exception e) {
							 			  throw new JspException(e.toString());
							 			} 
					     				return SKIP_BODY;
							 	}
							 	else continue;
					    	}
							
							//save the name of the file
							name=getFileName(s.substring(0,quo));
							contentType=null;
							
							++count;
							s=readLine(boas,lengthKeeper,in,charEncoding);
							delPos=s.indexOf("Content-Type");
							if  (delPos>=0) { 
								contentType=getContentType(s.substring(delPos+12));
								s=readLine(boas,lengthKeeper,in,charEncoding);
					     }
							if (id!=null)
							  pageContext.setAttribute(id,new Integer(count),PageContext.PAGE_SCOPE);
							
							//!!!stop reading the form.  Let child tags do the rest.!!!
							return EVAL_BODY_BUFFERED ;
							
						} 	
					
				//----not a file: set field values-----------------------------------------
							                String name="";
											delPos=s.indexOf("name=");
											if (delPos>0) {
											    s=s.substring(delPos+6);
											    int quo=s.indexOf("\"");
											    if (quo>0) name=s.substring(0,quo);
											}
											
											s=readLine(boas,lengthKeeper,in,charEncoding);
											if (name.length()==0) {
												  s=readLine(boas,lengthKeeper,in,charEncoding);
												  s=readLine(boas,lengthKeeper,in,charEncoding);
												  continue;
											}
											valueSB.setLength(0);
											while  ((s=readLine(boas,lengthKeeper,in,charEncoding))!=null) {
											    if  (s.startsWith(delimeter) && boas[0]=='-') break;
											    if (s.length()!=0) {
													 if  (s.charAt(s.length() - 1)=='\n')
														s = s.substring(0, s.length() - 1);
													 if  (s.length()!= 0) 
														if  (s.charAt(s.length() - 1)=='\r')
															 s = s.substring(0, s.length() - 1);
												}	 
											   valueSB.append(s);
											}
											
					                    	setAttribute(request,name,valueSB.toString());
						                   
					}
					
				   try {
					getBodyContent().writeOut(getPreviousOut());
				   } catch (Exception e) {
						  throw new JspException(e.toString());
				   }
					return SKIP_BODY;
					
	}
	
	   public int doEndTag() throws JspException {
		if (id!=null)
		   pageContext.setAttribute(id,new Integer(count),PageContext.PAGE_SCOPE);
		
		return EVAL_PAGE;
	}
	
	/**
	* Saves the current file in a directory on the server.  
	* Reads the current file up to the next delimiter of the form.
	* @param path - where to save the current file: a directory, a file name 
	*   or a full path.  Optional; without it the file is saved in the 
	*   temporary directory of the web application under its own name.
	* @param maxSize - the maximum size of the saved file 
	*   in bytes (not Kb).  If the file is bigger than 
	*   'maxSize', only 'maxSize' bytes are written.  If null, there is no
	*   limit; if 'maxSize'<=0, no content is written.
	* @return full path of the saved file and its size in bytes as Long
	*/   
	public Object[] saveFile(String path, Long maxSize) throws JspException {
	    
	    //[0] - path, [1] - size in bytes (not char)
	    Object[] returnedObjects={null,null};
	    
	    long size=0;
		long actualMaxSize=0;
		boolean partialOutput=true;
	    byte[] boas1=new byte[4096];
	    byte[] boas2=new byte[4096];
	    int[] lengthKeeper1=new int[1];
	    int[] lengthKeeper2=new int[1];

		saved=true;
	    
		//get max access size
	    if  (maxSize!=null) {
		   actualMaxSize=maxSize.longValue();
		   if  (actualMaxSize<=0) partialOutput=false;
	    }
		
		//get the path to save at the server	
		String path1=((HttpServletRequest) this.pageContext.getRequest()).getServletPath();
	    String fullPath=pageContext.getServletContext().getRealPath(path1);
		if (fullPath==null) 
				fullPath=((File) pageContext.getServletContext().getAttribute("javax.servlet.context.tempdir")).getAbsolutePath();
		String actualPath=getDirectory(fullPath);
		String actualName=null;
		if (path==null) {
		   actualPath=((File) pageContext.getServletContext().getAttribute("javax.servlet.context.tempdir")).getAbsolutePath();
		   actualName=this.name;
		}
		else {
		   File fi=new File(path);
		   if (fi.isDirectory()) {
			actualPath=path;
		   	actualName=this.name;
		   }
		   else if (path.indexOf("/")>=0 || path.indexOf("\\")>=0) {
			actualPath=getDirectory(path);
			actualName=getFileName(path);
		   }	
		   else {
			actualName=path;
		   }
		}
		
		FileOutputStream fos=null;
		try {
			
				String tmpName=getUniqueId();
	
				boolean wasDelimeter=false;
				String tmp=null;
				String tmp2=null;
				
				File fTo=new File(actualPath,tmpName);
	                fos = new FileOutputStream(fTo);
					
				//lines are read in pairs; each line is written one step late, so the
				//line ending before the closing delimiter can be cut off at the end
				while  ((tmp=readLine(boas1,lengthKeeper1,in,charEncoding))!=null) 
				{
				     if  (tmp.indexOf(delimeter)==0 && boas1[0]=='-') break;
			  		 if  (wasDelimeter==true) {
                         if  (maxSize==null) {
						 	    fos.write(boas2,0,lengthKeeper2[0]);
					         	fos.flush();
						 	    size+=lengthKeeper2[0];
						   }
			  	    	   else if (partialOutput) {
				  		   if (size+lengthKeeper2[0]<actualMaxSize) {
						   	   fos.write(boas2,0,lengthKeeper2[0]);
					           fos.flush();
						       size+=lengthKeeper2[0];
				  		   }	
				  		   else if (size+lengthKeeper2[0]==actualMaxSize) {
						   		fos.write(boas2,0,lengthKeeper2[0]);
								fos.flush();
						        size=actualMaxSize;
						        partialOutput=false;
				  		   }
				  		   else {
						   		fos.write(boas2,0,(int) (actualMaxSize-size));
					            fos.flush();
						 		size=actualMaxSize;
						        partialOutput=false;
				  		   }
			  	    	  }
				     }	
			   
					tmp2=readLine(boas2,lengthKeeper2,in,charEncoding);
					
					if  (tmp2==null) break;
				    if (tmp2.indexOf(delimeter)==0 && boas2[0]=='-') break;
                    if (maxSize==null) {
						fos.write(boas1,0,lengthKeeper1[0]);
						fos.flush();
					    size+=lengthKeeper1[0];
				    }
				  	else if (partialOutput) {
						  if (size+lengthKeeper1[0]<actualMaxSize) {
						   	fos.write(boas1,0,lengthKeeper1[0]);
					    	fos.flush();
						   	size+=lengthKeeper1[0];
						 }	
				  		 else if (size+lengthKeeper1[0]==actualMaxSize) {
						   	fos.write(boas1,0,lengthKeeper1[0]);
							 fos.flush();
						   	 size=actualMaxSize;
						     partialOutput=false;
						  }
						  else {
							   fos.write(boas1,0,(int) (actualMaxSize-size));
					    	    fos.flush();
							    size=actualMaxSize;
							   partialOutput=false;
				  			}
			  	      }	
				      wasDelimeter=true;
				}
				
				if (partialOutput) {
					
					int lineSt=1;
			      if  (newline.length()==1) lineSt=2;
				  if  (tmp2!=null && boas2[0]!='-' && lengthKeeper2[0]>newline.length()*lineSt) {
					  if  (maxSize!=null) lengthKeeper2[0]=(int) Math.min(lengthKeeper2[0],actualMaxSize-size+newline.length()*lineSt);
					  fos.write(boas2,0,lengthKeeper2[0]-newline.length()*lineSt);
					  size+=lengthKeeper2[0]-newline.length()*lineSt;
				  }
				  if (tmp!=null && boas1[0]!='-' && lengthKeeper1[0]>newline.length()*lineSt) {
					  if  (maxSize!=null) lengthKeeper1[0]=(int) Math.min(lengthKeeper1[0],actualMaxSize-size+newline.length()*lineSt);
				   	  fos.write(boas1,0,lengthKeeper1[0]-newline.length()*lineSt);
					  size+=lengthKeeper1[0]-newline.length()*lineSt;
				  }
				}  
				fos.flush();
	        	fos.close();
				
				//rename
				try {
					synchronized (renameLock) {
						fTo=new File(actualPath,actualName);
						returnedObjects[0]=actualPath+separator+actualName;
						
						try {
								fTo.delete();
						    } catch (Exception e) {
						}
						File fFrom=new File(actualPath,tmpName);
				    	if (!fFrom.renameTo(fTo)) throw new JspException("Could not save file");
						
						returnedObjects[1]=new Long(size);
						return returnedObjects;
					}	
					
				} catch(Exception e) {
					throw new JspException("Could not save file");
				}
			
		} catch (Exception e) {
			try { if (fos!=null) fos.close(); } catch (IOException e2) {}
			throw new JspException(e.toString());
		}
	}
	

//****** some utility methods *********************
	
	private void setAttribute(HttpServletRequest request, String name, String valueOne) {
		Object oS=request.getAttribute(name);
		if (oS==null)
			request.setAttribute(name,valueOne);
		else {	
			if  (oS instanceof String) {
				String[] newS= {(String) oS, valueOne};
				request.setAttribute(name,newS);
		    }
			else {
				String[] newS=new String[((String[]) oS).length+1];
				for (int i=0; i<((String[]) oS).length; i++)
						newS[i]=((String[]) oS)[i];
				newS[newS.length-1]=valueOne;
				request.setAttribute(name,newS);
			}	
		}
	}	
	private String readLine(byte[] boas, int[] lengthKeeper, ServletInputStream in, String charEncoding) {
		int length;
		try {
			length=in.readLine(boas, 0, boas.length);
			lengthKeeper[0]=length;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} 
		
		if  (length==-1) return null;
		try {
		    if (charEncoding==null)
			   return new String(boas, 0, length);
		    else
			   return new String(boas, 0, length, charEncoding);
		} catch(Exception e){
			return null;
		}
	}
	private String getDirectory(String s) {
		if (s==null) return null;
			int delPos=s.lastIndexOf("\\");
			if (delPos<0) delPos=s.lastIndexOf("/");
			if (delPos<0) return s;
			return s.substring(0,delPos+1);
	}
	private String getContentType(String s) {
			if (s.startsWith("=")) s=s.substring(1);
	        if (s.startsWith(":")) s=s.substring(1);
			s=s.trim();
			if (s.startsWith("\"")) s=s.substring(1);
			if (s.endsWith("\"")) s=s.substring(0,s.length()-1);
			return s.trim();
	}
	private String getFileName(String s) {
	  int delPos=s.lastIndexOf("\\");
	  if (delPos<0 || delPos>=s.length()-1)
	     delPos=s.lastIndexOf("/");
	  if (delPos<0 || delPos>=s.length()-1) return s;
	  return s.substring(delPos+1);
	}
	private String getUniqueId() {
		
		synchronized (uniqueIdLock) {
			String prefix=String.valueOf(System.currentTimeMillis());
			for (int i=1; i<=HOW_LONG; i++) 
		        prefix+=(int)(1+HOW_LONG*(random.nextDouble()));
			return prefix;
		}
	}

	public void release() {
		this.id=null;
		this.name=null;
		this.contentType=null;
	    saved=false;
		count=0;
	}


}
