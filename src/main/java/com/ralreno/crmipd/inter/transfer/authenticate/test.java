/*
 * Defines only an empty main method, so running it does nothing.
 */
package com.ralreno.crmipd.inter.transfer.authenticate;

public class test {

	public static void main(String[] args) {
	}

}
