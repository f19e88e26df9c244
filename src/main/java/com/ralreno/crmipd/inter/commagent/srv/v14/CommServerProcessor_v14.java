/*
 * Handles one received request on its own thread. It decodes the body bytes into text, passes that
 * text and the header's transcode to the shared Processor, encodes the reply the same way, and
 * writes it back on CommServer_v14's static output stream. Replies longer than
 * CommagentConfig.MAXDLEN are cut into a begin packet, continue packets and an end packet. Every
 * packet reuses the request's header object, rewritten as a response header. Each packet is
 * written whole while holding the lock on the shared stream.
 */
package com.ralreno.crmipd.inter.commagent.srv.v14;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentMessage;
import com.ralreno.crmipd.inter.commagent.concurrent.Processor;
import com.ralreno.crmipd.inter.commagent.concurrent.ProcessorFactory;
import com.ralreno.crmipd.inter.exception.SetFieldException;
import com.ralreno.crmipd.inter.util.Log;

import java.io.IOException;

/*
 处理一个请求报文，并将响应报文写回commagent
*/
public class CommServerProcessor_v14 extends Thread{

    private Processor processor;
    private byte[] data;
    private int u_t_counter;
    private int u_t_existtime;
    private CommagentMessage packageBuffer;

    /**
     * packageInfo follows readMessageAsByteArray's layout: element 0 is the merged body bytes,
     * element 1 is the header message of the last packet received.
     */
    public CommServerProcessor_v14(Object[] packageInfo){
        this.processor = ProcessorFactory.getProcessorInstance();
        this.data = (byte[]) packageInfo[0];
        this.packageBuffer = ((CommagentMessage) packageInfo[1]);
    }

    public void run(){
        try{
            String transcode = packageBuffer.getTranscode();
            // With Busencoding unset, the platform default charset is used both to decode the
            // request and to encode the reply.
            String busencoding = System.getProperty("Busencoding");
            String mml = null;
            if(busencoding==null)
            	mml = new String(data);
            else
            	mml = new String(data,busencoding);
            
            //处理后获得响应报文
            String response = processor.process(mml, transcode);
            byte[] rspBytes;
            if(busencoding==null)
            	rspBytes = response.getBytes();
            else
            	rspBytes = response.getBytes(busencoding);
            //将响应报文发回
            sendResponseMessage(rspBytes, 0, 100);
            // Drops the request references once the reply is sent, so this thread object no longer
            // keeps them reachable.
            data = null;
            packageBuffer = null;
        }catch(Exception e){
            Log.error(e);
            try{
            	// The error reply carries the exception's string form, in the platform default
            	// charset, with response code 0.
            	packageBuffer.setMsgbody("error!");
            	sendResponseMessage(String.valueOf(e).getBytes(),0, 10);
            }catch(Exception e1){
            	Log.error(e1);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //将应用处理结果通过socket输出流返回给主机端
    public synchronized void sendResponseMessage(byte[] message, int  responseCode, int timeout) throws IOException, SetFieldException{
    	// Example with MAXDLEN 100 and 250 bytes: 100 bytes go as BEGIN, 100 as CONTINUE, and the
    	// last 50 as END.
    	int maxMsgBodyLen = CommagentConfig.MAXDLEN;
        int len = message.length;
        // A message of exactly MAXDLEN bytes still goes as a single packet.
        if (len > maxMsgBodyLen) {
        	//响应报文过大，需要拆包
            byte[] temp;
        	temp = new byte[maxMsgBodyLen];
            int index=0;
            int flag = CommagentConfig.MSGBEGIN;
            while (index < len){
                if( len-index > maxMsgBodyLen){
                    System.arraycopy(message, index, temp, 0, maxMsgBodyLen);
                    index += maxMsgBodyLen;
                    sendOneResponsePackage(temp, responseCode, flag); 
                    flag = CommagentConfig.MSGCONTINUE;
                }else{
                    // The last chunk gets an array of exactly the remaining length, so the body
                    // length matches the bytes left.
                    temp = new byte[len - index];
                    System.arraycopy(message, index, temp, 0, (len - index));
                    //最后一个包
                    sendOneResponsePackage(temp, responseCode, CommagentConfig.MSGEND);
                    return ;
                }
            }//end while

        }else{
            // The combined flags make the packet reset the sequence to 0 and mark itself finished.
            sendOneResponsePackage(message, responseCode, (CommagentConfig.MSGBEGIN | CommagentConfig.MSGEND));
        }//end if
    }//end method

 
    private void sendOneResponsePackage(byte[] message, int  responseCode, int packageFlag) throws IOException, SetFieldException{
        // The same lock is taken by Handshake threads, so heartbeat bytes never land inside a
        // packet.
        synchronized(CommServer_v14.outputStream){
            //包序号：首包置0，后续包递增
            if((CommagentConfig.MSGBEGIN & packageFlag) == CommagentConfig.MSGBEGIN){
                u_t_counter = 0;
            }
            if((CommagentConfig.MSGCONTINUE & packageFlag)  == CommagentConfig.MSGCONTINUE ){
            	u_t_counter ++;
            }
            // The finished flag is what readMessageAsByteArray uses on the reading side to stop
            // merging packets.
            if((CommagentConfig.MSGEND& packageFlag)  == CommagentConfig.MSGEND ){
                packageBuffer.setFinished(CommagentConfig.ISTRUE);
                u_t_existtime = 0;
            }else{
            	packageBuffer.setFinished(CommagentConfig.NOTTRUE);
            }
            packageBuffer.setMsgtype(CommagentConfig.MSGRESPONSE);			//后台服务响应报文	
            byte[] temp = null;
            try{
            	packageBuffer.setMsgflag(CommagentConfig.MSGFLAG);
            	packageBuffer.setVersion(CommagentConfig.VER01);
            	packageBuffer.setTransnum(u_t_counter);
            	packageBuffer.setCodetime(responseCode);
            	packageBuffer.setMsgbody(message);
            	temp = packageBuffer.getAsByteArray();
                CommServer_v14.outputStream.write(temp);
                CommServer_v14.outputStream.flush();
            }catch(SetFieldException e){
                Log.error(e);
                throw e;
            }catch(IOException e){
                Log.error(e);
                throw e;
            }//end try
            
        }//end synchro
    }//end method


}
