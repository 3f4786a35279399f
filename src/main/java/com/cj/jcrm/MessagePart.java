package com.cj.jcrm;

/**
 * One part of a stored message: the offsets of its first and last lines in the file (getPart in
 * Letter includes the line starting at last), its type (0 text/plain, 1 other) and its file name.
 */
public class MessagePart
{
    private long first;
    private long last;
    private int type;
    private String fileName;

    public long getFirst()
    {
        return first;
    }

    public void setFirst(long first)
    {
        this.first = first;
    }

    public long getLast()
    {
        return last;
    }

    public void setLast(long last)
    {
        this.last = last;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
}
