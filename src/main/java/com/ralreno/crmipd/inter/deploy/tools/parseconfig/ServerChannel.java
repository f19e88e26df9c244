/*
 * Models the serverside element. It reads appid, ip and port, and builds a server-mode Channel for
 * each direct "channel" child. Each Channel resolves its cache_id against the caches element and
 * copies its own register fields into its transactions.
 */
package com.ralreno.crmipd.inter.deploy.tools.parseconfig;

import com.ralreno.crmipd.inter.exception.ConfigErrorException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ServerChannel {
	private String appid;
	private String port;
	private String ip;
	private List channels;

	/**
	 * The channels list stays null when there are no "channel" children, and asDocument checks for
	 * that. One unresolved cache_id aborts construction with ConfigErrorException.
	 */
	public ServerChannel(Element serverelement,Element caches) throws ConfigErrorException{		
			appid = serverelement.attributeValue("appid");
			ip = serverelement.attributeValue("ip");
			port = serverelement.attributeValue("port");
			List channels= serverelement.elements("channel");
			int size = channels.size();
			for(int i=0;i<size;i++){
				Element  element = (Element) channels.get(i);
				Channel  channel = new  Channel(element,caches,true);
				if(this.channels==null){
					this.channels =  new ArrayList();
				}
				this.channels.add(channel);
			}
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public List getChannels() {
		return channels;
	}

	public void setChannels(List channels) {
		this.channels = channels;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
