/*
 * Loads TCP adapter settings from an XML file whose path is the configFile system property. The
 * remote host and port come from the root element's attributes, and a table maps each transaction
 * code to an encoder and decoder pair. Each Transaction element names its encoder and decoder
 * classes, which are instantiated by reflection when the file is read. Loading happens in the
 * constructor, after which getEncoder and getDecoder look codes up in that table. Failures from
 * the checked exceptions caught here are logged and not thrown.
 */
package com.ralreno.crmipd.inter.adapter.tcp;

import com.ralreno.crmipd.inter.util.Log;
import com.ralreno.crmipd.inter.util.Util;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TcpConfigManager {
  
  private String remoteAddress;
  private int remotePort;
  /**
   * Maps transcode to Protocol, and stays null if loading fails before this table is created.
   */
  private Hashtable register;

  public TcpConfigManager() {
      parseConfig();
  }
  
  public void parseConfig() {
      try {
          String configFile = System.getProperty("configFile");
          String config = Util.readFile(configFile);
          Document doc = DocumentHelper.parseText(config);
          Element tcp = doc.getRootElement();
          this.remoteAddress = tcp.attributeValue("remoteAddress"); 
          System.out.println("remoteAddress="+remoteAddress);
          // A missing or non-numeric remotePort throws NumberFormatException, which none of the
          // catch blocks below take, so it leaves the constructor.
          this.remotePort = Integer.parseInt(tcp.attributeValue("remotePort"));
          System.out.println("remotePort="+remotePort);
          
          this.register = new Hashtable();
          //获取Transaction
          List transactions = tcp.selectNodes("/Tcp/Register/Transaction");
          // The XPath is absolute, so it matches only when the root element is Tcp with Register
          // children.
          if (transactions != null && (!transactions.isEmpty())) {
            int num = transactions.size();
            for (int i = 0; i < num; i++) {
              Element transaction = (Element) transactions.get(i);
              String transcode = transaction.attributeValue("transcode");
              String encoder = transaction.attributeValue("encoder");
              String decoder = transaction.attributeValue("decoder");
              // A repeated transcode replaces the earlier entry. A failing class load ends the
              // loop, so transactions after it stay unregistered while earlier ones remain.
              // Hashtable rejects a null key, so a Transaction without a transcode throws
              // NullPointerException.
              register.put(transcode, new Protocol(transcode, encoder, decoder));
            }
          }
      } catch (IOException e) {
          e.printStackTrace();
          Log.error(e);
      } catch (DocumentException e) {
          Log.error(e);
          e.printStackTrace();
      } catch (ClassNotFoundException e){
          Log.error(e);
          e.printStackTrace();
      } catch (IllegalAccessException e) {
          Log.error(e);
          e.printStackTrace();
      } catch (InstantiationException e) {
          Log.error(e);
          e.printStackTrace();
      }
  }
  
  /**
   * Holds one transaction's encoder and decoder instances, created once when the file is loaded.
   */
  class Protocol {
    private String transcode;
    private ProtocolEncoder encoder;
    private ProtocolDecoder decoder;
    
    public Protocol (String transcode,String encoderCls,String decoderCls) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        this.transcode=transcode;
        try {
            // Each class needs an accessible no-argument constructor. A class that does not
            // implement the interface throws ClassCastException, which is not among the checked
            // exceptions rethrown here.
            this.encoder=(ProtocolEncoder)Class.forName(encoderCls).newInstance();
            this.decoder=(ProtocolDecoder)Class.forName(decoderCls).newInstance();
        }
        catch (InstantiationException e) {
            throw e;
        }
        catch (IllegalAccessException e) {
            throw e;
        }
        catch (ClassNotFoundException e) {
            throw e;
        }
    }

    public String getTranscode() {
        return transcode;
    }

    public void setTranscode(String transcode) {
        this.transcode = transcode;
    }

    public ProtocolEncoder getEncoder() {
        return encoder;
    }

    public void setEncoder(ProtocolEncoder encoder) {
        this.encoder = encoder;
    }

    public ProtocolDecoder getDecoder() {
        return decoder;
    }

    public void setDecoder(ProtocolDecoder decoder) {
        this.decoder = decoder;
    }
  }
  
  /**
   * Returns null for a transcode that was not registered, and getEncoder does the same.
   */
  public ProtocolDecoder getDecoder(String transcode) {
      Protocol protocol = (Protocol)this.register.get(transcode);
      if (protocol != null) {
          return protocol.getDecoder();
      }
      return null;
  }
  
  public ProtocolEncoder getEncoder(String transcode) {
      Protocol protocol = (Protocol)this.register.get(transcode);
      if (protocol != null) {
          return protocol.getEncoder();
      }
      return null;
  }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }
}
