/*
 * Models the clientside element. It reads registerno and registerfilename and builds a client-mode
 * Channel for each direct "channel" child, resolving each one against the same caches element.
 */
package com.ralreno.crmipd.inter.deploy.tools.parseconfig;

import com.ralreno.crmipd.inter.exception.ConfigErrorException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ClientChannel {
	private List channels;
	private String registerno;
	private String registerfilename;
	
	/**
	 * Leaves every field null.
	 */
	public ClientChannel(){
		
	}
	/**
	 * The channels list stays null when there are no "channel" children, and asDocument checks for
	 * that. One unresolved cache_id aborts the whole constructor with ConfigErrorException.
	 */
	public ClientChannel(Element clientelement,Element caches) throws ConfigErrorException{
		this.registerno = clientelement.attributeValue("registerno");
		registerfilename = clientelement.attributeValue("registerfilename");		
		List channels= clientelement.elements("channel");
		for(int i=0;i<channels.size();i++){
			Element element =(Element) channels.get(i);
			Channel channel = new Channel(element,caches,false);
			if(this.channels==null){
				this.channels =  new ArrayList();
			}
			this.channels.add(channel);
		}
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

	public List getChannels() {
		return channels;
	}

	public void setChannels(List channels) {
		this.channels = channels;
	}

}
