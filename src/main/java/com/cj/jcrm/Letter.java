/*
 * Holds one mail message stored in a local file and cuts it into parts by byte offset. parseFile
 * opens the file and calls scanHeader, which fills date, sender, recipient, subject and the
 * multipart boundary from the top header. The body is then split at boundary lines into
 * MessagePart entries whose first and last offsets are the starts of each part's first and last
 * lines, and scanPartHeader sets each part's type and file name. getPart later reopens the file
 * and reads a part back by those offsets. readLine, getOffset and setOffset share the open
 * RandomAccessFile and the offset field, and readMime separately turns base64 text into byte
 * values.
 */
package com.cj.jcrm;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class Letter
{
	private String from;
	private String to;
	private String date;
	private String subject;
	private String body;
	/**
	 * Path of the message file; openFile, parseFile and getPart each open it by this name.
	 */
	private String file;
	/**
	 * Boundary without its leading dashes; null when the top header has no Content-Type, and empty
	 * when that header has no boundary parameter, which no line can then match because a match
	 * needs text after the two dashes.
	 */
	private String boundary;
	private int id;
	/**
	 * MessagePart entries in file order, set by parseFile and read by index in getPart; a run that
	 * fails or that finds the file ending inside the top header sets nothing here.
	 */
	private Vector parts;
    /**
     * Shared reader used by readLine and the offset methods; parseFile and getPart each open a new
     * one and store it here.
     */
    private RandomAccessFile raf;
    /**
     * Start of the line most recently returned by readLine, or -1 right after opening.
     */
    private long offset;
    private int size;
    /**
     * Appended after every line in getPart, so returned text uses the platform line separator
     * whatever endings the file held.
     */
    private String NEWLINE=System.getProperty("line.separator");

    public Letter()
    {
      size=0;
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String from)
    {
        int k=from.indexOf("@");
        if (k>0 && k<from.length()-1)
        {
          String a=from.substring(0,k);
          String b=from.substring(k);
          int i=a.length()-1;
          while (i>=0 && goodChar(a.charAt(i)))
          {
            i--;
          }
          // A stop character was hit, so only the run to its right is kept; with none, the whole
          // left side stays.
          if (i>=0) a=a.substring(i+1);

          int j=0;
          while (j<b.length() && goodChar(b.charAt(j)))
          {
            j++;
          }
          if (j<b.length()) b=b.substring(0,j);
          this.from=a+b;

          if (this.from.startsWith("<"))
          {
            this.from=this.from.substring(1);
          }
          if (this.from.endsWith(">"))
          {
            this.from=this.from.substring(0,this.from.length()-1);
          }
          return;
        }

        this.from = from;
    }

    /**
     * Space, tab, angle brackets, comma and both quote marks end an address; every other character
     * counts as part of it.
     */
    private boolean goodChar(char ch)
    {
      if (ch==' ' || ch=='\t' || ch=='>' || ch=='<' || ch==',' || ch=='"' || ch=='\'') return false;
      else return true;
    }

    public String getTo()
    {
        return to;
    }

    public void setTo(String to)
    {
        this.to = to;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public String getFile()
    {
        return file;
    }

    public void setFile(String file)
    {
        this.file = file;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public Vector getParts()
    {
        return parts;
    }

    public void setParts(Vector parts)
    {
        this.parts = parts;
    }

    public String getBoundary()
    {
        return boundary;
    }

    public void setBoundary(String boundary)
    {
        this.boundary = boundary;
    }

    /**
     * Opens the file and resets offset; an opening failure is swallowed and leaves raf as it was.
     */
    public void openFile()
    {
        try
        {
          raf=new RandomAccessFile(getFile(),"r");
          offset=-1;
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Closes the shared reader, ignoring any error, including raf never having been opened.
     */
    public void closeFile()
    {
        try
        {
          raf.close();
        }
        catch (Exception e)
        {

        }
    }


    /**
     * Splits the stored message into parts: one plain part after the top header, then one per
     * "--boundary" line. A multipart that ends before its closing boundary keeps the parts found
     * up to its end.
     */
    public void parseFile()
    {
        MessagePart mp=null;
        Vector v;
        String buf;
        boolean ask=true;
        long off;
        long lastOff;

        try
        {
          raf=new RandomAccessFile(getFile(),"r");
          offset=-1;
          // Whole kilobytes plus one: 100 bytes gives 1, 2048 bytes gives 3.
          setSize((int)(raf.length()/1024)+1);
          // scanHeader stops at the blank line after the top header and returns null if the file
          // ends first, in which case no parts are set.
          if (scanHeader()!=null)
          {
            buf=readLine();
            mp=new MessagePart();
            // The first part starts at the first body line, whose start getOffset now returns.
            off=getOffset();
            mp.setFirst(off);
            mp.setType(0);
            v=new Vector();
            // Each pass examines buf, the line just read, while off holds where the line before it
            // began.
            while (buf!=null)
            {
              if (getBoundary()!=null)
              {
                // Only an exact "--boundary" line opens a part; a line that merely starts with it,
                // such as the closing "--boundary--", does not match.
                if (buf.length()>2 && buf.charAt(0)=='-' && buf.charAt(1)=='-' && buf.substring(2).equals(getBoundary()))
                {
                  // A part that begins on this very boundary line is empty, so it is reused
                  // instead of stored.
                  if (mp.getFirst()!=getOffset())
                  {
                    // close the last non-empty part on the line before the boundary
                    mp.setLast(off);
                    v.addElement(mp);
                    mp=new MessagePart();
                  }
                  // scan for new header
                  buf=scanPartHeader(mp);
                  if (buf==null)
                  {
                     // premature end of OE4 file: keep the parts found
                     setParts(v);
                     raf.close();
                     return;
                  }
                  // off now holds the start of the blank line that ended the part header; the body
                  // begins on the next line.
                  off=getOffset();
                  buf=readLine();
                  // now plain text
                  lastOff=getOffset();
                  mp.setFirst(lastOff);
                  // lastOff trails one line behind the read, so on exit it is the start of the
                  // last line before a line starting with "--boundary", closing boundary included;
                  // if the body's first line is already such a line, first and last both point at
                  // it.
                  while (buf!=null && !buf.startsWith("--"+getBoundary()))
                  {
                    lastOff=getOffset();
                    off=getOffset();
                    buf=readLine();
                  }
                  if (buf==null)
                  {
                    // non-ended multipart: the part runs to the end of the file
                    break;
                  }
                  else
                  {
                    mp.setLast(lastOff);
                    v.addElement(mp);
                    // a boundary that does not close the multipart is followed by a part header
                    boolean header=!buf.startsWith("--"+getBoundary()+"--");
                    buf=readLine();
                    if (buf==null)
                    {
                      // the closing boundary was the last line: keep the parts found
                      setParts(v);
                      raf.close();
                      return;
                    }
                    else
                    {
                      mp=new MessagePart();
                      mp.setFirst(getOffset());
                      mp.setType(0);
                      // The line after a boundary that is not the closing one, or after a closing
                      // one that a Content-Type follows, is a header, so the file is rewound to
                      // it. A synthetic boundary is set, and the next pass scans it as a new part
                      // header without storing an empty part, because first equals the offset.
                      if (header || buf.startsWith("Content-Type:"))
                      {
                        // OE4, probably
                        buf="--"+getBoundary();
                        setOffset(getOffset());
                      }
                      // Stops the bottom of the loop from reading, so the line now in buf is
                      // examined on the next pass.
                      ask=false;
                    }
                  }
                }
              }
              if (ask)
              {
                // Normal advance: remember where the current line began, then read the next one.
                off=getOffset();
                buf=readLine();
              }
              ask=true;
            }
            // Reached at end of file or on the break for an unclosed multipart; the open part ends
            // at the start of the file's last line, so getPart reads through to the end.
            mp.setLast(off);
            v.addElement(mp);
            // last line
            setParts(v);
          }
          raf.close();
        }
        catch (Exception e)
        {
          // A failed open or read closes the reader, and no parts are set by this run.
          closeFile();
        }
    }

    /**
     * Reads the lines that start from first up to last, so the line starting at last is included
     * and a part of one line has first equal to last. An out-of-range index throws from elementAt
     * before the try.
     */
    public String getPart(int i)
    {
        MessagePart mp=(MessagePart)getParts().elementAt(i);
        StringBuffer sb=new StringBuffer("");

        if (mp!=null)
        {
          try
          {
            // Opens its own reader, so openFile is not needed first, and replaces raf.
            raf=new RandomAccessFile(getFile(),"r");
            offset=-1;
            setOffset(mp.getFirst());
            String line;
            // The pointer is checked before each read, so reading stops at the first line that
            // begins after last, or at end of file.
            while (getFileOffset()<=mp.getLast() && (line=readLine())!=null)
            {
              sb.append(line+NEWLINE);
            }
            raf.close();
          }
          catch (Exception e)
          {

          }
        }
        // An element that is null gives an empty string; a read error returns the text gathered so
        // far.
        return sb.toString();
    }

    /**
     * Decodes base64 text into byte values held as ints. The array size comes from the length and
     * the final padding: 8 characters give 6 values, 5 if the last is '=', and 4 if the second to
     * last is '='. Each four-character group yields three values, and a '=' in its third or fourth
     * place returns after one or two. Null or empty input returns null.
     */
    public int[] readMime(String string) throws IOException
    {
        if (string==null) return null;

        int Length,Pos=0,Ptr=0;
        byte[] Encoded;
        int i[];
        Length=string.length();
        if (Length==0) return null;
        Encoded=string.getBytes();
        int[] Holder=new int[]{0,0,0,0};
        if (Encoded[Length-2]=='=') i=new int[3*(Length/4)-2];
        else if (Encoded[Length-1]=='=') i=new int[3*(Length/4)-1];
        else i=new int[3*(Length/4)];
        // Stops when fewer than four characters remain or the array is full, so characters after
        // the last full group are ignored.
        while ((Pos<=Length-4) && (Ptr<i.length))
        {
          Holder[0]=decode(Encoded[Pos]);
          Holder[1]=decode(Encoded[Pos+1]);
          Holder[2]=decode(Encoded[Pos+2]);
          Holder[3]=decode(Encoded[Pos+3]);
          // Example: a group with values 0, 16, 8, 3 gives 0<<2|16>>4 = 1, then
          // (16&15)<<4|(8>>2)&15 = 2, then (8&3)<<6|3 = 3.
          i[Ptr]=(Holder[0]<<2)|(Holder[1]>>4);Ptr++;
          if (Encoded[Pos+2]=='=') return i;
          i[Ptr]=((Holder[1]&15)<<4)|((Holder[2]>>2)&15);Ptr++;
          if (Encoded[Pos+3]=='=') return i;
          i[Ptr]=((Holder[2]&3)<<6)|Holder[3];Ptr++;
          Pos+=4;
        }
        return i;
    }

    /**
     * Maps 'A'-'Z' to 0-25, 'a'-'z' to 26-51, '0'-'9' to 52-61, '+' to 62 and '/' to 63; any other
     * byte, '=' included, comes back unchanged, and readMime returns before a '=' in the third or
     * fourth place reaches its output.
     */
    private byte decode(byte b)
    {
       if ((b>='A') && (b<='Z')) return (byte)(b-'A');
       if ((b>='a') && (b<='z')) return (byte)(b-('a'-26));
       if ((b>='0') && (b<='9')) return (byte)(b-('0'-52));
       if (b=='+') return 62;
       if (b=='/') return 63;
       return b;
    }

    /**
     * Stores where the line begins in offset before reading, so getOffset afterwards gives that
     * line's start. RandomAccessFile.readLine drops the line ending and turns each byte into one
     * char. At end of file it yields null, the length call then throws, and the catch returns
     * null, as it does for any read error.
     */
    public String readLine()
    {
      try
      {
        String line;
        int lng;
        char ch;
        offset=raf.getFilePointer();
        line=raf.readLine();
        lng=line.length();
        if (lng==0) return line;
        ch=line.charAt(lng-1);
        if (ch=='\r' || ch=='\n') return line.substring(0,lng-1);
        else return line;
      }
      catch (Exception e)
      {
        return null;
      }
    }

    /**
     * After readLine this is the start of the next line; 0 when the pointer cannot be read.
     */
    public long getFileOffset()
    {
      try
      {
        return raf.getFilePointer();
      }
      catch (Exception e)
      {
        return 0;
      }
    }

    /**
     * Moves the read position without touching offset, so getOffset still reports the last line
     * read.
     */
    public void setFileOffset(long off)
    {
      try
      {
        raf.seek(off);
      }
      catch (Exception e)
      {
      }
    }

    public long getOffset()
    {
      return offset;
    }

    /**
     * Sets both offset and the read position, so getOffset returns off until the next readLine;
     * parseFile uses this to rewind onto a header line and getPart to start at a part's first
     * line.
     */
    public void setOffset(long off)
    {
      try
      {
        offset=off;
        raf.seek(offset);
      }
      catch (Exception e)
      {
      }
    }

    /**
     * Type 0 for a value containing text/plain in any case, type 1 otherwise. For type 1 the text
     * after NAME= becomes the file name, less one trailing ';' and surrounding quotes, so
     * application/pdf; name="a.pdf" gives a.pdf. The name keeps its original case and replaces any
     * name set earlier.
     */
    private void setContentType(MessagePart mp,String value)
    {
      String t;
      int n;
      String file=null;
      t=value.toUpperCase();
      if (t.indexOf("TEXT/PLAIN")>=0)
      {
        mp.setType(0);
      }
      else
      {
        mp.setType(1);
        n=t.indexOf("NAME=");
        if (n>=0)
        {
          file=value.substring(n+5);
          if (file.endsWith(";")) file=file.substring(0,file.length()-1);
          if (file.startsWith("\"")) file=file.substring(1);
          if (file.endsWith("\"")) file=file.substring(0,file.length()-1);
          if (file.length()>0) mp.setFileName(file);
        }
      }
    }

    /**
     * The whole description, trimmed the same way, becomes the file name only when none is set
     * yet.
     */
    private void setContentDescription(MessagePart mp,String value)
    {
      String file=value;
      if (mp.getFileName()==null)
      {
        if (file.endsWith(";")) file=file.substring(0,file.length()-1);
        if (file.startsWith("\"")) file=file.substring(1);
        if (file.endsWith("\"")) file=file.substring(0,file.length()-1);
        if (file.length()>0) mp.setFileName(file);
      }
    }

    /**
     * Takes the text after FILENAME=, trimmed as in setContentType, only when no name is set;
     * since headers are handled in file order, Content-Type's name replaces earlier ones, while
     * Description and Disposition only fill a missing name.
     */
    private void setContentDisposition(MessagePart mp,String value)
    {
      String t;
      int n;
      String file=null;
      t=value.toUpperCase();
      if (mp.getFileName()==null)
      {
        n=t.indexOf("FILENAME=");
        if (n>=0)
        {
          file=value.substring(n+9);
          if (file.endsWith(";")) file=file.substring(0,file.length()-1);
          if (file.startsWith("\"")) file=file.substring(1);
          if (file.endsWith("\"")) file=file.substring(0,file.length()-1);
          if (file.length()>0) mp.setFileName(file);
        }
      }
    }

    /**
     * Reads the top header and returns the blank line that ends it, or null if the file ends
     * first. Date comes from one line; To, From, Subject and Content-Type also absorb following
     * lines that start with a space or tab, appended as they are. The line that ends such a header
     * stays in line and is examined on the next pass. Names match case-sensitively, and other
     * headers are dropped.
     */
    private String scanHeader()
    {
      int n;
      String buf,line=null;
      while (true)
      {
        if (line==null) line=readLine();
        if (line==null) return line;
        n=line.length();
        if (n==0) return line;

        if (line.startsWith("Date:"))
        {
          setDate(line.substring(5).trim());
          line=null;
        }

        else if (line.startsWith("To:"))
        {
          buf=line.substring(3).trim();
          while (true)
          {
            line=readLine();
            if (line==null) break;
            if (line.length()==0) break;
            if (line.charAt(0)==' ' || line.charAt(0)=='\t') buf+=line;
            else break;
          }
          setTo(buf);
        }

        else if (line.startsWith("From:"))
        {
          buf=line.substring(5).trim();
          while (true)
          {
            line=readLine();
            if (line==null) break;
            if (line.length()==0) break;
            if (line.charAt(0)==' ' || line.charAt(0)=='\t') buf+=line;
            else break;
          }
          setFrom(buf);
        }

        else if (line.startsWith("Subject:"))
        {
          buf=line.substring(8).trim();
          while (true)
          {
            line=readLine();
            if (line==null) break;
            if (line.length()==0) break;
            if (line.charAt(0)==' ' || line.charAt(0)=='\t') buf+=line;
            else break;
          }
          setSubject(buf);
        }

        else if (line.startsWith("Content-Type:"))
        {
          buf=line.substring(13).trim();
          while (true)
          {
            line=readLine();
            if (line==null) break;
            if (line.length()==0) break;
            if (line.charAt(0)==' ' || line.charAt(0)=='\t') buf+=line;
            else break;
          }
          // A later Content-Type header replaces the boundary set by an earlier one.
          setBoundary(findBound(buf));
        }

        else
        {
          line=null;
        }
      }
    }

    /**
     * Reads one part header into mp and returns the blank line that ends it, null if the file ends
     * first, or an unprocessed header line if the file ends right after it. The lookahead t lets a
     * header absorb the one line after it when that line starts with a space or tab; a second
     * continuation line is checked on its own and matches nothing.
     */
    private String scanPartHeader(MessagePart mp)
    {
      String buf,line=null,t=null;
      boolean fetch;
      int n;
      fetch=true;
      while (true)
      {
        if (fetch) line=readLine();
        if (line==null) return null;
        n=line.length();
        if (n==0) return line;
        t=readLine();
        if (t==null) return line;
        if (t.startsWith(" ") || t.startsWith("\t"))
        {
          // continuing line
          line=line+t;
          fetch=true;
        }
        else fetch=false;

        if (line.startsWith("Content-Type:"))
        {
          buf=line.substring(13).trim();
          setContentType(mp,buf);
        }
        else if (line.startsWith("Content-Description:"))
        {
          buf=line.substring(20).trim();
          setContentDescription(mp,buf);
        }
        else if (line.startsWith("Content-Disposition:"))
        {
          buf=line.substring(20).trim();
          setContentDisposition(mp,buf);
        }
        // A lookahead line that was not a continuation becomes the next line checked, so it is not
        // skipped.
        if (!fetch) line=t;
      }
    }

    /**
     * For `multipart/mixed; boundary="abc"` this returns abc. A parameter after it is dropped.
     */
    private String findBound(String line)
    {
      String t=line.toUpperCase();
      int n=t.indexOf("BOUNDARY=");
      // Search is case-insensitive, but the value keeps its case; no parameter gives an empty
      // string.
      if (n<0) return "";
      line=line.substring(n+9);
      // the value ends at its closing quote or, unquoted, at the next ';'
      if (line.startsWith("\"") && line.indexOf("\"",1)>0) line=line.substring(0,line.indexOf("\"",1)+1);
      else if (line.indexOf(";")>=0) line=line.substring(0,line.indexOf(";")).trim();
      // Strips quotes left when the opening quote has no match, so boundary="abc gives abc;
      // unquoted, boundary=xyz; charset=a gives xyz.
      if (line.startsWith("\"")) line=line.substring(1);
      if (line.endsWith("\"")) line=line.substring(0,line.length()-1);
      return line;
    }
}
