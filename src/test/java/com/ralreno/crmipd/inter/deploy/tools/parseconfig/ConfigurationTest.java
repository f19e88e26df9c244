/*
 * Checks that Configuration, built from the CONFIG XML string, writes back through asXML every
 * cache, transaction, moduel with its child, and channel attribute it read. It also checks that a
 * channel naming an undeclared cache_id makes the constructor throw ConfigErrorException. Both
 * tests start from the same fixture string, so changing CONFIG changes both.
 */
package com.ralreno.crmipd.inter.deploy.tools.parseconfig;

import static org.junit.Assert.*;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import com.ralreno.crmipd.inter.exception.ConfigErrorException;

public class ConfigurationTest {

	/**
	 * Three caches are declared: c1 is named by server channel s1, c2 by client channel c1, and c3
	 * by no channel.
	 */
	static final String CONFIG = "<xmladapter mode='development'><channels>"
		+ "<serverside appid='600000' ip='127.0.0.1' port='8110'>"
		+ "<channel name='s1' state='open' remote_url='http://127.0.0.1:8090/xml' cache_id='c1' path='conf/xslt' registerno='1' registerfilename='r.xslt'/></serverside>"
		+ "<clientside registerfilename='register.xslt'>"
		+ "<channel name='c1' state='open' ip='127.0.0.1' port='8110' appid='600000' cache_id='c2' path='conf/xslt'/></clientside>"
		+ "</channels><caches>"
		+ "<cache cache_id='c1' type='server'><transaction transcode='T1' soapAction='urn:a'>"
		+ "<moduel prefix='SREQ' filename='SREQ_T1.xslt'><child name='head'>a,b</child></moduel>"
		+ "<moduel prefix='SRSP' filename='SRSP_T1.xslt'/></transaction></cache>"
		+ "<cache cache_id='c2' type='client'><transaction transcode='T2'><moduel prefix='CREQ' filename='CREQ_T2.xslt'/></transaction></cache>"
		+ "<cache cache_id='c3' type='server'><transaction transcode='T3'><moduel prefix='SREQ' filename='x.xslt'/></transaction></cache>"
		+ "</caches></xmladapter>";

	@Test
	public void asXMLGivesBackModuelsAndChildren() throws Exception {
		Configuration config = new Configuration(CONFIG);
		// The asXML output is parsed again, so the assertions check the written text rather than
		// the objects in memory.
		Element root = DocumentHelper.parseText(config.asXML()).getRootElement();
		Element caches = root.element("caches");
		assertEquals(3, caches.elements("cache").size());
		// Cache c1's transaction T1 holds two moduel elements, so the prefix predicate is what
		// picks the SREQ one.
		Element sreq = (Element) root.selectSingleNode("caches/cache[@cache_id='c1']/transaction[@transcode='T1']/moduel[@prefix='SREQ']");
		assertEquals("SREQ_T1.xslt", sreq.attributeValue("filename"));
		assertEquals("a,b", sreq.element("child").getText());
		assertEquals("head", sreq.element("child").attributeValue("name"));
		assertNotNull(root.selectSingleNode("caches/cache[@cache_id='c2']/transaction/moduel[@filename='CREQ_T2.xslt']"));
		assertNotNull(root.selectSingleNode("caches/cache[@cache_id='c3']/transaction/moduel[@filename='x.xslt']"));
		assertEquals("600000", root.element("channels").element("serverside").attributeValue("appid"));
		Element server = root.element("channels").element("serverside").element("channel");
		assertEquals("1", server.attributeValue("registerno"));
		assertEquals("r.xslt", server.attributeValue("registerfilename"));
		// Of the three caches only c3 is named by no channel, and the test expects exactly one
		// unactive cache.
		assertEquals(1, config.getUnActiveCaches().size());
	}

	@Test(expected = ConfigErrorException.class)
	public void channelNamingAnUnknownCacheIsRefused() throws Exception {
		// Only the client channel has the text "cache_id='c2' path", because cache c2 is followed
		// by type, so only that channel now points at the missing cache id.
		new Configuration(CONFIG.replace("cache_id='c2' path", "cache_id='nope' path"));
	}
}
