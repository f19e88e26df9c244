/*
 * Parses xmladapter XML text into a model and writes it back out as XML. The constructor checks
 * the mode and requires a channels element. It then builds the serverside and clientside channel
 * models, each resolving cache ids against the caches element. Finally initCache builds a separate
 * Cache list that marks which caches any channel refers to. asDocument rebuilds the XML: caches
 * that no channel refers to come from that Cache list, while referenced caches are regenerated
 * from the first channel that names them. asXML pretty-prints the result.
 */
package com.ralreno.crmipd.inter.deploy.tools.parseconfig;

import com.ralreno.crmipd.inter.adapter.AdapterConfiguration;
import com.ralreno.crmipd.inter.exception.ConfigErrorException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class Configuration {
	private String mode;
	private ServerChannel serverChannel;
	private ClientChannel clientChannel;
	private List caches;
		
	/**
	 * Both channel models receive the same caches element, and both are built before initCache.
	 * initCache reads serverside and clientside again directly from the parsed tree.
	 */
	public Configuration(String content) throws DocumentException, ConfigErrorException{
		Document xmladapterDocument = DocumentHelper.parseText(content);
		Element xmladapter = xmladapterDocument.getRootElement();
		String getMode  = xmladapter.attributeValue("mode");
		// Any mode other than the two AdapterConfiguration constants is rejected before anything
		// else is read.
		if(!getMode.equals(AdapterConfiguration.DEVELOPMENT_MODE)&&!getMode.equals(AdapterConfiguration.PRODUCTION_MODE)){
			throw new ConfigErrorException("deploy mode is not "+AdapterConfiguration.DEVELOPMENT_MODE+" or "+AdapterConfiguration.PRODUCTION_MODE);
		}
		this.mode = getMode;
		Element channels = xmladapter.element("channels");
		if(channels==null){
			throw new ConfigErrorException("expected element channes not found!");
		}
		// This may be null. It is passed on unchecked to the channel constructors.
		Element caches = xmladapter.element("caches");
	
		Element serverside = channels.element("serverside");
		if(serverside!=null){
			serverChannel  =  new ServerChannel(serverside,caches);			
		}
		Element clientside = channels.element("clientside");
		if(clientside!=null){
			clientChannel  = new ClientChannel(clientside,caches);			
		}	
		initCache(xmladapter);
	}
	
	/**
	 * convert configuration to xml text 
	 * @return
	 * @throws IOException
	 */
	public String asXML() throws IOException{
		// The writer is closed before the buffer is read, so all output has been flushed into the
		// StringWriter. The XML declaration states UTF-8 even though the result is a Java string.
		Document  document = asDocument();
		StringWriter stringWriter = new StringWriter();
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		XMLWriter writer  = new XMLWriter(stringWriter,format);
		writer.write(document);
		writer.close();
		StringBuffer config  = stringWriter.getBuffer();
		stringWriter.close();	
		return config.toString();
	}
	/**
	 * convert configuration to xml document 
	 * @return
	 */
	public Document asDocument(){
		// channels is added to the root before caches, so it comes first in the output even though
		// caches is filled first below.
		Document doc = DocumentHelper.createDocument();
		Element  xmladapter = doc.addElement("xmladapter");
		xmladapter.addAttribute("mode", mode);	
		Element channels = xmladapter.addElement("channels");
	
		Element caches = xmladapter.addElement("caches");
		// Caches that no channel refers to can only be written from the Cache list, since no
		// Channel holds their transactions. They get the stored type, with an empty string in
		// place of null.
		List unActiveCaches  = getUnActiveCaches();
		int unActiveCachesSize=unActiveCaches.size();
		for(int i=0;i<unActiveCachesSize;i++){
			Cache cache = (Cache) unActiveCaches.get(i);
			Element cachee = caches.addElement("cache");
			String cache_id = cache.getCache_id();
			String type = cache.getType();
			cachee.addAttribute("cache_id",cache_id==null?"":cache_id);
			cachee.addAttribute("type",type==null?"":type);
			List transactions = cache.getTransactions();
			if(transactions!=null){
				int transactionSize = transactions.size();
				for(int n=0;n<transactionSize;n++){
					Transaction transaction =(Transaction) transactions.get(n);
					Element transactionElement = transaction.asElement();
					cachee.add(transactionElement);
				}
				
			}			
		}
		Element serverside = channels.addElement("serverside");
		String appid = serverChannel.getAppid();
		String ip = serverChannel.getIp();
		String port = serverChannel.getPort();
		
		List servserchannelObjs = serverChannel.getChannels();
		if(servserchannelObjs!=null){
			int size = servserchannelObjs.size();
			for(int i=0;i<size;i++){
				Channel channelObj = (Channel)servserchannelObjs.get(i);
				String name = channelObj.getName();
				String state = channelObj.getState();
				String remote_url = channelObj.getRemote_url();
				String cache_id = channelObj.getCache_id();
				// Only the first channel for a given cache_id contributes a cache element, typed
				// "server". For example, two server channels that both use c1 yield one c1 cache
				// built from the first channel's transactions. Inactive caches written above never
				// clash here, because by definition no channel names them.
				if(!containsCache(caches,cache_id)){
					Element cacheElement = channelObj.getCacheElement();
					cacheElement.addAttribute("type", "server");
					caches.add(cacheElement);
				}
				String path = channelObj.getPath();
				Element element = serverside.addElement("channel");
				element.addAttribute("name",name==null?"":name);
				element.addAttribute("state",state==null?"":state);
				element.addAttribute("remote_url",remote_url==null?"":remote_url);
				element.addAttribute("cache_id",cache_id==null?"":cache_id);
				element.addAttribute("path",path==null?"":path);
				String registerno = channelObj.getRegisterno();
				String registerfilename = channelObj.getRegisterfilename();
				element.addAttribute("registerno",registerno==null?"":registerno);
				element.addAttribute("registerfilename",registerfilename==null?"":registerfilename);
			}
		}
		// These serverside attributes are added after the channel children are written. This
		// affects only attribute order.
		serverside.addAttribute("appid",appid==null?"":appid);
		serverside.addAttribute("ip",ip==null?"":ip);
		serverside.addAttribute("port",port==null?"":port);
		
		String registerno  = clientChannel.getRegisterno();
		String registerfilename  = clientChannel.getRegisterfilename();
		Element clientside  = channels.addElement("clientside");
		clientside.addAttribute("registerno",registerno==null?"":registerno);
		clientside.addAttribute("registerfilename",registerfilename==null?"":registerfilename);
		List clientChannelObjs = clientChannel.getChannels();
		// With no client channels, the clientside element is still written with its register
		// attributes but has no children.
		if(clientChannelObjs==null){
			return doc;
		}
		int size = clientChannelObjs.size();
		for(int i=0;i<size;i++){
			Channel channelObj  = (Channel) clientChannelObjs.get(i);
			String state  = channelObj.getState();			
			String commagent_ip =channelObj.getCommagent_ip(); 
			String commagent_port = channelObj.getCommagent_port();
			String client_appid  = channelObj.getClient_appid();
			String cache_id  = channelObj.getCache_id();
			String name  = channelObj.getName();
			// This works as on the server side, but a cache first reached through a client channel
			// is typed "client". A cache already added by a server channel is not written again.
			if(!containsCache(caches,cache_id)){
				Element cacheElement = channelObj.getCacheElement();
				cacheElement.addAttribute("type", "client");
				caches.add(cacheElement);
			}
			
			String path  = channelObj.getPath();
			Element channel = clientside.addElement("channel");
			channel.addAttribute("name", name==null?"":name);
			channel.addAttribute("state",state==null?"":state);
			channel.addAttribute("ip", commagent_ip==null?"":commagent_ip);
			channel.addAttribute("port",commagent_port==null?"":commagent_port);
			channel.addAttribute("appid",client_appid==null?"":client_appid);
			channel.addAttribute("cache_id",cache_id==null?"":cache_id);
			channel.addAttribute("path",path==null?"":path);
		}		
		return doc;
	}
	/**
	 * Scans the cache elements already added to the output, so the answer depends on how far
	 * asDocument has got. It matches on the cache_id attribute.
	 */
	private boolean containsCache(Element caches,String cache_id){
		List  cacheList = caches.elements();
		boolean flag = false;
		for(int i=0;i<cacheList.size();i++){
			Element e = (Element) cacheList.get(i);
			String tempid = e.attributeValue("cache_id");
			if(cache_id.equals(tempid)){
				flag=true;
				break;
			}
		}	
		return flag;
	}

	
	public ClientChannel getClientChannel() {
		return clientChannel;
	}
	public void setClientChannel(ClientChannel clientChannel) {
		this.clientChannel = clientChannel;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public ServerChannel getServerChannel() {
		return serverChannel;
	}
	public void setServerChannel(ServerChannel serverChannel) {
		this.serverChannel = serverChannel;
	}
		
	/**
	 * Returns a new list of the caches whose type equals the argument, in their original order.
	 * The list is empty when none match.
	 */
	public List getCaches(String type) {
		List result = new ArrayList();
		int cachesSize = this.caches.size();
		for(int i=0;i<cachesSize;i++){
			Cache cache  = (Cache) this.caches.get(i);
			String cacheType = cache.getType();
			if(cacheType.equals(type)){
				result.add(cache);
			}			
		}
		return result;
	}
	
	public List getCaches() {
		return caches;
	}
	
	
	/**
	 * This rebuilds a Cache for every child of caches. Unlike Channel, it only takes children
	 * named "transaction", and only "moduel" children inside them. Each transaction gets this
	 * cache's id, but no register fields.
	 */
	public void initCache(Element xmladapter){
		this.caches = new ArrayList();
		Element cachesElement = xmladapter.element("caches");
		List cacheElements = cachesElement.elements();
		int size = cacheElements.size();
		for(int i=0;i<size;i++){
			Cache cache = new Cache();
			boolean isActive=false;
			Element cacheElement  = (Element) cacheElements.get(i);
			String cache_id = cacheElement.attributeValue("cache_id");
			String type = cacheElement.attributeValue("type");
			List transactionList = cacheElement.elements("transaction");
			int transactionSize = transactionList.size();
			for(int j=0;j<transactionSize;j++){
				Element transactionElement = (Element) transactionList.get(j);
				List moduelList = transactionElement.elements("moduel");
				Transaction transaction = new Transaction();
				int moduelSize = moduelList.size();
				for(int n=0;n<moduelSize;n++){
					Element moduelElement = (Element) moduelList.get(n);
					Moduel moduel = new Moduel(moduelElement);
					transaction.setModuels(moduel);
				}
				String transcode = transactionElement.attributeValue("transcode");
				transaction.setTranscode(transcode);
				transaction.setCache_id(cache_id);
				cache.setTransactions(transaction);
			}
			
			Element channels = xmladapter.element("channels");
			Element serverside = channels.element("serverside");
			Element clientside = channels.element("clientside");
			// Collects the names of every serverside and clientside child whose cache_id equals
			// this cache's id, joined with commas. Channels a and b on c1 give "a,b,"; after
			// trimming this becomes "a,b" and the cache is active.
			String channelInfo="";
			// This takes all children of serverside, not just "channel" elements. It is repeated
			// for every cache.
			List channelElement = serverside.elements();
			int channelSize = channelElement.size();
			for(int m=0;m<channelSize;m++){
				Element channel = (Element) channelElement.get(m);
				String cacheId  = channel.attributeValue("cache_id");
				if(cacheId.equals(cache_id)){
					String channelName = channel.attributeValue("name");
					channelInfo = channelInfo.concat(channelName).concat(",");
				}
			}
			channelElement =clientside.elements();			
			channelSize = channelElement.size();
			for(int m=0;m<channelSize;m++){
				Element channel = (Element) channelElement.get(m);
				String cacheId  = channel.attributeValue("cache_id");
				if(cacheId.equals(cache_id)){
					String channelName = channel.attributeValue("name");
					channelInfo = channelInfo.concat(channelName).concat(",");
				}
			}
			// An empty list means no channel refers to this cache, so isActive stays false and
			// channelInfo stays "". Otherwise only the trailing comma is cut.
			if(!channelInfo.equals("")){
				isActive=true;
				if(channelInfo.endsWith(",")){
					channelInfo=channelInfo.substring(0, channelInfo.length()-1);
				}
			}
			cache.setIsActive(isActive);
			cache.setCache_id(cache_id);
			cache.setChannelInfo(channelInfo);
			cache.setType(type);
			this.caches.add(cache);
		}	 	
	}
	
	/**
	 * Returns a new list of the caches with isActive false, in their original order. asDocument
	 * writes these back as they are.
	 */
	public List getUnActiveCaches(){
		List unActiveCaches = new ArrayList();
		int cachesSize=this.caches.size();
		for(int i=0;i<cachesSize;i++){
			Cache cache = (Cache) this.caches.get(i);
			boolean isActive = cache.isActive();
			if(!isActive){
				unActiveCaches.add(cache);
			}
		}
		return unActiveCaches;
	}
}
