/*
 * Talks POP3 over a plain socket and stores retrieved messages as files. open connects, reads the
 * greeting and logs in; every other command goes through sendCommand, which writes one line and
 * returns the one-line reply in upper case, so open must succeed first. getLetter writes a message
 * to a file under dir named by getId and hands it to Letter for parsing, size reads the count from
 * STAT, the delete methods send DELE, and close sends QUIT and drops the connection.
 */
package com.cj.jcrm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Random;

public class Mbox
{
	private String user;
	private String host;
	private String pass;
	private String dir;
	/**
	 * Placed between dir and the generated file name; the constructor replaces it with the
	 * platform separator.
	 */
	private String separator="/";
	private int port;
	private Socket server;
	private BufferedReader in;
	private BufferedWriter out;
	private Random rnd;
	/**
	 * Number of random digits getId appends.
	 */
	private static int HOW_LONG=6;
	private static String OK="+OK";
	/**
	 * Static, so getId calls are serialized across all instances.
	 */
	private static Object forLock=new Object();

	public Mbox()
	{
		host="localhost";
		user="guest";
		pass="guest";
		port=110;
		dir=".";
		separator=System.getProperty("file.separator");
		rnd=new Random();
		server=null;
	}

	/**
	 * The current milliseconds followed by HOW_LONG digits, each 1 + HOW_LONG*nextDouble truncated
	 * and so between 1 and 6: a draw of 0.5 gives 4. The value from the first nextDouble call is
	 * dropped.
	 */
	private String getId()
	{
		synchronized (forLock)
		{
		  String id="";
		  long t=System.currentTimeMillis();
		  rnd.nextDouble();
		  id=String.valueOf(t);
		  for (int i=1; i<=HOW_LONG; i++)
		  {
			 id=id+(int)(1.+HOW_LONG*rnd.nextDouble());
		  }
		  return id;
		}
	}

	public void setHost(String host)
	{
		this.host=host;
	}

	public String getHost()
	{
		return host;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user=user;
	}

	public String getPass()
	{
		return pass;
	}

	public void setPass(String pass)
	{
		this.pass=pass;
	}

	public String getDir()
	{
		return dir;
	}

	public void setDir(String dir)
	{
		this.dir=dir;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		// Zero or negative values keep the previous port.
		if (port>0) this.port=port;
	}

    public boolean open()
    {
      if (server!=null) close();

      try
      {
        // connect server
        server=new Socket(host,port);
        in=new BufferedReader(new InputStreamReader(server.getInputStream()));
        out=new BufferedWriter(new OutputStreamWriter(server.getOutputStream()));
        // sign on
        in.readLine();
        // The greeting was just read and discarded; the USER reply is not checked either, and only
        // the PASS reply decides success.
        sendCommand("USER "+user);
        if (!sendCommand("PASS "+pass).startsWith(OK)) return false;
      }
      catch (Exception e)
      {
        // server may already hold the socket here, which a later open or close shuts.
        return false;
      }
      return true;
    }

	/**
	 * Lines are saved, less the "." that the server adds before a line starting with one, until a
	 * line holding only "." ends the message. The file is opened in append mode. Any exception,
	 * including the connection closing, returns null and removes the file.
	 */
	public Letter getLetter(int id)
	{
        String ret;
        String buf;
        String filename=null;
        int n;
        PrintWriter os=null;

        // sendCommand returns -ERR on any I/O failure, so a broken connection also returns null
        // here.
        ret=sendCommand("RETR "+id);
        if (!ret.startsWith(OK)) return null;

        try
        {
          filename=dir+separator+getId();
          os=new PrintWriter(new FileWriter(filename,true));
          while (true)
          {
			buf=in.readLine();
            n=buf.length();
            if (n==1 && buf.charAt(0)=='.')
            {
              os.close();
              // The file is closed before parsing so Letter reads it complete.
              return parseFile(filename,id);
            }
            else
            {
              if (buf.startsWith(".")) buf=buf.substring(1);
              os.println(buf);
            }
		  }
		}
		catch (Exception e)
		{
		  if (os!=null)
		  {
		    os.close();
		    new File(filename).delete();
		  }
		  return null;
		}
	}

	private Letter parseFile(String filename,int id)
	{
	  Letter msg=new Letter();
	  msg.setFile(filename);
	  msg.setId(id);
      msg.parseFile();
      return msg;
	}

	/**
	 * For a reply of +OK 2 320, the text after +OK trims to 2 320, is cut at the space, and 2 is
	 * returned; a non-OK reply or a non-number gives -1.
	 */
	public int size()
	{
		String buf;
		int sz;

		try
		{
          buf=sendCommand("STAT");
		  if (!buf.startsWith(OK)) return -1;
		  buf=buf.substring(3).trim();
		  sz=buf.indexOf(" ");
		  if (sz>=0) buf=buf.substring(0,sz);
		  return Integer.parseInt(buf);
		}
		catch (Exception e)
		{
		  return -1;
		}
	}

	/**
	 * Removes the local file whether or not the server accepted the DELE.
	 */
	public void delete(Letter msg)
	{
		// DELETE itself
	    sendCommand("DELE "+msg.getId());
	    try
	    {
		   File f=new File(msg.getFile());
		   f.delete();
		}
		catch (Exception e)
		{

		}
	}

    public void delete(int id)
    {
		// DELETE itself
	    sendCommand("DELE "+id);
	}

	private String sendCommand(String cmd)
	{
      try
      {
		out.write(cmd);
		out.write("\r\n");
		out.flush();
        // Upper case lets callers compare with +OK whatever case the server uses; a closed stream
        // makes readLine return null, and the call fails into -ERR.
        return in.readLine().toUpperCase();
      }
      catch (Exception e)
      {
		return "-ERR";
	  }
	}

    /**
     * QUIT goes only to a live connection; the streams are closed anyway and server is cleared so
     * the next open has nothing to close.
     */
    public void close()
    {
	try
	{
	  if (server!=null)
	  {
        sendCommand("QUIT");
        server.close();
      }
      if (in!=null) in.close();
      if (out!=null) out.close();
	} catch (Exception e)
	{
	}
	server=null;
   }
}
