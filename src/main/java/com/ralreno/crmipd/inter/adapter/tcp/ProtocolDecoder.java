package com.ralreno.crmipd.inter.adapter.tcp;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes a request to the stream, built from the name/value map made by TcpUtil.trans2Map.
 */
public interface ProtocolDecoder {
    /**
     * 通讯协议解码
     * @param ous 输出流
     * @param data 通讯参数
     */
    public void decode(OutputStream ous,Map data) throws Exception;
}
