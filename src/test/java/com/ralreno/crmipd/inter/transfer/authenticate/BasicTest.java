/*
 * Starts the RemoteSystem stub once for the class and checks Basic's base64 helpers and its sender
 * against it. The stub's /test/ok path demands the credentials test:ok, and other paths answer
 * without a challenge.
 */
package com.ralreno.crmipd.inter.transfer.authenticate;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralreno.crmipd.inter.StubProcess;

public class BasicTest {
	static String remote;

	@BeforeClass
	public static void startRemote() throws Exception {
		remote = "http://127.0.0.1:" + new StubProcess("stubs/RemoteSystem.java").port;
	}

	@Test
	public void base64RoundTrip() {
		assertEquals("dGVzdDpvaw==", Basic.encodeByBase64("test:ok"));
		assertEquals("test:ok", Basic.decodeBase64(Basic.encodeByBase64("test:ok")));
		// A null input encodes to the empty string.
		assertEquals("", Basic.encodeByBase64(null));
	}

	@Test
	public void challengeAnsweredWithCredentials() {
		assertEquals("this is a test\n", Basic.sender(remote + "/test/ok", "this is a test", "test:ok"));
		// With wrong credentials the stub keeps answering 401, and its text comes back with a
		// newline.
		assertEquals("authorization required\n", Basic.sender(remote + "/test/ok", "this is a test", "test:no"));
	}

	@Test
	public void answerWithoutChallengeIsReturned() {
		// The expected text is what the stub sends for a non-POST request, not an echo of the
		// message.
		assertEquals("GET /xml\n", Basic.sender(remote + "/xml", "this is a test", "test:ok"));
	}
}
