/*
 * Contract for reading a response from an input stream into a string.
 */
package com.ralreno.crmipd.inter.adapter.tcp;

import java.io.InputStream;

public interface ProtocolEncoder {
    /**
     * 解析应答报文，返回xml字符串
     * @param rs 输入流
     */
    public String encode(InputStream rs) throws Exception;
}
