/*
 * Test client that reads an XML file from a fixed path and posts it to a servlet on the local
 * machine, URL-encoded as the xmldata form field with a fixed appid. The HTTP request is assembled
 * as text and written straight to a raw socket, which is closed right after the write.
 */
package com.ralreno.crmipd.inter.test.adapter_test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;

public class ServletClientTest
{
	/**
	 * url and xmlName only appear in the printed banner; doPost hard-codes the host, port, path
	 * and field names.
	 */
	private static String url = "http://127.0.0.1:7007/xmladapter/servlet/ServletReceiver";

	private static String xmlName = "xmldata";

	private static String appidName = "appid";

	private static String filePath = "E:/600001.xml";

	public static String doPost(String xmlData) throws IOException
	{
		String postStr = "";
		try
		{
			// The request line is built by hand with bare \n line endings.
			String method = "POST".concat(" /xmladapter/servlet/ServletReceiver ").concat("HTTP/1.1\n");
			String host = "Host:".concat("127.0.0.1:7007").concat("\n");
			String type = "Content-Type: application/x-www-form-urlencoded\n";
			// The leading \n ends the headers; Content-Length counts the body bytes after it.
			String data = "\nxmldata=".concat(URLEncoder.encode(xmlData.trim(), "UTF-8")).concat("&appid=600001");
			// Example: the body \nxmldata=a&appid=600001 is 23 bytes, so Content-Length is 22.
			String length = "Content-Length:".concat(((data.getBytes().length - 1)+"\n"));
			StringBuffer sb = new StringBuffer();
			sb.append(method);
			sb.append("User-Agent: Jakarta Commons-HttpClient/3.1\n");
			sb.append(host);
			sb.append(length);
			sb.append(type);
			sb.append(data);
			// The socket is never read, so this method always returns an empty string.
			Socket socket = new Socket("127.0.0.1",7007);
			OutputStream os = socket.getOutputStream();
			os.write(sb.toString().getBytes());
			socket.close();
			postStr = "";
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			// Only IllegalArgumentException is caught, logged and rethrown; an IOException from
			// the encoder or the socket propagates to main, which prints it.
			throw e;
		}
		return postStr;
	}

	public static void main(String[] args)
	{
		System.out.println("开始调用http+xml适配器... ...");

		System.out.println("url=" + url + "\nxmlParamName=" + xmlName
				+ "\nfilePath=" + filePath);

		try
		{
			//拼装xml格式的数据
			BufferedReader br = new BufferedReader(new FileReader(new File(
					filePath)));
			String xmlData = "";
			StringBuffer sb = new StringBuffer();
			while ((xmlData = br.readLine()) != null)
			{
				// Each line is re-terminated with \n; doPost trims the final one away before
				// encoding.
				sb.append(xmlData + "\n");
			}
			System.out.println("外部系统请求："+sb.toString());
			String result = doPost(sb.toString());
			System.out.println("外部系统得到的处理结果："+result);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
