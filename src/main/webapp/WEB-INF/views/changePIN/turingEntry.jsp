<%@ include file="../header.jspf" %>
<h1>Change PIN</h1>
<c:if test="${not empty exception}"><p class="error"><c:out value="${exception.message}"/></p></c:if>
<p><img src="getScImage" alt="security string"/> <a href="refreshImageTuring">New image</a></p>
<form method="post" action="changePINOTCEntry">
	<label>One-time code of your PIN <input type="text" name="currentOTC"/></label>
	<label>One-time code of the new PIN <input type="text" name="newOTC"/></label>
	<input type="submit" value="Change PIN"/>
</form>
<%@ include file="../footer.jspf" %>
