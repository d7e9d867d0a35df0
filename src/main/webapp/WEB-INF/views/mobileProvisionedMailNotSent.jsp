<%@ include file="header.jspf" %>
<h1>Mobile provisioning</h1>
<p class="error">No provision code could be sent.</p>
<%@ include file="footer.jspf" %>
