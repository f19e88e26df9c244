/*
 * Holds a main method that only assigns an empty directory path string.
 */
package com.ralreno.crmipd.inter.deploy.configuration;

public class AppDomainMKDir {

	public static void main(String[] args) {
		String appDomainDir = "";
	}

}
