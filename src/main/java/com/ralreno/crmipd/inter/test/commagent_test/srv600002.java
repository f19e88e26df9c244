/*
 * Registers as the handler for service code 600002 and answers every request with the fixed text
 * errList=success as a single-part reply. The context buffer is printed after each receive and
 * after each send.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;

public class srv600002 {
	public static void main(String[] args) throws Exception {
			CommagentContext ctrl = CommagentContext.conn_agent(System.getProperty("ip", "172.16.9.170"),
					8110, "600002",1);
			if (ctrl == null) {
				System.out.println("conn_agent error!");
				System.exit(0);
			}

			for (;;) {
				int ret = ctrl.recv_msg_srv();
				// The buffer and ret are printed before ret is checked, so even a failed receive
				// is logged.
				System.out.println("recv_msg_srv()++++"+ctrl.getDatabuf().getAsString());
				System.out.println("ret===" + ret);
				if (ret == -100) {
					System.out.println("receive msg is timeout");

					System.out.println("recv_ready()+++" + ctrl.getDatabuf().getAsString());
					// Within this branch ret is -100, so this test always holds and a timeout
					// exits with status 1 instead of reaching continue.
					if (ret < 0) {
						System.out.println("recv_ready() failed!");
						System.exit(1);
					}
					System.out.println("continue recv_msg_srv");
					continue;
				} else {
					if (ret < 0) {
						System.out.println("recv_msg_serv() failed[ ]" + "\n");
						System.exit(0);
						continue;
					}

				}
				System.out.println("server response to commagent....");
				String replayMsg = "errList=success";
				ret = ctrl.send_msg_srv(replayMsg,
						0, CommagentConfig.MSGBEGIN
								| CommagentConfig.MSGEND);
				System.out.println("send_msg_srv()++++"+ctrl.getDatabuf().getAsString());
				if (ret < 0) {
					System.out.println("send_msg_serv() failed[]" + "\n");
					System.exit(1);
				}

			}
	}
}
