package com.ralreno.crmipd.inter.deploy.tools.parseconfig;

import org.dom4j.Element;

/**
 * One moduel of a transaction: its attributes (prefix, filename) and its child entries, kept as a
 * detached copy of the element so that asElement writes back what was read.
 */
public class Moduel {
	private Element moduel;

	public Moduel(Element moduel){
		// The copy is detached, so later changes to the source document leave this untouched.
		this.moduel = moduel.createCopy();
	}

	public Element asElement(){
		// A fresh copy on each call lets a caller add it to any document without changing this
		// one.
		return moduel.createCopy();
	}
}
