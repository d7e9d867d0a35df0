<%@ include file="header.jspf" %>
<h1>Change PIN</h1>
<c:choose>
<c:when test="${messageCode == 3}"><p>Your PIN is changed.</p></c:when>
<c:when test="${messageCode == 5}"><p class="error">The new PIN is not allowed: a PIN has four digits.</p></c:when>
<c:when test="${messageCode == 1}"><p class="error">The PIN could not be changed.</p></c:when>
</c:choose>
<c:choose>
<c:when test="${not empty pinTuringImage}"><p><img src="SCImage.png" alt="security string"/></p></c:when>
<c:when test="${not empty pinPadSessionId}"><%@ include file="pinpad.jspf" %></c:when>
<c:when test="${empty messageCode}"><p>Please <a href="login">sign in</a> to change your PIN.</p></c:when>
<c:otherwise><p><a href="change">Change again</a></p></c:otherwise>
</c:choose>
<c:if test="${not empty pinTuringImage or not empty pinPadSessionId}">
<form method="post" action="changePin">
	<label>One-time code of your PIN <input type="text" name="otc" onfocus="padField = this"/></label>
	<label>One-time code of the new PIN <input type="text" name="newotc" onfocus="padField = this"/></label>
	<input type="submit" value="Change PIN"/>
</form>
</c:if>
<%@ include file="footer.jspf" %>
