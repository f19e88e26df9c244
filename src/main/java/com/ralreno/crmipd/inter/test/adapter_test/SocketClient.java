/*
 * Test client that connects to the socket server whose IP and port come from ConfigUtil, sends a
 * fixed placeholder string and prints the start of the reply. All streams and the socket are
 * closed in finally, whether the exchange succeeded or not.
 */
package com.ralreno.crmipd.inter.test.adapter_test;

import com.ralreno.crmipd.inter.util.ConfigUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;

public class SocketClient {
	private String  ip ;
	private int port ;
	private String filepath;
	public SocketClient(){
	     this.ip = ConfigUtil.getConfig("SERVLETSERVER_IP");
	     // The configured port must parse as an int; otherwise the constructor throws
	     // NumberFormatException.
	     this.port = Integer.parseInt(ConfigUtil.getConfig("SERVLETSERVER_PORT"));
	     this.filepath = ConfigUtil.getConfig("TEST_FILEPATH");
	}
	public static void main(String[] args) throws IOException{
		SocketClient socketClient = new SocketClient();
		Socket client = null;
		DataOutputStream out = null;
		DataInputStream in = null;
		System.out.println("后台Socket客户端调用xml适配器socket服务端");
		try {			
			client = new Socket(socketClient.ip,socketClient.port);
			// Reads block for at most 10 seconds before throwing SocketTimeoutException, which the
			// catch prints.
			client.setSoTimeout(10000);
			BufferedReader br = new BufferedReader(new FileReader(socketClient.filepath));
			out = new DataOutputStream(client.getOutputStream());
			//将内部格式数据发送到服务器
			String query = "[inter data format]";
			byte[] request = query.getBytes();
			out.write(request);
			out.flush();
			// Half-closing the output lets the server see end of stream while the reply can still
			// be read.
			client.shutdownOutput();
			System.out.println("后台Socket客户端发送内部格式数据"+query);
		    // 接收返回的数据
			in = new DataInputStream(client.getInputStream());
			byte[] reply = new byte[40];
			// A single read fills at most 40 bytes and may return fewer; unfilled slots stay zero
			// and are printed as NUL characters.
			in.read(reply);
			System.out.println("后台Socket客户端得到响应: "+new String(reply));
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(in != null){
				in.close();
			}
			if(out != null){
				out.close();
			}
			if(client != null){
				client.close();
			}
		}

	}

}
