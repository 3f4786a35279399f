/*
 * Holds one ticket's fields with plain getters and setters and no checks, so each getter returns
 * what its setter last stored, and unset fields stay null, false or a blank status.
 */
package com.cj.jcrm;

/**
 * One ticket row, as getTicket reads it.
 */
public class ticketBean
{
 /**
  * The status starts as a blank until set. The web tests read '0' for a newly created case and '1'
  * after staff set Status to "1".
  */
 private char status=' ';
 private String pwd=null;
 private String account=null;
 private String firstName=null;
 private String lastName=null;
 /**
  * The email stays null when nothing sets it. The deletion test relies on getEmail returning null
  * for a case that has been removed.
  */
 private String email=null;
 private boolean notifyUser=false;
 private boolean notifyStaff=false;

 public void    setStatus(char _status)
  {
   status=_status;
  }

 public char    getStatus()
  {
   return(status);
  }

 public void    setPwd(String _pwd)
  {
   pwd=_pwd;
  }

 public String  getPwd()
  {
   return(pwd);
  }

 public void    setAccount(String _account)
  {
   account=_account;
  }

 public String  getAccount()
  {
   return(account);
  }

 public void    setFirstName(String _firstName)
  {
   firstName=_firstName;
  }

 public String  getFirstName()
  {
   return(firstName);
  }

 public void    setLastName(String _lastName)
  {
   lastName=_lastName;
  }

 public String  getLastName()
  {
   return(lastName);
  }

 public void    setEmail(String _email)
  {
   email=_email;
  }

 public String  getEmail()
  {
   return(email);
  }

 public void    setNotifyUser(boolean _notifyUser)
  {
   notifyUser=_notifyUser;
  }

 public boolean getNotifyUser()
  {
   return(notifyUser);
  }

 public void    setNotifyStaff(boolean _notifyStaff)
  {
   notifyStaff=_notifyStaff;
  }

 public boolean getNotifyStaff()
  {
   return(notifyStaff);
  }
};
