/*
 * With a kept connection and synchronous mode, two requests are answered though TestServer accepts
 * one connection, and transcode 9 gets error!.
 */
package com.ralreno.crmipd.inter.adapter.tcp;

import static org.junit.Assert.*;

import org.junit.Test;

public class TcpLongSynchronousTest extends TcpCase {

	@Test
	public void requestsShareOneConnectionAndAnUnknownTranscodeGetsTheError() throws Exception {
		start("true", "true");
		assertEquals(REPLY, call("1", MML));
		assertEquals(REPLY, call("1", MML));
		assertEquals("error!", call("9", MML));
	}
}
