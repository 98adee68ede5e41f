package com.belmeza.baseobjects;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Objects that write their state to a data stream and read it back.
 */
interface Streamable 
{
	public void ReadEntity(DataInputStream dis) throws Exception;
	public void WriteEntity(DataOutputStream dos) throws Exception;
}
