/*
 * Handles one message read by CommServer on a pool thread. It decodes the body with the charset
 * named by the Busencoding system property, or the platform default, and passes it with the
 * header's transcode to the processor from ProcessorFactory. It then writes the encoded reply back
 * on CommServer's shared output stream. The request header object is reused as the reply header,
 * with its fields rewritten for every package sent. Replies longer than MAXDLEN are split into
 * several packages marked begin, continue and end.
 */
package com.ralreno.crmipd.inter.commagent.srv;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentMessage;
import com.ralreno.crmipd.inter.commagent.concurrent.Processor;
import com.ralreno.crmipd.inter.commagent.concurrent.ProcessorFactory;
import com.ralreno.crmipd.inter.exception.SetFieldException;
import com.ralreno.crmipd.inter.util.Log;

import java.io.IOException;

public class CommServerProcessor extends Thread{
	/**
	 * the base processor
	 * copy the infomation from commagent to local 
	 * read a msg,this msg have the exactly meaning
	 * and allow you to process the message here
	 * for example,you can use this msg to organize a new business and call the remote service
	 * so,the CommServerProcessor need a template implement the method process
	 */
	
	private byte[] data;
	/**
	 * Header of the request, changed in place to build each response package.
	 */
	private CommagentMessage packageBuffer;
	private Processor processor;
	/**
	 * Sequence number written as transnum: reset on a begin package and increased on each continue
	 * package.
	 */
	private int u_t_counter;
	private int u_t_existtime;

	public CommServerProcessor(Object[] packageInfo) {
	
		processor=ProcessorFactory.getProcessorInstance();
		data=(byte[])packageInfo[0];
		packageBuffer=(CommagentMessage)packageInfo[1];
	}

	@Override
	public void run() {
		try {
			
			String transcode=packageBuffer.getTranscode();
			String busencoding=System.getProperty("Busencoding");
			String mml=busencoding==null?new String(data):new String(data,busencoding);
			String response = processor.process(mml, transcode);
	
			byte[] rspBytes=busencoding==null?response.getBytes():response.getBytes(busencoding);
			sendResponseMessage(rspBytes, 0, 100);
			data=null;
			packageBuffer=null;
			
		} catch (Exception e) {
			Log.error(e);
			try {
				// The "error!" body is overwritten by sendOneResponsePackage, so the package
				// actually carries the exception's text, sent with response code 0.
				packageBuffer.setMsgbody("error!");	
				sendResponseMessage(String.valueOf(e).getBytes(), 0, 10);
			} catch (Exception e1) {
				Log.error(e1);
			}
		} 
			
	}

	

	public synchronized void sendResponseMessage(byte[] message, int responseCode,int timeout) throws IOException,SetFieldException {
		 
		int maxMsgBodyLen=CommagentConfig.MAXDLEN;
		int len=message.length;
		// Example with MAXDLEN M and a reply of 2M+5 bytes: chunks of M (begin), M (continue) and
		// 5 (end); for exactly 2M bytes the end package is empty. temp is reused for full chunks
		// because each one is written before the next copy.
		if(len>maxMsgBodyLen){
			byte[] temp=new byte[maxMsgBodyLen];
			int index=0;
			int flag=CommagentConfig.MSGBEGIN;
			while(index<len){
				if(len-index<maxMsgBodyLen){//最后一包
					break;
				}else{//非最后一包
					System.arraycopy(message, index, temp, 0, maxMsgBodyLen);
					index+=maxMsgBodyLen;
					sendOneResponsePackage(temp, responseCode, flag);
					flag=CommagentConfig.MSGCONTINUE;
				}
			}
			// 长度恰为整包时也发送结束包
			int last=len-index;
			temp=new byte[last];
			System.arraycopy(message, index, temp, 0, last);
			sendOneResponsePackage(temp, responseCode, CommagentConfig.MSGEND);
		}else{//一包发送完
			// A reply of at most MAXDLEN bytes goes out as one package flagged both begin and end,
			// so its counter is 0 and finished is set.
			sendOneResponsePackage(message, responseCode, CommagentConfig.MSGBEGIN|CommagentConfig.MSGEND);
		}

	}
	
	private void sendOneResponsePackage(byte[] message, int responseCode,int packageFlag) throws IOException,SetFieldException {  
		// Locks the static stream shared with other processors and the Handshake thread, so the
		// bytes of one package are written without interleaving.
		synchronized (CommServer.outputStream) {
			if((CommagentConfig.MSGBEGIN&packageFlag)==CommagentConfig.MSGBEGIN){
				u_t_counter=0;
			}
			if((CommagentConfig.MSGCONTINUE&packageFlag)==CommagentConfig.MSGCONTINUE){
				u_t_counter++;
			}
			// Only the end package sets finished. With the counter rules above, the 2M+5 example
			// sends transnum 0, 1, 1.
			if((CommagentConfig.MSGEND&packageFlag)==CommagentConfig.MSGEND){
				packageBuffer.setFinished(CommagentConfig.ISTRUE);
				u_t_existtime=0;
			}else{
				packageBuffer.setFinished(CommagentConfig.NOTTRUE);
			}
			packageBuffer.setMsgtype(CommagentConfig.MSGRESPONSE);//应答包
			byte[] temp = null;
			
			try {
				packageBuffer.setMsgflag(CommagentConfig.MSGFLAG);
				packageBuffer.setVersion(CommagentConfig.VER01);
				packageBuffer.setTransnum(u_t_counter);
				packageBuffer.setCodetime(responseCode);
				packageBuffer.setMsgbody(message);
				temp = packageBuffer.getAsByteArray();
	
				CommServer.outputStream.write(temp);
				CommServer.outputStream.flush();
			} catch (SetFieldException e) {
				Log.error(e);
				throw e;
			} catch (IOException e) {
				Log.error(e);
				throw e;
			}
		}

	}

	
}
