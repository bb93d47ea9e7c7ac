/*
 * Pairs the chosen server location, whose value serves as base URL, with the client configuration
 * used to build clients.
 */
package com.syvolin.base.http

class ServerInfo {
    /**
     * 服务器位置节点
     */
    var location = ServerLocation.USA

    /**
     * 客户端配置
     */
    var config = ClientConfig()

    /**
     * 服务器节点
     */
    enum class ServerLocation(var value: String) {
        CHINA(""),
        USA(""),
        ASIA(""),
        EUROPE("");
    }
}
