/*
 * Manual test that sends one sample request envelope to an HTTP endpoint through HttpSender.doPost
 * and prints the reply. The envelope carries routing and header fields, and its SvcCont wraps a
 * second XML document in CDATA so that it travels as text rather than markup.
 */
package com.ralreno.crmipd.inter.test.adapter_test;

import com.ralreno.crmipd.inter.exception.HttpException;
import com.ralreno.crmipd.inter.util.HttpSender;

/**
 * #### Http调用测试类 ####
 */
public class TestClient {
//	修改发送报文 ，调用适配器client端
	public static String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<InterBOSS><OrigDomain>BOSS</OrigDomain>"
		+ "<HomeDomain>BOSS</HomeDomain>"
		+ "<BIPCode>BIP1C001</BIPCode>"
		+ "<BIPVer>0100</BIPVer>"
		+ "<ActivityCode>T1000003</ActivityCode>"
		+ "<ActionCode>0</ActionCode>"
		+ "<Routing><RouteType>01</RouteType>"
		+ "<RouteValue>13900000000</RouteValue></Routing>"
		+ "<ProcID>24246011</ProcID>"
		+ "<TransIDO>25361328</TransIDO>"
		+ "<ProcessTime>20071009090902</ProcessTime><TestFlag>0</TestFlag>"
		+ "<MsgSender>4510</MsgSender>"
		+ "<MsgReceiver>4511</MsgReceiver>"
		+ "<SvcContVer>0100</SvcContVer>"
		+ "<SvcCont><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<QryPayReq><IDType>01</IDType>"
		+ "<IDItemRange>13900000000</IDItemRange>"
		+ "</QryPayReq>]]></SvcCont>"
		+ "</InterBOSS>";
	/**
	 * Starting the JVM with -Durl=... targets another endpoint; without it the built-in default is
	 * used.
	 */
	public static String url = System.getProperty("url", "http://172.16.9.170:7056/adapter/services/xmladapter");

	public static void main(String[] args) throws HttpException{
		// 发送并接收类库
		String responseXML = HttpSender.doPost(xml, url);
		// 打印结果
		System.out.println(responseXML);
	}
}
