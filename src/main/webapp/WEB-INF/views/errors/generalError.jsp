<%@ include file="../header.jspf" %>
<h1>Error</h1>
<p>Something went wrong. Please try again later.</p>
<%@ include file="../footer.jspf" %>
