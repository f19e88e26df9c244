/*
 * Runs a standalone server-side bridge that takes messages from a commagent connection and
 * forwards each one to a remote SOAP service. start loads the adapter cache and connects to the
 * commagent using the address, port and appid that the cache supplies. It then loops: each request
 * MML is turned into a SOAP request through XMLTransformer and posted with HttpSender. The SOAP
 * reply is turned back into MML and sent to the commagent. Request mappings are looked up under
 * the server request prefix and reply mappings under the server response prefix.
 */
package com.ralreno.crmipd.inter.adapter.webservice;

import com.ralreno.crmipd.inter.adapter.AdapterCacheManager;
import com.ralreno.crmipd.inter.adapter.AdapterConfiguration;
import com.ralreno.crmipd.inter.adapter.XMLTransformer;
import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;
import com.ralreno.crmipd.inter.util.HttpSender;
import com.ralreno.crmipd.inter.util.Log;

public class WebService_ServerAdapter {

	/**
	 * Suffix cut from the end of each incoming MML request before it is transformed.
	 */
	private static String delimiter = ",";
	
	public WebService_ServerAdapter() {
	}

	public static void main(String[] args) {

		
		start();
		

	}
	
	public static void start(){
		// 此系统属性，用于标示使用哪种方式标示缓存。
		System.setProperty("cacheMG_type", "server");
		
		// 此处获取配置文件路径
		String filepath = AdapterCacheManager.getConfigFilePath();
		// The cache is started before any server-side setting is read, because the IP, port and
		// appid below all come from it.
		AdapterCacheManager adapterCacheManager = AdapterCacheManager
				.startCache(filepath);
		
		String commagentIP = adapterCacheManager.getServerSideIP();
		
		int commagentPort = adapterCacheManager.getServerSidePort();
	
		String appid = adapterCacheManager.getServerSideAppid();
				
		// A null context means the connection failed, and the process then exits with status -1
		// instead of entering the loop.
		CommagentContext commagent = CommagentContext.conn_agent(commagentIP,
				commagentPort, appid, 1);

		if (commagent == null) {
			Log.info("WS adapter will exit!");
			System.exit(-1);
		} else {
			Log.info("WS adapter connect to commagent successfully!");
			try {
				while (true) {

					String reqMML = commagent.readMessageAsString();
					// The transcode is read from the data buffer after the message, so it belongs
					// to the message just read.
					String transcode = commagent.getDatabuf().getTranscode();
					Log.debug("RequestMML=".concat(reqMML));
					
					// Only one trailing delimiter is removed, so "a=1,b=2," becomes "a=1,b=2" and
					// "a=1,," becomes "a=1,".
					if(reqMML.endsWith(delimiter)){
						reqMML = reqMML.substring(0,reqMML.length()-1);
					}
					
					// For appid "CRM" and transcode "1001" this gives "CRM_1001". The SOAP action
					// is looked up with this bare name, while the URL and mappings use the
					// prefixed names.
					String transactionName = appid.concat("_").concat(
							transcode);
					String reqTransactionName = AdapterConfiguration.SERVER_REQ_PREFIX.concat(transactionName);
					Log.debug("ReqTransactionName=".concat(reqTransactionName));
					String actionName = adapterCacheManager
							.getSoapAction(transactionName);
					String respMML = "";
					try {

						String processedMML = XMLTransformer.processMML2XML(
								adapterCacheManager, reqTransactionName, reqMML);

						Log.debug("ProcessedMML2XML=".concat(processedMML));
						String reqSOAP = XMLTransformer.transformMML2XML(
								adapterCacheManager, reqTransactionName,
								processedMML, true);
						Log.debug("RequestSOAP=".concat(reqSOAP));

						
						
						
						String url = adapterCacheManager
						.getRemoteURL(reqTransactionName);
						Log.debug("requestURL=" + url);
						/**
						 * 真正的请求，
						 */
						String respSOAP = HttpSender.callService(reqSOAP,
								actionName, url);

						Log.debug("ResponseSOAP=".concat(respSOAP));
						String rspTransactionName = AdapterConfiguration.SERVER_RSP_PREFIX
								.concat(transactionName);
						Log.debug("RSPTransactionName=".concat(rspTransactionName));
						respMML = XMLTransformer.transformXML2MML(
								adapterCacheManager, rspTransactionName,
								respSOAP, true);
						Log.debug("ResponseMML=".concat(respMML));
						respMML = XMLTransformer.processXML2MML(
								adapterCacheManager, rspTransactionName,
								respMML);
						Log.debug("ProcessedXML2MML=".concat(respMML));
						
						// The reply is sent with code 0 and the MSGBEGIN and MSGEND flags
						// combined. The error path below uses code 99 with the same flags.
						commagent.send_msg_srv(respMML,
								0,
								CommagentConfig.MSGBEGIN
										| CommagentConfig.MSGEND);

					} catch (Exception e) {
						// A failure in the transform or the HTTP call is still answered, with a
						// fixed error text, and the loop goes on to the next message.
						Log.error(e);
						commagent.send_msg_srv("send message error",
								99,
								CommagentConfig.MSGBEGIN
										| CommagentConfig.MSGEND);

					}

				}

			} catch (Exception e1) {
				// Failures outside the inner try end the loop and make start return. These include
				// the read, the SOAP action lookup and the error reply itself.
				Log.error(e1);

			}

		}
	}

}
