<%@ include file="header.jspf" %>
<h1>Mobile provisioning</h1>
<p>A provision code is sent to your e-mail address.</p>
<%@ include file="footer.jspf" %>
