/*
 * Checks that AdapterCacheManager picks up edited XSLT templates and config while in development
 * mode, and keeps what it loaded in production mode. Each test copies conf/server into its own
 * directory under target. It rewrites the config to use the copied templates and the wanted mode,
 * then starts the cache on it. It then edits files on disk and checks transform results and
 * channel lookups.
 */
package com.ralreno.crmipd.inter.adapter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class AdapterCacheManagerTest {
	static final String RESPONSE = "<InterBOSS><OrigDomain>BOSS</OrigDomain><SvcCont>x</SvcCont></InterBOSS>";

	/** conf/server copied to target/acm-mode, its config in the given mode. */
	static Path copy(String mode) throws Exception {
		Path dir = Paths.get("target/acm-" + mode);
		for (String sub : new String[] { "xslt", "cfg" }) {
			Files.createDirectories(dir.resolve(sub));
			// listFiles needs conf/server/xslt and conf/server/cfg to exist relative to the
			// working directory.
			for (File f : new File("conf/server/" + sub).listFiles()) {
				Files.copy(f.toPath(), dir.resolve(sub).resolve(f.getName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		String xml = new String(Files.readAllBytes(Paths.get("conf/server/XmlAdapterServer.xml")), "UTF-8");
		// Pointing the config at the copied templates keeps the edits below away from conf/server.
		xml = xml.replace("conf/server/xslt", dir + "/xslt").replace("mode=\"development\"", "mode=\"" + mode + "\"");
		Files.write(dir.resolve("config.xml"), xml.getBytes("UTF-8"));
		return dir;
	}

	/** Rewrites a file and dates it later than before, as an edit on disk does. */
	static void edit(Path file, String from, String to) throws Exception {
		long before = file.toFile().lastModified();
		String text = new String(Files.readAllBytes(file), "UTF-8");
		Files.write(file, text.replace(from, to).getBytes("UTF-8"));
		// The time is pushed 5 seconds past the old one so the change shows up even when the
		// rewrite falls within the file system's timestamp resolution.
		file.toFile().setLastModified(before + 5000);
	}

	static AdapterCacheManager start(Path dir) {
		System.setProperty("cacheMG_type", "server");
		return AdapterCacheManager.startCache(dir.resolve("config.xml").toString());
	}

	@Test
	public void developmentModeReloadsTemplatesAndConfig() throws Exception {
		Path dir = copy("development");
		AdapterCacheManager acm = start(dir);
		assertTrue(XMLTransformer.transformXML2MML(acm, "SRSP600100_1001", RESPONSE, true).endsWith(",SvcCont=x"));

		edit(dir.resolve("xslt/SRSP600100_1001.xslt"), "SvcCont=", "Content=");
		assertTrue(XMLTransformer.transformXML2MML(acm, "SRSP600100_1001", RESPONSE, true).endsWith(",Content=x"));

		assertNull(acm.getChannel("SREQ600100_1003"));
		// Inserts a transaction 1003 before 1001 that reuses the 1001 request template. Channel
		// SREQ600100_1003 can then exist only if the config is read again.
		edit(dir.resolve("config.xml"), "<transaction transcode=\"1001\">",
				"<transaction transcode=\"1003\"><moduel prefix=\"SREQ\" filename=\"SREQ600100_1001.xslt\"/></transaction>"
				+ "<transaction transcode=\"1001\">");
		// Polls for up to 15 seconds, 150 times 100 ms, because the config reload is not awaited
		// the way the template change above is.
		for (int i = 0; i < 150 && acm.getChannel("SREQ600100_1003") == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull("config not reloaded", acm.getChannel("SREQ600100_1003"));
	}

	@Test
	public void productionModeKeepsWhatItLoaded() throws Exception {
		Path dir = copy("production");
		AdapterCacheManager acm = start(dir);
		edit(dir.resolve("xslt/SRSP600100_1001.xslt"), "SvcCont=", "Content=");
		assertTrue(XMLTransformer.transformXML2MML(acm, "SRSP600100_1001", RESPONSE, true).endsWith(",SvcCont=x"));
		assertFalse(acm.getState());
	}
}
