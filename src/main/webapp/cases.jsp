<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="j" uri="/WEB-INF/jcrm.tld" %>
<j:setConfig configFile="src/main/resources/jcrm.conf"/>
<j:openTickets id="open"/>
<html><head><title>Help desk: open cases</title></head><body>
<h1>Cases no staff member has answered</h1>
<% if (open == null) { %>
<p><a href="login.jsp">Log in as staff</a></p>
<% } else { for (int i = 0; i < open.length; i++) { %>
<a href="ticket.jsp?id=<%= open[i] %>"><%= open[i] %></a><br>
<% } } %>
</body></html>
