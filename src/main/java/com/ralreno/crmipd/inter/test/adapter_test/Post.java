/*
 * Test client that sends one HTTP POST to the endpoint configured under REQUEST_URL and returns
 * the response body as text. The request carries a fixed form body and asks for gzip, and the
 * reply is decompressed when the server marks it gzip-encoded, then decoded as UTF-8 line by line.
 * Any exception is printed and produces an empty return value.
 */
package com.ralreno.crmipd.inter.test.adapter_test;

import com.ralreno.crmipd.inter.util.ConfigUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

public class Post {
	
	public Post(){
		
	}
	public String doPost(String xmlStr) throws Exception{
		String retStr="";
		try{
			String requestURL = ConfigUtil.getConfig("REQUEST_URL");
			URL url = new URL(requestURL);
			URLConnection uc=url.openConnection();
			uc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			uc.setRequestProperty("User-Agent","Mozilla/4.0");
			uc.setRequestProperty("Accept","text/plain,text/html,text/xml,*/*");
			uc.setRequestProperty("Accept-Encoding","gzip, deflate");
			uc.setDoOutput(true);
			uc.setDoInput(true);
			HttpURLConnection httpConnection=(HttpURLConnection)uc;
			httpConnection.setRequestMethod("POST");
			OutputStream os=httpConnection.getOutputStream();
			String str="svrName=BossDemo&";
			byte[] bt=null;
			bt=str.getBytes();
			os.write(bt);
			os.close();	
			int rspCode = httpConnection.getResponseCode();
			// A non-200 code is only logged; for codes of 400 and above getInputStream throws
			// IOException, and the catch turns that into an empty result.
			if(HttpURLConnection.HTTP_OK != rspCode){
				System.out.println("发起方交换节点内部错误");
			}			
			//获得系统编码属性
			String defaultEncoding = Charset.defaultCharset().name();				
			System.out.println("defaultEncoding=["+defaultEncoding+"]");
			InputStream is = httpConnection.getInputStream();				
			if ("gzip".equalsIgnoreCase(httpConnection.getContentEncoding())) is = new GZIPInputStream(is);
			InputStreamReader isr = new InputStreamReader(is,"UTF-8");
			BufferedReader br = new BufferedReader(isr);				
			String tstr = "";
			String data = "";
			String dataTmp="";
			while((tstr=br.readLine())!=null){
				// Each line gets \n back, so a non-empty result always ends with a newline,
				// whatever line endings the server used.
				data += (tstr + "\n");
				dataTmp += tstr;
			}
			if(dataTmp.trim().length()>0){
				if(dataTmp.startsWith("<?xml version=\"1.0\"")){
				
				}else{
				
				}
			}
			System.out.println("receive from hp size=["+data.length()+"]");
			System.out.println("receive from hp rspStr=["+data+"]");
			retStr = data;
			isr.close();
			is.close();

		}catch(Exception ee){
			ee.printStackTrace();
		}
			return retStr;
	
	}
	

}
