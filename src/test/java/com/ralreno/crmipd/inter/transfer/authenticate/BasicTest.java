package com.ralreno.crmipd.inter.transfer.authenticate;

import static org.junit.Assert.*;

import org.junit.Test;

public class BasicTest {

	@Test
	public void base64RoundTrip() {
		assertEquals("dGVzdDpvaw==", Basic.encodeByBase64("test:ok"));
		assertEquals("test:ok", Basic.decodeBase64(Basic.encodeByBase64("test:ok")));
		assertEquals("", Basic.encodeByBase64(null));
	}
}
