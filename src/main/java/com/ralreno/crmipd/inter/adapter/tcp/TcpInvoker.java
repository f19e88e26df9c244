/*
 * Starts the TCP side of the adapter and holds, in static fields, the state it shares with
 * TcpSrvProcessor: the config manager, the connection flags and, in keep-connection mode, the
 * streams of a single socket. init must run before run, because run reads the manager and the
 * flags that init sets. In keep-connection asynchronous mode, a Feedback thread reads responses
 * from the shared input stream. It hands each one to an Invoker thread, which forwards it to a
 * feedback service over a commagent connection.
 */
package com.ralreno.crmipd.inter.adapter.tcp;

import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;
import com.ralreno.crmipd.inter.commagent.CommagentMessage;
import com.ralreno.crmipd.inter.commagent.concurrent.MessageReceiver;
import com.ralreno.crmipd.inter.util.ConfigUtil;
import com.ralreno.crmipd.inter.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class TcpInvoker {
    
    /**错误信息集合*/
    protected static List errorMsg;
    /**最多记录的错误数目*/
    protected static int maxErrSize;
    /**心跳包的间隔设置*/
    private static int handshakeInterval;
    /**是否保持连接*/
    protected static boolean keepConnection;
    /**是否采用同步 仅当支持长连接时有效*/
    protected static boolean isSynchronous;
    /**长连接保持时间*/
    protected static long keepConnectionTime;
    /**处理消息投递对象*/
    protected MessageReceiver receiver;
    /**协议编码辅助单元*/
    protected static TcpConfigManager manager;
    
    private Socket socket;
    protected static InputStream is;
    protected static OutputStream os;
    
    /**CRMAPP服务地址*/
    private String addressA;
    /**CRMAPP端口*/
    private int portA;
    /**反馈服务的APPID*/
    private String feedBackAppid;
    /**接收消息超时时间*/
    private int receiveTimeout;
    /**最后报文请求时间*/
    private static long lastPkgTime;
    
    
    public static void setLastPkgTime(long lastPkgTime) {
        TcpInvoker.lastPkgTime = lastPkgTime;
    }

    public void init() {
        manager = new TcpConfigManager();
        errorMsg = new ArrayList();
        maxErrSize = 50;
        keepConnection = Boolean.parseBoolean(setting("keepConnection"));
        isSynchronous = Boolean.parseBoolean(setting("isSynchronous"));
        // The setting is given in seconds and stored in milliseconds, so "30" becomes 30000; a
        // non-numeric value makes init throw NumberFormatException.
        handshakeInterval = Integer.parseInt(setting("handshakeInterval")) * 1000;
        addressA = setting("addressA");
        portA = Integer.parseInt(setting("portA"));
        feedBackAppid = setting("feedBackAppid");
        receiveTimeout = Integer.parseInt(setting("receiveTimeout"));
    }

    /** A system property of that name, as SupportConcurrent in MessageReceiver, else the xroad bundle. */
    private static String setting(String key) {
        // Values are trimmed, which matters because Boolean.parseBoolean(" true") would give
        // false.
        String value = System.getProperty(key);
        return value != null ? value.trim() : ConfigUtil.getConfig(key).trim();
    }
    
    public void run() {
        try {
            if (keepConnection) {
              // One socket serves every request while keepConnection is set, and its streams go
              // into static fields that TcpSrvProcessor reads.
              socket = new Socket(manager.getRemoteAddress(), manager.getRemotePort());
              is = socket.getInputStream();
              os = socket.getOutputStream();
              
              // Asynchronous mode needs its own reader for responses, because TcpSrvProcessor then
              // does not wait for them.
              if(!isSynchronous) {
                new Thread(new Feedback()).start();
              }
            }
            // The receiver starts in both modes; if opening the socket fails, the exception is
            // logged and the receiver is not started.
            receiver = new MessageReceiver();
            receiver.start();
        } catch (UnknownHostException e) {
            Log.error(e);
        } catch (IOException e) {
            Log.error(e);
        }
    }
    /**心跳线程*/
    public class Handshake implements Runnable {

        public void run() {
            Log.debug("启动心跳线程");
            try {
                while (true) {
                    // Locking on os keeps the flush from interleaving with other code that locks
                    // on the same stream.
                    synchronized (os) {
                        System.out.println("发送心跳包 ... ... ... ... ");
                        os.flush();
                    }
                    // Any exception, including an interruption of the sleep, ends the loop and
                    // with it the thread.
                    Thread.sleep(handshakeInterval);
                }
            } catch (Exception e) {
                String errMsg = e.getMessage();
                // Only the first maxErrSize distinct messages are logged, so a repeating failure
                // does not flood the log; Feedback uses the same rule.
                if (errorMsg.size() < maxErrSize && !errorMsg.contains(errMsg)) {
                    Log.error(e, "Handshake 线程异常");
                    errorMsg.add(errMsg);
                }
            }
        }
    }
    
    /**
     *接收反馈的线程，不支持异步时无效
     * */
    public class Feedback implements Runnable {

        public void run() {
            Log.debug("启动反馈线程");
            while (true) {
                try {
                    String transcode = "";
                    // The encoder is the one registered under the empty transcode, and the same
                    // code is passed on to the Invoker.
                    ProtocolEncoder encoder = manager.getEncoder(transcode);
                    String mml = encoder.encode(is);
                    Log.debug("接收反馈数据=[" + mml + "]");
                    // Each response is forwarded on its own thread, so this reader can go back to
                    // the stream at once.
                    new Thread(new Invoker(mml, transcode)).start();
                }
                catch (Exception e) {
                    String errMsg = e.getMessage();
                    if (errorMsg.size() < maxErrSize &&
                        !errorMsg.contains(errMsg)) {
                        Log.error(e, "Feedback 线程异常");
                        errorMsg.add(errMsg);
                    }
                }
            }
        }
    }

    
    public class Invoker implements Runnable {
        String mml;
        String transcode;
        
        public Invoker(String mml,String transcode) {
            this.mml=mml;
            this.transcode=transcode;
        }
        
        public void run() {
            CommagentContext context = null;
            try {
                // A new commagent connection is opened for every forwarded message and is stopped
                // in finally whatever the outcome.
                context = CommagentContext.conn_server(addressA, portA);
                context.send_msg_cli(CommagentConfig.MSGREQUEST, feedBackAppid, 
                                    mml.getBytes(), 
                                    CommagentConfig.MSGBEGIN|CommagentConfig.MSGEND,
                                    transcode, receiveTimeout);
                // The reply is read only to be logged.
                CommagentMessage msg = context.recv_msg_cli();
                Log.debug("反馈服务返回["+transcode+"]="+msg.getMsgbodyAsString());
            } catch (Exception e) {
                Log.error(e, "调用反馈服务失败");
            } finally {
                if (context!= null) {
                    context.stop_conn();
                }
            }
        }
    }
    

    /**
    * 长连接保持策略
    * */
    public class DecisionMaker implements Runnable {
  
        public void run() {
            while(true) {
                long currentTime = System.currentTimeMillis();
                // lastPkgTime is set from outside through setLastPkgTime, and while the last
                // packet is recent enough the check repeats once a second.
                if (currentTime - lastPkgTime > keepConnectionTime) {
                   synchronized (socket) {
                   }
                }
                else {
                   //等待1秒进入下次策略判定
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    public static void main(String[] args)
    {
      TcpInvoker invoker = new TcpInvoker();
      invoker.init();
      invoker.run();
    }

}
