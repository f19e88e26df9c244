/*
 * Reads one local file fully into memory, then connects to a commagent as a client and sends those
 * bytes as a single request for service code 500002. It waits for one reply, prints it as a string
 * and closes the connection.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class XMLAdapterCil {
    public static void main(String[] args) throws Exception {

	InputStream is = new FileInputStream("e:/cli500000.rar");

	byte[] temp = new byte[1024 * 80];
	byte[] t = null;
	int len = 0;
	ByteArrayOutputStream all = new ByteArrayOutputStream();
	// Each read fills up to 81920 bytes and only the len bytes actually read are appended, so the
	// collected array holds the file exactly; the loop ends when read returns -1.
	while ((len = is.read(temp)) > 0) {
	    System.out.println(len);
	    all.write(temp, 0, len);
	}
	t = all.toByteArray();

	// The ip system property, when set, replaces the default address; a null context ends main
	// before anything is sent.
	CommagentContext commagentContext = CommagentContext.conn_server(System.getProperty("ip", "10.109.2.152"), 8110);
	if (commagentContext != null) {
	    System.out.println("client connection to commagent success");
	} else {
	    return;
	}
	commagentContext.sendMessage(CommagentConfig.MSGREQUEST, "500002", t, "", 100);
	String result = commagentContext.readMessageAsString();
	System.out.println("xml adapter response is: " + result);
	commagentContext.stop_conn();

    }
}
