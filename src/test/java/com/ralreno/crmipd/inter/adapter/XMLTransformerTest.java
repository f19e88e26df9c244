/*
 * Builds XSLT files and an xmladapter config under target, loads them with
 * AdapterCacheManager.startCache, and checks how XMLTransformer handles child modules. The items
 * named by a child become one XML value. A child stylesheet that fails to compile is passed over
 * while its transaction still loads. A client module that fails to compile gets no channel. Each
 * test writes its files and loads its config again, so no cache state is carried between tests.
 */
package com.ralreno.crmipd.inter.adapter;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** Messages with child nodes ("child" of a moduel): their items, MML to XML and back. */
public class XMLTransformerTest {
	/**
	 * Opening tag shared by every stylesheet written here; each caller appends the template body
	 * and the closing tag.
	 */
	static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>";

	/**
	 * Missing parent directories are created first, and Files.write replaces an existing file, so
	 * a rerun writes the same content.
	 */
	static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes("UTF-8"));
	}

	/**
	 * Appid 700100: transaction 1 SREQ with child head of h1,h2; 2 SRSP with child head; 3 SREQ
	 * with a child that does not compile; 4 a plain SREQ.
	 */
	static AdapterCacheManager server() throws Exception {
		Path dir = Paths.get("target/xt-server");
		String plain = XSL + "<xsl:template match='/'><r/></xsl:template></xsl:stylesheet>";
		// Transactions 1, 3 and 4 share a bare stylesheet that outputs an empty r element, and
		// each gets a one-pair cfg under cfg/.
		for (String t : new String[] { "1", "3", "4" }) {
			write(dir.resolve("xslt/SREQ" + t + ".xslt"), plain);
			write(dir.resolve("cfg/SREQ" + t + ".cfg"), "a=a");
		}
		write(dir.resolve("xslt/SRSP2.xslt"), plain);
		// A child file is named by its channel key plus the child name; this cfg maps items h1 and
		// h2 to paths under head.
		write(dir.resolve("xslt/SREQ700100_1_head.cfg"), "h1=head.h1\nh2=head.h2");
		// Emits one v element per child of command and no XML declaration, so the value put into
		// the MML is just the head element.
		write(dir.resolve("xslt/SREQ700100_1_head.xslt"), XSL + "<xsl:output omit-xml-declaration='yes'/>"
				+ "<xsl:template match='/'><head><xsl:for-each select='command/*'><v><xsl:value-of select='.'/></v></xsl:for-each></head></xsl:template></xsl:stylesheet>");
		// Text output: the response child turns its XML value into the pair v= followed by the
		// text of the first v element.
		write(dir.resolve("xslt/SRSP700100_2_head.xslt"), XSL + "<xsl:output method='text'/>"
				+ "<xsl:template match='/'>v=<xsl:value-of select='//v'/></xsl:template></xsl:stylesheet>");
		write(dir.resolve("xslt/SREQ700100_3_bad.cfg"), "a=a");
		// xsl:nope is not an XSLT instruction, so this stylesheet fails to compile.
		write(dir.resolve("xslt/SREQ700100_3_bad.xslt"), XSL + "<xsl:template match='/'><xsl:nope/></xsl:template></xsl:stylesheet>");
		// A channel key joins prefix, appid, an underscore and transcode: SREQ, 700100 and 1 give
		// SREQ700100_1, the key the tests pass in.
		String config = "<xmladapter mode='production'><channels><serverside appid='700100' ip='127.0.0.1' port='1'>"
				+ "<channel name='c' state='open' remote_url='http://127.0.0.1:1/' cache_id='c' path='" + dir + "/xslt/'/>"
				+ "</serverside></channels><caches><cache cache_id='c'>"
				+ "<transaction transcode='1'><moduel prefix='SREQ' filename='SREQ1.xslt'><child name='head'>h1,h2</child></moduel></transaction>"
				+ "<transaction transcode='2'><moduel prefix='SRSP' filename='SRSP2.xslt'><child name='head'/></moduel></transaction>"
				+ "<transaction transcode='3'><moduel prefix='SREQ' filename='SREQ3.xslt'><child name='bad'>a</child></moduel></transaction>"
				+ "<transaction transcode='4'><moduel prefix='SREQ' filename='SREQ4.xslt'/></transaction>"
				+ "</cache></caches></xmladapter>";
		write(dir.resolve("config.xml"), config);
		// Set before startCache so that the server side of the config is the side that loads.
		System.setProperty("cacheMG_type", "server");
		return AdapterCacheManager.startCache(dir.resolve("config.xml").toString());
	}

	@Test
	public void childItemsBecomeOneXmlValueAndTheRestStayOnce() throws Exception {
		AdapterCacheManager acm = server();
		// Trace: h1=x and h2=y are taken out, go to the head child as elements of command, and
		// come back as one item head=<head><v>x</v><v>y</v></head> at the end. ca=1, a=1 and the
		// empty item before z stay in place, once each.
		String mml = XMLTransformer.processMML2XML(acm, "SREQ700100_1", "ca=1,a=1,h1=x,h2=y,,z");
		assertTrue(mml, mml.startsWith("ca=1,a=1,,z,head="));
		assertTrue(mml, mml.endsWith("<head><v>x</v><v>y</v></head>"));

		// The head value is replaced by the child's text output, so head=<h><v>z</v></h> becomes
		// v=z.
		assertEquals("ca=1,a=1,v=z", XMLTransformer.processXML2MML(acm, "SRSP700100_2", "ca=1,a=1,head=<h><v>z</v></h>"));
		// With no head item in the input, the child adds nothing but a trailing comma still
		// follows a=1.
		assertEquals("ca=1,a=1,", XMLTransformer.processXML2MML(acm, "SRSP700100_2", "ca=1,a=1"));
	}

	@Test
	public void aChildThatDoesNotCompileIsSkippedAndTheRestLoads() throws Exception {
		AdapterCacheManager acm = server();
		// Transaction 3 keeps its channel although its child failed to compile, and transaction 4
		// after it loads too.
		assertNotNull(acm.getChannel("SREQ700100_3"));
		assertNotNull(acm.getChannel("SREQ700100_4"));
		// The replaceAll drops the XML declaration, angle brackets, slashes and whitespace,
		// leaving only the element name r.
		assertEquals("r", XMLTransformer.transformXML2MML(acm, "SREQ700100_4", "<x/>", true).replaceAll("<\\?.*\\?>|[<>/\\s]", ""));
	}

	@Test
	public void aClientModuleThatDoesNotCompileGetsNoChannel() throws Exception {
		Path dir = Paths.get("target/xt-client");
		write(dir.resolve("xslt/CREQ.xslt"), XSL + "<xsl:template match='/'><xsl:nope/></xsl:template></xsl:stylesheet>");
		write(dir.resolve("xslt/CRSP.xslt"), XSL + "<xsl:template match='/'><r/></xsl:template></xsl:stylesheet>");
		write(dir.resolve("cfg/CRSP.cfg"), "a=a");
		write(dir.resolve("config.xml"), "<xmladapter mode='production'><channels><clientside registerfilename='conf/client/register.xslt'>"
				+ "<channel name='c' state='open' ip='127.0.0.1' port='1' appid='700100' cache_id='c' path='" + dir + "/xslt/'/>"
				+ "</clientside></channels><caches><cache cache_id='c' type='client'><transaction transcode='1'>"
				+ "<moduel prefix='CREQ' filename='CREQ.xslt'/><moduel prefix='CRSP' filename='CRSP.xslt'/></transaction></cache></caches></xmladapter>");
		System.setProperty("cacheMG_type", "client");
		AdapterCacheManager acm = AdapterCacheManager.startCache(dir.resolve("config.xml").toString());
		// CREQ fails to compile, so only the CRSP key of appid 700100 and transcode 1 exists.
		assertNull(acm.getChannel("CREQ700100_1"));
		assertNotNull(acm.getChannel("CRSP700100_1"));
	}
}
