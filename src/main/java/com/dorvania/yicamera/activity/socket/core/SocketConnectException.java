package com.dorvania.yicamera.activity.socket.core;

/**
 * The local TCP listener could not be opened (MulticastDiscoverer moves to the next port).
 */
public class SocketConnectException extends RuntimeException {
}
