/*
 * Runs the service side of a link to a commagent bus. It registers over a socket with a primary
 * address, then loops reading framed packages, joins multi-package messages and hands each one to
 * a thread pool as a CommServerProcessor. The socket's output stream is held in a static field, so
 * processors writing replies and the Handshake thread share one stream and lock on it; Handshake
 * sends a fixed heartbeat package at a set interval. A read failure closes the socket and
 * registers again with the backup address. Construction runs init, which must finish before start;
 * a failed init exits the process.
 */
package com.ralreno.crmipd.inter.commagent.srv;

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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommServer {
	/**
	 * the receiver accept the message from comagent per party.
	 * read the message from the socket and pass the message value
	 * to processor to process
	 **/

	private Socket socket;
	private InputStream inputStream;
	/**
	 * Static so that CommServerProcessor and Handshake write replies and heartbeats on the same
	 * stream; serverRegeister replaces it on each new connection.
	 */
	protected static OutputStream outputStream;

	// defines the thread pool for the message processing
	private ThreadPoolExecutor processorPool;

	private Configuration config;
	//主用地址
	public String addressA;
	//备用地址
	private String addressB;
	//主用端口
	public int portA;
	//备用端口
	private int portB;
	private String appid;

	/**
	 * Milliseconds: init multiplies the configured seconds by 1000, so 30 becomes 30000.
	 */
	private int handshakeInterval;
	// these parameters define the thread pool
	private int corePoolSize;
	private int maximumPoolSize;
	private long keepAliveTime;
	private int BlockingQueueSize;
	private int timeout;

	//记录心跳线程的异常信息
	private List errorMsg=new ArrayList();
	/**
	 * Caps how many distinct Handshake error messages are kept and logged.
	 */
	private int maxErrSize=50;
	
	/**
	 * Serialized once in init and resent unchanged by each Handshake thread.
	 */
	private static byte[] handshakePkg;

	public CommServer() {
		init();
	}

	public synchronized void init() {

		try {
			Log.info("begin init message reveiver");
			//用ConfigUtil.getConfig函数从配置文件中读取各种参数
			corePoolSize = Integer.parseInt(ConfigUtil.getConfig(
					"corePoolSize").trim());
			maximumPoolSize = Integer.parseInt(ConfigUtil.getConfig(
					"maximumPoolSize").trim());
			keepAliveTime = Long.parseLong(ConfigUtil
					.getConfig("keepAliveTime").trim());
			BlockingQueueSize = Integer.parseInt(ConfigUtil.getConfig(
					"BlockingQueueSize").trim());

			timeout = Integer.parseInt(ConfigUtil.getConfig("timeout").trim());
			handshakeInterval = Integer.parseInt(
					ConfigUtil.getConfig("handshakeInterval").trim()) * 1000;
//通过参数处理器工厂获取Configuration类的config对象			
			config = (ProcessorFactory.getProcessorInstance()).getConfig();
			String addressStr = config.getAddressStr();
			String portStr = config.getPortStr();
			// Address and port strings hold primary and backup values split at the first '|', e.g.
			// "hostA|hostB" gives addressA hostA and addressB hostB; without a '|' indexOf returns
			// -1, substring throws, and the catch below exits.
			int position = addressStr.indexOf("|");
			this.addressA = addressStr.substring(0, position);
			this.addressB = addressStr.substring(position + 1);
			position = portStr.indexOf("|");
			this.portA = Integer.parseInt(portStr.substring(0, position));
			this.portB = Integer.parseInt(portStr.substring(position + 1));
			appid = config.getAppid();

			//用根据commagentMessage的报文格式组装摇手包的报文
			String msg="`DC`01100000000000000000000000000000000000000000000000000000000000              ";
			// The heartbeat package is built from a fixed template with only the appid filled in.
			CommagentMessage message = new CommagentMessage(msg);
			try {
				message.setAppid(appid);
			} catch (SetFieldException e) {
				throw e;
			}
			//用getAsByteArray方法获取摇手包的字节码
			handshakePkg = message.getAsByteArray();
			
			//创建处理报文的线程池
			processorPool = new ThreadPoolExecutor(
					corePoolSize,
					maximumPoolSize,
					keepAliveTime,
					TimeUnit.SECONDS,
					new ArrayBlockingQueue(BlockingQueueSize),
					new ThreadPoolExecutor.CallerRunsPolicy());
			// corePoolSize doubles as the service count sent in registration. The pool above uses
			// CallerRunsPolicy, so when its queue is full a message is processed on the reading
			// thread, which pauses reading until that message is done.
			serverRegeister(this.addressA, this.portA, this.appid,
					this.corePoolSize);

		} catch (Exception e) {
			Log.error(e);
			// Any failure in configuration, parsing or registration ends the process, so init only
			// returns once registration has succeeded.
			System.exit(-1);
		}

		Log.info("end init message reveiver");
	}

	/**
	 * read message from the socket
	 */
	
	public void start() {
		Log.info("start message receiver");
		 while(true){
			 try {
				 // Blocks until a complete message, possibly spread over several packages, has
				 // been read; the pool runs CommServerProcessor as a plain Runnable.
				 Object[] packageInfo=readMessageAsByteArray();
				 processorPool.execute(new CommServerProcessor(packageInfo));
				} catch (Exception e) {
					Log.error(e);
					try {
						Log.info("switch commagent to ["+this.addressB+"/"+this.portB+"]");
						// Every read failure reconnects to addressB/portB, including failures
						// after an earlier switch; if that connection also fails the process
						// exits.
						this.switchCommagent();
					} catch (UnknownHostException e1) {
						Log.info("switch commagent failure!");
						Log.error(e1);
						System.exit(-1);
					} catch (IOException e2) {
						Log.info("switch commagent failure!");
						Log.error(e2);
						System.exit(-1);
					}
				}
			}
	}

	

	public synchronized void switchCommagent() throws UnknownHostException,
			IOException {
		// Closing the old socket first makes the old Handshake thread's next write fail, which
		// ends that thread; registration then starts a new one on the new stream.
		destory();
		serverRegeister(this.addressB, this.portB, this.appid,
				this.corePoolSize);
	}

	public void serverRegeister(String ip, int port, String appid,
			int servicecount) throws UnknownHostException, IOException {
		
		CommagentMessage registerPackage = new CommagentMessage();
		
		// appid必须是数字
		Integer.parseInt(appid);
		// The parseInt above only checks that appid is numeric, throwing NumberFormatException
		// before any socket is opened.
		this.socket = new Socket(ip, port);
		this.inputStream = socket.getInputStream();
		this.outputStream = socket.getOutputStream();

		try {
			//组装服务注册包的报文
			registerPackage.init((byte) '0');
			registerPackage.setMsgflag(CommagentConfig.MSGFLAG);//内部标志
			registerPackage.setVersion(CommagentConfig.VER01);//版本01
			registerPackage.setFinished(CommagentConfig.ISTRUE);//结束标识
			registerPackage.setMsgtype(CommagentConfig.SRVREGISTER);
			registerPackage.setAppid(appid);//服务编码
			registerPackage.setMsgbody(CommServer.serviceCount(servicecount));//服务数量->报文体
			outputStream.write(registerPackage.getAsByteArray());//序列化
			outputStream.flush();//输出
			readAPackage();//读取应答包,具体见下
			new Thread(new Handshake()).start();//启动心跳线程
		} catch (Exception e) {
			// Any failure after the socket opens, including the reply read, is wrapped in
			// IOException so that both start's switch handling and init's exit path catch it.
			Log.error(e);
			throw new IOException(e);
		}
		
	}

	private CommagentMessage readAPackage() throws Exception {
		try {
			CommagentMessage message=null;
			// Packages whose code time is 000009 come back as null from readerOnePkg and are
			// skipped, so this returns the first other package or throws.
			do{//如果返回值为空，继续读
				message=readerOnePkg();
			}while(message==null);
			return message;
		} catch(Exception e){
			Log.error(e);
			throw e;
		}
	}

	public CommagentMessage readerOnePkg() throws Exception {
		int ret = 0;
		//实例化CommagentMessage
		CommagentMessage message = null;

		try {
			//读取HEADLEN个字节的报文头
			byte[] temp = reader(inputStream, CommagentConfig.HEADLEN);
			if (temp != null) {
				//读取头
				message = new CommagentMessage(temp);
				ret +=temp.length;
				//获取报文体长度
				int msgbodylen=message.getMsglength();
				// Lengths below 0 or above MAXDLEN are rejected before any buffer is allocated for
				// the body.
				if(msgbodylen<0||msgbodylen>CommagentConfig.MAXDLEN){
					throw new IOException("invalid message body length: "+msgbodylen);
				}
				// A zero length skips both the body read and setMsgbody.
				if(msgbodylen!=0){
					//读取报文体
					temp = reader(inputStream,msgbodylen);
					if(temp!=null){
						message.setMsgbody(temp);
						ret +=temp.length;
					}
				}
			}

		} catch (Exception e) {
			throw e;
		}
		//如果返回报文的时间等于000009返回空
		if("000009".equals(message.getCodetime().trim())){
			return null;
		}else{
			return message;
		}

	}

	private static String serviceCount(int serviceCount) {
		// Zero-pads to four digits: 7 gives "0007", 42 gives "0042", 350 gives "0350"; 1000 and
		// above are used as is.
		if(serviceCount<10){
			return "000"+serviceCount;
		}else if(serviceCount<100){
			return "00"+serviceCount;
		}else if(serviceCount<1000){
			return "0"+serviceCount;
		}else{
			return serviceCount+"";
		}
	}
	
	/**
	 * 以指定字节长度从输入流中读取
	 * @param inputStream	:输入流
	 * @param readLen		:指定字节长度
	 * @return				:返回读取到的字节数据,
	 * @throws IOException	:读取输入流失败
	 */
	private byte[] reader(InputStream inputStream, int readLen)
			throws IOException {
		byte[] temp = new byte[readLen];
		byte[] result = new byte[readLen];
		int rcv = 0;

		try {
			// Loops because read may return fewer bytes than asked; each chunk lands at the start
			// of temp and is copied into result at offset rcv. With readLen 0 the loop never runs
			// and an empty array is returned. A negative read means the stream ended mid-package.
			while (rcv < readLen) {
				int ret = inputStream.read(temp, 0, readLen - rcv);
				if (ret < 0) {
					throw new EOFException("end of stream after " + rcv + " of " + readLen + " bytes");
				}
				System.arraycopy(temp, 0, result, rcv, ret);
				rcv += ret;
			}
		} catch (IOException e) {
			throw e;
		}

		return result;
	}
	/**
	 * read a message from inputstream
	 * when readAPackage,the message was in byte format
	 * we get the package header using CommagentConfig.HEADLEN
	 * and the message body
	 */

	public Object[] readMessageAsByteArray() throws Exception {
		// Slot 0 receives the whole message body, slot 1 the header object that
		// CommServerProcessor casts to CommagentMessage.
		Object[] packageInfo = new Object[2];

		CommagentMessage firstPackage = readAPackage();
		if (firstPackage != null) {
			int ret = firstPackage.getMsglength() + CommagentConfig.HEADLEN;
			if (ret >= 0) {
				// 一整包结束
				if (firstPackage.getFinished() == CommagentConfig.ISTRUE) {
					packageInfo[0] = firstPackage.getMsgbodyAsByteArray();
					packageInfo[1] = firstPackage.getHeader();
					return packageInfo;
				} else {
					// 要读取多个包
					byte[] result = new byte[firstPackage.getMsglength()];
					System.arraycopy(firstPackage.getMsgbodyAsByteArray(), 0,
							result, 0, firstPackage.getMsglength());
					CommagentMessage nextPackage = null;
					while (true) {
						nextPackage = readAPackage();
						if (nextPackage != null) {
							
							ret = nextPackage.getMsglength()
									+ CommagentConfig.HEADLEN;
							
							if (ret >= 0) {
								int index = result.length;
								int readLen = nextPackage.getMsglength();
								// Each append allocates a new array of the combined length and
								// copies both parts into it.
								byte[] temp = new byte[index + readLen];
								System.arraycopy(result, 0, temp, 0, index);
								System.arraycopy(nextPackage
										.getMsgbodyAsByteArray(), 0, temp,
										index, nextPackage.getMsglength());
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
			}

		}
		return packageInfo;

	}

	
	public void destory() {
		// Each resource is closed on its own, so a failure closing one still lets the others be
		// closed.
		if(inputStream!=null){
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(outputStream!=null){
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(socket!=null){
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	

	public class Handshake implements Runnable{
		/**
		 * Captures the stream current at construction, so after a reconnect this thread keeps
		 * writing to the old, closed stream until that write fails.
		 */
		private OutputStream outputStream = CommServer.outputStream;
		public void run() {
			Log.debug("启动心跳线程");
			try {
				
				Thread.sleep(CommServer.this.handshakeInterval);
				while (true) {
					
					// Locks the same object that CommServerProcessor locks while both refer to the
					// same stream, so a heartbeat is never written in the middle of a reply
					// package.
					synchronized (outputStream) {
						outputStream.write(CommServer.handshakePkg);// write a byte[] into socket's outputstream
						outputStream.flush();// flush the outputstream
					}
					
					Thread.sleep(CommServer.this.handshakeInterval);
					
				}
			} catch (Exception e) {
				// The thread ends on its first error; each distinct message is logged once, and
				// only until maxErrSize messages have been recorded.
				String errMsg=e.getMessage();
				if(CommServer.this.errorMsg.size()<CommServer.this.maxErrSize&&!CommServer.this.errorMsg.contains(errMsg)){
					Log.error(e,"Handshake 线程异常");
					CommServer.this.errorMsg.add(errMsg);
				}
			} 
		}
	}

	public static void main(String[] args) {
		// The constructor registers with the primary bus, then start reads forever on this thread.
		CommServer receiver = new CommServer();
		receiver.start();
	}
}
