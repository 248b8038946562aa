package com.miritia.lobbywebsocketserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RoomTest extends LobbyServerHarness
{
    private static Map<?, ?> onlyTable(Map<String, Object> answer)
    {
        List<?> tables = (List<?>) answer.get("tables");
        assertEquals(1, tables.size());
        return (Map<?, ?>) tables.get(0);
    }

    @Test
    void joinRoomAnswersThePlayersAndTellsTheOthersUntilTheRoomIsFull() throws Exception
    {
        LobbyClient alice = client();
        Map<String, Object> aliceJoined = alice.join("Alice", "playerPictureURL", "a.png", "roomCapacity", "2");
        assertEquals(true, aliceJoined.get("success"));
        assertEquals(10, alice.extraKey.length());
        assertEquals(List.of(Map.of("playerUID", alice.playerUID, "playerName", "Alice", "playerPictureURL", "a.png")),
                aliceJoined.get("players"));
        assertEquals(List.of(), aliceJoined.get("tables"));

        LobbyClient bob = client();
        assertEquals(2, ((List<?>) bob.join("Bob", "roomCapacity", "2").get("players")).size());
        Map<String, Object> bobJoined = alice.receive("playerJoinedRoom");
        assertEquals(bob.playerUID, bobJoined.get("playerUID"));
        assertEquals("Bob", bobJoined.get("playerName"));
        assertEquals("", bobJoined.get("playerPictureURL"));

        assertEquals(Map.of("success", false, "reason", "roomFull"), client().join("Carol", "roomCapacity", "2"));
        assertEquals(true, client().join("Carol", "roomCapacity", "3").get("success"));
    }

    @Test
    void aNameAlreadyInTheRoomIsTreatedAsConfigured() throws Exception
    {
        joined("Alice");
        assertEquals(true, client().join("Alice").get("success"));

        startServer("duplicateNameTreatment=disconnectNew");
        LobbyClient first = joined("Alice");
        assertEquals(Map.of("success", false), client().join("Alice"));
        assertFalse(first.ended.isDone());

        startServer("duplicateNameTreatment=disconnectOld");
        LobbyClient old = joined("Alice");
        LobbyClient bob = joined("Bob");
        LobbyClient second = client();
        assertEquals(true, second.join("Alice").get("success"));
        assertTrue(old.endsConnection());
        assertEquals(List.of(old.playerUID), bob.receive("playerDisconnected").get("playerUIDs"));

        // a holder of the name already closed stays in the room until the end of the server's pass;
        // under the key "0" it comes first, before the live holder
        Room room = new Room(null, 1);
        Player closed = new Player((Connection) null);
        Player live = new Player(new Connection(server.connectionsManager, SocketChannel.open()));
        Player third = new Player(new Connection(server.connectionsManager, SocketChannel.open()));
        closed.playerName = live.playerName = third.playerName = "Alice";
        room.players.put("0", closed);
        room.players.put("1", live);
        assertTrue(room.playerJoined(third));
        assertNull(live.connection);
    }

    @Test
    void openTableTellsIdlePlayersAndRefusesATableIDInUse() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = joined("Bob");
        alice.send("action", "openTable", "possibleNoOfPlayers", "2,4", "tableID", "t1");
        Map<String, Object> opened = alice.receive("openTableResult");
        assertEquals(true, opened.get("success"));

        Map<String, Object> told = bob.receive("playerOpenedTable");
        assertEquals(alice.playerUID, told.get("playerUID"));
        assertEquals(opened.get("tableUID"), told.get("tableUID"));
        assertEquals(List.of(2, 4), told.get("possibleNoOfPlayers"));

        bob.send("action", "openTable", "possibleNoOfPlayers", "2", "tableID", "t1");
        assertEquals(false, bob.receive("openTableResult").get("success"));
    }

    @Test
    void joinTableSeatsThePlayerUntilTheTableIsFull() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = joined("Bob");
        LobbyClient carol = joined("Carol");
        String tableUID = seated("2", alice);

        bob.send("action", "joinTable", "tableUID", tableUID, "requestRoomInfo", "true");
        Map<String, Object> bobJoined = bob.receive("joinTableResult");
        assertEquals(true, bobJoined.get("success"));
        assertEquals(3, ((List<?>) bobJoined.get("players")).size());
        assertEquals(List.of(alice.playerUID, bob.playerUID), onlyTable(bobJoined).get("playerUIDs"));
        Map<String, Object> told = carol.receive("playerJoinedTable");
        assertEquals(bob.playerUID, told.get("playerUID"));
        assertEquals(tableUID, told.get("tableUID"));

        carol.send("action", "joinTable", "tableUID", tableUID);
        Map<String, Object> full = carol.receive("joinTableResult");
        assertEquals(Map.of("action", "joinTableResult", "success", false), full);
    }

    @Test
    void afterLeavingATableThePlayerCanOpenAnother() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = joined("Bob");
        String tableUID = seated("2,4", alice);

        alice.send("action", "leaveTable", "tableUID", "no such table");
        assertEquals(false, alice.receive("leaveTableResult").get("success"));

        alice.send("action", "leaveTable", "tableUID", tableUID);
        Map<String, Object> left = alice.receive("leaveTableResult");
        assertEquals(true, left.get("success"));
        assertEquals(List.of(), left.get("tables"));
        assertEquals(alice.playerUID, bob.receive("playerLeftTable").get("playerUID"));

        alice.send("action", "openTable", "possibleNoOfPlayers", "2,4");
        Map<String, Object> opened = alice.receive("openTableResult");
        assertEquals(true, opened.get("success"));
        bob.send("action", "joinTable", "tableUID", (String) opened.get("tableUID"));
        assertEquals(true, bob.receive("joinTableResult").get("success"));
    }

    @Test
    void leavingAPlayingTableTellsItsPlayersAndKeepsTheTable() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = joined("Bob");
        String tableUID = seated("2", alice, bob);
        alice.send("action", "startPlaying", "tableUID", tableUID);
        alice.receive("startPlayingResult");

        bob.send("action", "leaveTable", "tableUID", tableUID);
        Map<String, Object> left = bob.receive("leaveTableResult");
        assertEquals(true, left.get("success"));
        assertEquals(true, onlyTable(left).get("isPlaying"));
        Map<String, Object> told = alice.receive("playerLeftTable");
        assertEquals(bob.playerUID, told.get("playerUID"));
        assertEquals(tableUID, told.get("tableUID"));
    }

    @Test
    void inviteSendsTheTablesPlayersToTheInviteeFromASeatedPlayerOnly() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = joined("Bob");
        String tableUID = seated("2", alice);

        alice.send("action", "invite", "invitedPlayerUID", bob.playerUID);
        assertEquals(true, alice.receive("inviteResult").get("success"));
        Map<String, Object> invite = bob.receive("invite");
        assertEquals(alice.playerUID, invite.get("playerUID"));
        assertEquals(tableUID, invite.get("tableUID"));
        assertEquals(alice.playerUID, invite.get("tablePlayerUID0"));
        assertEquals("Alice", invite.get("tablePlayerName0"));

        bob.send("action", "invite", "invitedPlayerUID", alice.playerUID);
        assertEquals(false, bob.receive("inviteResult").get("success"));
        assertNull(alice.receive("invite", 300));
    }

    @Test
    void robotsJoinATableUntilItIsFullAndAreCounted() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = joined("Bob");
        String tableUID = seated("2", alice);

        alice.send("action", "robotJoinTable", "tableUID", tableUID);
        assertEquals(true, alice.receive("robotJoinTableResult").get("success"));
        Map<String, Object> told = bob.receive("robotJoinedTable");
        assertEquals(tableUID, told.get("tableUID"));
        assertEquals(1, told.get("noOfRobots"));

        alice.send("action", "robotJoinTable", "tableUID", tableUID);
        assertEquals(false, alice.receive("robotJoinTableResult").get("success"));

        assertEquals("[{\"roomID\":1,\"noOfHumanPlayers\":2,\"noOfRobots\":1}]", get("/getPlayerCounts?siteID=s&gameID=g").body());
    }

    @Test
    void startPlayingNeedsAnAllowedPlayerCountAndGivesEachSeatASeed() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = joined("Bob");
        LobbyClient carol = joined("Carol");
        String tableUID = seated("2,4", alice);

        alice.send("action", "startPlaying", "tableUID", tableUID);
        assertEquals(false, alice.receive("startPlayingResult").get("success"));

        bob.send("action", "joinTable", "tableUID", tableUID);
        bob.receive("joinTableResult");
        alice.send("action", "startPlaying", "tableUID", tableUID);
        for (LobbyClient client : new LobbyClient[] {alice, bob, carol})
        {
            Map<String, Object> started = client.receive("playingStarted");
            assertEquals(tableUID, started.get("tableUID"));
            assertEquals(2, ((List<?>) started.get("randomSeeds")).size());
        }
        assertEquals(true, alice.receive("startPlayingResult").get("success"));
    }

    @Test
    void aDisconnectIsToldToIdlePlayersAndTheTableWhichKeepsTheSeat() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = joined("Bob");
        LobbyClient carol = joined("Carol");
        String tableUID = seated("2", alice, bob);
        alice.send("action", "startPlaying", "tableUID", tableUID);
        alice.receive("startPlayingResult");

        bob.webSocket.abort();
        assertEquals(List.of(bob.playerUID), alice.receive("playerDisconnected").get("playerUIDs"));
        assertEquals(List.of(bob.playerUID), carol.receive("playerDisconnected").get("playerUIDs"));

        Map<String, Object> dave = client().join("Dave");
        assertEquals(3, ((List<?>) dave.get("players")).size());
        assertEquals(List.of(alice.playerUID, bob.playerUID), onlyTable(dave).get("playerUIDs"));
    }

    @Test
    void aDisconnectIsCarriedOutInThePlayersOwnRoomAlone() throws Exception
    {
        LobbyClient alice = joined("Alice");
        LobbyClient bob = client();
        bob.join("Bob", "roomID", "2");
        LobbyClient carol = client();
        carol.join("Carol", "roomID", "2");

        alice.webSocket.abort();
        while (!get("/getPlayerCounts?siteID=s&gameID=g").body().contains("{\"roomID\":1,\"noOfHumanPlayers\":0,"))
        {
            Thread.sleep(20);
        }
        carol.webSocket.abort();
        assertEquals(List.of(carol.playerUID), bob.receive("playerDisconnected").get("playerUIDs"));
        assertEquals("[{\"roomID\":1,\"noOfHumanPlayers\":0,\"noOfRobots\":0},{\"roomID\":2,\"noOfHumanPlayers\":1,\"noOfRobots\":0}]",
                get("/getPlayerCounts?siteID=s&gameID=g").body());
    }
}
