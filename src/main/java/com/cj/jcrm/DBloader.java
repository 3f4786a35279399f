/*
 * Turns letters in a POP mailbox into support cases: main reads and checks the config file, then
 * loadMail works through the mailbox one letter at a time. A subject holding the case prefix and
 * an id found in the first table adds the letter as a message row to that case. Any other letter
 * first creates a case row with a generated id and password, and its sender gets the filled
 * template back. A failed case lookup stops the run and leaves the current letter in the mailbox.
 */
package com.cj.jcrm;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class DBloader implements JCRM_const {

   /**
    * Set only in main, so getId needs main to have run first; its digits also become case
    * passwords.
    */
   public static Random rand;
   public static Object SessionIdLock = new Object();

   public static void main(String args[]) {

      rand = new SecureRandom();
      System.out.println(COPYRIGHT + " " + VERSION);
      if (args.length == 0) {
         System.out.println("Usage: DBloader config_file");
         System.exit(1);
      }
      Hashtable config = new Hashtable();
      // readConfig returns an empty string when every check passes, else the first problem found;
      // any message ends the run with status 1.
      String error = JCRM_util.readConfig(args[0], config);
      if (error.length() == 0) {
         loadMail(config);
      } else {
         System.out.println(error);
         System.exit(1);
      }
   }

   private static void loadMail(Hashtable config) {
      Mbox m = new Mbox();
      m.setHost((String)config.get(HOST1));
      m.setUser((String)config.get(USER1));
      m.setPass((String)config.get(PASSWORD1));
      // readConfig has already checked this port or put in the default, so parseInt gets a
      // positive number here.
      m.setPort(Integer.parseInt((String)config.get(PORT1)));
      m.setDir(".");
      if (m.open() == false) {
         System.out.println("Could not open mailbox on " 
            + config.get(HOST1));
         return;
      }
      int count = 0;
      String pwd = "";
      // Always takes the highest-numbered letter and deletes it at the end of the pass, so the
      // size drops by one each time; a break leaves the remaining letters in place.
      while ((count = m.size()) > 0) {
         Letter t = m.getLetter(count);
         if (t == null) break;
         String from = t.getFrom();
         // Letters without a sender, subject or parts are deleted without any record, since no
         // case can be tied to them.
         if (from == null) {
            m.delete(t);
            continue;
         }
         String subject = t.getSubject();
         if (subject == null) {
            m.delete(t);
            continue;
         }
         // The stored text is the subject, a blank line, then each part whose type is 0 plus a
         // newline; trim removes the last newline, and with no such part only the subject is left.
         String body = subject + "\n\n";
         Vector parts = t.getParts();
         if (parts == null) {
            m.delete(t);
            continue;
         }
         for (int i = 0; i < parts.size(); i++) {
            MessagePart p = (MessagePart)parts.elementAt(i);
            if (p.getType() == 0) {
               body += t.getPart(i) + "\n";
            }
         }
         body = body.trim();
         boolean new_ticket = true;
         String author = "";
         String id = "";
         // The prefix may appear anywhere in the subject. For 'Re:JCRM Case Id=1234 printer', the
         // text after it is '1234 printer', which is cut at the first space to '1234'. A subject
         // that ends right after the prefix leaves id empty, so the letter opens a new case.
         int index = subject.indexOf(JCRMPREFIX);
         if (index >= 0) {
            id = subject.substring(index + JCRMPREFIX.length()).trim();
            if (id.length() > 0) {
               index = id.indexOf(" ");
               if (index > 0) {
                  id = id.substring(0, index);
               }
               if (id.length() > 0) {
                  new_ticket = false;
               }
            }
         }
         // a reply to an existing case only counts if that case is in the database
         if (!new_ticket) {
            String table = (String)config.get(TABLE1);
            String sql = "select Id from " + table + " where Id=?";
            Connection connection = JCRM_util.getConnection(config);
            if (connection == null) {
               System.out.println("Could not connect to database");
               break;
            }
            try {
               PreparedStatement statement = 
                  connection.prepareStatement(sql);
               if (statement != null) {
                  statement.setString(1, id);
                  ResultSet rs = statement.executeQuery();
                  if (rs == null) {
                     new_ticket = true;
                  } else {
                     if (rs.next() == false) {
                        new_ticket = true;
                     }
                     rs.close();
                  }
                  statement.close();
               }
               connection.close();
            } catch (Exception e1) {
               // As without a connection, the letter stays in the mailbox for a later run.
               e1.printStackTrace(System.out);
               JCRM_util.close(connection);
               break;
            }
         }
         Connection connection = JCRM_util.getConnection(config);
         if (connection != null) {
            try {
               if (new_ticket) {
                  // The password is the last HOW_LONG characters of a second id, which are exactly
                  // its random digits: with HOW_LONG 6, an id ending in 482019 gives password
                  // 482019.
                  id = getId();
                  pwd = getId();
                  pwd = pwd.substring(pwd.length() - HOW_LONG);
                  String table = (String)config.get(TABLE1);
                  String sql = "insert into " + table + " ";
                  sql += "(Id,Status,Pwd,Account,FirstName,";
                  sql += "LastName,Email,NotifyUser,NotifyStaff)";
                  sql += " values (?,?,?,?,?,?,?,?,?)";
                  PreparedStatement statement = 
                     connection.prepareStatement(sql);
                  if (statement != null) {
                     statement.setString(1, id);
                     // A new case starts with status 0, both notify flags 0 and blank account and
                     // name fields; only the sender's address is known.
                     statement.setString(2, "0");
                     statement.setString(3, pwd);
                     statement.setString(4, "");
                     statement.setString(5, "");
                     statement.setString(6, "");
                     statement.setString(7, from);
                     statement.setString(8, "0");
                     statement.setString(9, "0");
                     statement.executeUpdate();
                     statement.close();
                  }
               }
               // Every letter, whether a new case or a reply, becomes one row here: the case id, a
               // fresh id of its own, the time in milliseconds as text, the body and an empty
               // author.
               String table = (String)config.get(TABLE2);
               String sql = "insert into " + table;
               sql += " (Id,Id1,Moment,Msg,Author)";
               sql += " values (?,?,?,?,?)";
               PreparedStatement statement = 
                  connection.prepareStatement(sql);
               if (statement != null) {
                  statement.setString(1, id);
                  statement.setString(2, getId());
                  statement.setString(3, "" + (new Date()).getTime());
                  statement.setString(4, body);
                  statement.setString(5, author);
                  statement.executeUpdate();
                  statement.close();
               }
               connection.close();
            } catch (Exception e) {
               e.printStackTrace(System.out);
               JCRM_util.close(connection);
            }
         }
         // Only a new case gets the template reply. Its subject is the prefix plus the id, the
         // form the parser above reads back from a reply.
         if (new_ticket) {
            smtpMail sm = new smtpMail();
            if (sm.open((String)config.get(HOST2),
                  Integer.parseInt((String)config.get(PORT2))) == 1) {
               sm.setDomain((String)config.get(DOMAIN));
               sm.setFrom((String)config.get(FROM));
               sm.setTo(from);
               sm.addHeader("Subject", JCRMPREFIX + id);
               sm.addData(prepareFile((String)config.get(TEMPLATE), id, pwd));
               sm.transmit();
               sm.close();
            }
         }
         // When a notify address is configured, it is told about each letter handled, with the
         // case id and sender.
         String user = (String)config.get(NOTIFY);
         if (user != null) {
            smtpMail sm = new smtpMail();
            if (sm.open((String)config.get(HOST2),
                  Integer.parseInt((String)config.get(PORT2))) == 1) {
               sm.setDomain((String)config.get(DOMAIN));
               sm.setFrom((String)config.get(FROM));
               sm.setTo(user);
               sm.addHeader("Subject", JCRMPREFIX + id);
               sm.addData("New request has been posted\n" +
                  "Request Id:" + id + "\n" +
                  "User's email:" + from);
               sm.transmit();
               sm.close();
            }
         }
         m.delete(t);
      }
      m.close();
   }

   // current time in milliseconds followed by HOW_LONG random digits
   private static String getId() {

      String id = "";

      synchronized(SessionIdLock) {
         id =  String.valueOf(System.currentTimeMillis());
         for (int i = 1; i <= HOW_LONG; i++) {
            id = id + rand.nextInt(10);
         }
      }
      return id;
   }

   /**
    * Replaces every ID_TEMPLATE and PWD_TEMPLATE in each template line and ends each line with a
    * newline; if reading fails, the text read so far is returned.
    */
   private static String prepareFile(String file, String id, String pwd) {

      String line;
      StringBuffer msg = new StringBuffer("");
      try {
         BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(file)));
         while ((line = reader.readLine()) != null) {
            line = JCRM_util.replace(line, ID_TEMPLATE, id);
            line = JCRM_util.replace(line, PWD_TEMPLATE, pwd);
            msg.append(line);
            msg.append("\n");
         }
         reader.close();
      } catch(Exception e) {
      }
      return msg.toString();
   }
}
