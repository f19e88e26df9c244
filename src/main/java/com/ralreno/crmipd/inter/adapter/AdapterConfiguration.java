package com.ralreno.crmipd.inter.adapter;

/**
 * 转换配置参数信息，用于保存和读取
 *
 */
public class AdapterConfiguration {

  //开发模式，在开发模式中程序每次都动态加载XML配置文件，更方便测试与构建
  public static final String DEVELOPMENT_MODE = "development";
  //产品模式,在产品模式中XML配置文件只加载一次
  public static final String PRODUCTION_MODE = "production";
  
  /**
   * 为实现request和response的匹配
   * 我们采用如下命名约定:
   * 接口适配器调用的交易方式 SREQ
   * 业务单元适配器调用的交易方式 CREQ
   * 所有xml文件名以相应的前缀标识
   */
  //发送到服务器交易方式采用此前缀,如SREQ001 接口适配器调用的交易方式
  public static final String SERVER_REQ_PREFIX = "SREQ";
  //服务器返回信息使用此前缀
  public static final String SERVER_RSP_PREFIX = "SRSP";
  //发送到业务单元交易方式采用此前缀,如CREQ001 业务单元适配器调用的交易方式
  public static final String CLIENT_REQ_PREFIX = "CREQ";
  //业务单元返回信息使用此前缀
  public static final String CLIENT_RSP_PREFIX = "CRSP";

  //channel节点的发布属性 open时支持发布
  public static final String CHANNEL_OPEN = "open";
  //channel节点的发布属性 close时不对外支持发布
  public static final String CHANNEL_CLOSE = "close";
  
  /**
   * Stripped from the end of an MML message by transformMML2XML before the message is split into
   * name=value items.
   */
  public static final String SEMICOLON = ";";
  
  //缓存管理器休眠的时间 10s
  public static final long CACHE_MANAGER_INTERVAL = 10000;


  /**
   * One minute, in milliseconds.
   */
  public static final int timeout = 60 * 1000;

}
