<%@ include file="../header.jspf" %>
<h1>Change PIN</h1>
<c:if test="${not empty exception}"><p class="error"><c:out value="${exception.message}"/></p></c:if>
<form method="post" action="changePINDirectEntry">
	<label>Your PIN <input type="password" name="currentPIN"/></label>
	<label>New PIN <input type="password" name="newPIN"/></label>
	<input type="submit" value="Change PIN"/>
</form>
<%@ include file="../footer.jspf" %>
