/*
 * Registers as the handler for service code 600002 and answers each request by streaming a fixed
 * local text file back in parts. Any negative receive or final send result ends the process.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;

import java.io.FileInputStream;

public class srv500000 {
	public static void main(String[] args) throws Exception {

		CommagentContext ctrl = CommagentContext.conn_agent(System.getProperty("ip", "172.16.9.58"), 8118,
				"600002",1);
		if (ctrl == null)
			System.exit(1);

		for (;;) {
			int ret = ctrl.recv_msg_srv();

			// Because -100 is itself negative, the inner test exits on that code as well, so no
			// receive error leads to another pass.
			if (ret == -100) {
				if (ret < 0) {
					System.exit(1);
				}

				continue;
			}
			if (ret < 0) {
				System.exit(1);
				continue;
			}
			int count = 10000;
			StringBuffer city = new StringBuffer("city=");
			StringBuffer town = new StringBuffer("town=");
			StringBuffer name = new StringBuffer("name=");
			// The last iteration skips the separators, so each list has count entries joined by
			// "|" with none trailing; for a count of 3 the city list would read city=city of
			// number 0|city of number 1|city of number 2.
			for (int i = 0; i < count; i++) {
				city.append("city of number " + i);
				town.append("town of number " + i);
				name.append("name of number " + i);
				if(i==count-1)continue;
				city.append("|");
				town.append("|");
				name.append("|");
			}
			city.append(",").append(town).append(",").append(name);

			String fname = ctrl.getDatabuf().getMsgbodyAsString();
			System.out.println(fname);
			FileInputStream fis = new FileInputStream(
					"C:/Users/user/Desktop/a.txt");
			byte temp[] = new byte[8000];
			int len = 0;
			byte t[] = null;
			// The first chunk carries MSGBEGIN and later ones MSGCONTINUE, and the closing "get
			// file success" part carries MSGEND, so the peer receives one multi-part reply.
			int flag = CommagentConfig.MSGBEGIN;
			while ((len = fis.read(temp)) >= 0) {
				if (len < 80000) {
					t = new byte[len];
					System.arraycopy(temp, 0, t, 0, len);
					ret = ctrl.send_msg_srv(t, 0,
							flag);
				} else
					ret = ctrl.send_msg_srv(temp, 0,
							flag);
				flag = CommagentConfig.MSGCONTINUE;
			}
			fis.close();
			ret = ctrl.send_msg_srv("get file success".getBytes(),
					0, CommagentConfig.MSGEND);
			if (ret < 0) {
				System.exit(1);
			}
		}
	}
}
