<%@ include file="header.jspf" %>
<h1>Sign in</h1>
<c:if test="${not empty sessionScope.SPRING_SECURITY_LAST_EXCEPTION}"><p class="error"><c:out value="${sessionScope.SPRING_SECURITY_LAST_EXCEPTION.message}"/></p></c:if>
<form method="post" action="j_spring_security_check">
<c:choose>
<c:when test="${empty pageContext.request.userPrincipal}">
	<label>Username <input type="text" name="j_username" value="<c:out value='${sessionScope.username}'/>"/></label>
	<input type="hidden" name="j_password" value=""/>
</c:when>
<c:otherwise>
	<input type="hidden" name="j_username" value="<c:out value='${pageContext.request.userPrincipal.name}'/>"/>
	<c:choose>
	<c:when test="${not empty pinPadSessionId}"><%@ include file="pinpad.jspf" %></c:when>
	<c:otherwise><p><img src="SCImage.png" alt="security string"/></p></c:otherwise>
	</c:choose>
	<label>One-time code for <c:out value="${pageContext.request.userPrincipal.name}"/> <input type="text" name="j_password" autocomplete="off"/></label>
</c:otherwise>
</c:choose>
<input type="submit" value="Sign in"/>
</form>
<p><a href="telephonylogin">Telephony login</a> <a href="reset">Reset PIN</a></p>
</body>
</html>
