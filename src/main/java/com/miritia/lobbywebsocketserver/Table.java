/*
 * Models one table: an ordered seat list and a list of viewers. possibleNoOfPlayers gives the
 * allowed sizes. The last entry caps the number of seats. Play can start only when the seat count
 * equals one of the allowed sizes. Once playing, a player who leaves is replaced in place by
 * createDisconnectedPlayer, so seat indices used for random seeds, chat and play indices stay
 * fixed. The send methods send one event to the seats and viewers.
 */
package com.miritia.lobbywebsocketserver;

import java.util.ArrayList;
import java.util.List;

public class Table {
    public Room room;
    public String tableUID;
    /**
     * The cap is read from the last element, e.g. [2,4] allows four seats; an empty list makes
     * get(-1) throw IndexOutOfBoundsException.
     */
    public List<Integer> possibleNoOfPlayers;
    public String tableID;

    public List<Player> players;
    public List<Player> viewers;

    public boolean isPlaying;

    public Table(Room room, String tableUID) {
        this.room = room;
        this.tableUID = tableUID;
        players = new ArrayList<Player>();
        viewers = new ArrayList<Player>();
        isPlaying = false;
    }

    public int getNoOfRobots() {
        int total = 0;
        for(Player player : players) {
            if(player.isRobot) ++total;
        }
        return total;
    }

    /**
     * Fails once play has started or the cap is reached, e.g. [2,4] with four seated gives false.
     */
    public boolean playerJoined(Player player) {
        if(isPlaying) return false;
        int maxNoOfPlayers = possibleNoOfPlayers.get(possibleNoOfPlayers.size()-1);
        if (players.size() >= maxNoOfPlayers) return false;
        players.add(player);
        player.table = this;
        return true;
    }

    public boolean robotJoined() {
        if(isPlaying) return false;
        int maxNoOfPlayers = possibleNoOfPlayers.get(possibleNoOfPlayers.size()-1);
        if (players.size() >= maxNoOfPlayers) return false;
        // Every robot gets the UID "robot" from Player(boolean).
        Player robotPlayer = new Player(true);
        // Only the robot's table is set; the robot is never put in the room's player map.
        robotPlayer.table = this;
        players.add(robotPlayer);
        return true;
    }

    public void removePlayer(Player player) {
        // Before play the seat is deleted and later seats move down; during play the index is kept
        // by replacing the entry, and a player not seated is ignored. Viewers are removed in both
        // cases.
        if (!isPlaying) {
            players.remove(player);
        } else {
            // Replace the actual player with a virtual one
            int index = players.indexOf(player);
            if(index != -1) {
                players.set(index, player.createDisconnectedPlayer());
            }
        }
        viewers.remove(player);
    }

    public boolean getHasPlayersOrViewers() {
        for (Player player : players) {
            // Seats whose connection is null, such as disconnected replacements, do not keep the
            // table alive.
            if (player.connection != null) return true;
        }
        if (viewers.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getHasPlayer(Player player) {
        if (players.contains(player)) return true;
        if (viewers.contains(player)) return true;
        return false;
    }

    /**
     * e.g. [2,4] with three seated gives false, with two or four gives true.
     */
    public boolean getCanStartPlaying() {
        if (isPlaying) return false;
        int noOfPlayers = players.size();
        for(Integer possibleNo : possibleNoOfPlayers) {
            if(possibleNo==noOfPlayers) return true;
        }
        return false;
    }

    public List<String> getPlayerUIDs() {
        List<String> playerUIDs = new ArrayList<String>();
        for(Player player : players) {
            playerUIDs.add(player.playerUID);
        }
        return playerUIDs;
    }
    public List<String> getViewerUIDs() {
        List<String> viewerUIDs = new ArrayList<String>();
        for(Player viewer : viewers) {
            viewerUIDs.add(viewer.playerUID);
        }
        return viewerUIDs;
    }

    public void startPlaying(Room room, List<Integer> randomSeeds) {
        // Seed i goes to seat i, so randomSeeds needs at least as many entries as there are seats.
        for(int i=0; i<players.size(); i++) {
            Player player = players.get(i);
            player.randomSeed = randomSeeds.get(i);
        }
        isPlaying = true;
    }

    public void sendGameMessage(int playIndex, String gameMessagePayload, String exceptPlayerUID) {
        for(Player player : players) {
            // Only seats are matched against exceptPlayerUID; viewers always receive the message.
            if(player.playerUID.equals(exceptPlayerUID)) continue;
            player.sendGameMessage(playIndex, gameMessagePayload);
        }
        for(Player viewer : viewers) {
            viewer.sendGameMessage(playIndex, gameMessagePayload);
        }
    }

    public void sendUpdateTimeMessage(int turnIndex, int updatingPlayerIndex, int updatingTime, String exceptPlayerUID) {
        for(Player player : players) {
            if(player.playerUID.equals(exceptPlayerUID)) continue;
            player.sendUpdateTimeMessage(turnIndex, updatingPlayerIndex, updatingTime);
        }
        for(Player viewer : viewers) {
            viewer.sendUpdateTimeMessage(turnIndex, updatingPlayerIndex, updatingTime);
        }
    }

    public void sendChatMessage(String message, String fromPlayerUID) {
        int fromPlayerIndex;
        // If the sender is not seated, e.g. a viewer at a four-seat table, the loop ends with
        // index 4, one past the last seat.
        for(fromPlayerIndex=0; fromPlayerIndex<players.size(); fromPlayerIndex++) {
            if(players.get(fromPlayerIndex).playerUID.equals(fromPlayerUID)) break;
        }
        // Only seats receive chat; viewers do not.
        for(Player player : players) {
            player.sendChatMessage(message, fromPlayerIndex);
        }
    }

    public void sendPlayersDisconnectedMessages(List<String> disconnectedPlayerUIDs) {
        // Disconnected replacement seats are sent to as well.
        for(Player player : players) {
            player.sendPlayersDisconnectedMessage(disconnectedPlayerUIDs);
        }
        for(Player player : viewers) {
            player.sendPlayersDisconnectedMessage(disconnectedPlayerUIDs);
        }
    }
}
