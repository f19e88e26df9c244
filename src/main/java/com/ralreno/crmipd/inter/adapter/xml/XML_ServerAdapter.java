/*
 * Runs a standalone server-side bridge between a commagent connection and a remote XML-over-HTTP
 * service. start loads the adapter cache and connects to the commagent with the IP, port and appid
 * taken from the cache. It then loops without end. Each MML request is turned into XML and posted
 * with HttpSender.doPost, and the XML reply is turned back into MML and returned to the commagent.
 * Request mappings use the server request prefix and reply mappings use the server response
 * prefix.
 */
package com.ralreno.crmipd.inter.adapter.xml;

import com.ralreno.crmipd.inter.adapter.AdapterCacheManager;
import com.ralreno.crmipd.inter.adapter.AdapterConfiguration;
import com.ralreno.crmipd.inter.adapter.XMLTransformer;
import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;
import com.ralreno.crmipd.inter.util.HttpSender;
import com.ralreno.crmipd.inter.util.Log;

/**
 * ncsp protocol to xml protocol
 */
public class XML_ServerAdapter {

	public static void main(String[] args) {

		start();

	}

	public static void start() {
		// 此系统属性，用于标示使用哪种方式标示缓存。
		System.setProperty("cacheMG_type", "server");

		// 此处获取配置文件路径
		String filepath = AdapterCacheManager.getConfigFilePath();
		// The cache must be running before the server-side IP, port and appid can be read from it.
		AdapterCacheManager adapterCacheManager = AdapterCacheManager.startCache(filepath);

		String commagentIP = adapterCacheManager.getServerSideIP();
		Log.debug("commagentIP=".concat(commagentIP));
		int commagentPort = adapterCacheManager.getServerSidePort();
		Log.debug("commagentPort=" + commagentPort);
		String appid = adapterCacheManager.getServerSideAppid();
		Log.debug("appid=".concat(appid));
		CommagentContext commagent = CommagentContext.conn_agent(commagentIP, commagentPort, appid, 1);

		// A null context means the connection failed, and the process exits with status -1.
		if (commagent == null) {
			Log.info("XML adapter will exit!");
			System.exit(-1);
		} else {

			while (true) {
				// The try sits inside the loop, so a failing message is answered with an error and
				// the loop carries on with the next read.
				try {
					String requestMML = commagent.readMessageAsString();
					Log.debug("RequestMML=".concat(requestMML));
					// The transcode comes from the data buffer of the message just read.
					String transcode = commagent.getDatabuf().getTranscode();
					// For appid "CRM" and transcode "1001" this yields "CRM_1001", which is then
					// prefixed for the request and response lookups.
					String transactionName = appid.concat("_").concat(transcode);
					String reqTransactionName = AdapterConfiguration.SERVER_REQ_PREFIX.concat(transactionName);
					Log.debug("ReqTransactionName=".concat(reqTransactionName));
					String rspTransactionName = AdapterConfiguration.SERVER_RSP_PREFIX.concat(transactionName);
					Log.debug("RspTransactionName=".concat(rspTransactionName));
					String remoteURL = adapterCacheManager.getRemoteURL(reqTransactionName);
					Log.debug("RemoteURL=".concat(remoteURL));
					String responseXML = "";
					try {
						String processedMML = XMLTransformer.processMML2XML(adapterCacheManager, reqTransactionName,
								requestMML);
						Log.debug("ProcessedMML=".concat(processedMML));
						String requestXML = XMLTransformer.transformMML2XML(adapterCacheManager, reqTransactionName,
								processedMML, true);
						Log.debug("RequestXML=".concat(requestXML));
						responseXML = HttpSender.doPost(requestXML, remoteURL);
						Log.debug("ResponseXML=".concat(responseXML));
					} catch (Exception e) {
						// Only the outbound half is guarded here: a failed transform or POST is
						// answered with code 99, and continue skips the reply conversion.
						Log.error("Send message to remote error\n" + e.getMessage());
						commagent.send_msg_srv("ReturnMessage=error", 99, CommagentConfig.MSGBEGIN
								| CommagentConfig.MSGEND);
						continue;
					}

					String responseMML = XMLTransformer.transformXML2MML(adapterCacheManager, rspTransactionName,
							responseXML, true);
					Log.debug("ResponseMML=".concat(responseMML));
					responseMML = XMLTransformer.processXML2MML(adapterCacheManager, rspTransactionName, responseMML);
					Log.debug("ProcessedMML=".concat(responseMML));
					// Code 0 with MSGBEGIN and MSGEND combined marks the normal reply, while
					// errors use code 99.
					commagent
							.send_msg_srv(responseMML, 0, CommagentConfig.MSGBEGIN | CommagentConfig.MSGEND);
				} catch (Exception e) {
					// Failures while converting the reply or reading the next message also get a
					// code 99 answer. If that send throws, the exception leaves the loop and start
					// returns.
					Log.error("XML_ServerAdapter meet a error, process will exit\n" + e.getMessage());
					commagent.send_msg_srv("ReturnMessage=error", 99, CommagentConfig.MSGBEGIN
							| CommagentConfig.MSGEND);
				}
			}

		}
	}

}
