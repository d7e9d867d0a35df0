<%@ include file="../header.jspf" %>
<h1>Mobile number</h1>
<c:if test="${not empty exception}"><p class="error"><c:out value="${exception.message}"/></p></c:if>
<form method="post" action="changeMobileNumberDirectEntry">
	<label>Current number <input type="text" name="currentMobileNumber" value="<c:out value='${currentMobileNumber}'/>"/></label>
	<label>New number <input type="text" name="newMobileNumber"/></label>
	<input type="submit" value="Change"/>
</form>
<p><a href="sendTestMessage">Send a test message</a></p>
<%@ include file="../footer.jspf" %>
