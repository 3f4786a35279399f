package com.cj.jcrm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Vector;

/**
 * SMTP client: open connects and reads the greeting, transmit sends one message made of From, To,
 * the added headers and the added text, close says QUIT.
 */
public class smtpMail
{
	private String domain="localhost";
	private String from;
	private String to;
	private Vector headers=new Vector();
	private StringBuffer data=new StringBuffer();
	private Socket server;
	private BufferedReader in;
	private BufferedWriter out;

	/**
	 * Returns 1 once the server has greeted with a 2xx reply, 0 otherwise.
	 */
	public int open(String host,int port)
	{
		if (server!=null) close();
		try
		{
		  server=new Socket(host,port);
		  in=new BufferedReader(new InputStreamReader(server.getInputStream()));
		  out=new BufferedWriter(new OutputStreamWriter(server.getOutputStream()));
		  if (readReply()/100==2) return 1;
		}
		catch (Exception e)
		{
		}
		close();
		return 0;
	}

	public void setDomain(String domain)
	{
		this.domain=domain;
	}

	public void setFrom(String from)
	{
		this.from=from;
	}

	public void setTo(String to)
	{
		this.to=to;
	}

	public void addHeader(String name,String value)
	{
		headers.addElement(name+": "+value);
	}

	public void addData(String text)
	{
		data.append(text);
	}

	/**
	 * Returns 1 when the server accepted the message, 0 at the first refused command.
	 */
	public int transmit()
	{
		if (sendCommand("HELO "+domain)/100!=2) return 0;
		if (sendCommand("MAIL FROM:<"+from+">")/100!=2) return 0;
		if (sendCommand("RCPT TO:<"+to+">")/100!=2) return 0;
		if (sendCommand("DATA")!=354) return 0;
		StringBuffer msg=new StringBuffer();
		msg.append("From: "+from+"\r\n");
		msg.append("To: "+to+"\r\n");
		for (int i=0; i<headers.size(); i++)
		{
		  msg.append((String)headers.elementAt(i)+"\r\n");
		}
		msg.append("\r\n");
		String lines[]=data.toString().split("\r?\n",-1);
		for (int i=0; i<lines.length; i++)
		{
		  // a line starting with "." gets another one, so that no line of the text ends the data
		  if (lines[i].startsWith(".")) msg.append(".");
		  msg.append(lines[i]+"\r\n");
		}
		if (sendCommand(msg.toString()+".")/100!=2) return 0;
		return 1;
	}

	/**
	 * Reads one reply, skipping the "nnn-" lines of a multi-line one; -1 when none can be read.
	 */
	private int readReply()
	{
		try
		{
		  String line=in.readLine();
		  while (line!=null && line.length()>3 && line.charAt(3)=='-')
		  {
			line=in.readLine();
		  }
		  return Integer.parseInt(line.substring(0,3));
		}
		catch (Exception e)
		{
		  return -1;
		}
	}

	private int sendCommand(String cmd)
	{
		try
		{
		  out.write(cmd);
		  out.write("\r\n");
		  out.flush();
		  return readReply();
		}
		catch (Exception e)
		{
		  return -1;
		}
	}

	/**
	 * QUIT goes out before the socket closes; server is cleared even if closing throws.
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
		}
		catch (Exception e)
		{
		}
		server=null;
	}
}
