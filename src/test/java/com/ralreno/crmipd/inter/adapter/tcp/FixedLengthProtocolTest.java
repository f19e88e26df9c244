/*
 * Round-trips the TCP request through FixedLengthDecoder, which writes the fixed-width wire form,
 * and FixedLengthEncoder, which reads that form back as MML.
 */
package com.ralreno.crmipd.inter.adapter.tcp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class FixedLengthProtocolTest {

	@Test
	public void decodedRequestEncodesBackWithEscapes() throws Exception {
		String mml = TcpCase.MML.replace("mml=12341234567891", "mml=a" + TcpUtil.escape(",=|") + "b");
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		new FixedLengthDecoder().decode(wire, TcpUtil.trans2Map(mml));
		// There are 4 bytes of BeginFlag and 4 of MsgLength. The fields from version to Verify
		// take 64 bytes. The unescaped body a,=|b takes 5.
		assertEquals(8 + 64 + 5, wire.size());
		assertTrue(wire.toString().startsWith("`SC`0069"));
		String back = new FixedLengthEncoder().encode(new ByteArrayInputStream(wire.toByteArray()));
		// MsgLength is computed again from the body: 64 + 5 = 69 replaces the 0078 (64 + 14) given
		// in the input.
		assertEquals(mml.replace("MsgLength=0078", "MsgLength=0069"), back);
	}

	@Test(expected = java.io.IOException.class)
	public void valueWiderThanItsFieldIsRefused() throws Exception {
		// version is four bytes wide, so five digits throw IOException.
		new FixedLengthDecoder().decode(new ByteArrayOutputStream(), TcpUtil.trans2Map(TcpCase.MML.replace("version=1234", "version=12345")));
	}
}
