<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="j" uri="/WEB-INF/jcrm.tld" %>
<j:setConfig configFile="src/main/resources/jcrm.conf"/>
<% if (request.getParameter("user") != null) { %>
<j:userLogin ticketId="${param.ticketId}" password="${param.password}"/>
<% } else if (request.getParameter("staff") != null) { %>
<j:staffLogin name="${param.name}" password="${param.password}"/>
<% } %>
<html><head><title>Help desk: log in</title></head><body>
<j:ifNotAuthorizedUser>
<h1>Customer</h1>
<form method="post" action="login.jsp">
Case id <input name="ticketId"> Password <input type="password" name="password">
<input type="submit" name="user" value="Log in">
</form>
</j:ifNotAuthorizedUser>
<j:ifNotAuthorizedStaff><j:ifNotAuthorizedAdmin>
<h1>Staff</h1>
<form method="post" action="login.jsp">
Name <input name="name"> Password <input type="password" name="password">
<input type="submit" name="staff" value="Log in">
</form>
</j:ifNotAuthorizedAdmin></j:ifNotAuthorizedStaff>
<p><a href="ticket.jsp?id=${sessionScope.lgnsr}">Your case</a> | <a href="cases.jsp">Open cases</a> |
<a href="index.jsp">New case</a></p>
</body></html>
