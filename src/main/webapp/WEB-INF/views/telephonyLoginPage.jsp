<%@ include file="header.jspf" %>
<h1>Telephony login</h1>
<c:if test="${messageCode eq '0'}"><p>You are signed in by telephone.</p></c:if>
<c:if test="${messageCode eq '1'}"><p class="error">The telephone login failed.</p></c:if>
<form method="post" action="call">
	<label>Username <input type="text" name="name" value="<c:out value='${name}'/>"/></label>
	<input type="submit" value="Start"/>
</form>
<c:if test="${not empty sessionId}">
<p><img src="TCImage.png?sessionId=<c:out value='${sessionId}'/>" alt="number to call"/></p>
<form method="post" action="login">
	<input type="hidden" name="name" value="<c:out value='${name}'/>"/>
	<input type="hidden" name="sessionId" value="<c:out value='${sessionId}'/>"/>
	<input type="submit" value="I have called"/>
</form>
</c:if>
<%@ include file="footer.jspf" %>
