/*
 * Builds one channel from its XML element and resolves the channel's cache_id against the caches
 * element. Every child of the matched cache becomes a Transaction, and every child of a
 * transaction becomes a Moduel. A server channel also reads remote_url, registerno and
 * registerfilename; a client channel reads ip, port and appid instead. getCacheElement turns the
 * collected transactions back into a cache element, which Configuration.asDocument uses when it
 * writes the caches section again.
 */
package com.ralreno.crmipd.inter.deploy.tools.parseconfig;

import com.ralreno.crmipd.inter.exception.ConfigErrorException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Channel {
	/**
	 * Holds Transaction objects copied from the matched cache. It stays null when that cache has
	 * no child elements.
	 */
	private List transactions;
	private String name;
	private String state;
	/**
	 * cache_id attribute only defined the id link from
	 * caches in xmladapter element.
	 */
	private String cache_id;
	private String path;
	
	/** all below attributes only defined in serverside ******************/
	private String remote_url;
	private String registerno;
	private String registerfilename;
	/****************************************************************
	 *				        end region 
	 ****************************************************************/
	
	
	/** all below attributes only defined in clientside ******************/
	private String commagent_ip;
	private String commagent_port;
	private String client_appid;
	/*********************************************************************
	 *			             end region
	 *********************************************************************/	
	
	/** constructor for serverside and clientside****************/
	public Channel(Element channel,Element caches,boolean isServer) throws ConfigErrorException{
		state =channel.attributeValue("state");
		name = channel.attributeValue("name");
		cache_id = channel.attributeValue("cache_id");
		path = channel.attributeValue("path");	
		if(isServer){
			remote_url=channel.attributeValue("remote_url");
			registerno = channel.attributeValue("registerno");
			registerfilename=channel.attributeValue("registerfilename");
			Element cache = getCacheConfig(caches,cache_id);
			setTransactions(cache);			
		}
		else{
			commagent_ip = channel.attributeValue("ip");
			commagent_port = channel.attributeValue("port");
			client_appid = channel.attributeValue("appid");
			Element cache = getCacheConfig(caches,cache_id);
			setTransactions(cache);
		}
	}
	
	/**
	 * Every child element of the cache is taken as a transaction, whatever its tag name. Each
	 * transaction is stamped with this channel's cache_id and register fields. Repeated calls
	 * append to the same list.
	 */
	private void setTransactions(Element cache) {
		List transactionsElement = cache.elements();
		for(int i=0;i<transactionsElement.size();i++){
			Element transaction  = (Element) transactionsElement.get(i);
			String transcode =  transaction.attributeValue("transcode");
			Transaction tran = new Transaction();			
			tran.setCache_id(this.cache_id);
			tran.setRegisterno(registerno);
			tran.setRegisterfilename(registerfilename);
			tran.setTranscode(transcode);
			List moduels = transaction.elements();
			for(int j=0;j<moduels.size();j++){
				Element moduel = (Element) moduels.get(j);
				Moduel em = new Moduel(moduel);				
				tran.setModuels(em);
			}
			if(transactions==null){
				transactions = new ArrayList();
			}
			transactions.add(tran);
		}	
		
	}

	/**
	 * Scans the children of caches in document order and returns the first one whose cache_id
	 * attribute equals the argument. If two caches share an id, the first one wins. When the
	 * channel has no cache_id, nothing matches and the exception is thrown.
	 */
	private Element getCacheConfig(Element caches,String cache_id) throws ConfigErrorException{
		List cacheList = caches.elements();
		Element cache = null;
		for(int i=0;i<cacheList.size();i++){
			Element element = (Element) cacheList.get(i);
			String id = element.attributeValue("cache_id");
			if(id.equals(cache_id)){
				cache = element;
				break;
			}			
		}
		if(cache==null){
			throw new ConfigErrorException(cache_id+" defined in channel, but not found in cahces, please check configuration file");
		}
		return cache;
	}

	public String getCache_id() {
		return cache_id;
	}

	public void setCache_id(String cache_id) {
		this.cache_id = cache_id;
	}

	public String getClient_appid() {
		return client_appid;
	}

	public void setClient_appid(String client_appid) {
		this.client_appid = client_appid;
	}

	public String getCommagent_ip() {
		return commagent_ip;
	}

	public void setCommagent_ip(String commagent_ip) {
		this.commagent_ip = commagent_ip;
	}

	public String getCommagent_port() {
		return commagent_port;
	}

	public void setCommagent_port(String commagent_port) {
		this.commagent_port = commagent_port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRemote_url() {
		return remote_url;
	}

	public void setRemote_url(String remote_url) {
		this.remote_url = remote_url;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public List getTransactions() {
		return transactions;
	}

	public String getRegisterfilename() {
		return registerfilename;
	}

	public void setRegisterfilename(String registerfilename) {
		this.registerfilename = registerfilename;
	}

	public String getRegisterno() {
		return registerno;
	}

	public void setRegisterno(String registerno) {
		this.registerno = registerno;
	}
	
	/**
	 * Returns a new element not attached to any document. It has a cache_id attribute (empty when
	 * null) and one transaction child per held Transaction, in list order. The caller adds the
	 * type attribute.
	 */
	public Element getCacheElement(){
		Element cache = DocumentHelper.createElement("cache");
		cache.addAttribute("cache_id", cache_id==null?"":cache_id);
		if(transactions!=null){
			int size= transactions.size();
			for(int i=0;i<size;i++){
				Transaction tran = (Transaction) transactions.get(i);
				Element element = tran.asElement();
				cache.add(element);
			}
			
		}
		return cache;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}	

}
