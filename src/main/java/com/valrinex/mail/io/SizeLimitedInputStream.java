/*
 * Reads from a wrapped stream but reports end of stream once a fixed number of bytes has been
 * returned, counting the bytes read so far. Close only marks this wrapper closed and does not
 * close the wrapped stream; after it, reads and unreadCount throw IOException, while readCount
 * still answers.
 */
package com.valrinex.mail.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Constrain an InputStream to be read only p_Size bytes long.
 */
public class SizeLimitedInputStream
extends InputStream
{
	private InputStream m_In;
	private long        m_Size;
	private long        m_Current;
	private boolean     m_Closed = false;
//--------------------------------------------------------------------------------
	public SizeLimitedInputStream(InputStream p_In, long p_Size)
	{
		if (p_In == null)
			throw new NullPointerException("input can't be null");
		if (p_Size < 0L)
			throw new IllegalArgumentException("size must be >= 0: " + p_Size);

		m_In   = p_In;
		m_Size = p_Size;
	}
//--------------------------------------------------------------------------------
	/** Returns the numbers of bytes read */
	public long readCount()
	{
		return m_Current;
	}
//--------------------------------------------------------------------------------
	/**
	 * Returns the numbers of bytes left to be read
	 * @throws IOException
	 */
	public long unreadCount() throws IOException
	{
		checkOpened();
		return (m_Size - m_Current);
	}
//--------------------------------------------------------------------------------
	public int read() throws java.io.IOException
	{
		checkOpened();
		// At the limit, -1 is returned without calling the wrapped stream, so any bytes past the
		// limit stay unread there; a size of 0 makes the first read report end of stream.
		if (m_Current >= m_Size)
			return -1;

		int read = m_In.read();
		if (read != -1)
			m_Current++;
		return read;
	}
//--------------------------------------------------------------------------------
    public int read(byte[] p_b, int p_off, int p_len) throws IOException
    {
		checkOpened();
		if (m_Current >= m_Size)
			return -1;
		
		int read; // bytes read
		// Never asks for more than the remaining budget: with size 10, 7 bytes read and p_len 8,
		// only 3 bytes are requested. The cast to int cannot overflow because that branch runs
		// only when maxRead is no larger than p_len.
		long maxRead = (m_Size - m_Current);
		if (maxRead > p_len)
			read = m_In.read(p_b, p_off, p_len);
		else
			read = m_In.read(p_b, p_off, (int)maxRead);
		// Only positive results advance the count; -1 from the wrapped stream's own end, or 0,
		// leave it unchanged.
		if (read > 0)
			m_Current += read;
		return read;
    }
//--------------------------------------------------------------------------------
    public void close() throws IOException
    {
        m_Closed = true;
    }
//--------------------------------------------------------------------------------
    void checkOpened() throws IOException
    {
        if (m_Closed)
            throw new IOException("Stream is closed");
    }
}
