/*
 * Accepts one TCP connection on the given port and answers it from a background thread. The
 * constructor blocks until a client connects and keeps that socket's input stream and a writer on
 * its output. run then starts a Feedback thread that loops forever. It reads fixed-width,
 * space-padded frames through readStrTrim and read, and after each full frame it writes the same
 * fixed reply string. Frames whose version field is HBHB count as heartbeats and get no reply.
 */
package com.ralreno.crmipd.inter.adapter.tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class TestServer {
	private PrintWriter writer;
	private InputStream is;
	private int port=0;
	public static void main(String []args) throws InterruptedException{
		new TestServer(Integer.parseInt(args[0].trim())).run();
	}
	public TestServer(int port){
		this.port=port;
		ServerSocket server=null;
		Socket sc=null;
		try{
			server=new ServerSocket(port);
			System.out.println("启动后台服务器");
			// Blocks until a client connects, so the constructor does not return before then; only
			// that one connection is accepted, so the listening socket is closed after it.
			sc=server.accept();
			server.close();
			is=sc.getInputStream();
			writer=new PrintWriter(sc.getOutputStream());
		}catch(Exception e){
			// Any failure to bind, accept or open the streams surfaces as an IllegalStateException
			// from the constructor.
			throw new IllegalStateException(e.toString());
		}

	}
	public void run(){
		new Thread(new Feedback()).start();
	}
	public class Feedback implements Runnable{		
		@Override
		public void run() {
			System.out.println("启动反馈线程");
			while(true){
				StringBuffer buffer=null;
				try{
					while(true){
						buffer=new StringBuffer();
						// Holding the stream's lock for the whole frame stops other readers of the
						// same stream from taking bytes between its fields; read locks it again,
						// which Java allows for the same thread.
						synchronized (is) {
							String HeartBeatFlag="version".trim();
							String HeartBeatValue="HBHB".trim();
							String HeartBeatEnd="version".trim();
							boolean isHeartBeat=false;
							
							buffer.append(",BeginFlag=");			String ret=readStrTrim(is, 4,(byte)' ',"");			buffer.append(ret);
							int MsgLength_value=Integer.parseInt(readStrTrim(is, 4,(byte)' ',""));buffer.append(",MsgLength="); buffer.append(MsgLength_value);
							buffer.append(",version=");			String version=readStrTrim(is, 4,(byte)' ',""); buffer.append(version);
							// The flag and end names are fixed to version, so a frame is a
							// heartbeat exactly when its third 4-byte field reads HBHB; such a
							// frame is only 12 bytes long.
							if(HeartBeatFlag.equals("version") && version.equals(HeartBeatValue)) isHeartBeat=true;
							if(HeartBeatEnd.equals("version") && isHeartBeat){
								System.out.println("心跳包接收完毕");
								continue;
							}
							buffer.append(",Terminal=");		String terminal=readStrTrim(is, 8,(byte)' ',"");buffer.append(terminal);
							buffer.append(",Service=");		String service=readStrTrim(is, 8,(byte)' ',"");buffer.append(service);
							buffer.append(",SessionID=");		String sessionID=readStrTrim(is, 8,(byte)' ',"");buffer.append(sessionID);
							buffer.append(",SessionCtrl=");	String sessionCtrl=readStrTrim(is, 6,(byte)' ',"");buffer.append(sessionCtrl);
							buffer.append(",SessionReserve=");	String sessionReserve=readStrTrim(is, 4,(byte)' ',"");buffer.append(sessionReserve);
							buffer.append(",TransactionID=");	String transactionID=readStrTrim(is, 8,(byte)' ',"");buffer.append(transactionID);
							buffer.append(",TransactionCtrl=");	String transactionCtrl=readStrTrim(is, 6,(byte)' ',"");buffer.append(transactionCtrl);
							buffer.append(",TransactionReserve=");	String transactionReserve=readStrTrim(is, 4,(byte)' ',"");buffer.append(transactionReserve);
							String Verify_value=readStrTrim(is, 8,(byte)' ',"");buffer.append(",Verify=");buffer.append(Verify_value);	
							
							// The body length is MsgLength minus 64, so a MsgLength of 100 reads a
							// 36-byte body.
							buffer.append(",mml=");String mml=readStrTrim(is, (MsgLength_value-64),(byte)' ',"");buffer.append(mml);
						}
						// Every field is appended with a leading comma, so the first one is
						// dropped to leave name=value pairs separated by commas.
						if(buffer!=null && buffer.charAt(0)==',') buffer.deleteCharAt(0);
						String ret="`SC`00741234aaaaaaaabbbbbbbbccccccccddddddeeeeffffffffgggggghhhhiiiiiiii1234567891";
						synchronized (writer) {
							writer.write(ret);
							writer.flush();
						}
					}
				}catch (IllegalStateException e){
					// read reports end of stream and I/O errors as IllegalStateException, so the
					// thread ends here.
					e.printStackTrace();
					return;
				}catch (Exception e){
					// Other errors, such as a non-numeric MsgLength or one below 64, are printed,
					// and reading restarts at the current stream position.
					e.printStackTrace();
				}
			}
		}		
	}
	/**
	 * Reads exactly len bytes and turns them into a trimmed, escaped string; every call in this
	 * class passes a space as stuff, so the alignment branches are not taken here.
	 */
	private String readStrTrim(InputStream  is,int len,byte stuff,String alignment) {
		byte[] temp=read(is,len);
		int position=0;
		// With a space as stuff the padding is trimmed from both ends.
		if (stuff == ' ') {
			return escape(new String(temp).trim());
		} 
		if (alignment == null || "".equals(alignment.trim())) {
			return  escape(new String(temp).trim());
		}else if ("L".equalsIgnoreCase(alignment)) {
			position=len-1;
			while (position>0 && temp[position] == stuff) {
				position--;
			}
			return escape(new String(temp, 0, position).trim());
		} else if ("R".equalsIgnoreCase(alignment)) {
			while (position<len && temp[position] == stuff) {
				position++;
			}
			return escape(new String(temp, 0, position).trim());
		}
		return escape(new String(temp).trim());	
	}
	/**
	 * Blocks until exactly len bytes have arrived, reading at most 8192 at a time because one read
	 * may return fewer bytes than asked. For example, len 20000 asks for up to 8192, 8192 and 3616
	 * bytes, and len 0 returns an empty array without reading.
	 */
	private byte[] read(InputStream  is,int len) {
		if (len < 0) {
			throw new IllegalArgumentException("invalid length: " + len);
		}
		byte[] temp = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream result = new ByteArrayOutputStream(temp.length);
		int rdLen;
		int total = 0;
		synchronized (is) {
			while (true) {
				try {
					if (total == len) {
						break;
					}
					rdLen = is.read(temp, 0, Math.min(temp.length, len - total));
					if (rdLen < 0) {
						throw new IllegalStateException("connection closed");
					}
					result.write(temp, 0, rdLen);
					total += rdLen;
					
				} catch (IOException e) {
					// A failed read ends the connection as an end of stream does.
					throw new IllegalStateException(e.toString());
				}
			}
			return result.toByteArray();
		}
	}
	/**
	 * Replaces commas, equals signs and vertical bars with hexadecimal character references, so a
	 * field value cannot be mistaken for the separators in the frame buffer.
	 */
	private String escape(String str) {
		int len = str.length();
		StringBuffer buffer = new StringBuffer(len + 64);
		char ch;
		for (int i = 0; i < len; i++) {
			ch = str.charAt(i);
			switch (ch) {
				case ',':
					buffer.append("&#x2C;");
					break;
				case '=':
					buffer.append("&#x3D;");
					break;
				case '|':
					buffer.append("&#x7C;");
					break;
				default:
					buffer.append(ch);
			}
		}
		return buffer.toString();
	}
	private void onlyRead(InputStream is,int len){
		try {
			for(int i=0;i<len;i++){
				is.read();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
