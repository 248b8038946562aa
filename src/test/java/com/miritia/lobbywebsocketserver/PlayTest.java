package com.miritia.lobbywebsocketserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlayTest extends LobbyServerHarness
{
    @Test
    void aGameMessageGoesToTheTablesOtherPlayers() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = joined("Bob");
        seated("2", alice, bob);

        alice.send("action", "sendGameMessage", "playIndex", "3", "message", "move e2 e4");
        assertEquals(Map.of("action", "gameMessageReceived", "playIndex", 3, "message", "move e2 e4"), bob.receive("gameMessageReceived"));
        assertNull(alice.receive("gameMessageReceived", 300));
    }

    @Test
    void updateTimeGoesToTheTablesOtherPlayersAndIsIgnoredAtNoTable() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = joined("Bob");

        alice.send("action", "updateTime", "playIndex", "1", "playerIndex", "0", "time", "30");
        seated("2", alice, bob);

        alice.send("action", "updateTime", "playIndex", "2", "playerIndex", "1", "time", "25");
        assertEquals(Map.of("action", "playerTimeUpdated", "playIndex", 2, "playerIndex", 1, "time", 25), bob.receive("playerTimeUpdated"));
        assertNull(alice.receive("playerTimeUpdated", 300));
    }

    @Test
    void aChatMessageGoesToEveryPlayerAtTheTableWithTheSendersSeat() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = joined("Bob");
        seated("2", alice, bob);

        bob.send("action", "sendChatMessage", "message", "hello");
        for (LobbyClient client : new LobbyClient[] {alice, bob})
        {
            assertEquals(Map.of("action", "chatMessageReceived", "message", "hello", "fromPlayerIndex", 1), client.receive("chatMessageReceived"));
        }
    }

    @Test
    void gameEndedHandsTheResultsToTheRecordResultsCommand() throws Exception
    {
        Path results = Files.createTempDirectory("results").resolve("results.json");
        startServer("recordResultsCommandArguments=[\"sh\", \"-c\", \"cat > " + results + ".part && mv " + results + ".part " + results + "\"]");
        LobbyClient alice = client();
        alice.join("Alice", "playerEmail", "alice@example.com", "playerID", "a1");
        LobbyClient bob = joined("Bob");
        String tableUID = seated("2", alice, bob);

        alice.send("action", "gameEnded", "playIndex", "4", "ranks", "2,1", "customExtra", "{\"moves\":12}");
        assertEquals(Map.of("action", "gameEndedResult", "success", true), alice.receive("gameEndedResult"));
        for (int i = 0; i < 100 && !Files.exists(results); i++)
        {
            Thread.sleep(50);
        }
        Map<?, ?> recorded = (Map<?, ?>) JsonEncoder.decode(Files.readString(results));
        assertEquals("s", recorded.get("siteID"));
        assertEquals("g", recorded.get("gameID"));
        assertEquals(1, recorded.get("roomID"));
        assertEquals(tableUID, recorded.get("tableUID"));
        assertEquals(4, recorded.get("playIndex"));
        assertEquals(List.of("Alice", "Bob"), recorded.get("playerNames"));
        assertEquals(Arrays.asList("alice@example.com", null), recorded.get("playerEmails"));
        assertEquals(Arrays.asList("a1", null), recorded.get("playerIDs"));
        assertEquals(List.of(2, 1), recorded.get("ranks"));
        assertEquals(0, recorded.get("playerIndex"));
        assertEquals("{\"moves\":12}", recorded.get("customExtra"));
    }
}
