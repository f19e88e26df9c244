/*
 * Requests a file from service code 500000 as a client and saves what comes back. The request body
 * is the file name, sent as a single part flagged both begin and end. Received messages are then
 * written to a local file until one is marked finished, which closes the connection and the file.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;
import com.ralreno.crmipd.inter.commagent.CommagentMessage;

import java.io.FileOutputStream;

public class cli500000 extends Thread {
	
	public static void main(String[] args) throws Exception {
		try {
			
			CommagentContext ctrl = CommagentContext.conn_server(
					System.getProperty("ip", "10.109.2.152"), 8110);

			if (ctrl == null) {
				System.out.println("connection to server error!");
				System.exit(1);
			}
			FileOutputStream fos=new FileOutputStream("C:/Documents and Settings/Administrator/桌面/cli5cpy.rar");
			int ret = ctrl.send_msg_cli(CommagentConfig.MSGREQUEST, "500000", "cli500000.rar",
					CommagentConfig.MSGBEGIN|CommagentConfig.MSGEND, "",100);
			if (ret < 0) {
				System.out.println("message send failed[" + ret + "]");
				System.exit(1);
			}
			CommagentMessage message = null;
			while (true) {
				// A null message is simply polled again, so the loop only ends on a finished
				// message or an exception.
				message = ctrl.recv_msg_cli();
				if (message == null)
					continue;
				// The finished message's own body is not written to the file.
				if (message.getFinished() == CommagentConfig.ISTRUE) {
					ctrl.stop_conn();
					fos.close();
					break;
				}
				// ret still holds the send's return value and is not changed inside the loop, so
				// this test gives the same answer for every message.
				if (ret > CommagentConfig.HEADLEN){
					fos.write(message.getMsgbodyAsByteArray());
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
