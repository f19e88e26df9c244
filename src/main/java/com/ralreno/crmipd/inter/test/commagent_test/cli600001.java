/*
 * Sends one comma-separated key=value command string to service code 800002 as a single-part
 * client request, then prints the reply body after closing the connection.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;

public class cli600001 {
    public void callService() throws Exception {
	// The fields are comma-separated key=value pairs, and the whole string goes out unchanged as
	// the request body.
	String mml = "BeginFlag=`SC`,MsgLength=0078,version=1234,Terminal=aaaaaaaa,Service=bbbbbbbb,SessionID=cccccccc,SessionCtrl=dddddd,SessionReserve=eeee,TransactionID=ffffffff,TransactionCtrl=gggggg,TransactionReserve=hhhh,Verify=iiiiiiii,mml=12341234567891";
	// 连接Server
	CommagentContext ctrl = CommagentContext.conn_server(System.getProperty("ip", "172.16.9.58"), 8118);

	// 发送请求
	ctrl.send_msg_cli(CommagentConfig.MSGREQUEST, "800002", mml, CommagentConfig.MSGBEGIN
		| CommagentConfig.MSGEND, "1", 10);
	// 接收返回报文
	String result = ctrl.recv_msg_cli().getMsgbodyAsString();
	// 关闭连接
	ctrl.stop_conn();
	// The reply was read into result before stop_conn, so printing it does not need the
	// connection.
	System.out.println("response mml is " + result);
    }

    public static void main(String[] args) throws Exception {
	cli600001 cli = new cli600001();
	cli.callService();
    }
}
