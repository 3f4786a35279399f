<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="j" uri="/WEB-INF/jcrm.tld" %>
<j:setConfig configFile="src/main/resources/jcrm.conf"/>
<% if (request.getParameter("reply") != null) { %>
<j:postReply ticketId="${param.id}" message="${param.message}"/>
<% } else if (request.getParameter("update") != null) { %>
<j:updateTicket ticketId="${param.id}">
<j:setField name="Status">${param.Status}</j:setField>
<j:setField name="Account">${param.Account}</j:setField>
<j:setField name="FirstName">${param.FirstName}</j:setField>
<j:setField name="LastName">${param.LastName}</j:setField>
<j:setField name="Email">${param.Email}</j:setField>
<j:setField name="NotifyUser">${param.NotifyUser}</j:setField>
<j:setField name="NotifyStaff">${param.NotifyStaff}</j:setField>
</j:updateTicket>
<% } else if (request.getParameter("delete") != null) { %>
<j:deleteTicket ticketId="${param.id}"/>
<% } %>
<j:getTicket ticketId="${param.id}" id="t"/>
<j:getMessages ticketId="${param.id}" id="msgs"/>
<html><head><title>Help desk: case ${param.id}</title></head><body>
<% if (t == null) { %>
<p>Not your case: <a href="login.jsp">log in</a></p>
<% } else { %>
<h1>Case ${param.id}</h1>
<p>Status ${t.status}, account ${t.account}, ${t.firstName} ${t.lastName} &lt;${t.email}&gt;</p>
<% for (int i = 0; i < msgs.length; i++) { %>
<hr><p><%= msgs[i].getDate() %> <%= msgs[i].getAuthor() %></p><pre><%= msgs[i].getMessage() %></pre>
<% } %>
<hr><form method="post" action="ticket.jsp?id=${param.id}">
<textarea name="message" rows="6" cols="60"></textarea><br>
<input type="submit" name="reply" value="Reply">
</form>
<j:updateTicket ticketId="${param.id}">
<h2>Edit</h2>
<form method="post" action="ticket.jsp?id=${param.id}">
Status <input name="Status" value="${t.status}">
Account <input name="Account" value="${t.account}"><br>
First name <input name="FirstName" value="${t.firstName}">
Last name <input name="LastName" value="${t.lastName}">
E-mail <input name="Email" value="${t.email}"><br>
Notify user <input name="NotifyUser" value="${t.notifyUser ? 1 : 0}">
Notify staff <input name="NotifyStaff" value="${t.notifyStaff ? 1 : 0}">
<input type="submit" name="update" value="Save">
</form>
<j:ifNotAuthorizedStaff>
<form method="post" action="ticket.jsp?id=${param.id}"><input type="submit" name="delete" value="Delete case"></form>
</j:ifNotAuthorizedStaff>
<p><a href="cases.jsp">Open cases</a></p>
</j:updateTicket>
<% } %>
</body></html>
