<%@ include file="header.jspf" %>
<h1>Reset PIN</h1>
<p class="error">No confirmation code could be sent.</p>
<%@ include file="footer.jspf" %>
