/*
 * Connects to a message bus, registers as a service, and reads requests in a loop, passing each to
 * a MessageProcessor. init reads the settings, builds the heartbeat package and registers on the
 * primary address. start then reads complete messages forever and runs them on a thread pool in
 * concurrent mode or inline in serial mode. A failure closes the connection and registers again on
 * the backup address. The static output stream is shared with MessageProcessor and the heartbeat
 * threads, and each of them locks it for every write.
 */
package com.ralreno.crmipd.inter.commagent.concurrent;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentMessage;
import com.ralreno.crmipd.inter.exception.SetFieldException;
import com.ralreno.crmipd.inter.util.ConfigUtil;
import com.ralreno.crmipd.inter.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 并发模式：线程池处理交易，按核心线程数注册
 * 串行模式：逐条处理交易，注册数为1
 *
 */
public class MessageReceiver {

    private Socket socket;
    private InputStream inputStream;
    /**
     * Static so that MessageProcessor and Handshake can write replies and heartbeats to whichever
     * connection is current.
     */
    protected static OutputStream outputStream;
    private ThreadPoolExecutor processorPool;
	private Configuration config;

	public String addressA;
	private String addressB;
	public int portA;
	private int portB;
	private String appid;
	private int corePoolSize;
	private int maximumPoolSize;
	private long keepAliveTime;
	private int BlockingQueueSize;
	private int timeout;
	private int handshakeInterval;

	/**
	 * Error texts already logged by heartbeat threads, shared by all of them so that each distinct
	 * text is logged once, up to maxErrSize entries.
	 */
	private List errorMsg = new ArrayList();
	private int maxErrSize = 50;

	private boolean supportConcurrent;

    //心跳包
    private static byte[] handshakePkg;

    public MessageReceiver(){
        init();
    }

    @SuppressWarnings("unchecked")
	public synchronized void init(){

        CommagentMessage message;
    		try {
                Log.info("服务初始化开始");
            	// The SupportConcurrent system property wins when non-blank; otherwise the config
            	// value decides.
            	String SupportConcurrentStr = System.getProperty("SupportConcurrent");
            	if(SupportConcurrentStr != null && !"".equals(SupportConcurrentStr.trim()) )
            		supportConcurrent = Boolean.parseBoolean(SupportConcurrentStr.trim());
            	else
            		supportConcurrent = Boolean.parseBoolean(ConfigUtil.getConfig("SupportConcurrent").trim());
            	// 读取系统配置
            	if(supportConcurrent == true){
	            	Log.info("启用并发模式");
	        		corePoolSize =  Integer.parseInt(ConfigUtil.getConfig("corePoolSize").trim());
	        		maximumPoolSize = Integer.parseInt(ConfigUtil.getConfig("maximumPoolSize").trim());
	        		keepAliveTime =  Long.parseLong(ConfigUtil.getConfig("keepAliveTime").trim());
	        		BlockingQueueSize =  Integer.parseInt(ConfigUtil.getConfig("BlockingQueueSize").trim());
	                // With CallerRunsPolicy, once all maximumPoolSize threads are busy and the
	                // queue is full, the reading thread runs the request itself and stops reading
	                // until that request is done.
	                processorPool = new ThreadPoolExecutor(
	                		corePoolSize, maximumPoolSize, keepAliveTime,
	                		TimeUnit.SECONDS, new ArrayBlockingQueue(BlockingQueueSize),
	                		new ThreadPoolExecutor.CallerRunsPolicy()
	                );
            	}else{
                    Log.info("启用串行模式");
            	}
        		timeout =  Integer.parseInt(ConfigUtil.getConfig("timeout").trim());
        		// Configured in seconds and stored in milliseconds for Thread.sleep, so 30 becomes
        		// 30000.
        		handshakeInterval =  Integer.parseInt(ConfigUtil.getConfig("handshakeInterval").trim()) * 1000;

        		//获取配置文件
        		config = ProcessorFactory.getProcessorInstance().getConfig();
     	        String addressStr = config.getAddressStr();
    	        String portStr = config.getPortStr();

    	        // Both settings take the form primary|backup, split at the first "|": a port
    	        // string of "7001|7002" gives portA 7001 and portB 7002. A value with no "|" makes
    	        // substring throw, which ends the process through the catch below.
    	        int position = addressStr.indexOf("|");
	        	addressA = addressStr.substring(0,position);
	        	addressB = addressStr.substring(position+1);

	        	position = portStr.indexOf("|");
	        	portA = Integer.parseInt(portStr.substring(0,position));
	        	portB = Integer.parseInt(portStr.substring(position+1));

            	appid = config.getAppid();


        		//心跳包
        		String msg = "`DC`01100000000000000000000000000000000000000000000000000000000000              ";
        		message = new CommagentMessage(msg);
        		try {
    				message.setAppid(appid);
    			} catch (SetFieldException e) {
    	            Log.error(e);
    			}
                handshakePkg =message.getAsByteArray();

            	// The number registered is how many requests the bus may hand over at once:
            	// corePoolSize in concurrent mode, 1 in serial mode.
            	if(supportConcurrent == true){
                    Log.info("服务端注册["+corePoolSize+"]");
                    serverRegeister(addressA,portA, appid, corePoolSize);
            	}else{
                    Log.info("服务端注册[1]");
                    serverRegeister(addressA,portA, appid, 1);
            	}
    		} catch (Exception e) {
                Log.error(e);
    			// Any setup or registration failure ends the process with status -1.
    			System.exit(-1);
    		}
            Log.info("服务初始化完成");
    }

    public void start(){
        Log.info("启动服务");
        // Each pass reads one full, possibly multi-package, message. Any exception, including end
        // of stream, triggers a switch to the backup bus, and the process exits if that switch
        // fails.
        while(true){
        		try{
        			Object[] packageInfo=readMessageAsByteArray();
	                if(supportConcurrent == true){
	                	processorPool.execute(new MessageProcessor(packageInfo));
	                }else{
	                	(new MessageProcessor(packageInfo)).run();
	                }
        		}catch(Exception e){
        			Log.error(e);
		        	try {
						Log.info("switch commagent to ["+addressB+"/" + portB + "]");
						switchCommagent();
					} catch (Exception e1) {
		        		Log.info("switch commagent failure!");
						Log.error(e1);
						System.exit(-1);
					}
        		}
        }
    }

    // 切换到备用总线并重新注册
    public synchronized void switchCommagent() throws Exception{
    	// Closes the current connection first; each switch targets the backup address.
    	destory();
    	if(supportConcurrent == true){
        	Log.info("切换总线["+corePoolSize+"]"+addressB+"/" + portB + "]");
            serverRegeister(addressB,portB, appid, corePoolSize);
    	}else{
        	Log.info("切换总线[1]"+addressB+"/" + portB + "]");
            serverRegeister(addressB,portB, appid, 1);
    	}
    }

    // 服务端注册
    public void serverRegeister(String ip,int port, String appid,int servicecount) throws Exception {

        // Opens the connection and sends a registration package whose body is the four-digit
        // service count. It waits for the first reply that is not skipped, then starts a heartbeat
        // thread bound to this new stream. Each call starts one more heartbeat thread.
        CommagentMessage registerPackage = new CommagentMessage();

        socket = new Socket(ip,port);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        try{
        	registerPackage.init((byte) '0');
            registerPackage.setMsgflag(CommagentConfig.MSGFLAG);
            registerPackage.setVersion(CommagentConfig.VER01);
            registerPackage.setFinished(CommagentConfig.ISTRUE);
            registerPackage.setMsgtype(CommagentConfig.SRVREGISTER);
            registerPackage.setAppid(appid);
        	registerPackage.setMsgbody(serviceCount(servicecount));

        	outputStream.write(registerPackage.getAsByteArray());

        	//读服务端注册返回包
			readAPackage();

			new Thread(new Handshake()).start();
        }catch(Exception e){
        	Log.error(e);
        	throw e;
        }
    }

    /**
     * readerOnePkg returns null only for skipped packages, so this loops until it gets a real one
     * and never returns null.
     */
    private CommagentMessage readAPackage() throws Exception{

    	CommagentMessage message = null;
    	try {
    		do {
        		message = readerOnePkg();
    		}
    		while(message == null);
    	}catch(Exception e) {
    		Log.error(e);
    		throw e;
    	}

		return message;
    }
    /**
     * Reads a fixed HEADLEN header, takes the body length from it and reads exactly that many body
     * bytes. A length below 0 or above MAXDLEN raises an IOException, which start answers with a
     * bus switch. A package whose code field trims to "000009" yields null so that the caller
     * skips it.
     */
    private CommagentMessage readerOnePkg() throws Exception {
    	int ret = 0;
		byte[] temp;
    	CommagentMessage message = null;

		try {
			temp = reader(inputStream, CommagentConfig.HEADLEN);
	    	if (temp != null) {
	    		message = new CommagentMessage(temp);
	    		ret += temp.length;
	    		int msgbodylen = message.getMsglength();
	    		if (msgbodylen < 0 || msgbodylen > CommagentConfig.MAXDLEN) {
	    			throw new IOException("invalid message body length: " + msgbodylen);
	    		}
	    		if (msgbodylen != 0) {
	    			temp = reader(inputStream,msgbodylen);
	    			if (temp != null) {
	    				message.setMsgbody(temp);
	    				ret += temp.length;
	    			}
	    		}
	    	}
		} catch (Exception e) {
			throw e;
		}
    	if("000009".equals(message.getCodetime().trim()))
    		return null;

    	return message;
    }

 

    // 心跳
    public class Handshake implements Runnable{
        /**
         * Captures the stream current at construction. When the connection is switched this thread
         * keeps the closed stream, its next write throws, and it ends.
         */
        private OutputStream outputStream = MessageReceiver.outputStream;
        @Override
        public void run() {
        	Log.debug("启动心跳线程");
			try {
				// Waits one interval before the first heartbeat, then writes and flushes one
				// heartbeat per interval under the stream lock.
				Thread.sleep(handshakeInterval);
				while(true){
                	synchronized (outputStream) {
                	    System.out.println("发送心跳包 ... ... ... ... ");
						outputStream.write(handshakePkg);
						outputStream.flush();
					}
					Thread.sleep(handshakeInterval);
				}
			} catch (Exception e) {
				String errMsg = e.getMessage();
				// Any exception ends the thread. It is logged only if its text is new and fewer
				// than maxErrSize texts are already stored.
				if((errorMsg.size() >= maxErrSize)|| errorMsg.contains(errMsg))
					return;
				Log.error(e,"Handshake 线程异常");
				errorMsg.add(errMsg);
			}
        }
    }

    // 服务数补零为四位
    private static String serviceCount(int serviceCount){
    	// Pads to four digits: 5 becomes "0005", 42 becomes "0042" and 1234 stays "1234". Counts
    	// of 10000 or more come out longer than four digits.
    	if (serviceCount < 10)
    		return "000" + serviceCount;
    	else if (serviceCount < 100)
    		return "00" + serviceCount;
    	else if (serviceCount < 1000)
    		return "0" + serviceCount;

		return "" + serviceCount;
	}

    /**
     * Blocks until exactly readLen bytes are read, collecting partial reads into result. An end of
     * stream before that raises EOFException, and a readLen of 0 returns an empty array at once.
     */
    private byte[] reader(InputStream inputStream,int readLen) throws IOException {
		byte[] temp = new byte[readLen];
		byte[] result = new byte[readLen];
		int rcv = 0;

		try {
			synchronized(inputStream) {
				while (rcv < readLen) {
					int ret = inputStream.read(temp, 0, readLen - rcv);

					if (ret < 0)
						throw new EOFException("end of stream after " + rcv + " of " + readLen + " bytes");
					System.arraycopy(temp, 0, result, rcv, ret);
					rcv += ret;
				}
			}
		}catch (IOException e) {
			throw e;
		}

		return result;
	}

    /**
     * Returns {body bytes, header}. A message with several packages is joined until one arrives
     * flagged finished: bodies of 100, 100 and 30 bytes give a 230-byte result. The header
     * returned is the one from the last package.
     */
    public Object[] readMessageAsByteArray() throws Exception
	{
    	Object[] packageInfo = new Object[2];
		CommagentMessage firstPackage = readAPackage();
		if(firstPackage != null) {
			int ret = firstPackage.getMsglength() + CommagentConfig.HEADLEN;
			if (ret >= 0) {
				if (firstPackage.getFinished() == CommagentConfig.ISTRUE) {
					packageInfo[0] = firstPackage.getMsgbodyAsByteArray();
					packageInfo[1] = firstPackage.getHeader();
					return packageInfo;
				}
				byte[] result = new byte[firstPackage.getMsglength()];
				System.arraycopy(firstPackage.getMsgbodyAsByteArray(), 0, result, 0, firstPackage.getMsglength());

	            CommagentMessage nextPackage = null;
				while(true) {
					nextPackage = readAPackage();
					if(nextPackage != null){
						ret = nextPackage.getMsglength() + CommagentConfig.HEADLEN;
						if (ret >= 0) {
							int index = result.length;
							int readLen = nextPackage.getMsglength();
							byte[] temp = new byte[index + readLen];
							System.arraycopy(result, 0, temp, 0, index);
							System.arraycopy(nextPackage.getMsgbodyAsByteArray(), 0, temp, index, nextPackage.getMsglength());
							result = temp;
							if (nextPackage.getFinished() != CommagentConfig.ISTRUE) {
								continue;
							}
						}
						break;
					}
				}
				packageInfo[0] = result;
				packageInfo[1] = nextPackage.getHeader();
				return packageInfo;
			}
			return packageInfo;
		}
		return packageInfo;
	}


	/**
	 * Each close is tried on its own and failures are only logged, so one failing close does not
	 * stop the others.
	 */
	public void destory()
	{
		if (this.inputStream != null)
		{
			try
			{
				this.inputStream.close();
			}
			catch (IOException e)
			{
		        Log.error(e);
			}
		}

		if (this.outputStream != null)
		{
			try
			{
				this.outputStream.close();
			}
			catch (IOException e)
			{
		        Log.error(e);
			}
		}

		if (this.socket != null)
		{
			try
			{
				this.socket.close();
			}
			catch (IOException e)
			{
		        Log.error(e);
			}
		}
	}

    /**
     * Runs setup and registration, then blocks in the read loop for the life of the process.
     */
    public static void main(String[] args){
    	MessageReceiver receiver = new MessageReceiver();
        receiver.start();
    }
}
