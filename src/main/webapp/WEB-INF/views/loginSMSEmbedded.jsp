<%@ include file="header.jspf" %>
<h1>Confirm with a message</h1>
<c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
<c:if test="${not empty dcMessageURL}"><p><img src="<c:out value='${dcMessageURL}'/>" alt="message sent"/></p></c:if>
<form method="post" action="smsLogin">
	<label>One-time code from the message <input type="text" name="otc" autocomplete="off"/></label>
	<input type="submit" value="Confirm"/>
</form>
<form method="post" action="sendDCMessage"><input type="submit" value="Send me a message"/></form>
<%@ include file="footer.jspf" %>
