/*
 * Config and database helpers. readConfig parses a key=value file into a Hashtable and checks it
 * key by key, returning the first error found. getConnection then opens connections either through
 * a JNDI DataSource or through DriverManager, whichever the config names. replace performs the
 * template substitution, and close ends a connection after a failure.
 */
package com.cj.jcrm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class JCRM_util implements JCRM_const {

   /**
    * On failure, config keeps whatever was put in before the failing check, including defaults.
    */
   public static String readConfig(String fn, Hashtable config) {

      String line;
      try {
         BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(fn)));

         while((line = reader.readLine()) != null) {
            line = line.trim();
            int i = line.indexOf("=");
            // Lines are trimmed first and need '=' neither first nor last: 'port1 = 995' gives key
            // 'port1' and value '995', while 'port1=' and '=995' are dropped. A repeated key keeps
            // its last value.
            if (i > 0 && i < line.length() - 1) {
               if (line.startsWith("#") == false &&
                  line.startsWith("//") == false) {
                  config.put(line.substring(0, i).trim(), 
                     line.substring(i + 1).trim());	
               }
            }
         }
         File f = new File(fn);
         config.put(EDITED, "" + f.lastModified());
         reader.close();
      } catch (Exception e) {
         return "Could not read config file " + fn;
      }
      if (config.get(PASSWORD3) == null) {
         config.put(PASSWORD3, DEFPASSWORD3);
      }
      if (config.get(PASSWORD4) == null) {
         config.put(PASSWORD4, DEFPASSWORD4);
      }
      // Together these three checks require exactly one database source: a JNDI name, or both a
      // driver and a URL.
      if (config.get(JNDINAME) == null &&
          config.get(DRIVER) == null &&
          config.get(URL) == null) {
         return "Could not get JNDINAME or (JDBC driver, database URL) pair";
      }
      if (config.get(JNDINAME) != null &&
          config.get(DRIVER) != null &&
          config.get(URL) != null) {
         return "Could not use both JNDINAME and (JDBC driver, database URL) pair";
      }
      if (config.get(JNDINAME) == null) {
         if (config.get(DRIVER) == null) {
            return "Could not get JDBC driver";
         }
         if (config.get(URL) == null) {
            return "Could not get database URL";
         }
      }
      if (config.get(TABLE1) == null) {
         return "Could not get first table name";
      }
      if (config.get(TABLE2) == null) {
         return "Could not get second table name";
      }
      String port = (String)config.get(PORT1);
      if (port == null) {
         config.put(PORT1, DEFPORT1);
      } else {
         // getInteger gives -1 for text that is not a number, so this single test rejects
         // non-numbers as well as ports of zero or less.
         if (getInteger(port) <= 0) {
            return "Invalid value for POP port";
         }
      }
      if (config.get(HOST1) == null) {
         return "Could not get mailhost";
      }
      if (config.get(USER1) == null) {
         return "Could not get user name for POP";
      }
      if (config.get(PASSWORD1) == null) {
         return "Could not get password for POP";
      }
      if (config.get(HOST2) == null) {
         return "Could not get SMTP host";
      }
      port = (String)config.get(PORT2);
      if (port == null) {
         config.put(PORT2, DEFPORT2);
      } else {
         if (getInteger(port) <= 0) {
            return "Invalid value for SMTP port";
         }
      }
      if (config.get(DOMAIN) == null) {
         return "Could not get mail domain";
      }
      if (config.get(FROM) == null) {
         return "Could not get 'From' address";
      }
      String template = (String)config.get(TEMPLATE);
      if (template == null) {
         return "Could not get template for responses";
      }
      File f = new File(template);
      if (f == null) {
         return "Could not get template for responses";
      }
      if (f.isFile() == false) {
         return "Could not get template for responses";
      }
      if (f.canRead() == false) {
         return "Could not get template for responses";
      }
      // The source must resolve or load, and a test connection is opened and closed, so a bad
      // database setting fails here before any mail is read.
      if (config.get(JNDINAME) != null) {
         if (lookupJNDI(config) == false) {
            return "Could not lookup datasource";
         }
      } else {
         if (loadJDBC(config) == false) {
            return "Could not load JDBC driver";
         }
      }
      Connection connection = getConnection(config);
      if (connection == null) {
         return "Could not connect to database";
      }
      try {
         connection.close();
      } catch (Exception e) {
      }
      return "";
   }
   private static int getInteger(String s) {
      try {
         return Integer.parseInt(s);
      } catch (Exception e) {
         return -1;
      }
   }
   /**
    * Replaces every match from left to right by recursing on the rest after each match, so
    * inserted text is never searched again. For replace("a%IDb%ID", "%ID", "7"), it takes "a",
    * adds "7" and recurses on "b%ID", which gives "b7", for a result of "a7b7".
    */
   public static String replace(String what, String from, String to) {

      int i = what.indexOf(from);
      String result = "";
      if (i < 0) return what;
      if (i >= 0) {
         result += what.substring(0,i);
      }
      result += to;
      result += replace(what.substring(i+from.length()), from, to);
      return result;
   }
   public static boolean loadJDBC(Hashtable config) {

      Object o = null;
      try {
         // Loading the driver class lets it register with DriverManager, which the URL path of
         // getConnection relies on; an unknown class or any other failure gives false.
         o = Class.forName((String)config.get(DRIVER)).newInstance();
      } catch (Exception e) {
         return false;
      }
      if (o == null) return false;
      return true;
   }
   public static boolean lookupJNDI(Hashtable config) {

      try {
         InitialContext ic = new InitialContext();
         // A name that resolves to something other than a DataSource throws on the cast, which
         // also gives false.
         DataSource ds = (DataSource)ic.lookup((String)config.get(JNDINAME));
         if (ds == null) return false;
         return true;
      } catch (Exception e) {
         return false;
      }
   }
   /**
    * Opens a new connection on each call, which the caller must close; any failure gives null,
    * which callers test for.
    */
   public static Connection getConnection(Hashtable config) {

      Connection connection = null;
      String user = (String)config.get(USER);
      String pwd = (String)config.get(PASSWORD);
      String jndiName = (String)config.get(JNDINAME);
      if (jndiName != null) {
         try {
            InitialContext ic = new InitialContext();
            DataSource ds = (DataSource)ic.lookup(jndiName);
            // With JNDI, credentials are passed only when both user and password are set.
            if (user != null && pwd != null) {
               connection = ds.getConnection(user, pwd);
            } else {
               connection = ds.getConnection();
            }
         } catch (Exception e) {
            return null;
         }
      } else {
         String url = (String)config.get(URL);
         try {
            // With DriverManager, the URL alone is used only when both are absent; otherwise both
            // are passed, even if one of them is null.
            if (user == null && pwd == null) {
               connection = DriverManager.getConnection(url);
            } else {
               connection = DriverManager.getConnection(url, user, pwd);
            }
         } catch (Exception e) {
            return null;
         }
      }
      return connection;
   }
   /**
    * After a failure: rolls back what the connection has not committed and closes it. Errors of
    * its own are dropped, so that the caller reports the first one.
    */
   public static void close(Connection connection) {
      try {
         if (connection.getAutoCommit() == false) {
            connection.rollback();
         }
      } catch (Exception e) {
      }
      try {
         connection.close();
      } catch (Exception e) {
      }
   }
}
