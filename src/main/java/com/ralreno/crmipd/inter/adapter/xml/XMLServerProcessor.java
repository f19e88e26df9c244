/*
 * Handles one server-side message for the concurrent commagent framework. process builds the
 * transaction name from the configured appid and the given transcode, and converts the MML into an
 * XML request. It posts that request to the remote URL stored for the request-prefixed name, then
 * converts the XML reply back into MML. config and adapterCacheManager are inherited from
 * BasicProcessor.
 */
package com.ralreno.crmipd.inter.adapter.xml;

import com.ralreno.crmipd.inter.adapter.AdapterConfiguration;
import com.ralreno.crmipd.inter.adapter.XMLTransformer;
import com.ralreno.crmipd.inter.commagent.concurrent.BasicProcessor;
import com.ralreno.crmipd.inter.util.HttpSender;
import com.ralreno.crmipd.inter.util.Log;

public class XMLServerProcessor extends BasicProcessor {

	@Override
	public String process(String mml, String transcode) {
		String respMML = "";
		try {
			
			String reqMML = mml;
			Log.debug("RequestMML=".concat(reqMML));
			// For appid "CRM" and transcode "1001" this is "CRM_1001". The request and response
			// mappings use it with their own prefixes.
			String transactionName = config.getAppid().concat("_").concat(transcode);
			String reqTransactionName = AdapterConfiguration.SERVER_REQ_PREFIX.concat(transactionName);
			Log.debug("ReqTransactionName=".concat(reqTransactionName));
			String rspTransactionName = AdapterConfiguration.SERVER_RSP_PREFIX.concat(transactionName);
			Log.debug("RspTransactionName=".concat(rspTransactionName));
			String url = adapterCacheManager.getRemoteURL(reqTransactionName);
			Log.debug("RemoteURL=".concat(url));
			String respXML = "";
			
			
				// On the way out, processing runs before the transform. On the way back, the
				// transform runs first and processing second.
				String m = XMLTransformer.processMML2XML(adapterCacheManager, reqTransactionName, reqMML);
				Log.debug("ProcessedMML=".concat(m));
				String reqXML = XMLTransformer.transformMML2XML(adapterCacheManager, reqTransactionName, m, true);
				Log.debug("RequestXML=".concat(reqXML));
				respXML = HttpSender.doPost(reqXML, url);
				Log.debug("ResponseXML=".concat(respXML));
				respMML = XMLTransformer.transformXML2MML(adapterCacheManager, rspTransactionName, respXML, true);
				Log.debug("ResponseMML=".concat(respMML));
				respMML = XMLTransformer.processXML2MML(adapterCacheManager, rspTransactionName, respMML);
				Log.debug("ProcessedMML=".concat(respMML));
				
			
			
		
		} catch (Exception e) {
			// Any exception becomes the fixed result "error!", including a null URL reaching
			// concat in the log line above.
			Log.error(e);
			respMML = "error!";
		}
		return respMML;
	}
	
	
}
