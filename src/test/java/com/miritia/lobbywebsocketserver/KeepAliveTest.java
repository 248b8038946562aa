package com.miritia.lobbywebsocketserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class KeepAliveTest extends LobbyServerHarness
{
    /**
     * A plain socket after the WebSocket handshake; it answers no ping.
     */
    private Socket handshaken() throws Exception
    {
        Socket socket = new Socket("127.0.0.1", server.config.port);
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(("GET /lobby HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        InputStream input = socket.getInputStream();
        StringBuilder response = new StringBuilder();
        while (!response.toString().endsWith("\r\n\r\n"))
        {
            response.append((char) input.read());
        }
        assertTrue(response.toString().startsWith("HTTP/1.1 101 "));
        assertTrue(response.toString().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
        return socket;
    }

    @Test
    void aSilentConnectionIsPingedAndDroppedWithoutAPongAndACloseFrameEndsOne() throws Exception
    {
        startServer("noReceiveSendPingTime=200", "maxWaitPongTime=200");
        try (Socket silent = handshaken(); Socket closing = handshaken())
        {
            closing.getOutputStream().write(new byte[] {(byte) 0x88, (byte) 0x80, 1, 2, 3, 4});
            assertEquals(-1, closing.getInputStream().read());

            assertEquals(0x89, silent.getInputStream().read());
            assertEquals(0, silent.getInputStream().read());
            assertEquals(-1, silent.getInputStream().read());
        }
    }

    @Test
    void aClientThatAnswersPingsStaysConnected() throws Exception
    {
        startServer("noReceiveSendPingTime=100", "maxWaitPongTime=300");
        LobbyClient alice = client();
        Thread.sleep(1000);
        assertEquals(true, alice.join("Alice").get("success"));
    }

    @Test
    void aClientsPingGetsAPongWithTheSameData() throws Exception
    {
        LobbyClient alice = joined("Alice");
        alice.webSocket.sendPing(ByteBuffer.wrap(new byte[] {1, 2, 3})).join();
        assertArrayEquals(new byte[] {1, 2, 3}, alice.pongs.poll(5, TimeUnit.SECONDS));
        alice.send("action", "openTable", "possibleNoOfPlayers", "2");
        assertEquals(true, alice.receive("openTableResult").get("success"));
    }
}
