package com.cj.jcrm;

import java.util.Date;

/**
 * One message of a ticket, as getMessages reads it: when it was posted, its text and its author
 * (empty for the customer).
 */
public class messageBean
{
 private Date date=null;
 private String message=null;
 private String author=null;

 public void    setDate(Date _date)
  {
   date=_date;
  }

 public Date    getDate()
  {
   return(date);
  }

 public void    setMessage(String _message)
  {
   message=_message;
  }

 public String  getMessage()
  {
   return(message);
  }

 public void    setAuthor(String _author)
  {
   author=_author;
  }

 public String  getAuthor()
  {
   return(author);
  }
};
