<%@ include file="header.jspf" %>
<h1>Provision code</h1>
<c:if test="${isLoggedIn == true}"><p>A provision code is sent to <c:out value="${name}"/>.</p></c:if>
<c:if test="${not empty isLoggedIn and not isLoggedIn}"><p class="error">Please <a href="login">sign in</a> as that user to get its provision code.</p></c:if>
<form method="post" action="getProvisionCode">
	<label>Username <input type="text" name="name" value="<c:out value='${name}'/>"/></label>
	<input type="submit" value="Send the provision code"/>
</form>
<%@ include file="footer.jspf" %>
