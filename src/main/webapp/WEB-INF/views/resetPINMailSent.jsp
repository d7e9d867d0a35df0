<%@ include file="header.jspf" %>
<h1>Reset PIN</h1>
<p>A confirmation code is sent to your phone.</p>
<form method="post" action="confirmSelfReset">
	<label>Confirmation code <input type="text" name="confirmationCode"/></label>
	<input type="submit" value="Reset my PIN"/>
</form>
<%@ include file="footer.jspf" %>
