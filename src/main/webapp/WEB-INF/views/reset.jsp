<%@ include file="header.jspf" %>
<h1>Reset PIN</h1>
<c:choose>
<c:when test="${messageCode == 1}"><p>A reset code is sent to your phone: enter it below.</p></c:when>
<c:when test="${messageCode == 2}"><p class="error">No reset code could be sent.</p></c:when>
<c:when test="${messageCode == 3}"><p>Your PIN is reset: the new one is sent to your phone.</p></c:when>
<c:when test="${messageCode == 4}"><p class="error">The reset code is wrong.</p></c:when>
</c:choose>
<form method="post" action="getResetCode">
	<label>Username <input type="text" name="name" value="<c:out value='${name}'/>"/></label>
	<label>Reset code <input type="text" name="resetCode"/></label>
	<input type="submit" value="Submit"/>
</form>
<%@ include file="footer.jspf" %>
