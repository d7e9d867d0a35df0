<%@ include file="header.jspf" %>
<h1>Reset PIN</h1>
<p>Your PIN is reset: the new one is sent to your phone.</p>
<%@ include file="footer.jspf" %>
