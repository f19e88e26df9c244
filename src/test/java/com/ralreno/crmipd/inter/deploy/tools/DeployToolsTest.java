/*
 * Feeds scripted answers to the console tools XMLAdapterTools and WSAdapterTools and cuts the
 * printed templates out of their output. It loads those templates with load() and checks that MML
 * turns into XML and back unchanged. The last test checks the files WebServiceDeployUtil and the
 * other cfg writers put under target/deploy.
 */
package com.ralreno.crmipd.inter.deploy.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.ralreno.crmipd.inter.adapter.AdapterCacheManager;
import com.ralreno.crmipd.inter.adapter.XMLTransformer;
import com.ralreno.crmipd.inter.deploy.xml.GenerateTemplate;
import com.ralreno.crmipd.inter.test.adapter_test.TestClient;
import com.ralreno.crmipd.inter.util.Util;

public class DeployToolsTest {

	/** Runs a console tool's main with the given answers; what it printed. */
	static String console(Class<?> tool, String answers) throws Exception {
		// System.in and System.out are global, so they are saved and restored in finally, even
		// when the tool throws.
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(answers.getBytes("UTF-8")));
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// The cast to Object passes the empty array as main's one argument instead of
			// spreading it as varargs.
			tool.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		return printed.toString("UTF-8");
	}

	static String between(String text, String start, String end) {
		// Returns the text after the first start, up to the next end or to the end of the text
		// when end is null, trimmed. For example, "a: x ***" with start "a:" and end "***" gives
		// x.
		int i = text.indexOf(start) + start.length();
		return (end == null ? text.substring(i) : text.substring(i, text.indexOf(end, i))).trim();
	}

	/**
	 * A production config of appid 700100 transaction 1 in target/deploy-name: SREQ the bind
	 * template with its cfg, SRSP the parse template; loaded by AdapterCacheManager.
	 */
	static AdapterCacheManager load(String name, String bind, String cfg, String parse) throws Exception {
		Path dir = Paths.get("target/deploy-" + name);
		Files.createDirectories(dir.resolve("xslt"));
		Files.createDirectories(dir.resolve("cfg"));
		// The bind template becomes the SREQ module and the parse template the SRSP module of
		// transaction 1, so the channel keys are SREQ700100_1 and SRSP700100_1.
		Files.write(dir.resolve("xslt/SREQ.xslt"), bind.getBytes("UTF-8"));
		Files.write(dir.resolve("cfg/SREQ.cfg"), cfg.getBytes("UTF-8"));
		Files.write(dir.resolve("xslt/SRSP.xslt"), parse.getBytes("UTF-8"));
		String config = "<xmladapter mode='production'><channels><serverside appid='700100' ip='127.0.0.1' port='1'>"
				+ "<channel name='c' state='open' remote_url='http://127.0.0.1:1/' cache_id='c' path='" + dir + "/xslt'/>"
				+ "</serverside></channels><caches><cache cache_id='c'><transaction transcode='1'>"
				+ "<moduel prefix='SREQ' filename='SREQ.xslt'/><moduel prefix='SRSP' filename='SRSP.xslt'/>"
				+ "</transaction></cache></caches></xmladapter>";
		Files.write(dir.resolve("config.xml"), config.getBytes("UTF-8"));
		System.setProperty("cacheMG_type", "server");
		return AdapterCacheManager.startCache(dir.resolve("config.xml").toString());
	}

	@Test
	public void xmlAdapterToolsTemplatesTurnTheSampleIntoMMLAndBack() throws Exception {
		// For the path it answers an empty line, a missing file and then the sample; it then gives
		// x as a wrong choice and P for the parse template. The output must show both refusals.
		String parseOut = console(XMLAdapterTools.class, "\nno/such.xml\nconf/sample/InterBOSS.xml\nx\nP\n");
		assertTrue(parseOut.contains("输入的XML文件路径不正确"));
		assertTrue(parseOut.contains("输入参数不正确"));
		// A second run with B prints the bind template and its default cfg; the cfg is cut off at
		// the *** that follows it.
		String bindOut = console(XMLAdapterTools.class, "conf/sample/InterBOSS.xml\nB\n");
		AdapterCacheManager acm = load("xml", between(bindOut, "生成绑定数据的模板：", null),
				between(bindOut, "生成默认绑定报文的cfg配置：", "***"), between(parseOut, "生成解析数据的模板：", null));

		// TestClient's sample message is parsed to MML, bound back to XML and parsed again, and it
		// must give the same MML.
		String mml = XMLTransformer.transformXML2MML(acm, "SRSP700100_1", TestClient.xml, true);
		assertTrue(mml, mml.startsWith("OrigDomain=BOSS,HomeDomain=BOSS,BIPCode=BIP1C001,BIPVer=0100,"));
		assertTrue(mml, mml.contains(",RouteType=01,RouteValue=13900000000,ProcID=24246011,"));
		String xml = XMLTransformer.transformMML2XML(acm, "SREQ700100_1", mml, true);
		assertEquals(mml, XMLTransformer.transformXML2MML(acm, "SRSP700100_1", xml, true));
	}

	@Test
	public void wsAdapterToolsPrintsOperationsSoapActionAndWorkingTemplates() throws Exception {
		// q is a wrong choice given before C; SOAPActoin is matched as the tool prints it.
		String out = console(WSAdapterTools.class, "conf/sample/EchoService.wsdl\nq\nC\n");
		assertTrue(out.contains("输入参数不正确"));
		assertTrue(out.contains("方法qryUserInfo相关模板信息如下："));
		assertTrue(out.contains("SOAPActoin=\"urn:crmipd:echo:qryUserInfo\""));
		AdapterCacheManager acm = load("ws", between(out, "生成请求SOAP的模板：", "***"),
				between(out, "生成默认SOAP模板的cfg文件：", "***"), between(out, "生成默认响应模板：", null));
		String soap = XMLTransformer.transformMML2XML(acm, "SREQ700100_1", "UserID=u1,UserName=n1,Balance=10", true);
		assertTrue(soap, soap.contains("<macl:UserID>u1</macl:UserID>"));
		assertEquals("UserID=u1,UserName=n1,Balance=10", XMLTransformer.transformXML2MML(acm, "SRSP700100_1", soap, true));
	}

	@Test
	public void wsAdapterToolsBindTemplateRepeatsAListAndKeepsAnOptionalElement() throws Exception {
		String out = console(WSAdapterTools.class, "src/test/resources/ListService.wsdl\nC\n");
		AdapterCacheManager acm = load("list", between(out, "生成请求SOAP的模板：", "***"),
				between(out, "生成默认SOAP模板的cfg文件：", "***"), between(out, "生成默认响应模板：", null));
		// Values joined by | make one repeated Item per position, Code a with Name x, then b with
		// y; the optional Note follows the list.
		String soap = XMLTransformer.transformMML2XML(acm, "SREQ700100_1", "Code=a|b,Name=x|y,Note=n1", true);
		assertTrue(soap, soap.contains("<macl:Item><macl:Code>a</macl:Code><macl:Name>x</macl:Name></macl:Item>"
				+ "<macl:Item><macl:Code>b</macl:Code><macl:Name>y</macl:Name></macl:Item><macl:Note>n1</macl:Note>"));
	}

	@Test
	public void deployAppendsCacheLinesGenerateFilesWritesTemplatesWriteCFGOnePairALine() throws Exception {
		Path common = Paths.get("target/deploy/config/common");
		Files.createDirectories(common);
		// deploy appends to these files, so old copies are removed first.
		Files.deleteIfExists(common.resolve("XSLTCache.properties"));
		Files.deleteIfExists(common.resolve("MMLCache.properties"));
		WebServiceDeployUtil util = WebServiceDeployUtilFactory.instance();
		// With true, CREQ and CRSP entries are written, with a cfg line only for CRSP; with false,
		// SREQ and SRSP entries, with a cfg line only for SREQ.
		util.deploy("1001,1002", "svc", true);
		util.deploy("2001", "svc", false);
		assertEquals("CREQsvc_1001=CREQsvc_1001.xslt\nCRSPsvc_1001=CRSPsvc_1001.xslt\n"
				+ "CREQsvc_1002=CREQsvc_1002.xslt\nCRSPsvc_1002=CRSPsvc_1002.xslt\n"
				+ "SREQsvc_2001=SREQsvc_2001.xslt\nSRSPsvc_2001=SRSPsvc_2001.xslt\n",
				new String(Files.readAllBytes(common.resolve("XSLTCache.properties"))));
		assertEquals("CRSPsvc_1001=CRSPsvc_1001.cfg\nCRSPsvc_1002=CRSPsvc_1002.cfg\nSREQsvc_2001=SREQsvc_2001.cfg\n",
				new String(Files.readAllBytes(common.resolve("MMLCache.properties"))));

		Path cache = Paths.get("target/deploy/config/cache");
		Files.createDirectories(cache);
		// The parse text goes to SRSPsvc_3001.xslt and the bind text to SREQsvc_3001.xslt. The cfg
		// pairs are written reversed, and the pair with an empty key, =x, is left out.
		util.generateFiles("<parse/>", "<bind/>", "QryUserInfo.UserID=UserID,=x", "svc", "3001", false);
		assertEquals("<parse/>", new String(Files.readAllBytes(cache.resolve("SRSPsvc_3001.xslt"))));
		assertEquals("<bind/>", new String(Files.readAllBytes(cache.resolve("SREQsvc_3001.xslt"))));
		assertEquals("UserID=QryUserInfo.UserID\n", new String(Files.readAllBytes(cache.resolve("SREQsvc_3001.cfg"))));

		String cfg = "target/deploy/two-pairs.cfg";
		// Each pair is written reversed, so a.x=x becomes the line x=a.x, and loadFromFile reads
		// it with x as the key.
		WebServiceDeployUtilFactory.xmlUtil().writeCFG("a.x=x,b.y=y", cfg);
		Map pairs = new HashMap();
		Util.loadFromFile(cfg, pairs);
		assertEquals(2, pairs.size());
		assertEquals("a.x", pairs.get("x"));
		assertEquals("b.y", pairs.get("y"));
		// the older writers write the same file
		new XMLDeployUtilImpl090604().writeCFG("a.x=x,b.y=y", cfg + ".090604");
		new GenerateTemplate().writeCFG("a.x=x,b.y=y", cfg + ".generate");
		// All three writers must produce exactly the same bytes.
		String written = new String(Files.readAllBytes(Paths.get(cfg)));
		assertEquals(written, new String(Files.readAllBytes(Paths.get(cfg + ".090604"))));
		assertEquals(written, new String(Files.readAllBytes(Paths.get(cfg + ".generate"))));
	}
}
