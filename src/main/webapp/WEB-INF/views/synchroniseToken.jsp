<%@ include file="header.jspf" %>
<h1>Token management</h1>
<c:if test="${not empty exception}"><p class="error"><c:out value="${exception.message}"/></p></c:if>
<form method="post" action="syncroniseTokenUsingOTPS">
	<label>First code <input type="text" name="otp1"/></label>
	<label>Next code <input type="text" name="otp2"/></label>
	<input type="submit" value="Synchronise"/>
</form>
<%@ include file="footer.jspf" %>
