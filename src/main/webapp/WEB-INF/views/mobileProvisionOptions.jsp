<%@ include file="header.jspf" %>
<h1>Mobile provisioning</h1>
<ul>
	<li><a href="sendMobileProvisionMessage">Send me a provision code by e-mail</a></li>
	<li><a href="displayProvisionCode">Show my provision code</a></li>
</ul>
<form method="post" action="sendDCMessage"><input type="submit" value="Send me a security string to confirm"/></form>
<%@ include file="footer.jspf" %>
