/*
 * Test servlet for POST requests that logs every header, every request parameter, the protocol and
 * the declared content length to standard output, then answers with a fixed text/xml message when
 * a body length was declared.
 */
package com.ralreno.crmipd.inter.test.adapter_test;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletServer extends HttpServlet
{

	private static final long serialVersionUID = -8589226946500877403L;
	
	public void doPost(HttpServletRequest request, 
            HttpServletResponse response)
throws ServletException, IOException 
{
		System.out.println("外部系统Servlet服务端接收请求request");
		Enumeration enu = request.getHeaderNames();
		while(enu.hasMoreElements()){
			String key = (String)enu.nextElement();
			String value = request.getHeader(key);
			System.out.println("head="+key+",value="+value);	
		}
		Enumeration enu1 = request.getParameterNames();
		while(enu1.hasMoreElements()){
			String key = (String) enu1.nextElement();
			String value = request.getParameter(key);
			System.out.println("param="+key+",value="+value);	
		}		
		
		System.out.println("protocol: "+request.getProtocol());		

		System.out.println("req.getContentLength()="+request.getContentLength());		
		// getContentLength returns -1 when the length is unknown, so such requests, like empty
		// ones, get no response body and only a log line.
		if(request.getContentLength()>0){
response.setContentType("text/xml");
PrintWriter pw = response.getWriter();
pw.write("外部系统Servlet服务端响应请求response");
		}else{
			System.out.println("------>> Request content is null , so Request failure !!");
		}
}
}
