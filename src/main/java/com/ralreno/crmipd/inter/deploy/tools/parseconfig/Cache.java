/*
 * Holds one cache entry built by Configuration.initCache: its id, its type, the transactions read
 * from its XML, and a comma-joined list of the names of channels that refer to it. isActive is
 * true only when that list is non-empty.
 */
package com.ralreno.crmipd.inter.deploy.tools.parseconfig;

import java.util.ArrayList;
import java.util.List;

public class Cache {
	private String  cache_id;
	private List transactions;
	private String type;
	private String channelInfo;
	private boolean isActive;
	
	/**
	 * The result is the id, a colon and two spaces, the active flag, a dash, then the channel
	 * names. For example, cache c1 used by channels a and b gives "c1:  true-a,b".
	 */
	public String toString(){
		String info="";
		info = info.concat(cache_id.concat(":  "+isActive)).concat("-").concat(channelInfo);
		
		return info;
	}
   
  

	public boolean isActive() {
		return isActive;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public String  getCache_id() {
		return cache_id;
	}

	public void setCache_id(String  cache_id) {
		this.cache_id = cache_id;
	}

	
	public String getChannelInfo() {
		return channelInfo;
	}

	public void setChannelInfo(String channelInfo) {
		this.channelInfo = channelInfo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List getTransactions() {
		return transactions;
	}

	/**
	 * Despite the name, this appends one transaction rather than replacing the list. The list is
	 * created on first use, so getTransactions returns null until this has been called at least
	 * once.
	 */
	public void setTransactions(Transaction transaction) {
		if(this.transactions==null){
			transactions = new ArrayList();
		}
		transactions.add(transaction);
	}
	

}
