<%@ include file="header.jspf" %>
<h1>Provision code</h1>
<p><c:out value="${provisionURL}"/></p>
<c:url var="qrCode" value="getQRCode"><c:param name="text" value="${provisionURL}"/></c:url>
<p><img src="<c:out value='${qrCode}'/>" alt="QR code"/></p>
<%@ include file="footer.jspf" %>
