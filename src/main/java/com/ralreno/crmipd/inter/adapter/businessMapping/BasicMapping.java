/*
 * Contract of four mapping operations that take no arguments and return nothing, implemented
 * elsewhere.
 */
package com.ralreno.crmipd.inter.adapter.businessMapping;

public interface BasicMapping {
    //基于应用流水号的映射
    public void mappingByAppID();
    //基据接口流水号映射
    public void mappingByKey();
    //基于特征数据映射，交易参数代码等
    public void mappingByData();
    //基与交易码映射
    public void mappingByTranscode();
    
}
