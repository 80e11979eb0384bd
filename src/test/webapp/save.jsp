<%@ taglib uri="http://cj.com/uptag" prefix="up" %>
<% if (request.getParameter("outside")!=null) { %><up:saveFile/><% } %>
<up:parse id="n"><up:getType id="type"/>${n}|${type}|<% if (request.getParameter("max")==null) { %><up:saveFile path='<%= request.getParameter("path") %>' idName="savedName" idSize="savedSize"/><%= savedName %>|<%= savedSize %><% } else { %><up:saveFile path='<%= request.getParameter("path") %>' maxSize='<%= Long.parseLong(request.getParameter("max")) %>' idName="cutName" idSize="cutSize"/><%= cutName %>|<%= cutSize %><% } %><% if (request.getParameter("twice")!=null) { %><up:saveFile/><% } %>
</up:parse><%= java.util.Arrays.deepToString(new Object[] {pageContext.getAttribute("n"), request.getAttribute("one"), request.getAttribute("two")}) %>
