/*
 * Uploads a local file to service code 500001 as a multi-part client request. The first part,
 * flagged begin, carries the name the server should save under. The file follows in chunks flagged
 * continue, and a closing text part flagged end finishes the transfer. One reply is then read and
 * its body printed before disconnecting.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;

import java.io.FileInputStream;

public class cli500001 {
	public static void main(String[] args) throws Exception {

		try {

			CommagentContext context = CommagentContext.conn_server(
					System.getProperty("ip", "10.109.2.152"), 8110);

			if (context == null) {
				System.out.println("connect to server failed!");
				System.exit(1);
			}
			System.out.println("connect to server success");
			int ret = context.send_msg_cli(CommagentConfig.MSGREQUEST,
					"500001", "_8k1srv.rar", CommagentConfig.MSGBEGIN, "",100);
			// Nothing beyond the first part is sent unless its send returned a positive value.
			if (ret > 0) {
				FileInputStream fis = new FileInputStream(
						"C:/Documents and Settings/Administrator/桌面/cli500001.rar");
				byte temp[] = new byte[8000];
				int len = 0;
				byte t[] = null;
				int flag = CommagentConfig.MSGCONTINUE;
				while ((len = fis.read(temp)) >= 0) {
					// Copying exactly len bytes keeps a short final read from carrying leftover
					// bytes of an earlier chunk; len is at most 8000 here, the buffer's size.
					if (len < 80000) {
						t = new byte[len];
						System.arraycopy(temp, 0, t, 0, len);
						ret = context.send_msg_cli(CommagentConfig.MSGREQUEST,
								"500001", t,
								flag, "",100);
						continue;
					}
					ret = context.send_msg_cli(
							CommagentConfig.MSGREQUEST, "500001", temp,
							flag, "",100);
				}
				fis.close();
				System.out.println("send file over");
				flag = CommagentConfig.MSGEND;
				String info="put file over";
				ret = context.send_msg_cli(
						CommagentConfig.MSGREQUEST, "500001", info.getBytes(),
						flag, "",100);
				// The reply is taken from the context's buffer, not from this call's return value.
				context.recv_msg_cli();
				System.out.println(context.getDatabuf()
						.getMsgbodyAsString());
				context.stop_conn();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
