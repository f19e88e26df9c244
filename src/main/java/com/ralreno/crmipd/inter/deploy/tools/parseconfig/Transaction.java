/*
 * Holds one transaction: its transcode, the cache_id it belongs to, the register fields and its
 * Moduel list. asElement writes only the transcode and the modules. Channel.getCacheElement and
 * Configuration.asDocument use it to write the caches section.
 */
package com.ralreno.crmipd.inter.deploy.tools.parseconfig;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Transaction {
	private String transcode;
	private List moduels;
	private String cache_id;
	private String registerfilename;
	private String registerno;
	
	public String getCache_id() {
		return cache_id;
	}
	public void setCache_id(String cache_id) {
		this.cache_id = cache_id;
	}
	public List getModuels() {
		return moduels;
	}
	/**
	 * Appends one Moduel. The list is created on first use, so getModuels returns null before
	 * that.
	 */
	public void setModuels(Moduel moduel) {
		if(this.moduels==null){
			this.moduels=new ArrayList();
		}
		this.moduels.add(moduel);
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
	public String getTranscode() {
		return transcode;
	}
	public void setTranscode(String transcode) {
		this.transcode = transcode;
	}
	
	/**
	 * A null transcode is replaced by "" in the field itself, so getTranscode returns ""
	 * afterwards. Modules are added as children in list order, using each Moduel's asElement.
	 */
	public Element asElement(){
		Element transaction = DocumentHelper.createElement("transaction");
		transcode =transcode==null?"":transcode;
		transaction.addAttribute("transcode", transcode);
		if(this.moduels!=null){
			int size = moduels.size();
			for(int i=0;i<size;i++){
				Moduel moduelObj = (Moduel) moduels.get(i);
				Element moduel = moduelObj.asElement();
				transaction.add(moduel);
			}
		}
		
		return transaction;
	}
	
}
