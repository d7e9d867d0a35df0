<%@ include file="header.jspf" %>
<h1>Synchronise a token</h1>
<c:if test="${messageCode == 2}"><p>The token of <c:out value="${name}"/> is synchronised.</p></c:if>
<c:if test="${messageCode == 3}"><p class="error">The token could not be synchronised.</p></c:if>
<form method="post" action="getSyncToken">
	<label>Username <input type="text" name="name" value="<c:out value='${name}'/>"/></label>
	<label>First code <input type="text" name="otp1"/></label>
	<label>Next code <input type="text" name="otp2"/></label>
	<input type="submit" value="Synchronise"/>
</form>
<%@ include file="footer.jspf" %>
