package com.jalvizo.percoterminal.http;

/**
 * The connection to the PERCo-WEB server that Utils.SocketConnect keeps; the terminal's jobs
 * send nothing through it.
 */
public class Socket {
}
