/*
 * Client side of a length-framed TCP request/reply protocol: every message is a 4-byte big-endian
 * length followed by the payload, written by SendBytes and read by RecieveBytes. Callers serialize
 * a request into a byte buffer, get a connected socket from CreateRequestSocket, and read the one
 * reply through SendAndRecieve, which then closes the socket. CreateRequestSocket maps a request
 * name to an address through the static MapRequestServer cache. Names it has not seen yet are
 * resolved by asking the "RequestServer" entry, and the answer is cached. Any failed connect wipes
 * the cache back to just that lookup entry.
 */
package com.belmeza.baseobjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Random;

import javax.net.SocketFactory;

public class ServerCommunicate 
{
	
	/**
	 * Cache from request name to server address; the "RequestServer" entry is the lookup server
	 * that resolves every other name.
	 */
	public static HashMap<String, ServerInfo> MapRequestServer = new HashMap<String, ServerInfo>();

	static {
		resetServerMap();
	}
	
	/**
	 * Drops all cached addresses and reinstalls only the lookup server; without pst.server.port
	 * the port is 29900 plus a random 0–99, so it may change on every reset.
	 */
	public static void resetServerMap() {
		MapRequestServer.clear();
		// The system properties pst.server.host and pst.server.port point the client at another server.
		ServerInfo si = new ServerInfo(System.getProperty("pst.server.host", "203.0.113.18"), Integer.getInteger("pst.server.port", 29900 + new Random().nextInt(100)));
		MapRequestServer.put("RequestServer", si);
	}
	
	public static class ServerInfo 
	{
		protected String IPAddress;
		protected Integer Port;
		
		public ServerInfo(String TheIPAddress, int ThePort)
		{
			this.IPAddress = TheIPAddress;
			this.Port = ThePort;
		}
	
		/**
		 * Reads a modified-UTF host string and then a 4-byte port, the layout of the lookup
		 * server's reply.
		 */
		public ServerInfo(DataInputStream dis) throws IOException
		{
			this.IPAddress = dis.readUTF();
			this.Port = dis.readInt();
		}
	
		public InetSocketAddress GetHost() throws Exception
		{
			return new InetSocketAddress(IPAddress, Port);
		}
	}
	
	public interface SocketProcess
	{
		public void Process(DataInputStream dis, DataOutputStream dos) throws Exception;
	}
	
	/**
	 * Writes the length first, then the payload in chunks no larger than the socket send buffer:
	 * 10000 bytes with an 8192-byte buffer go out as 8192 then 1808; an empty buffer sends length
	 * 0 and one zero-byte write.
	 */
	public static void SendBytes(Socket TheSocket, byte[] Buffer) throws IOException
	{
		OutputStream StreamToServer = TheSocket.getOutputStream();

		int DataSize = Buffer.length;
		StreamToServer.write((DataSize >>> 24) & 0xFF);
		StreamToServer.write((DataSize >>> 16) & 0xFF);
		StreamToServer.write((DataSize >>>  8) & 0xFF);
		StreamToServer.write((DataSize >>>  0) & 0xFF);

		int SendBufSize = TheSocket.getSendBufferSize();
		int Offset = 0;
		int WriteSize;
		do
		{
			if(Offset + SendBufSize < DataSize)
				WriteSize = SendBufSize;
			else
				WriteSize = DataSize - Offset;
			StreamToServer.write(Buffer, Offset, WriteSize);
			Offset += WriteSize;
		} while(Offset < DataSize);
        
	}
	
	/**
	 * Rejects negative lengths and lengths above 10 << 20 (10485760 bytes), then loops because a
	 * read may return fewer bytes than asked; end of stream before the payload is complete throws.
	 */
	public static byte[] RecieveBytes(Socket TheSocket) throws IOException
	{
		InputStream is = TheSocket.getInputStream();
        int ch1 = is.read();
        int ch2 = is.read();
        int ch3 = is.read();
        int ch4 = is.read();
        // A -1 from any of the four reads makes the OR negative.
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        int DataSize = ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
        
        if(DataSize < 0 || DataSize > (10 << 20)) {
        	throw new IOException("接受到错误的数据包！");
        }

        byte[] Buffer = new byte[DataSize];
		int Offset = 0;
		int RecieveSize;
		do
		{
			RecieveSize = is.read(Buffer, Offset, DataSize - Offset);
			if(RecieveSize == -1)
				throw new IOException("数据接收失败！");
			Offset += RecieveSize;
		} while(Offset < DataSize);
		
		return Buffer;
	}

	/**
	 * Exceptions from Process are swallowed, so whatever it wrote before failing, possibly
	 * nothing, is still sent back as the reply.
	 */
	public static void RecieveAndSend(Socket TheSocket, SocketProcess sp) throws Exception
	{
		byte[] Buffer = RecieveBytes(TheSocket);
        ByteArrayInputStream bais = new ByteArrayInputStream(Buffer);
        DataInputStream dis = new DataInputStream(bais);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
        	sp.Process(dis, dos);
        }
        catch(Exception e) { }
        SendBytes(TheSocket, baos.toByteArray());
	}
	
    // The socket serves this one exchange and is closed after it.
    private static DataInputStream SendAndRecieve(Socket TheSocket, ByteArrayOutputStream baos) throws IOException
    {
        try
        {
            SendBytes(TheSocket, baos.toByteArray());
            return new DataInputStream(new ByteArrayInputStream(RecieveBytes(TheSocket)));
        }
        finally
        {
            TheSocket.close();
        }
    }

    /**
     * Cached names connect directly with a 5000 ms timeout; on a failed connect the map is reset,
     * the lookup server yields null, a just-looked-up address rethrows, and a cached address is
     * retried once.
     */
    public static Socket CreateRequestSocket(String RequestName) throws Exception
    {
        ServerInfo si = MapRequestServer.get(RequestName);
        // An address looked up just now is not looked up again when it cannot be reached.
        boolean LookedUp = si == null;

    	if(si == null)
    	{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(RequestName);
            // Resolving the lookup server goes through this same method and returns null when it
            // cannot be reached.
            Socket LookupSocket = CreateRequestSocket("RequestServer");
            if(LookupSocket == null)
                throw new IOException("无法连接服务器！");
            DataInputStream dis = SendAndRecieve(LookupSocket, baos);

            si = new ServerInfo(dis);
    		MapRequestServer.put(RequestName, si);
    	}
    	
		Socket TheSocket = SocketFactory.getDefault().createSocket();
		try {
			TheSocket.connect(si.GetHost(), 5000);
		} catch(Exception e) {		
			resetServerMap();
			if(RequestName.equals("RequestServer")) {
				TheSocket = null;
			} else if(LookedUp) {
				throw e;
			} else {
				// The reset removed this name, so the retry looks it up afresh with LookedUp true
				// and rethrows on a second failure instead of recursing again.
				TheSocket = CreateRequestSocket(RequestName);
			}
		}
		
        return TheSocket;
    }

    public static void RequestObject(AutomaticObject ao) throws Exception
    {
    	AOList list = new AOList();
    	list.add(ao);
    	RequestObjects(list);
    }

    /**
     * Sends the token, the count, then per object its header, an icon flag and, if present, the
     * icon's packed time; the reply holds one entity per object in the same order.
     */
    public static void RequestObjects(AOList list) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeUTF(AODeliver.PublicToken);
        dos.writeInt(list.size());
        for(AutomaticObject ao : list)
        {
            ao.WriteHeader(dos);
            PackedImage HoldImage = ao.getIcon();
            if(HoldImage != null)
            {
            	dos.writeBoolean(true);
				dos.writeLong(HoldImage.PackedTime.getTime());
            }
            else
            {
            	dos.writeBoolean(false);
            }
        }

        Socket socket = CreateRequestSocket("RequestObject");
        if(socket != null)
        {
            DataInputStream dis = SendAndRecieve(socket, baos);
	        for(AutomaticObject ao : list)
	        {
                // ReadEntity may leave the icon null, in which case the previously held icon is
                // restored.
                PackedImage HoldImage = ao.getIcon();
	            ao.ReadEntity(dis);
	            if(HoldImage != null && ao.getIcon() == null)
	            {
	            	ao.setIcon(HoldImage);
	            }
	        }
        }
    }

    /**
     * If CreateRequestSocket returns null, Result is left unchanged and no error is raised.
     */
    public static void Request(String RequestName, AODeliver Request, AOList Result) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        Request.WriteHeader(dos);
        Request.WriteEntity(dos);

        Socket socket = CreateRequestSocket(RequestName);
        if(socket != null)
        {
            DataInputStream dis = SendAndRecieve(socket, baos);
            Result.ReadEntity(dis);
        }
    }
}
