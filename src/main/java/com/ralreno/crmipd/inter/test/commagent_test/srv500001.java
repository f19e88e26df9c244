/*
 * Registers as the handler for service code 500001 and receives uploaded files. Each transfer
 * starts with a message whose body is the file name, which is resolved under a fixed directory.
 * Later message bodies are appended to that file until a finished message arrives. That message is
 * acknowledged with an end-flagged reply, and the loop then waits for the next name. A rejected
 * name gets a failure reply, and the next message is treated as a new name.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;
import com.ralreno.crmipd.inter.commagent.CommagentMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class srv500001 {
	/**
	 * Resolves name under baseDir and throws FileNotFoundException unless the canonical result
	 * lies strictly inside the base, also when canonicalizing fails.
	 */
	private static File resolveInBase(String baseDir, String name)
			throws FileNotFoundException {
		File base = new File(baseDir);
		File target = new File(base, name);
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator stops a sibling from matching: for a base /a/b, the path
			// /a/bc/x starts with /a/b but not with /a/b/, so it is rejected, as is ../x.rar.
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			if (!target.getCanonicalPath().startsWith(prefix)) {
				throw new FileNotFoundException(name);
			}
		} catch (IOException e) {
			throw new FileNotFoundException(name);
		}
		return target;
	}

	public static void main(String[] args) throws Exception {
		CommagentContext context = CommagentContext.conn_agent(
				System.getProperty("ip", "10.109.2.152"), 8110, "500001", 1);
		if (context == null) {
			System.out.println("connect to commagent failed!");
			System.exit(1);
		}
		System.out.println("connect to commagent success");
		for (;;) {
			if (context.recv_msg_srv() < 0) {
				System.out.println("recv_msg_srv error!");
				System.exit(0);
			}
			String filename = context.getDatabuf().getMsgbodyAsString();
			System.out.println("get file name = " + filename);

			int ret = 0;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(resolveInBase(
						"C:/Documents and Settings/Administrator/桌面/",
						filename));
			} catch (FileNotFoundException e) {
				context.send_msg_srv("server sget file name failed".getBytes(),
						1, CommagentConfig.MSGBEGIN
								| CommagentConfig.MSGEND);
				e.printStackTrace();
				continue;
			}
			System.out.println("begin to write file...");
			for (;;) {
				ret = context.recv_msg_srv();
				System.out.println(ret);
				// A negative receive result ends the whole process with status 0, even partway
				// through a file.
				if (ret < 0) {
					System.out.println("recv_msg_srv error!");
					System.exit(0);
				}
				CommagentMessage temp = context.getDatabuf();
				// The finished message's body is not written to the file.
				if (temp.getFinished() == CommagentConfig.ISTRUE) {
					System.out.println("end of file+++++++ " + temp.getAsString());
					String succ = "###++";
					context.send_msg_srv(succ.getBytes(), 0,
							CommagentConfig.MSGEND);
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					System.out.println("write file over...");
					break;
				}
				byte t[] = temp.getMsgbodyAsByteArray();
				try {
					fos.write(t);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}

}
