/*
 * Holds the settings read when a client is built; userAgent and commonHeader must then be
 * non-null, and so must hmacSecret when hmacEnabled is set.
 */
package com.syvolin.base.http

/**
 * 客户端加密配置
 */
class ClientConfig {
    /**
     * 请求header中User-Agent的值
     */
    var userAgent: String? = null

    /**
     * 公共的头部信息
     */
    var commonHeader: String? = null

    /**
     * 平台类型
     */
    lateinit var platform:String

    var customDnsEnabled = false
    var hmacEnabled = false
    var hmacSecret: String? = null
}
