/*
 * Connects to a communication agent, registers a service count, then reads framed messages forever
 * and hands each whole message to a pool of MessageProcessor tasks. The constructor runs init,
 * which reads pool settings from ConfigUtil, splits the primary and backup address and port out of
 * the processor factory's Configuration and registers on the primary; start must follow it. Reads
 * go from start through readMessageAsByteArray and readAPackage to reader, all on the socket held
 * in fields. A failure in the loop makes start close the socket and register on the backup, and a
 * failed switch ends the JVM.
 */
package com.ralreno.crmipd.inter.commagent.concurrent;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentMessage;
import com.ralreno.crmipd.inter.util.ConfigUtil;
import com.ralreno.crmipd.inter.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 通信代理接收消息
 */
public class CopyOfMessageReceiver {

	private Socket socket;
	private InputStream inputStream;
	/**
	 * Static and also copied to MessageReceiver on each registration, so code writing through
	 * either field reaches the newest connection.
	 */
	protected static OutputStream outputStream;
	
	private ThreadPoolExecutor processorPool; 
	
   
	/**
	 * 配置类,存有连接通信代理的几方面信息
	 */
	private Configuration config;
	
	private String addressA;
	private String addressB;
	
	private int portA;
	private int portB;
	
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
	 * 通信等待超时数据
	 */
	private int timeout;
	

	public CopyOfMessageReceiver() {
		init();
	}
	/**
	 * 初始化配置、线程池并注册到通信代理
	 * 
	 */
	public synchronized void init(){
		try{
			Log.info("begin init message reveiver");
			// A non-numeric value throws NumberFormatException, which is not caught by the
			// IOException handler below and leaves the constructor.
			corePoolSize = Integer.parseInt(ConfigUtil.getConfig("corePoolSize").trim());
			maximumPoolSize = Integer.parseInt(ConfigUtil.getConfig("maximumPoolSize").trim());
			keepAliveTime = Long.parseLong(ConfigUtil.getConfig("keepAliveTime").trim());
			BlockingQueueSize = Integer.parseInt(ConfigUtil.getConfig("BlockingQueueSize").trim());
			timeout = Integer.parseInt(ConfigUtil.getConfig("timeout").trim());
			
			config = ProcessorFactory.getProcessorInstance().getConfig();
			String addressStr = config.getAddressStr();
			String portStr = config.getPortStr();
			
			// Both strings need a '|': for "hostA|hostB" indexOf gives 5, so addressA is "hostA"
			// and addressB is "hostB"; with no '|' indexOf is -1 and substring throws.
			int position = addressStr.indexOf("|");
			addressA = addressStr.substring(0,position);
			addressB = addressStr.substring(position+1);
	
			position = portStr.indexOf("|");
			// Ports split the same way, e.g. "9000|9001" gives portA 9000 and portB 9001.
			portA = Integer.parseInt(portStr.substring(0,position));
			portB = Integer.parseInt(portStr.substring(position+1));
			
			appid = config.getAppid();
			//通信代理有消息,接收进来,交给消息处理类(MessageProcessor)处理
			processorPool = new ThreadPoolExecutor(corePoolSize, 
					maximumPoolSize, 
					keepAliveTime, 
					TimeUnit.SECONDS, 
					new ArrayBlockingQueue<Runnable>(BlockingQueueSize), 
					new ThreadPoolExecutor.CallerRunsPolicy());
			
			//注册到总线主机
			serverRegeister(addressA, portA, appid, corePoolSize);			
		} catch (IOException e) {
			// Any I/O failure during setup, including registration on the primary, stops the JVM
			// with status -1; init does not try the backup.
			Log.error(e);
			System.exit(-1);
		} 
		Log.info("end init message reveiver");
	}
	
	/**
	 * 接收消息并将消息交给消息处理器去处理
	 */
	public void start(){
		Log.info("start message receiver");
		// Never returns; each pass reads one whole message, which may span several packets, before
		// dispatching it.
		while(true){
			try {
				Object[] packageInfo = this.readMessageAsByteArray();
				// Under CallerRunsPolicy, once the queue of BlockingQueueSize tasks is full and
				// maximumPoolSize threads are busy, this reading thread runs the MessageProcessor
				// itself, so no reads happen until it finishes.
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
		// Every switch targets addressB/portB; the primary is contacted only from init, so a later
		// failure reconnects to the backup again.
		socket.close();
		serverRegeister(addressB, portB, appid, corePoolSize);
	}
	
	
	/**
	 * 连接通信代理并注册服务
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
			registerPackage.setMsgflag(CommagentConfig.MSGFLAG);
			registerPackage.setVersion(CommagentConfig.VER01);
			registerPackage.setFinished(CommagentConfig.ISTRUE);
			registerPackage.setMsgtype(CommagentConfig.SRVREGISTER);
			registerPackage.setAppid(appid);
			registerPackage.setMsgbody(serviceCount(servicecount));
			outputStream.write(registerPackage.getAsByteArray());
			
			// Consumes the agent's reply to the registration, so start's first read begins at the
			// next message.
			this.readAPackage();
		} catch (Exception e) {
			Log.error(e);
			// Any registration failure becomes an IOException, which start treats as a failed
			// switch and init treats as fatal.
			throw new IOException(e);
		}
	}
	
	/**
	 * 读取一个消息包。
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
				//初始化message
				message = new CommagentMessage(temp);
				ret += temp.length;
				//消息体长度
				int msgbodylen = message.getMsglength();
				// The body length comes from the header and is checked before the body buffer is
				// allocated, so a corrupt header cannot request a negative or oversize array.
				if (msgbodylen < 0 || msgbodylen > CommagentConfig.MAXDLEN) {
					throw new IOException("invalid message length: " + msgbodylen);
				}

				//读取消息体
				temp = reader(inputStream, msgbodylen);
				if (temp != null) {
					message.setMsgbody(temp);ret += temp.length;
				}
			}
			return message;
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * 将执行的服务个数转换为commagent能识别的格式
	 * @param serviceCount
	 * @return
	 */
	private  static String serviceCount(int serviceCount) {
		// Zero-pads to four digits: 7 gives "0007", 42 gives "0042", 999 gives "0999"; values of
		// 1000 and up are returned as they are, so 12345 gives five digits.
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
		// Each partial read lands in temp at offset 0 and is copied into result at rcv; for
		// readLen 100 with reads of 60 then 40, the second chunk goes to offset 60, and a readLen
		// of 0 returns an empty array.
		byte[] temp = new byte[readLen];
		byte[] result = new byte[readLen];
		int rcv = 0;
		try {
			while (rcv < readLen) {
				int ret = inputStream.read(temp, 0, readLen-rcv);
				// read returns -1 once the agent closes the connection; throwing here stops the
				// loop from spinning and lets start switch agents.
				if (ret < 0) {
					throw new EOFException("stream closed after " + rcv + " of " + readLen + " bytes");
				}
				System.arraycopy(temp, 0,result,rcv, ret);
				rcv+=ret;
			}
			new String(result).trim();
			return result;
		} catch (IOException e) {
			throw e;
		} 
	}
	
	/**
	 * 读取一个数据包,保存到byte数组中
	 * 
	 * @return 
	 * @throws Exception 
	 */
	public  Object[] readMessageAsByteArray() throws Exception {
		// Slot 0 gets the message body and slot 1 the header of the last packet read; both stay
		// null only when readAPackage returns null.
		Object[] packageInfo = new Object[2];
		// 读取到第一个数据包
		CommagentMessage firstPackage = this.readAPackage();
		if (firstPackage == null) { // 读取完毕
			return packageInfo;
		} else { // 读到的是一个有效数据包
			int ret = firstPackage.getMsglength()+CommagentConfig.HEADLEN;
			// 判断消息长度是否有效
			if (ret >= 0) {
				if (firstPackage.getFinished() == CommagentConfig.ISTRUE) {
					packageInfo[0] = firstPackage.getMsgbodyAsByteArray();
					packageInfo[1] = firstPackage.getHeader();
					//直接返回
					return packageInfo;
				} 

				// 处理下一个包
				CommagentMessage nextPackage = null;
				// Non-final packets are joined in order: bodies of 100 and 50 bytes give a
				// 150-byte result, and the header returned is the finishing packet's.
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
		return packageInfo;
	}
	
	public static void main(String[] args){
		// The constructor already connects and registers; start then blocks the main thread for
		// the life of the process.
		CopyOfMessageReceiver receiver = new CopyOfMessageReceiver();
		receiver.start();
	}
}
