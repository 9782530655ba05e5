/*
 * Holds one in-process ChatServerStub that the test classes share. ensureStarted starts it once at
 * version 1.0.0, and start stops any running instance first, so a test can change the version the
 * server reports.
 */
package com.lorroza;

import com.lorroza.stub.ChatServerStub;

import java.net.URI;

/**
 * 测试用：在本进程内启动 stubs/ 中的聊天服务器替身，端口取自 lorroza.server / lorroza.ws
 */
public final class TestServer {

    private static ChatServerStub server;

    public static synchronized void ensureStarted() throws Exception {
        if (server == null) start("1.0.0");
    }

    public static synchronized void start(String version) throws Exception {
        if (server != null) server.stop();
        server = new ChatServerStub(URI.create(System.getProperty("lorroza.server")).getPort(),
                URI.create(System.getProperty("lorroza.ws")).getPort(), version);
        server.start();
    }
}
