/*
 * Connects to a commagent at the primary address, registers as a service, and then loops reading
 * complete requests, which may span several packets. Each request is handed to a new
 * CommServerProcessor_v14 thread. Address and port come from config as "A|B" pairs. On any read
 * failure the socket is closed and the server registers again at B. Each registration starts a
 * Handshake thread that writes a fixed heartbeat packet at intervals, and reads skip heartbeat
 * replies. The output stream is a static field shared by registration, processors and heartbeat
 * threads, and writers synchronize on it. A failed init or a failed switch exits the process.
 */
package com.ralreno.crmipd.inter.commagent.srv.v14;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentMessage;
import com.ralreno.crmipd.inter.commagent.concurrent.Configuration;
import com.ralreno.crmipd.inter.commagent.concurrent.ProcessorFactory;
import com.ralreno.crmipd.inter.exception.SetFieldException;
import com.ralreno.crmipd.inter.util.ConfigUtil;
import com.ralreno.crmipd.inter.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/*
 * 通过socket向commagent注册，接收并处理报文
 */

public class CommServer_v14 {

    private Socket     socket;               //建立的socket
    private InputStream    inputStream;          //输入流
    /**
     * Static so that processor threads can write replies on whichever connection is current when
     * they send.
     */
    protected static OutputStream outputStream;  //输出流
    private Configuration  config;
    public 		String  addressA;
    private 	String  addressB;
    public 		int     portA;
    private 	int     portB;
    private 	String  appid;
    /**
     * Held in milliseconds; the config value is in seconds and is multiplied by 1000.
     */
    private 	int     handshakeInterval;
    private 	int     corePoolSize;
    /**
     * Shared by every Handshake instance, so the cap of maxErrSize messages applies across
     * reconnects.
     */
    private  	List    errorMsg = new ArrayList();                //错误信息list
    private 	int     maxErrSize = 50;
    private static byte[] handshakePkg;

	/*
	 * 初始化接收者
	 */
    public CommServer_v14(){
    	init();
    }
    public synchronized void init(){

		try {
			Log.info("begin init message reveiver");
			// A missing or non-numeric value fails here and ends in System.exit through the catch
			// below.
			corePoolSize = Integer.parseInt(ConfigUtil.getConfig("corePoolSize").trim());
			handshakeInterval = Integer.parseInt(ConfigUtil.getConfig("handshakeInterval").trim())*1000;
			config = ProcessorFactory.getProcessorInstance().getConfig();
			System.out.println(config.getClass());
			String addressStr = config.getAddressStr();
			String portStr = config.getPortStr();
			// Example: "hostA|hostB" with "7001|7002" gives A = hostA:7001 and B = hostB:7002.
			// Without a "|" the substring call throws and init exits.
			int position = addressStr.indexOf("|");
			addressA = addressStr.substring(0, position);
			addressB = addressStr.substring(position+1);
			position = portStr.indexOf("|");
			portA = Integer.parseInt(portStr.substring(0, position));
			portB = Integer.parseInt(portStr.substring(position+1));
		
			appid = config.getAppid();
			
			//赋值handshakePkg 用于发送心跳包
			String msg = "`DC`01100000000000000000000000000000000000000000000000000000000000              ";
			CommagentMessage message = new CommagentMessage(msg);
			try {
				message.setAppid(appid);
			} catch (SetFieldException e) {
				throw e;
			}
			handshakePkg = message.getAsByteArray();
			// Must follow the handshakePkg assignment, because registration starts a Handshake
			// thread that writes it.
			serverRegeister(addressA, portA, appid, corePoolSize);
		} catch (Exception e) {
			Log.error(e);
			System.exit(-1);
		}

		Log.info("end init message reveiver");
    }
    
    /*
     * 接收数据进行处理
     */
    public void start(){

		Log.info("start message receiver");
		// Never returns; every failure either switches to B or exits.
		while (true) {
			try {
				Object[] packageInfo = readMessageAsByteArray();
				// Each request gets a fresh thread; corePoolSize is only reported to the commagent
				// in the registration body.
				new CommServerProcessor_v14(packageInfo).start();
			} catch (Exception e) {
				// Any read failure leads to a switch, including an EOFException when the peer
				// closes the connection.
				Log.error(e);
				// 切换server注册commagent
				try {
					Log.info("switch commagent to [".concat(addressB).concat("/")+portB+"]");
					switchCommagent();
				} catch (UnknownHostException e1) {
					Log.info("switch commagent failure!");
					Log.error(e1);
					System.exit(-1);
				} catch (IOException e1) {
					Log.info("switch commagent failure!");
					Log.error(e1);
					System.exit(-1);
				}
			}//end try
        }//end while
    }
    ///////////////////////////////////////////////////////////////////

	
    /**
     * 切换commagent服务，即按照commagent B注册
     * @throws UnknownHostException
     * @throws IOException
     */
    public synchronized void switchCommagent() throws UnknownHostException,IOException{
    	// Closes the current streams and socket before serverRegeister replaces the fields. Every
    	// switch targets B, so later failures reconnect to B again.
    	destory();
    	serverRegeister(addressB, portB, appid, corePoolSize);
    }
    
    /**
     * 向commagent注册
     * @param ip	commagent ip
     * @param port	commagent port
     * @param appid	subscriber_id
     * @param servicecount 服务并发量
     * @throws UnknownHostException
     * @throws IOException
     */
    public void serverRegeister(String ip,int port,String appid,int servicecount) throws UnknownHostException,IOException{
    	CommagentMessage registerPackage = new CommagentMessage();
    	// The result is discarded; this only throws for a non-numeric appid before any socket is
    	// opened.
    	Integer.parseInt(appid);
    	socket = new Socket(ip, port);
    	inputStream = socket.getInputStream();//接收服务端消息的通道
    	// Reassigning the static stream redirects every later processor write to the new
    	// connection.
    	outputStream = socket.getOutputStream();
    	
    	try {
			registerPackage.init((byte) '0');
			registerPackage.setMsgflag(CommagentConfig.MSGFLAG);
			registerPackage.setVersion(CommagentConfig.VER01);
			registerPackage.setFinished(CommagentConfig.ISTRUE);
			registerPackage.setMsgtype(CommagentConfig.SRVREGISTER);
			registerPackage.setAppid(appid);
			// The body carries the service count padded to four digits.
			registerPackage.setMsgbody(serviceCount(servicecount));
			
			outputStream.write(registerPackage.getAsByteArray());//发送注册包
			outputStream.flush();
			
			//接收注册之后返回的第一个数据包
			readAPackage();
			
			//启动心跳线程，业务和心跳并发执行
			Thread receiver = new Thread(new Handshake());		
			// The heartbeat starts only after the first non-heartbeat packet after registration
			// has been read and dropped.
			receiver.start();
		} catch (Exception e) {
			Log.error(e);
			// Wrapping as IOException makes a failed switch in start exit the process.
			throw new IOException(e);
		}
    }
    
    /**
     * 接收数据
     * @return
     * @throws Exception
     */
    private CommagentMessage readAPackage() throws Exception{
    	try {
    		CommagentMessage message = null;
    		//跳过心跳应答包，直到读到有效报文
    		do{
    			message = readerOnePkg();
    		}while(message == null);    		
			return message;
		} catch (Exception e) {
			Log.error(e);
			throw e;
		}
    }
    
    /**
     * 读取一个报文（报文头和消息体），心跳应答报文（000009）返回null
     * @return
     * @throws Exception
     */
    public  CommagentMessage  readerOnePkg() throws Exception{
    	    byte[] temp;
			int    ret = 0;
		
        	CommagentMessage message = null;
	    	try{     
	        	//从inputStream得到报文头
	        	temp = reader(inputStream, CommagentConfig.HEADLEN);
	        	if(temp != null){
	        		message = new CommagentMessage(temp);	
		        	//累计头部长度
					ret = ret + 	temp.length;
					//得到消息体长度
					int msgbodylen = message.getMsglength();
					// Rejects out-of-range lengths before reader allocates a buffer of that size.
					if(msgbodylen < 0 || msgbodylen > CommagentConfig.MAXDLEN){
						throw new IOException("invalid message body length: " + msgbodylen);
					}
					if(msgbodylen != 0){
						//读取消息体
			    		temp = reader(inputStream, msgbodylen);
			    		if(temp != null) {
			    			message.setMsgbody(temp);
			    			ret = ret +temp.length;
			    		}	    		
					}	        		
	        	}		
	        }catch(Exception e){
	            throw e;
	        }
	    	 
	        // Heartbeat replies are recognised only by the trimmed codetime field.
	        if("000009".equals(message.getCodetime().trim())){
	        	return null;
	        }
	        
    	return message;
    }
    
    /**
     * Example: 8 becomes "0008" and 64 becomes "0064"; values of 1000 or more are not padded.
     */
    private static String serviceCount(int serviceCount){
    	if(serviceCount < 10)
    		return "000"+serviceCount;
    	else if(serviceCount < 100)
    		return "00"+serviceCount;
    	else if(serviceCount < 1000)
    		return "0"+serviceCount;
    	return ""+serviceCount;
    }
   

    //通用读取方法
    private byte[] reader(InputStream inputStream, int readLen) throws IOException    
    {
    	byte[] temp = new byte[readLen];
    	byte[] result = new byte[readLen];
        int rcv = 0;
        try {
			while (rcv < readLen) {
			    // A read may return fewer bytes than asked for. With readLen 10, a read of 6 bytes
			    // is followed by reads of at most 4 until all 10 have arrived.
			    int ret = inputStream.read(temp, 0, readLen - rcv);
			    // End of stream before readLen bytes arrive becomes an EOFException, which start
			    // treats as a reason to switch.
			    if (ret < 0) {
			    	throw new EOFException();
			    }
			    System.arraycopy(temp, 0, result, rcv, ret);
			    rcv += ret;
			}
		} catch (IOException e) {
			throw e;
		}
		return result;
    }

    //读取一个完整报文，多包报文合并消息体
    public Object[]  readMessageAsByteArray() throws Exception {
    	Object[] packageInfo = new Object[2];
        //1.从InputStream中接收
        CommagentMessage firstPackage = readAPackage();
        //第一次接收到的响应报文，判断dlen长度
        if(firstPackage !=null) {
        	int ret = firstPackage.getMsglength() + CommagentConfig.HEADLEN;
            if(ret >= 0) {
            	// A packet marked finished is a complete request on its own.
            	if(firstPackage.getFinished() == CommagentConfig.ISTRUE){
            		packageInfo[0] = firstPackage.getMsgbodyAsByteArray();
            		packageInfo[1] = firstPackage.getHeader();
                	return packageInfo;
            	}
            	else{
            		// Example: packets of 100, 100 and 30 bytes grow the result from 100 to 200 to
            		// 230 bytes, and the merge stops at the packet marked finished.
            		byte[] result = new byte[firstPackage.getMsglength()];
            		System.arraycopy(firstPackage.getMsgbodyAsByteArray(), 0, result, 0, firstPackage.getMsglength());

	        		CommagentMessage nextPackage = null ;
	        		for ( ;;){
	        			nextPackage = readAPackage();
	        			if(nextPackage != null){
	        				ret = nextPackage.getMsglength() + CommagentConfig.HEADLEN;
	                    	if(ret >= 0){
	        					int index = result.length;
	        					int readLen = nextPackage.getMsglength();
	           	   			    byte[] temp = new byte[index+readLen];
	            				System.arraycopy(result, 0, temp, 0 , index);
	            				System.arraycopy(nextPackage.getMsgbodyAsByteArray(), 0, temp, index , nextPackage.getMsglength());
	            				result = temp;//合并到temp中
	                        	if(nextPackage.getFinished() != CommagentConfig.ISTRUE){
	                        		continue;
	                        	}
	        				}//ret>=0
	                    	packageInfo[0] = result;
	                    	// The header of the last packet is returned, so the reply reuses that
	                    	// packet's header fields.
	                    	packageInfo[1] = nextPackage.getHeader();
	                    	return packageInfo;
	        			}//nextPackage != null
	        		}//for..ongoing
            	}//message.getFinished() 
        	}//ret>=0
        }//message!=null
        
        return packageInfo;
    }


	/**
	 * 套接字资源释放
	 */
	public void destory() {
		//1:关闭输入流
		if (inputStream != null) {
			// Each close is caught on its own so that one failure does not skip the rest.
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	public class Handshake implements Runnable {
		/**
		 * Captures the stream that is current at creation. After a switch, this thread's next
		 * write fails on the closed stream and the thread ends.
		 */
		private OutputStream outputStream = CommServer_v14.outputStream;
		public Handshake() {
		}
		
		public void run() {
			Log.debug("启动心跳线程");
			try{
				// The first heartbeat goes out one interval after registration.
				Thread.sleep(handshakeInterval);
				for (;;){
					synchronized(outputStream){
						outputStream.write(handshakePkg);
						outputStream.flush();
					}
					Thread.sleep(handshakeInterval);
				}//for
			}catch(Exception e) {
				// Any exception ends the heartbeat loop. Its message is logged only if it has not
				// been seen before and fewer than maxErrSize messages have been recorded.
				String errMsg = e.getMessage();
				
				//限制错误信息的个数
				if(errorMsg.size() < maxErrSize) {
					if(!errorMsg.contains(errMsg)) {
						Log.error(e,"Handshake 线程异常");
						errorMsg.add(errMsg);
					}
				}
			}	
		}//方法结束
		
	}//心跳线程类结束


	
	/**
	 * The constructor connects and registers; start then blocks reading requests for the life of
	 * the process.
	 */
	public static void main(String[] args)
	{
		CommServer_v14 receiver = new CommServer_v14();
		receiver.start();
	}
}
