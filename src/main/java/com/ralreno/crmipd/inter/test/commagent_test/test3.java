/*
 * Copies one file to another byte for byte in 1024-byte chunks, with both paths fixed in main; a
 * final short read is copied into an exact-size array so no stale bytes are written.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class test3 {
	public static void main(String[] args)throws Exception{
	FileInputStream is = new FileInputStream("C:/Documents and Settings/Administrator/桌面/a.zip");
	byte[] temp = new byte[1024];
	int len=0;
	FileOutputStream os = new FileOutputStream("C:/Documents and Settings/Administrator/桌面/test.rar");
	while((len=is.read(temp))>=0){
		if(len<1024){
			byte[] t = new byte[len];
			System.arraycopy(temp, 0, t, 0, len);
			os.write(t);
		}else{
			os.write(temp);
		}
	}
	os.close();
	is.close();
	}
}
