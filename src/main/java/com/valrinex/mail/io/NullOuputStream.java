package com.valrinex.mail.io;

import java.io.OutputStream;

/**
 * Throws every byte away; Helper.getSize writes a part into it through a ByteCountOutputStream.
 */
public class NullOuputStream
extends OutputStream
{
	//--------------------------------------------------------------------------------
	public void write(int p_Byte)
	{
	}
	//--------------------------------------------------------------------------------
}
