<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="j" uri="/WEB-INF/jcrm.tld" %>
<j:setConfig configFile="src/main/resources/jcrm.conf"/>
<j:createTicket account="${param.account}" firstName="${param.firstName}" lastName="${param.lastName}"
  email="${param.email}" message="${param.message}" notify="${param.notify == 'on'}" id="newId" password="newPwd"/>
<html><head><title>Help desk: new case</title></head><body>
<% if (newId != null) { %>
<p>Your case id is <b>${newId}</b> and its password is <b>${newPwd}</b>.
<a href="login.jsp?ticketId=${newId}&amp;password=${newPwd}&amp;user=1">Open your case</a></p>
<% } %>
<h1>New case</h1>
<form method="post" action="index.jsp">
Account <input name="account"><br>
First name <input name="firstName"> Last name <input name="lastName"><br>
E-mail <input name="email"><br>
<textarea name="message" rows="8" cols="60"></textarea><br>
<label><input type="checkbox" name="notify"> Notify me</label><br>
<input type="submit" value="Open case">
</form>
<p><a href="login.jsp">Log in</a></p>
</body></html>
