/*
 * Connects to a communication agent, registers a service count, then reads framed messages forever
 * and hands each whole message to a pool of MessageProcessor tasks. init also builds a heartbeat
 * packet carrying the appid, and each successful registration starts a Handshake thread that
 * writes it every handshakeInterval milliseconds. readAPackage drops incoming packets whose code
 * time trims to 000009. On a failure in the loop, start calls switchCommagent, which closes the
 * streams and socket through destory before registering on the backup. The static outputStream is
 * shared with the heartbeat thread and MessageReceiver and is replaced on each registration.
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
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 接收消息
 */
public class Copy_2_of_MessageReceiver {

	private Socket socket;//通信代理Socket
	private InputStream inputStream;
	/**
	 * Static so that Handshake and MessageReceiver can reach it; it is reassigned on each
	 * registration and closed by destory.
	 */
	protected static OutputStream outputStream;
	
	private ThreadPoolExecutor processorPool; 
	/**
	 * 配置类,存放连接通信代理的几方面信息
	 */
	private Configuration config;
	/**
	 * 通信代理主机IP地址
	 */
	public String addressA;
	/**
	 * 通信代理备机IP地址
	 */
	private String addressB;
	/**
	 * 通信代理主机Port
	 */
	public int portA;
	/**
	 * 通信代理服务备机port
	 */
	private int portB;
	/**
	 * 通信代理appid
	 */
	private String appid;
	/**
	 * 线程池的核心池大小。
	 * 当向线程池提交一个任务时，若线程池已创建的线程数小于corePoolSize,即便此时存在空闲线程，
	 * 也会通过创建一个新线程来处理该任务。若已创建的线程数等于corePoolSize,则会将新任务加入等待队列。
	 */
	private int corePoolSize;
	/**
	 * 线程池最大线程数。
	 * 该值等于核心池的线程数 + 过渡池的线程数。
	 * 当线程池的任务缓存队列已满并且线程池中的线程数目达到maximumPoolSize时，
	 * 由提交任务的线程自己执行该任务。 
	 */
	private int maximumPoolSize;
	/**
	 * 过渡池(maximumPoolSize-corePoolSize)空闲线程的存活时间。
	 * 当过渡池的空闲线程达到keepAliveTime值时会被销毁，
	 * 直到只剩下corePoolSize个线程为止.	 
	 */
	private long keepAliveTime;
	/**
	 * 任务缓存队列长度
	 */
	private int BlockingQueueSize;
	/**
	 * 通信等待超时时间
	 */
	private int timeout;
	/**
	 * 心跳间隔
	 */
	private int handshakeInterval;
	
	/** 记录错误信息 */
	private List errorMsg = new ArrayList();
	/** 错误信息最大容量 */
	private int maxErrSize = 50; 
	
	/**
	 * Built in init from a fixed template with the appid set; static and shared by all Handshake
	 * threads.
	 */
	private static byte[] handshakePkg;// 心跳包
	/**
	 * 构造器
	 */
	public Copy_2_of_MessageReceiver() {
		init();
	}
	/**
	 * 初始化类(把配置信息读取出来,并存储,如线程池大小…)
	 */
	public synchronized void init(){
		try{
			Log.info("begin init message reveiver");
			corePoolSize = Integer.parseInt(ConfigUtil.getConfig("corePoolSize").trim());
			maximumPoolSize = Integer.parseInt(ConfigUtil.getConfig("maximumPoolSize").trim());
			keepAliveTime = Long.parseLong(ConfigUtil.getConfig("keepAliveTime").trim());
			BlockingQueueSize = Integer.parseInt(ConfigUtil.getConfig("BlockingQueueSize").trim());
			timeout = Integer.parseInt(ConfigUtil.getConfig("timeout").trim());
			// Configured in seconds and kept in milliseconds for Thread.sleep, so a value of 30
			// becomes 30000.
			handshakeInterval = Integer.parseInt(ConfigUtil.getConfig("handshakeInterval").trim())*1000;
			
			config = ProcessorFactory.getProcessorInstance().getConfig();
			String addressStr = config.getAddressStr();
			String portStr = config.getPortStr();
			
			// Address and port strings each need one '|' between primary and backup, e.g.
			// "9000|9001" gives portA 9000 and portB 9001; without it substring throws.
			int position = addressStr.indexOf("|");
			addressA = addressStr.substring(0,position);
			addressB = addressStr.substring(position+1);
	
			position = portStr.indexOf("|");
			portA = Integer.parseInt(portStr.substring(0,position));
			portB = Integer.parseInt(portStr.substring(position+1));
			
			appid = config.getAppid();
			//生成心跳包
			String msg = "`DC`01100000000000000000000000000000000000000000000000000000000000              ";
			
			CommagentMessage message = new CommagentMessage(msg);
			// A failure to set the appid is only logged, and the packet is still built from the
			// template.
			try {
				message.setAppid(appid);
			} catch (SetFieldException e) {
				Log.error(e);
			}
			handshakePkg = message.getAsByteArray();
			
			//通信代理有消息,接收进来,交给消息处理类(MessageProcessor)处理
			processorPool = new ThreadPoolExecutor(corePoolSize, 
					maximumPoolSize, 
					keepAliveTime, 
					TimeUnit.SECONDS, 
					new ArrayBlockingQueue<Runnable>(BlockingQueueSize), 
					new ThreadPoolExecutor.CallerRunsPolicy());
			
			//注册到通信代理主机
			serverRegeister(addressA, portA, appid, corePoolSize);			
		} catch (IOException e) {
			// Setup failures, including registration on the primary, end the JVM with status -1.
			Log.error(e);
			System.exit(-1);
		} 
		Log.info("end init message reveiver");
	}
	
	/**
	 * 接收消息并将消息交给消息处理器(MessageProcessor)去处理
	 */
	public void start(){
		Log.info("start message receiver");
		while(true){
			try {
				Object[] packageInfo = this.readMessageAsByteArray();
				// Under CallerRunsPolicy, when the bounded queue is full and all maximumPoolSize
				// threads are busy, the task runs on this thread and reading pauses until it ends.
				processorPool.execute(new MessageProcessor(packageInfo));
			} catch (Exception e) {
				Log.error(e);
				try {
					Log.info("switch commagent to ["+addressB + "/"+ portB+"]");
					this.switchCommagent();
				} catch (IOException e1) {
					Log.info("switch commagent failure!");
					Log.error(e1);
					System.exit(-1);
				}
			} 	
		}
	}
	/**
	 * 根据config中配置的信息切换到备用机
	 * @throws IOException 
	 * @throws UnknownHostException 
	 */
	public synchronized void switchCommagent() throws UnknownHostException, IOException{
		// Reuses serverRegeister, so the backup also gets a new heartbeat thread; the old one ends
		// with the old connection.
		destory();
		// Always the backup: the primary is used only by init, so repeated failures keep
		// reconnecting to addressB/portB.
		serverRegeister(addressB, portB, appid, corePoolSize);
	}
	/**
	 * 连接通信代理并注册服务,注册后启动心跳线程
	 * @param ip
	 * @param port
	 * @param appid
	 * @param servicecount
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public  void serverRegeister(String ip,int port,String appid,int servicecount)throws UnknownHostException, IOException{
		CommagentMessage registerPackage = new CommagentMessage();
		// The result is discarded; the call only rejects a non-numeric appid with
		// NumberFormatException before any socket is opened.
		Integer.parseInt(appid);
		socket =  new Socket(ip, port);
		inputStream=socket.getInputStream();         //初始化流
		outputStream=socket.getOutputStream();
		MessageReceiver.outputStream = outputStream;	// MessageProcessor answers on MessageReceiver's stream
		
		try {
			registerPackage.init((byte) '0');
			registerPackage.setMsgflag(CommagentConfig.MSGFLAG);//标志位	Commagent通信标志；
			registerPackage.setVersion(CommagentConfig.VER01);	//版本标识
			registerPackage.setFinished(CommagentConfig.ISTRUE);//结束标志
			registerPackage.setMsgtype(CommagentConfig.SRVREGISTER);//消息类型 服务注册
			registerPackage.setAppid(appid);					//应用ID
			registerPackage.setMsgbody(serviceCount(servicecount));//消息体  并发数
			outputStream.write(registerPackage.getAsByteArray());
			// Consumes the registration reply before the heartbeat starts, so start's first
			// message is the one after it. The Handshake is created after this, so it picks up the
			// stream just assigned.
			this.readAPackage();
			//增加心跳线程
			new Thread(new Handshake()).start();
		} catch (Exception e) {
			Log.error(e);
			throw new IOException(e);
		}
	}
	
	/**
	 * 读取一个消息包。
	 * <br />
	 * 收到心跳包时继续读取下一个包
	 * @return
	 * @throws Exception
	 */
	private CommagentMessage readAPackage() throws Exception {
		int ret = 0;
		CommagentMessage message = null;
		// 在局部保存接收到的消息, 避免并发出现问题
		try {
			// 先读取消息头
			byte[] temp = reader(inputStream, CommagentConfig.HEADLEN);
			if (temp != null) {				
				message = new CommagentMessage(temp);//初始化message
				ret += temp.length;
				//消息体长度
				int msgbodylen = message.getMsglength();
				// The length is checked before the body buffer is allocated, so a corrupt header
				// cannot request a negative or oversize array.
				if (msgbodylen < 0 || msgbodylen > CommagentConfig.MAXDLEN) {
					throw new IOException("invalid message length: " + msgbodylen);
				}
				//读取消息体
				temp = reader(inputStream, msgbodylen);
				if (temp != null) {
					message.setMsgbody(temp);
					ret += temp.length;
				}
			}
		} catch (Exception e) {
			throw e;
		}
		System.out.println(message.toString());
		// 是心跳数据包 
		if("000009".equals(message.getCodetime().trim())){
			System.out.println("接收心跳包... ... ...");
			return this.readAPackage();
		}
		return message;
	}
	
	public void readerOnePkg(){
	
	}
	/**
	 * Writes the heartbeat packet in a loop, sleeping handshakeInterval before the first write and
	 * between writes, until a write or sleep throws.
	 */
	public class Handshake implements Runnable {
		/**
		 * Captured when the Handshake is created, so this thread keeps writing to the connection
		 * that was current then, not to a later one.
		 */
		private OutputStream outputStream = Copy_2_of_MessageReceiver.outputStream;
		public void run() {
			Log.debug("启动心跳线程");
			try {
				Thread.sleep(handshakeInterval);//心跳开始时间
				while(true){
					// Locking the stream object keeps the heartbeat's bytes together against any
					// other writer that locks the same object.
					synchronized (outputStream) {
						System.out.println("发送心跳包 ... ... ... ... ");
						outputStream.write(handshakePkg);
						outputStream.flush();
					}
					Thread.sleep(handshakeInterval);
				}
			} catch (Exception e) {
				String errMsg = e.getMessage();
				// A message already recorded is not logged again, and once 50 (maxErrSize)
				// distinct messages are stored nothing more is logged.
				if (errorMsg.size() < maxErrSize && !errorMsg.contains(errMsg)) {
					Log.error(e, "Handshake 线程异常");
					errorMsg.add(errMsg);
				}
			}
		}
	}
	
	/**
	 * 将执行的服务个数转换为commagent能识别的格式
	 * @param serviceCount
	 * @return
	 */
	private  static String serviceCount(int serviceCount) {
		// Zero-pads to four digits: 7 gives "0007", 42 gives "0042", 999 gives "0999"; 1000 and up
		// are returned as they are.
		if(serviceCount<10){
			return "000"+serviceCount;
		}
		if(serviceCount<100){
			return "00"+serviceCount;
		}
		if(serviceCount<1000){
			return "0"+serviceCount;
		}
		return serviceCount+"";
	}
 
	/**
	 * 从流中读取指定长度的字节
	 * @param inputStream总线主机流
	 * @param readLen读取长度
	 * @return
	 * @throws IOException
	 */
	private  byte[] reader(InputStream inputStream,int readLen  ) throws IOException {
		// Partial reads land in temp at offset 0 and are copied into result at rcv; for readLen
		// 100 with reads of 60 then 40, the second chunk goes to offset 60.
		byte[] temp = new byte[readLen];
		byte[] result = new byte[readLen];
		int rcv = 0;
		try {
			while (rcv < readLen) {
				int ret = inputStream.read(temp, 0, readLen-rcv);
				// read returns -1 once the agent closes the connection; throwing here ends the
				// loop and lets start switch agents.
				if (ret < 0) {
					throw new EOFException("stream closed after " + rcv + " of " + readLen + " bytes");
				}
				System.arraycopy(temp, 0,result,rcv, ret);				
				rcv+=ret;
			}
			return result;
		} catch (IOException e) {
			throw e;
		} 
	}
	
	/**
	 * 读取一个数据包,保存到byte数组中 <br />
	 * @return 
	 * @throws Exception 
	 */
	public  Object[] readMessageAsByteArray() throws Exception {
		// Slot 0 gets the body and slot 1 the header of the last packet read; both stay null if
		// the first packet is null or its length sum is negative.
		Object[] packageInfo = new Object[2];
		// 读取到第一个数据包
		CommagentMessage firstPackage = this.readAPackage();
		if (firstPackage == null) { // 读取完毕
			return packageInfo;
		} else { // 读到的是一个有效数据包
			int ret = firstPackage.getMsglength()+CommagentConfig.HEADLEN;
			// 判断消息长度是否有效
			if(ret<0)
				return packageInfo;
				
			if (firstPackage.getFinished() == CommagentConfig.ISTRUE) {
				packageInfo[0] = firstPackage.getMsgbodyAsByteArray();
				packageInfo[1] = firstPackage.getHeader();
				//直接返回
				return packageInfo;
			} 

			// 处理下一个包
			CommagentMessage nextPackage = null;//新包
			// Non-final packets are joined in order: bodies of 100 and 50 bytes give a 150-byte
			// result, returned with the finishing packet's header.
			byte[] result = new byte[firstPackage.getMsglength()];
			System.arraycopy(firstPackage.getMsgbodyAsByteArray(), 0, result, 0, firstPackage.getMsglength());
			while (true) {
				nextPackage = this.readAPackage();
				if (nextPackage != null) {
					ret = nextPackage.getMsglength()+CommagentConfig.HEADLEN;
					//拼接包, 并赋值给要返回的数据包
					if (ret >= 0) {
						int index = result.length;
						int readLen = nextPackage.getMsglength();
						byte[] temp = new byte[index + readLen];
						System.arraycopy(result, 0, temp, 0, index);
						System.arraycopy(nextPackage.getMsgbodyAsByteArray(), 0, temp, index, nextPackage.getMsglength());
						result = temp;
						if (nextPackage.getFinished() != CommagentConfig.ISTRUE) { // 不是最后一个包,继续读取
							continue;
						}
					}
					packageInfo[0] = result;
					packageInfo[1] = nextPackage.getHeader();
					return packageInfo;
				}		
			}
		}
	}
	
	/**
	 * Closes input, output and socket, each in its own try, so one failing close does not stop the
	 * others; the fields keep the closed objects until the next registration replaces them.
	 */
	public void destory(){
		if(inputStream!=null){
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// outputStream is static and is also held by MessageReceiver and the running Handshake, so
		// this close ends their writes as well.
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
	
	
	public static void main(String[] args){
		// The constructor already connects, registers and starts the heartbeat; start then blocks
		// the main thread for the life of the process.
		Copy_2_of_MessageReceiver receiver = new Copy_2_of_MessageReceiver();
		receiver.start();
	}
}
