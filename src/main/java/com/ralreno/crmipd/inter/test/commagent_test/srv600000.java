/*
 * Acts as a configurable reply handler. The service code, address and port come from system
 * properties. Each reply is looked up by the request's transaction code in a resource bundle named
 * by the config property.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;

import java.util.ResourceBundle;

public class srv600000 {
    /**
     * Loaded once during class initialization and read by both getConfig and main.
     */
    private static ResourceBundle bundle = null;
    static {
	loadConfig();
    }

    private static void loadConfig() {
	// If config is unset, getBundle receives null and throws, so the class fails to initialize
	// before main runs.
	bundle = ResourceBundle.getBundle(System.getProperty("config"));
    }

    public static String getConfig(String key) {
	// An absent key is answered as an error, as XML_ServerAdapter answers one.
	return bundle.containsKey(key) ? bundle.getString(key) : "ReturnMessage=error";
    }

    public static void main(String[] args) throws Exception {

	String ip = System.getProperty("ip");

	System.out.println("IP="+ip);
	// A missing Port property makes parseInt throw before any connection is tried.
	int port = Integer.parseInt(System.getProperty("Port"));
	System.out.println("port="+port);
	String appid = System.getProperty("Appid");
	System.out.println("appid="+appid);

	CommagentContext ctrl = CommagentContext.conn_agent(ip, port, appid,
		1);
	if (ctrl == null) {
	    System.out.println("conn_agent error!");
	    System.exit(0);
	}
	System.out.println("注册成功");
	for (;;) {
	    int ret = ctrl.recv_msg_srv();

	    // The body and transaction code are read and printed before ret is checked.
	    System.out.println("请求："+ctrl.getDatabuf().getMsgbodyAsString());
	    String Transcode=ctrl.getDatabuf().getTranscode();
	    System.out.println("Transcode"+Transcode);
	    if (ret < 0) {
		System.out.println("请求失败");
		System.exit(0);
		continue;
	    }
	    // the reply for each transaction code comes from the config bundle
	    String result = getConfig(Transcode);
	    System.out.println("反馈="+result);
	    // The code argument follows the same lookup as getConfig: a transaction code absent from
	    // the bundle gets "ReturnMessage=error" with 99, and a present one gets its bundle value
	    // with 0.
	    ret = ctrl.send_msg_srv(result, bundle.containsKey(Transcode) ? 0 : 99,
		    CommagentConfig.MSGBEGIN | CommagentConfig.MSGEND
		    );
	    if (ret < 0) {
		System.exit(1);
	    }

	}
    }

}
