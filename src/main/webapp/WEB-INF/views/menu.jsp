<%@ include file="header.jspf" %>
<h1>Security user portal</h1>
<c:if test="${not empty sucessMessage}"><p><c:out value="${sucessMessage}"/></p></c:if>
<ul>
	<li><a href="change">Change PIN</a></li>
	<li><a href="changePIN">Change PIN by entry page</a></li>
	<li><a href="reset">Reset PIN</a></li>
	<li><a href="sendSelfResetMessage">Reset my PIN by a confirmation code</a></li>
	<li><a href="confirmation">Confirmation message</a></li>
	<li><a href="provision">Provision code</a></li>
	<li><a href="displayMobileProvisionOptions">Mobile provisioning</a></li>
	<li><a href="string">Security string</a></li>
	<li><a href="synctoken">Synchronise a token</a></li>
	<li><a href="tokenManagement">Token management</a></li>
	<li><a href="changeMobileNumber">Mobile number</a></li>
	<li><a href="telephonylogin">Telephony login</a></li>
	<li><a href="DCMessage.png">Send me my security string</a></li>
</ul>
<p><a href="j_spring_security_logout">Sign out</a></p>
</body>
</html>
