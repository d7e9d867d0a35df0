<%@ include file="header.jspf" %>
<h1>Confirmation</h1>
<form method="post" action="getConfirmation">
	<label>Username <input type="text" name="name" value="<c:out value='${name}'/>"/></label>
	<input type="submit" value="Send me the message"/>
</form>
<c:if test="${messages == 2}"><p><img src="DCPMessage.png" alt="message sent"/></p></c:if>
<%@ include file="footer.jspf" %>
