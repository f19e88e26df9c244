/*
 * Registers with a commagent as the handler for service code 500002 and then serves forever. Each
 * incoming message body is written to a local file and answered with a fixed text reply, whether
 * or not the write succeeded.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;

import java.io.FileOutputStream;

public class XMLAdapterSrv {
    public static void main(String[] args) throws Exception {
	CommagentContext commagentContext = CommagentContext.conn_agent(System.getProperty("ip", "10.109.2.152"), 8110, "500002", 1);
	if (commagentContext == null) {
	    System.out.println("connect to commagent failed");
	    System.exit(-1);
	}
	System.out.println("server connect to commagent success");

	while (true) {
	    byte[] t = commagentContext.readMessageAsByteArray();
	    try {
		// The file is reopened for each message, so every message replaces the previous content
		// rather than adding to it.
		FileOutputStream fs = new FileOutputStream("E:/test.rar");
		fs.write(t);
		fs.close();

	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    System.out.println("发送应答报文======");
	    // The begin and end flags are combined, so the reply goes out as one part, unlike the
	    // multi-part senders elsewhere.
	    commagentContext.send_msg_srv("应答xml适配器", 11, CommagentConfig.MSGBEGIN
		    | CommagentConfig.MSGEND);

	}

    }
}
