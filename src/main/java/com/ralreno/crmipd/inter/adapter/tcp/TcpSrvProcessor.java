/*
 * Sends one request over TCP and, depending on TcpInvoker's static flags, returns the response
 * read back. In keep-connection mode it reuses TcpInvoker's shared socket streams and leaves them
 * open. Otherwise it opens a socket to the configured remote host for each call and closes it
 * afterwards. The transaction code picks the decoder that writes the request and the encoder that
 * reads the reply.
 */
package com.ralreno.crmipd.inter.adapter.tcp;

import com.ralreno.crmipd.inter.commagent.concurrent.AbstractServiceProcessor;
import com.ralreno.crmipd.inter.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpSrvProcessor extends AbstractServiceProcessor {

    @Override
    public String process(String data, String transcode) {
        Socket socket = null;
        InputStream is = null;
        OutputStream os = null;
        try {
          if (TcpInvoker.keepConnection) {
              is=TcpInvoker.is;
              os=TcpInvoker.os;
          } else {
              socket = new Socket(TcpInvoker.manager.getRemoteAddress(),TcpInvoker.manager.getRemotePort());
              is=socket.getInputStream();
              os=socket.getOutputStream();
          }
          
          Log.debug("发送请求=["+data+"]");
          ProtocolDecoder decoder = TcpInvoker.manager.getDecoder(transcode);
          // An unknown transcode gives a null decoder, and the NullPointerException is answered
          // below as an error.
          decoder.decode(os, TcpUtil.trans2Map(data));
          // A reply is read here unless the connection is both long and asynchronous. In that case
          // TcpInvoker's Feedback thread reads it, and this call returns a fixed string at once.
          if (!TcpInvoker.keepConnection || (TcpInvoker.keepConnection && TcpInvoker.isSynchronous)) {
              ProtocolEncoder encoder = TcpInvoker.manager.getEncoder(transcode);
              String response = encoder.encode(is);
              Log.debug("接收反馈=["+response+"]");
              return response;
          } else if (TcpInvoker.keepConnection) {
              return "XXXXXXXXXXXXXXXXXXXXXXXX";
          }
        } catch (Exception e) {
            Log.error(e);
            // Errors are answered with "error!", as XMLServerProcessor does.
            return "error!";
        } finally {
            // In keep-connection mode the streams belong to TcpInvoker and stay open for later
            // requests.
            if (!TcpInvoker.keepConnection) {
              if (is!=null) {
                  try {
                      is.close();
                  }
                  catch (IOException e) {
                      Log.error(e, "关闭输入异常");
                  }
              }
              if (os != null) {
                  try {
                      os.close();
                  }
                  catch (IOException e) {
                      Log.error("关闭输出流异常");
                  }
              }
              if (socket != null) {
                  try {
                      socket.close();
                  } catch (IOException e) {
                      Log.error("关闭Socket异常");
                  }
              }
            }
        }
        // Not reached, since the two branches above cover every combination of the flags.
        return null;
    }
}
