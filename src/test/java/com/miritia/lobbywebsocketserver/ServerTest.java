package com.miritia.lobbywebsocketserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerTest extends LobbyServerHarness
{
    @Test
    void listensOnTheHostAndPortOfTheConfigFile() throws Exception
    {
        try (Socket socket = new Socket(server.config.host, server.config.port))
        {
            assertTrue(socket.isConnected());
        }
        assertEquals(true, client().join("Alice").get("success"));
    }

    @Test
    void getPlayerCountsAnswersEachRoomAndOtherPathsFail() throws Exception
    {
        HttpResponse<String> empty = get("/getPlayerCounts?siteID=s&gameID=g");
        assertEquals(200, empty.statusCode());
        assertEquals("[]", empty.body());

        joined("Alice");
        joined("Bob");
        client().join("Carol", "roomID", "2");
        HttpResponse<String> counts = get("/getPlayerCounts?siteID=s&gameID=g");
        assertEquals(200, counts.statusCode());
        assertEquals("[{\"roomID\":1,\"noOfHumanPlayers\":2,\"noOfRobots\":0},{\"roomID\":2,\"noOfHumanPlayers\":1,\"noOfRobots\":0}]",
                counts.body());

        assertEquals(500, get("/somethingElse").statusCode());
    }

    @Test
    void encryptedRequestsWorkAsPlainOnes() throws Exception
    {
        LobbyClient alice = client();
        alice.sendText(alice.encryptedRequest("action", "joinRoom", "siteID", "s", "gameID", "g", "playerName", "Alice Ä&="));
        Map<String, Object> joined = alice.receive(null);
        assertEquals(true, joined.get("success"));
        assertEquals("Alice Ä&=", ((Map<?, ?>) ((List<?>) joined.get("players")).get(0)).get("playerName"));

        alice.extraKey = (String) joined.get("extraKey");
        alice.sendText(alice.encryptedRequest("action", "openTable", "possibleNoOfPlayers", "2"));
        assertEquals(true, alice.receive("openTableResult").get("success"));
    }

    @Test
    void aWrongOrMissingHashClosesTheConnection() throws Exception
    {
        LobbyClient wrong = client();
        wrong.sendText(wrong.request("action", "joinRoom", "siteID", "s", "gameID", "g", "playerName", "Mallory").replace("Mallory", "Eve"));
        assertTrue(wrong.endsConnection());

        LobbyClient missing = client();
        missing.sendText("action=joinRoom&siteID=s&gameID=g&playerName=Eve");
        assertTrue(missing.endsConnection());

        // the extraKey of the join counts in every later hash
        LobbyClient noExtraKey = joined("Alice");
        noExtraKey.extraKey = "";
        noExtraKey.send("action", "openTable", "possibleNoOfPlayers", "2");
        assertTrue(noExtraKey.endsConnection());
    }

    @Test
    void anUpperCaseHashIsAccepted() throws Exception
    {
        LobbyClient alice = client();
        String request = alice.request("action", "joinRoom", "siteID", "s", "gameID", "g", "playerName", "Alice");
        int hashStart = request.indexOf("hash=") + 5;
        alice.sendText(request.substring(0, hashStart) + request.substring(hashStart).toUpperCase());
        assertEquals(true, alice.receive(null).get("success"));
    }

    @Test
    void longAndFragmentedMessagesAreReadWhole() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = joined("Bob");
        seated("2", alice, bob);
        for (String message : new String[] {"m".repeat(300), "l".repeat(70000)})
        {
            alice.send("action", "sendGameMessage", "playIndex", "0", "message", message);
            assertEquals(message, bob.receive("gameMessageReceived").get("message"));
        }

        String request = alice.request("action", "sendGameMessage", "playIndex", "1", "message", "in three parts");
        alice.webSocket.sendText(request.substring(0, 10), false).join();
        alice.webSocket.sendText(request.substring(10, 20), false).join();
        alice.webSocket.sendText(request.substring(20), true).join();
        assertEquals("in three parts", bob.receive("gameMessageReceived").get("message"));
    }

    @Test
    void writeLogPrintsLinesOnStandardOutputAndExceptionsOnStandardError() throws Exception
    {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try
        {
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            LobbyClient eve = client();
            eve.sendText("action=joinRoom&hash=0");
            assertTrue(eve.endsConnection());
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(outBytes.toString().contains(System.lineSeparator() + "action=joinRoom&hash=0" + System.lineSeparator()));
        assertTrue(errBytes.toString().contains("java.lang.Exception: hash incorrect: input = action=joinRoom&hash=0"));
    }
}
