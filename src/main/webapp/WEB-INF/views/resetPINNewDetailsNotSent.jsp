<%@ include file="header.jspf" %>
<h1>Reset PIN</h1>
<p class="error">The confirmation code is wrong: your PIN is not reset.</p>
<%@ include file="footer.jspf" %>
