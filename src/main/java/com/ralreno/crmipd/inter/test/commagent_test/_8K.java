/*
 * Builds a test file of exactly 8001 bytes from a patterned 1000-byte block.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

import java.io.FileOutputStream;

public class _8K {
	public static void main(String[] args) throws Exception {
		
		FileOutputStream os = new FileOutputStream("C:/Documents and Settings/Administrator/桌面/_8k1");

		byte len[]=new byte[1000];
		for(int i=0;i<1000;i++){
			// Index 0 is skipped, so the block has 0x0a at indices 100, 200 through 900, nine in
			// all, and 0x61 everywhere else.
			if(i%100 == 0 && i !=0 ){
				len[i]=0x0a;
				continue;
			}
			len[i]=0x61;
		}

		for(int i=0;i<7;i++)
			os.write(len);
		// After seven identical blocks the last byte becomes 0x62 for the eighth, and one 0x63
		// byte follows: 8 × 1000 + 1 = 8001 bytes.
		len[999]=0x62;
		os.write(len);
		byte next[]= new byte[1];
		next[0]=0x63;
		os.write(next);
		os.close();		
	}
}
