<%@ include file="../header.jspf" %>
<h1>Error</h1>
<p>The request could not be done.</p>
<%@ include file="../footer.jspf" %>
