<%@ include file="../header.jspf" %>
<h1>Change PIN</h1>
<c:if test="${not empty exception}"><p class="error"><c:out value="${exception.message}"/></p></c:if>
<c:set var="padPrefix" value="getPinPadImage?sessionId=${sessionId}&pinpadSessionId=${pinpadSessionId}&padno="/>
<%@ include file="../pinpad.jspf" %>
<form method="post" action="changePINOTCEntry">
	<label>One-time code of your PIN <input type="text" name="currentOTC" onfocus="padField = this"/></label>
	<label>One-time code of the new PIN <input type="text" name="newOTC" onfocus="padField = this"/></label>
	<input type="submit" value="Change PIN"/>
</form>
<%@ include file="../footer.jspf" %>
