<%@ include file="header.jspf" %>
<h1>Security string</h1>
<c:choose>
<c:when test="${not empty pinTuringImage}"><p><img src="SCImage.png" alt="security string"/></p></c:when>
<c:when test="${not empty pinPadSessionId}"><%@ include file="pinpad.jspf" %></c:when>
<c:otherwise><p>Please <a href="login">sign in</a> to see your security string.</p></c:otherwise>
</c:choose>
<p><a href="string">New string</a></p>
<%@ include file="footer.jspf" %>
