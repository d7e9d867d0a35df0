<%@ include file="../header.jspf" %>
<h1>Mobile number</h1>
<p><c:out value="${sucessMessage}"/></p>
<%@ include file="../footer.jspf" %>
