/*
 * Registers as the handler for service code 600005 and answers every request with one fixed
 * comma-separated key=value reply sent as a single part. A receive timeout, signalled by -100,
 * exits with status 1. Other receive errors exit with status 0, and a failed send exits with
 * status 1.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;

public class srv600005 {
    public static void main(String[] args) throws Exception {
	CommagentContext ctrl = CommagentContext.conn_agent(System.getProperty("ip", "172.16.9.170"), 8110, "600005", 1);
	if (ctrl == null) {
	    System.out.println("conn_agent error!");
	    System.exit(0);
	}

	for (;;) {
	    int ret = ctrl.recv_msg_srv();
	    System.out.println("recv_msg_srv()++++" + ctrl.getDatabuf().getAsString());
	    System.out.println("ret===" + ret);
	    if (ret == -100) {
		System.out.println("receive msg is timeout");

		System.out.println("recv_ready()+++" + ctrl.getDatabuf().getAsString());
		// Inside this branch ret is -100, so this test always holds and the continue below is not
		// reached.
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
	    // The reply is the same for every request, whatever the incoming body contains.
	    String replayMsg = "OrigDomain=InterBOSS.OrigDomain,HomeDomain=CRM,BIPCode=B2103,BIPVer=23543,ActivityCode=T300001,ActionCode=0,Routing=127.0.0.1,RouteType=rsp,RouteValue=1,ProcID=CR23212,TransIDO=600005_1,ProcessTime=2009042312,TestFlag=1,MsgSender=BOSS,MsgReceiver=Self,SvcContVer=66767,IDType=01,IDItemRange=13900000000";
	    ret = ctrl.send_msg_srv(replayMsg, 0, CommagentConfig.MSGBEGIN
		    | CommagentConfig.MSGEND);
	    System.out.println("send_msg_srv()++++" + ctrl.getDatabuf().getAsString());
	    if (ret < 0) {
		System.out.println("send_msg_serv() failed[]" + "\n");
		System.exit(1);
	    }

	}
    }
}
