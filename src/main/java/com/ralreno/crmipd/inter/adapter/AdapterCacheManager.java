/*
 * Loads an XML adapter configuration into in-memory tables and hands out compiled XSLT
 * transformers and parsed cfg maps for each transaction key. parseConfiguration reads the file and
 * takes a server-side or client-side branch chosen by the type flag. It fills channelConfiguration
 * (transaction key to Channel), cacheConfiguration (cache id to CacheUnit) and
 * soapActionConfiguration. getXSLTTransformer and getCFGTransformer go from a key to its Channel,
 * then from the Channel's cache id to a CacheUnit, then to the cached entry. In development mode a
 * thread started by startCache polls the file and reloads the tables when it changes, and each
 * CacheUnit also recompiles a single file whose timestamp has moved past the cached one; in
 * production mode the tables stay as first loaded.
 */
package com.ralreno.crmipd.inter.adapter;

import com.ralreno.crmipd.inter.exception.ModelNotFoundException;
import com.ralreno.crmipd.inter.util.Log;
import com.ralreno.crmipd.inter.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The instance is its own Runnable, so the polling thread in run and the lookup methods work on
 * the same maps and the same mode.
 */
public class AdapterCacheManager implements Runnable
{
    /**
     * 配置文件的最后修改时间
     */
    private long lastModifiedTime                = 0;

    /**
     * 标识缓存进程状态
     */
    private boolean         running              = false;

    /**
     * 交易通道配置
     */
    private Map             channelConfiguration = new Hashtable();

    /**
     * 缓存配置
     */
    private Map             cacheConfiguration   = new Hashtable();

    /**
     * WebService服务的SoapAction配置
     */
    private Map             soapActionConfiguration   = new Hashtable();

    /**
     * 代理登记模型
     */
    private Templates       commonRegister;

    /**
     * 具体配置文件的路径
     */
    private String          configFilePath;

    /**
     * Set only by the server-side branch of parseConfiguration, from attributes of the serverside
     * element; on the client side these stay null.
     */
    private String          serverside_ip;
    /**
     * Kept as the raw attribute text; getServerSidePort parses it on every call.
     */
    private String          serverside_port;
    /**
     * The appid becomes part of every server-side transaction key and SOAP action key, so changing
     * it changes every lookup name.
     */
    private String          serverside_appid;

    /**
     * 构建缓存管理工具<p>如果是开发模式，则启动缓存进程<p>
     * 如果是生产模式，则不启动缓存进程,根据配置文件指定的缓存路径加载相应的缓存
     */
    public synchronized static AdapterCacheManager startCache(String configFilePath)
    {
        // The constructor has already parsed the file, so mode is known here. If parsing failed
        // and mode is null, equals on the constant yields false and the production branch is
        // taken.
        AdapterCacheManager adapterCache = new AdapterCacheManager(configFilePath);

        if (AdapterConfiguration.DEVELOPMENT_MODE.equals(adapterCache.mode))
        {
            if (!adapterCache.running)
            {
                Log.debug("AdapterCacheManager running in " + AdapterConfiguration.DEVELOPMENT_MODE + " mode");
                // The new thread runs this instance's run loop, which sets running to true and
                // keeps polling the file that was passed in.
                new Thread(adapterCache).start();
            }
        }
        else
        {
            Log.debug("AdapterCacheManager running in " + AdapterConfiguration.PRODUCTION_MODE + " mode");
        }

        // The instance is returned whether or not a thread was started; in production mode its
        // tables never change after construction.
        return adapterCache;
    }

    /**
     * Set from the root element's mode attribute by parseConfiguration. Both CacheUnit lookup
     * methods branch on it, and a value matching neither mode makes them return null.
     */
    private String mode;

    public String getMode()
    {
        return mode;
    }

    /**
     * running is set only inside run, so this reports true once a polling thread has entered its
     * loop.
     */
    public boolean getState()
    {
        return running;
    }

    /**
     * 构造函数，解析指定的配置文件
     */
    public AdapterCacheManager(String configFilePath)
    {
        // Field initializers, including type from the cacheMG_type property, run before this body,
        // so the server or client branch is fixed before parsing starts. Only the two checked
        // parse exceptions are caught and logged; the object then keeps whatever was filled before
        // the failure, and runtime exceptions reach the caller.
        try
        {
            // Stored for run, which re-reads this same file on every poll.
            this.configFilePath = configFilePath;

            parseConfiguration(configFilePath);
        }
        catch (TransformerConfigurationException e)
        {
            Log.error("parse configuration file error\n" + e.getMessage());
        }
        catch (DocumentException e)
        {
            Log.error("parse configuration file error\n" + e.getMessage());
        }
    }


    /**
     * 清除所有缓存
     */
    private synchronized void flushAll()
    {
        // Only the channel and cache-unit tables are emptied; SOAP actions and the server-side
        // address fields are overwritten by the next parse rather than cleared.
        channelConfiguration.clear();
        cacheConfiguration.clear();
    }

    /**
     * 具体缓存控制器
     *
     */
    class CacheUnit
    {
        /**
         * cache_id and path come from the channel element. When path contains a separator it
         * already ends with one, so the file names below are joined by plain concatenation.
         */
        String     cache_id;
        String     path;

        /**
         * xsltConfig maps a key to the xslt file name relative to path, while cfgConfig holds the
         * full cfg path; newXSLTTransformer and newCfgTransformer rely on that difference.
         */
        Hashtable  xsltConfig;
        Hashtable  cfgConfig;
        /**
         * The caches hold the loaded entries, each with the file timestamp taken when it was
         * loaded, which development mode compares against.
         */
        Hashtable  cfgCache;
        Hashtable  xsltCache;

        /**
         * 将交易名称，交易映射文件，XSLTEntry封装后放入缓存
         *
         * @param transactionName - 交易名称
         * @param xsltEntry - XSLTEntry
         * @param xsltFileName - 交易映射文件
         */
        public void setXsltEntry(String transactionName, XSLTEntry xsltEntry, String xsltFileName)
        {
            // Both tables are Hashtables, so a null key, entry or file name throws
            // NullPointerException; a repeated key replaces the earlier entry.
            xsltCache.put(transactionName, xsltEntry);
            xsltConfig.put(transactionName, xsltFileName);
        }

        /**
         * 将交易名称，配置文件，CFGEntry封装后放入缓存
         *
         * @param transactionName - 交易名称
         * @param cfgEntry - CFGEntry
         * @param cfgFileName - 配置文件
         */
        public void setCFGEntry(String transactionName, CFGEntry cfgEntry, String cfgFileName)
        {
            // Unlike setXsltEntry, cfgFileName here is the full path, which newCfgTransformer
            // opens without adding path.
            cfgCache.put(transactionName, cfgEntry);
            cfgConfig.put(transactionName, cfgFileName);
        }

        /**
         * 缓存控制器的构造函数
         * 
         * @param cache_id - 缓存ID
         * @param path - 缓存文件路径
         */
        public CacheUnit(String cache_id, String path)
        {
            this.cache_id = cache_id;
            this.path = path;

            // All four tables start empty; parseConfiguration fills them right after building the
            // unit.
            cfgCache  = new Hashtable();
            xsltCache = new Hashtable();
            xsltConfig = new Hashtable();
            cfgConfig  = new Hashtable();
        }

        /**
         * 清除所有缓存
         */
        public synchronized void flushAll()
        {
            // Empties this unit's four tables; the outer flushAll drops whole units from
            // cacheConfiguration instead.
            xsltCache.clear();
            cfgCache.clear();
            xsltConfig.clear();
            cfgConfig.clear();
        }

        /**
         * 清空指定交易的缓存数据
         * 
         * @param transactionName - 交易名称
         */
        public void flush(String transactionName)
        {
            // Removes the key from all four tables; Hashtable.remove ignores a key that is absent.
            xsltCache.remove(transactionName);
            xsltConfig.remove(transactionName);
            cfgCache.remove(transactionName);
            cfgConfig.remove(transactionName);
        }

        /**
         * 根据指定的交易返回对应的Transformer
         * 
         * @param transactionName - 交易名称
         */
        public Transformer newXSLTTransformer(String transactionName)
                throws TransformerConfigurationException
        {
            // The relative name stored by setXsltEntry is joined to path here; for example
            // "conf/xslt/" and "a.xslt" give "conf/xslt/a.xslt".
            String xsltFileName = path + xsltConfig.get(transactionName);

            if (mode.equals(AdapterConfiguration.DEVELOPMENT_MODE))
            {
                File xsltFile = new File(xsltFileName);
                // File.lastModified returns 0 for a missing file, so a vanished file never looks
                // newer and the cached entry keeps serving.
                long xslLastModified = xsltFile.lastModified();

                XSLTEntry entry = (XSLTEntry) xsltCache.get(transactionName);
                // Only a strictly later timestamp forces recompiling: an entry stamped 1000 is
                // kept while the file still reads 1000 and dropped once it reads 1001.
                if (entry != null && xslLastModified > entry.lastModified)
                {
                    entry = null;
                }

                if (entry == null)
                {
                    // A new factory compiles the file and the new entry replaces the old one under
                    // the same key, so the next call compares against the new timestamp.
                    Source xslSource = new StreamSource(xsltFile);
                    TransformerFactory transFact = TransformerFactory.newInstance();
                    Templates templates = transFact.newTemplates(xslSource);

                    entry = new XSLTEntry(xslLastModified, templates);
                    xsltCache.put(transactionName, entry);
                }

                // Templates can be shared between threads, but a Transformer cannot be used
                // concurrently, so every call gets a fresh one.
                return entry.templates.newTransformer();

            }
            else if (mode.equals(AdapterConfiguration.PRODUCTION_MODE))
            {
                // No file is checked in production mode; the entry stored by parseConfiguration is
                // used as is, so the key must have been loaded there.
                XSLTEntry entry = (XSLTEntry) xsltCache.get(transactionName);
                return entry.templates.newTransformer();
            }

            // Reached only when mode is neither development nor production.
            return null;
        }

        /**
         * 根据交易名称返回对应的配置信息
         * 
         * @param transactionName - 交易名称
         */
        public Map newCfgTransformer(String transactionName) throws IOException
        {
            // cfgConfig already holds the full path, for example "conf/cfg/a.cfg", so nothing is
            // prefixed here.
            String cfgFileName = (String) cfgConfig.get(transactionName);

            if (mode.equals(AdapterConfiguration.DEVELOPMENT_MODE))
            {
                File cfgFile = new File(cfgFileName);
                // Same timestamp rule as the xslt lookup: 0 for a missing file, and a strictly
                // newer stamp is needed to reload.
                long cfgLastModified = cfgFile.lastModified();

                CFGEntry entry = (CFGEntry) cfgCache.get(transactionName);
                if (entry != null && cfgLastModified > entry.lastModified)
                {
                    entry = null;
                }

                if (entry == null)
                {
                    // A new map is filled and swapped in whole, so a map handed out before the
                    // reload is not changed by it.
                    Map templates = new HashMap();

                    Util.loadFromFile(cfgFileName, templates);

                    entry = new CFGEntry(cfgLastModified, templates);
                    cfgCache.put(transactionName, entry);
                }

                // The cached map itself is returned, not a copy, so a caller that changes it
                // changes what later callers of the same key receive.
                return entry.templates;

            }
            else if (mode.equals(AdapterConfiguration.PRODUCTION_MODE))
            {
                CFGEntry entry = (CFGEntry) cfgCache.get(transactionName);
                // Production mode trusts the map loaded at startup; the key must have been stored
                // by parseConfiguration.
                return entry.templates;
            }

            return null;
        }

    }

    /**
     * 缓存进程
     */
    public synchronized void run()
    {
        // run is synchronized, so the polling thread holds this object's monitor for the whole
        // loop, sleeps included; other threads calling synchronized methods of this instance wait
        // on it.
        running = true;

        while (running)
        {
            try
            {
                // Each pass sleeps first, for CACHE_MANAGER_INTERVAL milliseconds, so an edit is
                // noticed at most about one interval later.
                Thread.sleep(AdapterConfiguration.CACHE_MANAGER_INTERVAL);

            }
            catch (InterruptedException e)
            {
                Log.error("AdapterCacheManager can not run in "
                        + AdapterConfiguration.DEVELOPMENT_MODE + " mode" + e.getMessage());
                // An interrupt during the sleep logs and ends the thread, leaving running set to
                // true.
                return;
            }

            File configFile = new File(configFilePath);
            long modifiedTime = configFile.lastModified();
            // lastModifiedTime holds the stamp from the last parse or poll; only a strictly newer
            // stamp triggers a full reload.
            if (modifiedTime > lastModifiedTime)
            {
                // The tables are emptied before the new parse fills them, so lookups from other
                // threads during the reload can find no channel and throw ModelNotFoundException.
                flushAll();
                try
                {
                    parseConfiguration(configFilePath);
                }
                catch (TransformerConfigurationException e)
                {
                    Log.error(e);
                }
                catch (DocumentException e)
                {
                    Log.error(e);
                }
                catch (Exception e)
                {
                    Log.error(e);
                }
                // The stamp is recorded even when parsing failed, so a broken file is not re-read
                // on every pass; it is tried again only after its next edit.
                lastModifiedTime = modifiedTime;
            }
        }
    }

    /**
     * Pairs a parsed cfg map with the cfg file's timestamp taken just before it was loaded.
     */
    class CFGEntry
    {
        long lastModified;
        Map  templates;

        CFGEntry(long lastModified, Map templates)
        {
            this.lastModified = lastModified;
            this.templates = templates;
        }
    }

    /**
     * Pairs compiled Templates with the xslt file's timestamp taken before compiling.
     */
    class XSLTEntry
    {
        long      lastModified;
        Templates templates;

        XSLTEntry(long lastModified, Templates templates)
        {
            this.lastModified = lastModified;
            this.templates = templates;
        }
    }

    public String getServerSideIP()
    {
        return serverside_ip;
    }

    /**
     * parseInt throws NumberFormatException when the port attribute is absent or not a number,
     * which includes every client-side instance, where it is never set.
     */
    public int getServerSidePort()
    {
        return Integer.parseInt(serverside_port);
    }

    public String getServerSidePortStr()
    {
        return serverside_port;
    }

    public String getServerSideAppid()
    {
        return serverside_appid;
    }

    /**
     * Returns null for an unknown key. Keys are prefix + appid + "_" + transcode, or the same with
     * "_" and a child name appended for child nodes.
     */
    public Channel getChannel(String transactionName)
    {
        return (Channel) channelConfiguration.get(transactionName);
    }
    
    /**
     * 通过交易名称来获得调用Web service的SoapAction
     * @param transactionName 交易名称
     * @return SoapAction，未配置时返回空字符串
     * @throws ModelNotFoundException 
     */    
    public String getSoapAction(String transactionName) throws ModelNotFoundException
    {
    	// SOAP action keys leave out the module prefix: appid "A1" and transcode "100" give
    	// "A1_100".
    	String soapAction = (String) soapActionConfiguration.get(transactionName);
        if (soapAction != null) {
        	return soapAction;
        }else {
        	// A missing key yields the empty string; nothing here throws ModelNotFoundException.
        	return "";
        }
    }
    
    public String getRemoteURL(String transactionName) throws ModelNotFoundException
    {
        // Client-side channels are built with ip and port and no remote_url, so for them this
        // returns null instead of throwing.
        Channel channel = (Channel) channelConfiguration.get(transactionName);
        if (channel != null)
        {
            return channel.getRemote_url();
        }
        else
        {
            throw new ModelNotFoundException("not find remote url matches " + transactionName);
        }
    }

    /**
     * Describes one child element of a module: the owning transaction key, the child's name and,
     * for modules that load cfg files, the child's trimmed text.
     */
    public class XmlNode
    {
        private String transactionName;
        private String name;
        private String config;

        public String getConfig()
        {
            return config;
        }

        public void setConfig(String config)
        {
            this.config = config;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String toString()
        {
            // Nulls print as empty, so name "n" with no config gives "n--".
            String n = name == null ? "" : name;
            String c = config == null ? "" : config;
            return n + "--" + c;
        }

        public String getTransactionName()
        {
            return transactionName;
        }

        public void setTransactionName(String transactionName)
        {
            this.transactionName = transactionName;
        }
    }

    /**
     * 交易通道配置
     */
    public class Channel
    {
        /**
         * A server-side channel carries remote_url, a client-side one carries ip and port. Both
         * carry cache_id, which the transformer lookups use to find the CacheUnit.
         */
        String ip;
        String port;
        String remote_url;

        String cache_id;

        /**
         * XML交易节点下的节点处理配置
         */
        List   xmlNodes;

        /**
         * The list can be null; it is built from the module's child elements while parsing.
         */
        public List getXmlNodes()
        {
            return xmlNodes;
        }

        /**
         * Server-side form: ip and port stay null.
         */
        public Channel(String remote_url, String cache_id, List xmlNodes)
        {
            this.remote_url = remote_url;
            this.cache_id = cache_id;
            this.xmlNodes = xmlNodes;
        }

        /**
         * Client-side form: remote_url stays null.
         */
        public Channel(String ip, String port, String cache_id, List xmlNodes)
        {
            this.ip = ip;
            this.port = port;
            this.cache_id = cache_id;
            this.xmlNodes = xmlNodes;
        }

        public Channel()
        {

        }

        public String getCache_id()
        {
            return cache_id;
        }

        public void setCache_id(String cache_id)
        {
            this.cache_id = cache_id;
        }

        public String getRemote_url()
        {
            return remote_url;
        }

        public void setRemote_url(String remote_url)
        {
            this.remote_url = remote_url;
        }

        public String toString()
        {
            return "\nremote_url[" + remote_url + "]\ncache_id[" + cache_id + "]"
                    + "\nip[" + ip + "]\nport[" + port + "]";
        }

        public String getIp()
        {
            return ip;
        }

        public String getPort()
        {
            return port;
        }

    }

    /**
     * 返回配置文件的路径
     */
    public static String getConfigFilePath()
    {
        // Reads the configFile system property; null when the property is unset.
        return System.getProperty("configFile");
    }

    /**
     * Evaluated at construction, before the constructor body runs parseConfiguration. It is true
     * unless cacheMG_type equals "client", and an unset property makes construction throw
     * NullPointerException.
     */
    private boolean type = !System.getProperty("cacheMG_type").equals("client");//服务端标识

    /**
     * 解析配置文件的具体方法
     * 
     * @param configFilePath 配置文件的路径
     * @throws DocumentException
     * @throws TransformerConfigurationException 
     */
    private synchronized void parseConfiguration(String configFilePath) throws DocumentException,
            TransformerConfigurationException
    {
        // The method is synchronized and fills the shared tables in place, adding to whatever they
        // already hold.
        Log.debug("Begin parseing configuration file: " + configFilePath);

        SAXReader reader = new SAXReader();

        Document document;
        try
        {
            File configFile = new File(configFilePath);
            // The stamp is read before the document, so an edit made during the read is still
            // newer on the next poll.
            lastModifiedTime = configFile.lastModified();
            document = reader.read(configFile);
            Element root = document.getRootElement();
            // A missing mode attribute leaves mode null, and both CacheUnit lookups then fail on
            // mode.equals.
            mode = root.attributeValue("mode");
            // e starts as the channels element; each branch narrows it to serverside or
            // clientside.
            Element e = root.element("channels");
            
            // The server branch ends in a return, so one instance only ever loads one side's
            // section.
            if (type)
            {//服务端
                Log.debug("AdapterCacheManager is running in server side");
                e = e.element("serverside");
                serverside_appid = e.attributeValue("appid");
                Log.debug("serverside_appid = " + serverside_appid);

                serverside_ip = e.attributeValue("ip");
                Log.debug("serverside_ip = " + serverside_ip);

                serverside_port = e.attributeValue("port");
                Log.debug("serverside_port = " + serverside_port);

                Element channel;
                // Every child element of serverside is treated as a channel, whatever its tag
                // name.
                List<?> channelList = e.elements();
                int channelNum = channelList.size();
                Log.debug("init channel configuration");

                for (int i = 0; i < channelNum; i++)
                {

                    channel = (Element) channelList.get(i);
                    String name = channel.attributeValue("name");
                    String state = channel.attributeValue("state");
                    Log.debug("channel " + name + "'s state is " + state);
                    // The state attribute must be present; a channel whose state is not
                    // CHANNEL_OPEN is skipped with nothing stored.
                    if (state.equals(AdapterConfiguration.CHANNEL_OPEN))
                    {
                        String remote_url = channel.attributeValue("remote_url");
                        Log.debug("remote_url = " + remote_url);
                        String cache_id = channel.attributeValue("cache_id");
                        Log.debug("cache_id = " + cache_id);

                        String path = channel.attributeValue("path");
                        // Adds the missing trailing separator: "conf/xslt" becomes "conf/xslt/"
                        // and "C:\\xslt" becomes "C:\\xslt\\". A backslash at index 0 only, or no
                        // separator at all, leaves the path unchanged.
                        if (path.indexOf("/") >= 0)
                        {
                            if (!path.endsWith("/"))
                            {
                                path = path + "/";
                            }
                        }
                        else if (path.indexOf("\\") > 0)
                        {
                            if (!path.endsWith("\\"))
                            {
                                path = path + "\\";
                            }
                        }
                        Log.debug("path = " + path);

                        /* 从cacheList中找到对应的cache配置ID */
                        Element cache = null;
                        // The XPath is absolute from the document root, so it matches only when
                        // the root is xmladapter. The first cache with an equal cache_id wins, and
                        // each cache checked before it needs a cache_id attribute.
                        List<?> cacheList = root.selectNodes("/xmladapter/caches/cache");
                        for (int j = 0; j < cacheList.size(); j++)
                        {
                            Object node = cacheList.get(j);
                            if (node instanceof Element)
                            {
                                Element cacheTemp = (Element) node;
                                String cache_idTemp = cacheTemp.attributeValue("cache_id");
                                if (cache_idTemp.equals(cache_id))
                                {
                                    cache = cacheTemp;
                                    break;
                                }

                            }
                        }
                        // One new unit per open channel; a later channel with the same cache_id
                        // replaces this unit in cacheConfiguration.
                        CacheUnit cacheUnit = new CacheUnit(cache_id, path);

                        /* 增加channel配置项，每个channel是一组模板的配置清单 */
                        Element TransactionElement;
                        // No cache matching cache_id leaves cache null, and this call then throws
                        // NullPointerException.
                        List<?> transactionList = cache.elements("transaction");
                        int transactionSize = transactionList.size();

                        Log.debug("parseing transaction information: ");
                        for (int k = 0; k < transactionSize; k++)
                        {
                            TransactionElement = (Element) transactionList.get(k);
                            String transcode = TransactionElement.attributeValue("transcode");
                            /*获取webService的soapAction*/
                            String soapAction = TransactionElement.attributeValue("soapAction");
                            // Hashtable refuses null values, so only a present soapAction is
                            // stored.
                            if (soapAction != null){
                            	String soapActionKey = serverside_appid + "_" + transcode;
                            	soapActionConfiguration.put(soapActionKey, soapAction);
                            }
                            Log.debug("transcode = " + transcode);
                            Log.debug("[");

                            Element moduelElement;
                            List<?> moduelList = TransactionElement.elements("moduel");
                            int moduelSize = moduelList.size();
                            List modelNodes = null;
                            for (int m = 0; m < moduelSize; m++)
                            {
                                moduelElement = (Element) moduelList.get(m);
                                String filename = moduelElement.attributeValue("filename");
                                String prefix = moduelElement.attributeValue("prefix");
                                Log.debug("moduel -- " + prefix + "--" + filename);

                                // filename is relative to path. The key is prefix + appid + "_" +
                                // transcode, so prefix "P", appid "A1" and transcode "100" give
                                // "PA1_100".
                                String xsltFilePath = path + filename;
                                /* 将交易名、appid 以prefix做为key */
                                String transactionName = prefix + serverside_appid
                                        + "_" + transcode;

                                try
                                {
                                    // The xslt is compiled before any cfg is loaded; a compile
                                    // failure lands in the catch below and skips the whole module.
                                    XSLTEntry entry = generateXSLTEntry(xsltFilePath);

                                    /* SREQ模块需要同时加载对应的cfg配置 */
                                    if (prefix.equals(AdapterConfiguration.SERVER_REQ_PREFIX))
                                    {
                                        // replaceAll changes every "xslt" in the path, the
                                        // directory included: "conf/xslt/t.xslt" becomes
                                        // "conf/cfg/t.cfg".
                                        String cfgFilePath = xsltFilePath
                                                .replaceAll("xslt", "cfg");
                                        try
                                        {
                                            CFGEntry cfgEntry = generateCFGEntry(cfgFilePath);
                                            cacheUnit.setCFGEntry(transactionName, cfgEntry, cfgFilePath);
                                        }
                                        catch (Exception ex)
                                        {
                                            Log.error(cfgFilePath + " can not transform to CFGEntry object"
                                                            + ex.getMessage());
                                            // On the server side a cfg failure skips the module:
                                            // it gets no xslt entry and no channel.
                                            continue;
                                        }
                                    }
                                    
                                    // Stored after the cfg step, so a module of the server request
                                    // prefix gets its xslt entry only once its cfg has loaded.
                                    cacheUnit.setXsltEntry(transactionName, entry, filename);

                                }
                                catch (TransformerConfigurationException ex)
                                {
                                    Log.error(xsltFilePath + " can not transform to XSLTEntry object"
                                                    + ex.getMessage());
                                    continue;
                                }
                                
                                // dom4j returns a list of the matching child elements here; only a
                                // non-empty list builds nodes.
                                List node = moduelElement.elements("child");
                                if (null != node)
                                {
                                    int nodeSize = node.size();
                                    if (nodeSize > 0)
                                    {
                                        // A new list is started for each module that has children,
                                        // and the Channel below shares it.
                                        modelNodes = new ArrayList();
                                        for (int n = 0; n < nodeSize; n++)
                                        {
                                            Element nodeElement = (Element) node.get(n);
                                            XmlNode xmlNode = new XmlNode();
                                            String nodeName = nodeElement.attributeValue("name");
                                            Log.debug("nodeName=" + nodeName);

                                            // A child named "n" under key "PA1_100" gets key
                                            // "PA1_100_n", and its files are named after that key.
                                            String nodeTransactionName = transactionName + "_" + nodeName;

                                            /*
                                             * 如果是协议请求配置的话，就需要单独处理<br>
                                             * 关键是将配置文件名转换为正确的交易名称后放入缓存<br>
                                             * 转换的规则为"原有的交易名称"+"_"+配置节点的名称
                                             */
                                            if (prefix.equals(AdapterConfiguration.SERVER_REQ_PREFIX))
                                            {
                                                /* 转换为配置文件，将其用做交易名 */
                                                String cfgNodeFilePath = path + nodeTransactionName + ".cfg";
                                                // For example path "conf/" gives
                                                // "conf/PA1_100_n.cfg"; a load failure skips only
                                                // this child.
                                                Log.debug("cfgNodeFilePath=" + cfgNodeFilePath);
                                                try
                                                {
                                                    CFGEntry cfgEntry = generateCFGEntry(cfgNodeFilePath);
                                                    cacheUnit.setCFGEntry(nodeTransactionName, cfgEntry,cfgNodeFilePath);
                                                }
                                                catch (Exception ex)
                                                {
                                                    Log.error(cfgNodeFilePath + " can not transform to CFGEntry object"
                                                                    + ex.getMessage());
                                                    continue;
                                                }

                                                // The trimmed text of the child element is kept as
                                                // its config only for the request prefix.
                                                String config = nodeElement.getTextTrim();
                                                Log.debug("config=" + config);
                                                xmlNode.setConfig(config);
                                            }

                                            // The child's stylesheet is path + key + ".xslt", for
                                            // example "conf/PA1_100_n.xslt"; it is stored
                                            // relative, like module file names.
                                            String nodeFileName = nodeTransactionName + ".xslt";
                                            String xsltNodeFilePath = path + nodeFileName;
                                            try
                                            {
                                                // A child that fails to compile is skipped, as one
                                                // whose cfg fails is.
                                                XSLTEntry xsltNodeEntry = generateXSLTEntry(xsltNodeFilePath);
                                                /* 将xslt的映射放入缓存 */
                                                cacheUnit.setXsltEntry(nodeTransactionName, xsltNodeEntry, nodeFileName);
                                            }
                                            catch (Exception ex)
                                            {
                                                Log.debug(xsltNodeFilePath + " transform to XSLTEntry object error" + ex.getMessage());
                                                continue;
                                            }

                                            // The node records the parent module's key, not its
                                            // own child key.
                                            xmlNode.setTransactionName(transactionName);
                                            xmlNode.setName(nodeName);
                                            modelNodes.add(xmlNode);
                                        }
                                    }
                                }

                                /***
                                 * 把xml交易节点的配置信息加入到每个交易通道中
                                 */
                                Channel c = new Channel(remote_url, cache_id, modelNodes);

                                // One Channel per module key, all sharing the channel's remote_url
                                // and cache_id; a repeated key replaces the earlier Channel.
                                channelConfiguration.put(transactionName, c);
                            }
                            
                            Log.debug("]");
                        }

                        // The unit is registered only after all its transactions, under the
                        // channel's cache_id.
                        cacheConfiguration.put(cache_id, cacheUnit);
                    }
                }

                return;
            }
            if (!type)
            {//客户端
                Log.debug("AdapterCacheManager is running in client side");
                // From here on e is the clientside element.
                e = e.element("clientside");
                String registerfilename = e.attributeValue("registerfilename");
                Log.debug("register file: " + registerfilename);
                // A plain file name becomes the system id of the source. A compile failure is
                // rethrown, so the client parse stops before any channel is loaded.
                Source xslSource = new StreamSource(registerfilename);
                TransformerFactory transFact = TransformerFactory.newInstance();
                try {
                    commonRegister = transFact.newTemplates(xslSource); 
                }catch(TransformerConfigurationException ex){
                    Log.error(registerfilename + " can not transform to XSLTEntry object" + ex.getMessage());
                    throw ex;
                }
                

                Element channel;
                // Every child element of clientside is treated as a channel, whatever its tag
                // name.
                List<?> channelList = e.elements();
                int channelSize = channelList.size();

                for (int k = 0; k < channelSize; k++)
                {

                    channel = (Element) channelList.get(k);
                    String channelName = channel.attributeValue("name");//通道名称
                    String state = channel.attributeValue("state");//通道状态
                    Log.debug("channel " + channelName + "'s state is " + state);

                    // Same rule as the server side: state must be present and equal CHANNEL_OPEN.
                    if (state.equals(AdapterConfiguration.CHANNEL_OPEN))
                    {
                        String Commagent_IP = channel.attributeValue("ip");
                        Log.debug("Commagent_ip=" + Commagent_IP);
                        String Commagent_Port = channel.attributeValue("port");
                        Log.debug("Commagent_port=" + Commagent_Port);

                        // Client keys use each channel's own appid, not one global appid.
                        String Commagent_appid = channel.attributeValue("appid");
                        Log.debug("Commagent_appid=" + Commagent_appid);

                        String cache_id = channel.attributeValue("cache_id");
                        Log.debug("cache_id=" + cache_id);

                        String path = channel.attributeValue("path");
                        // Same trailing-separator rule as the server side.
                        if (path.indexOf("/") >= 0)
                        {
                            if (!path.endsWith("/"))
                            {
                                path = path + "/";
                            }
                        }
                        else if (path.indexOf("\\") > 0)
                        {
                            if (!path.endsWith("\\"))
                            {
                                path = path + "\\";
                            }
                        }
                        Log.debug("path=" + path);

                        /* 从cacheList中找到对应的cache配置ID */
                        Element cache = null;
                        // Same lookup as the server side: first cache with an equal cache_id, and
                        // a missing match makes the elements call below throw.
                        List<?> cacheList = root.selectNodes("/xmladapter/caches/cache");
                        for (int j = 0; j < cacheList.size(); j++)
                        {
                            Object node = cacheList.get(j);
                            if (node instanceof Element)
                            {
                                Element cacheTemp = (Element) node;
                                String cache_idTemp = cacheTemp.attributeValue("cache_id");
                                if (cache_idTemp.equals(cache_id))
                                {
                                    cache = cacheTemp;
                                    break;
                                }

                            }
                        }
                        
                        // One unit per open channel; a later channel with the same cache_id
                        // replaces it.
                        CacheUnit cacheUnit = new CacheUnit(cache_id, path);

                        /**
                         * 增加channel配置项，每个channel是一组模板的配置清单
                         */
                        Element TransactionElement;
                        List<?> transactionList = cache.elements("transaction");

                        for (int m = 0; m < transactionList.size(); m++)
                        {
                            TransactionElement = (Element) transactionList.get(m);
                            String transcode = TransactionElement
                                    .attributeValue("transcode");
                            /*获取webService的soapAction*/
                            String soapAction = TransactionElement.attributeValue("soapAction");
                            if (soapAction != null){
                            	// Keyed by the channel's appid and transcode, without prefix, as
                            	// getSoapAction expects.
                            	String soapActionKey = Commagent_appid + "_" + transcode;
                            	soapActionConfiguration.put(soapActionKey, soapAction);
                            }
                            Element moduelElement;
                            List<?> moduelList = TransactionElement
                                    .elements("moduel");
                            int moduelSize = moduelList.size();

                            for (int k1 = 0; k1 < moduelSize; k1++)
                            {
                                moduelElement = (Element) moduelList.get(k1);
                                // Reset for each module, so a module without children gets a null
                                // node list.
                                List listNode = null;
                                String filename = moduelElement.attributeValue("filename");
                                String prefix = moduelElement.attributeValue("prefix");

                                String xsltFilePath = path + filename;
                                /**
                                 * 将交易名、appid 以prefix做为key
                                 */
                                String transactionName = prefix + Commagent_appid
                                        + "_" + transcode;

                                try
                                {
                                    XSLTEntry entry = generateXSLTEntry(xsltFilePath);

                                    /* CRSP模块需要同时加载对应的cfg配置 */
                                    if (prefix.equals(AdapterConfiguration.CLIENT_RSP_PREFIX))
                                    {
                                        // On the client side a cfg failure only prints the stack
                                        // trace; the module still gets its xslt entry and its
                                        // channel.
                                        String cfgFilePath = xsltFilePath
                                                .replaceAll("xslt", "cfg");
                                        try
                                        {
                                            CFGEntry cfgEntry = generateCFGEntry(cfgFilePath);
                                            cacheUnit.setCFGEntry(transactionName, cfgEntry, cfgFilePath);
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                    // Stored under the module key with the relative file name.
                                    cacheUnit.setXsltEntry(transactionName, entry, filename);

                                    List node = moduelElement.elements("child");
                                    if (null != node)
                                    {
                                        int nodeSize = node.size();
                                        if (nodeSize > 0)
                                        {
                                            listNode = new ArrayList();
                                            for (int i = 0; i < nodeSize; i++)
                                            {
                                                Element nodeElement = (Element) node.get(i);
                                                XmlNode model = new XmlNode();
                                                String nodeName = nodeElement.attributeValue("name");
                                                Log.debug("nodeName=" + nodeName);

                                                // Same child naming as the server side: key
                                                // "PA1_100" and child "n" give "PA1_100_n".
                                                String nodeTransactionName = transactionName + "_" + nodeName;

                                                /*
                                                 * 如果是协议请求配置的话，就需要单独处理<br>
                                                 * 关键是将配置文件名转换为正确的交易名称后放入缓存<br>
                                                 * 转换的规则为"原有的交易名称"+"_"+配置节点的名称
                                                 */
                                                if (prefix.equals(AdapterConfiguration.CLIENT_RSP_PREFIX))
                                                {
                                                    /* 转换为配置文件，将其用做交易名 */
                                                    String cfgNodeFilePath = path + nodeTransactionName + ".cfg";
                                                    // A cfg failure here skips only this child, leaving
                                                    // the module's entries in place.
                                                    Log.debug("cfgNodeFilePath=" + cfgNodeFilePath);
                                                    try
                                                    {
                                                        CFGEntry cfgEntry = generateCFGEntry(cfgNodeFilePath);
                                                        cacheUnit.setCFGEntry(nodeTransactionName, cfgEntry,cfgNodeFilePath);
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                        Log.error(cfgNodeFilePath + " can not transform to CFGEntry object"
                                                                + ex.getMessage());
                                                        continue;
                                                    }

                                                    // Only children of the client response prefix carry
                                                    // config text.
                                                    String config = nodeElement.getTextTrim();
                                                    Log.debug("config=" + config);
                                                    model.setConfig(config);
                                                }

                                                String nodeFileName = nodeTransactionName + ".xslt";
                                                String xsltNodeFilePath = path + nodeFileName;
                                                try
                                                {
                                                    // A child whose xslt fails is skipped and is left
                                                    // out of listNode.
                                                    XSLTEntry xsltNodeEntry = generateXSLTEntry(xsltNodeFilePath);
                                                    /* 将xslt的映射放入缓存 */
                                                    cacheUnit.setXsltEntry(nodeTransactionName, xsltNodeEntry, nodeFileName);
                                                }
                                                catch (Exception ex)
                                                {
                                                    Log.debug(xsltNodeFilePath + " transform to XSLTEntry object error" + ex.getMessage());
                                                    continue;
                                                }

                                                // As on the server side, the node records its parent
                                                // module's key.
                                                model.setTransactionName(transactionName);
                                                model.setName(nodeName);
                                                listNode.add(model);
                                            }
                                        }

                                    }
                                }
                                catch (TransformerConfigurationException exc)
                                {
                                    // A module whose xslt fails to compile gets no channel, as on
                                    // the server side.
                                    Log.error(exc);

                                    exc.printStackTrace();
                                    continue;
                                }
                                /***
                                 * 把xml交易节点的配置信息加入到每个交易通道中
                                 */
                                Channel c = new Channel(Commagent_IP,Commagent_Port, cache_id,listNode);
                                channelConfiguration.put(transactionName, c);
                            }
                        }

                        // Registered after all transactions under the channel's cache_id.
                        cacheConfiguration.put(cache_id, cacheUnit);
                    }
                }

                return;
            }

        }
        catch (DocumentException ex)
        {
            // A read or parse failure of the file is printed and rethrown; the constructor and run
            // each catch and log it.
            ex.printStackTrace();

            throw ex;
        }
    }

    /**
     * 把xslt文件构造为XSLTEntry对象
     * 
     * @param xsltFilePath
     * @return
     * @throws TransformerConfigurationException
     */
    private XSLTEntry generateXSLTEntry(String xsltFilePath)
    throws TransformerConfigurationException
    {
        // The timestamp is read before compiling; a missing file gives 0, and compiling it then
        // fails with the exception rethrown below.
        File xsltFile = new File(xsltFilePath);

        long xslLastModified = xsltFile.lastModified();
        Source xslSource = new StreamSource(xsltFile);
        TransformerFactory transFact = TransformerFactory.newInstance();
        Templates templates;
        try {
            templates = transFact.newTemplates(xslSource);
        }catch(TransformerConfigurationException e) {
            Log.error("generateXSLTEntry(" + xsltFilePath + ")"+" error" +
                        e.getMessage());
            throw e;
        }

        // The entry's timestamp is the one read before compiling, which is what development mode
        // compares against later.
        return new XSLTEntry(xslLastModified, templates);
    }

    /**
     * 把配置文件转换为CFGEntry对象并放回上层方法
     * 
     * @param cfgFilePath
     * @return 返回CFGEntry
     * @throws Exception 抛出异常
     */
    private CFGEntry generateCFGEntry(String cfgFilePath) throws Exception
    {
        // The timestamp is read before loading, matching what newCfgTransformer compares against
        // later.
        File cfgFile = new File(cfgFilePath);
        long cfgLastModified = cfgFile.lastModified();

        Map templates = new HashMap();

        try
        {
            Util.loadFromFile(cfgFilePath, templates);

            return new CFGEntry(cfgLastModified, templates);
        }
        catch (Exception e)
        {
            Log.error("generateCFGEntry(" + cfgFilePath + ")"+" error" + e.getMessage());
            // Rethrown so the caller can skip the module or child that needs this file.
            throw e;
        }
    }

    /**
     * 根据交易名称生成对应的模板<p>
     * 主要针对于同步交易，异步交易，主要是处理由协议请求生成的模板
     * 其中增加type标识<p>
     * type为true标识是服务端<p>
     * type为false标识是客户端
     * 
     * @param xsltName 交易名称
     * @param type 标识服务端或客户端
     * @return 返回对应的Transformer
     * @throws TransformerConfigurationException 配置错误异常
     * @throws ModelNotFoundException 找不到期望的模块
     */
    @SuppressWarnings("unused")
    public Transformer getXSLTTransformer(String xsltName, boolean type) throws TransformerConfigurationException, 
            ModelNotFoundException
    {
        // The full name stays the cache key, while xsltName may be trimmed to find the channel.
        String transactionName = xsltName;

        /*
         * 如果是客户端则需要去掉最后一个_及其后缀部分
         */
        if (!type)
        {/* xsltName_A52 --> xsltName */
            // For example "PA1_100_n" becomes "PA1_100". A name with no "_" gives index -1, and
            // substring then throws StringIndexOutOfBoundsException.
            int index = xsltName.lastIndexOf("_");
            xsltName = xsltName.substring(0, index);

            Log.debug("xsltName=" + xsltName);
        }

        // The type parameter shadows the field, so the caller decides whether trimming happens.
        Channel channel = (Channel) channelConfiguration.get(xsltName);
        if (channel != null)
        {
            String cache_id = channel.getCache_id();
            CacheUnit cacheUnit = (CacheUnit) cacheConfiguration.get(cache_id);
            if (cacheUnit != null)
            {
                try
                {
                    // With type false the full name is normally a child key, whose transformer
                    // lives in the unit of its parent module's channel.
                    return cacheUnit.newXSLTTransformer(transactionName);
                }
                catch (TransformerConfigurationException e)
                {
                    Log.error(transactionName + " transform error" + e.getMessage());
                    throw e;
                }
            }
            else
            {
                // A channel whose cache_id has no registered unit cannot serve any key.
                throw new ModelNotFoundException("in adapter, not find cache unit for: " + transactionName);
            }
        }
        else
        {
            // Thrown when the possibly trimmed name has no channel, for example during a reload or
            // for a module that failed to load.
            throw new ModelNotFoundException("in adapter, no channel can be used for: " + transactionName);
        }
    }
    
    /**
     * Set only by the client-side branch; null on the server side.
     */
    public Templates getCommonRegister(){
        return commonRegister;
    }

    /**
     * 根据指定的交易名称对应的配置项
     * 
     * @param cfgName - 交易名称
     * @param type - type为true表示服务端；type为false表示客户端
     * @return Map
     */
    public Map getCFGTransformer(String cfgName, boolean type)
            throws ModelNotFoundException, IOException
    {
        // The full name stays the cache key, and the trimmed one finds the channel, as in
        // getXSLTTransformer.
        String transactionName = cfgName;

        /*
         * 如果是客户端则需要去掉最后一个_及其后缀部分
         */
        if (!type)
        {/* cfgName_A52 --> cfgName */
            // For example "PA1_100_n" becomes "PA1_100"; a name without "_" throws
            // StringIndexOutOfBoundsException.
            int index = cfgName.lastIndexOf("_");
            cfgName = cfgName.substring(0, index);

            Log.debug("cfgName=" + cfgName);
        }

        Channel channel = (Channel) channelConfiguration.get(cfgName);
        if (channel != null)
        {
            String cache_id = channel.getCache_id();
            CacheUnit cacheUnit = (CacheUnit) cacheConfiguration.get(cache_id);
            if (cacheUnit != null)
            {

                // In development mode this may reload the cfg file, and the IOException it can
                // raise reaches the caller.
                return cacheUnit.newCfgTransformer(transactionName);
            }
            else
            {
                // The channel exists, but no unit is registered under its cache_id.
                throw new ModelNotFoundException("in adapter, not find cache unit for: " + transactionName);
            }
        }
        else
        {
            throw new ModelNotFoundException("in adapter, no channel can be used for: " + transactionName);
        }
    }
}
