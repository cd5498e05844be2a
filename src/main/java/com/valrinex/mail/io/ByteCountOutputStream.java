/*
 * Wraps another output stream, passes every write and flush through to it, and keeps a running
 * total of the bytes handed to it, which getByteCount reports.
 */
package com.valrinex.mail.io;

import java.io.IOException;
import java.io.OutputStream;

public class ByteCountOutputStream
extends OutputStream
{
    private OutputStream m_Out;
	private long         m_Count = 0L;
	//--------------------------------------------------------------------------------
	public ByteCountOutputStream(OutputStream p_OutputStream)
	{
		m_Out = p_OutputStream;
	}
	//--------------------------------------------------------------------------------
	public long getByteCount()
	{
		return m_Count;
	}
	//--------------------------------------------------------------------------------
	public void write(int p_Byte) throws IOException
	{
		m_Out.write(p_Byte);
		// The count moves only after the wrapped write returns, so a write that throws leaves the
		// total unchanged.
		m_Count++;
	}
	//--------------------------------------------------------------------------------
    public void write(byte[] p_Bytes) throws IOException
    {
        m_Out.write(p_Bytes);
        m_Count += p_Bytes.length;
    }
	//--------------------------------------------------------------------------------
    public void write(byte[] p_Bytes, int p_Offset, int p_Length) throws IOException
    {
        m_Out.write(p_Bytes, p_Offset, p_Length);
        // Adds the requested length rather than any reported amount, since OutputStream writes
        // return nothing and are expected to take all p_Length bytes; writing 5 bytes from offset
        // 2 adds 5.
        m_Count += p_Length;
    }
    //--------------------------------------------------------------------------------
	public void flush() throws IOException
    {
		m_Out.flush();
	}
    //--------------------------------------------------------------------------------
	public void close() throws IOException
    {
		// Closing closes the wrapped stream too, but the total stays readable afterwards.
		m_Out.close();
	}
	//--------------------------------------------------------------------------------
	public OutputStream getUnderlyingOS()
	{
		return m_Out;
	}
	//--------------------------------------------------------------------------------
}
