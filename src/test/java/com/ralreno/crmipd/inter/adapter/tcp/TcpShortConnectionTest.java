package com.ralreno.crmipd.inter.adapter.tcp;

import static org.junit.Assert.*;

import org.junit.Test;

public class TcpShortConnectionTest extends TcpCase {

	@Test
	public void requestAnsweredOnAConnectionOfItsOwn() throws Exception {
		start("false", "true");
		assertEquals(REPLY, call("1", MML));
	}
}
