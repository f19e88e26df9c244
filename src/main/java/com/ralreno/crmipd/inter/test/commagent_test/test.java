/*
 * Times 20,000,000 one-character appends to a StringBuilder, then 10,000,000 to a StringBuffer,
 * printing each run's elapsed milliseconds; the two runs differ in count.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

public class test {
	public static void main(String[] args) {
		
		String a="1";
		String b="2";
		String c="";
		String d="";
		StringBuffer br= new StringBuffer();
		StringBuilder bu= new StringBuilder();
		long last=System.currentTimeMillis();
			for(int i=0;i<20000000;i++){
				bu.append(b);
			}
			bu.toString();
			long n=System.currentTimeMillis();
		System.out.println((n-last));
		c="";
		last=System.currentTimeMillis();
		for(int i=0;i<10000000;i++){
			br.append(a);
		}
		c=br.toString();
		n=System.currentTimeMillis();
	System.out.println((n-last));
	
	}
}
