<%@ taglib uri="http://cj.com/uptag" prefix="up" %>
<html>
<head><title>Uploaded</title></head>
<body>
<up:parse id="count">
<p>File ${count}: <up:getType/>, saved as
<up:saveFile path='<%= System.getProperty("java.io.tmpdir") %>' idName="savedName" idSize="savedSize"/>
<%= savedName %>, <%= savedSize %> bytes</p>
</up:parse>
<p>Files: ${count}</p>
<p>Text: ${text}</p>
</body>
</html>
