package com.xd.intl.common.base

/**
 * JS 交互协议接口
 */
interface ICommonJSInterface {
    /**
     * 方法调用
     * @param jsonStr 消息JSON数据
     */
    fun methodInvoke(jsonStr: String?)
}
