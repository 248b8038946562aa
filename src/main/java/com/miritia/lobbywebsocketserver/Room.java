/*
 * Keeps one lobby room's players and tables, each keyed by a UID built from the current second
 * plus a counter. Every lobby action (joining the room, opening, joining or leaving a table,
 * adding a robot, starting play) changes the maps and then notifies the idle players, meaning
 * those not seated at or viewing a table that is playing. Removing a player is split in two steps:
 * removePlayer queues the UID and any table still in use, and a later
 * sendPlayersDisconnectedMessages sends the whole batch and empties the queues.
 */
package com.miritia.lobbywebsocketserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Room {
    public Game game;
    public int roomID;

    public Map<String,Player> players;
    public Map<String,Table> tables;

    /**
     * Filled by removePlayer and drained by sendPlayersDisconnectedMessages, so several removals
     * can go out as one message.
     */
    private List<String> removedPlayerUIDs;
    /**
     * A set, so a table that lost several players in one batch is notified once.
     */
    private Set<Table> tablesWithRemovedPlayers;

    public Room(Game game, int roomID) {
        this.game = game;
        this.roomID = roomID;

        players = new HashMap<String, Player>();
        tables = new HashMap<String, Table>();

        removedPlayerUIDs = new ArrayList<String>();
        tablesWithRemovedPlayers = new HashSet<Table>();
    }

    /**
     * A limit of -1 means unlimited; otherwise the room is full once the map holds that many
     * entries, e.g. limit 4 with 4 players gives true.
     */
    public boolean checkIsFull(int maxNoOfPlayers) {
        if(maxNoOfPlayers==-1) return false;
        if(players.size() >= maxNoOfPlayers) {
            return true;
        } else {
            return false;
        }
    }

    public int getNoOfHumanPlayers() {
        Collection<Player> thePlayers = players.values();
        int total = 0;
        for(Player player : thePlayers) {
            if(!player.isRobot) ++total;
        }
        return total;
    }

    /**
     * Robots added with robotJoinTable live only in a table's seat list, which is why the tables
     * are counted as well as the room map.
     */
    public int getNoOfRobots() {
        Collection<Player> thePlayers = players.values();
        Collection<Table> theTables = tables.values();
        int total = 0;
        for(Player player : thePlayers) {
            if(player.isRobot) ++total;
        }
        for(Table table : theTables) {
            total += table.getNoOfRobots();
        }
        return total;
    }

    /**
     * With an existing name, disconnectOld closes the older connection but keeps it in the map,
     * disconnectNew rejects the join, and any other value lets both players in under the same name.
     * A player whose connection is already closed no longer holds its name.
     */
    public boolean playerJoined(Player player) {
        Player existingPlayer = getPlayerByName(player.playerName);
        if(existingPlayer != null) {
            int duplicateNameTreatment = LobbyWebSocketServer.lobbyWebSocketServer.config.duplicateNameTreatment;
            switch(duplicateNameTreatment) {
                case Config.DUPLICATENAMETREATMENT_DISCONNECTOLD:
                    existingPlayer.closeConnection();
                    break;
                case Config.DUPLICATENAMETREATMENT_DISCONNECTNEW:
                    return false;
            }
        }
        // Reached with the disconnectOld setting too, after the old connection was closed.
        player.playerUID = generatePlayerUID();
        players.put(player.playerUID, player);
        player.room = this;
        // The new player is already in the map and idle, so it would be in this list; it is
        // skipped below.
        List<Player> idlePlayers = getIdlePlayers();
        for(Player idlePlayer : idlePlayers) {
            if(idlePlayer==player) continue;
            idlePlayer.sendPlayerJoinedRoomMessage(player);
        }

        return true;
    }

    /**
     * Iterates a HashMap, so when several connected players share the name, which one is returned
     * is unspecified.
     */
    public Player getPlayerByName(String playerName) {
        Collection<Player> players = this.players.values();
        for(Player player : players) {
            if(player.connection != null && player.playerName.equals(playerName)) return player;
        }
        return null;
    }

    /**
     * The UID is queued even when the player had no table, so idle players are still told about
     * the disconnect. A player of another room is left alone.
     */
    public void removePlayer(Player player) {
        if(player==null || player.room!=this) return;
        removedPlayerUIDs.add(player.playerUID);
        if(player.table != null) {
            player.table.removePlayer(player);
            // A table that still has a connected player or a viewer stays and is queued for the
            // disconnect batch; an empty one is dropped from the map at once.
            if(player.table.getHasPlayersOrViewers()) {
                tablesWithRemovedPlayers.add(player.table);
            }else {
                tables.remove(player.table.tableUID);
            }
        }
        players.remove(player.playerUID);
    }

    public Table openTable(Player player, List<Integer> possibleNoOfPlayers, String tableID) {
        // Returns null when the player is already seated or when the requested tableID is taken.
        if (player.table != null) return null;
        if (tableID != null) {
            // A null tableID skips the check, so any number of tables may have no tableID.
            if (getTableByTableID(tableID)!=null) return null;
        }

        String tableUID = generateTableUID();
        Table table = new Table(this, tableUID);
        table.possibleNoOfPlayers = possibleNoOfPlayers;
        table.players.add(player);
        table.tableID = tableID;
        tables.put(tableUID, table);

        List<Player> idlePlayers = getIdlePlayers();
        for (Player idlePlayer : idlePlayers) {
            if (idlePlayer == player) continue;
            idlePlayer.sendPlayerOpenedTableMessage(player, table);
        }

        return table;
    }

    public boolean joinTable(Player player, String tableUID) {
        Table joiningTable = tables.get(tableUID);
        if(joiningTable==null) return false;
        // The old seat is given up before the new join is tried, so if the join below fails (table
        // full or playing) the player ends up at no table.
        if(player.table != null) {
            leaveTable(player, player.table.tableUID);
        }
        if(!joiningTable.playerJoined(player)) return false;
        List<Player> idlePlayers = getIdlePlayers();
        for(Player idlePlayer : idlePlayers) {
            if(idlePlayer==player) continue;
            idlePlayer.sendPlayerJoinedTableMessage(player, joiningTable);
        }

        return true;
    }

    public boolean leaveTable(Player player, String tableUID) {
        if (player.table == null) return false;
        if (!player.table.tableUID.equals(tableUID)) return false;
        player.table.removePlayer(player);
        // Sent after the removal, so the leaving player is no longer at a playing table and is
        // itself in this list.
        List<Player> idlePlayers = getIdlePlayers();
        for (Player idlePlayer : idlePlayers) {
            idlePlayer.sendPlayerLeftTableMessage(player, tableUID);
        }

        if (player.table.getHasPlayersOrViewers()) {
            // Seated players of a playing table are not idle, so they are told separately here.
            if (player.table.isPlaying) {
                for (Player playingPlayer : player.table.players) {
                    if (playingPlayer == player) continue;
                    playingPlayer.sendPlayerLeftTableMessage(player, tableUID);
                }
            }
        } else {
            tables.remove(player.table.tableUID);
        }
        // Table.removePlayer does not clear this reference, so it is cleared here.
        player.table = null;

        return true;
    }

    public boolean robotJoinTable(String tableUID) {
        Table table = tables.get(tableUID);
        if(table==null) return false;
        if(!table.robotJoined()) return false;
        List<Player> idlePlayers = getIdlePlayers();
        for(Player idlePlayer : idlePlayers) {
            // Nobody is skipped, since the robot has no connection of its own in this room.
            idlePlayer.sendRobotJoinedTableMessage(table);
        }

        return true;
    }

    public boolean playerInvitesPlayer(Player player, String invitedPlayerUID) {
        // Only a seated player can invite, and the invitee must be a player of this room.
        if(player.table == null) return false;
        Player invitedPlayer = players.get(invitedPlayerUID);
        if(invitedPlayer == null) return false;
        invitedPlayer.sendInviteMessage(player, player.table);

        return true;
    }

    public boolean startPlaying(Player player, String tableUID) {
        Table table = player.table;
        if (table == null) return false;
        if (!table.tableUID.equals(tableUID)) return false;
        if(!table.getCanStartPlaying()) return false;
        // Generate a non-negative integer for each player to be used as the random seed
        List<Integer> randomSeeds = new ArrayList<Integer>();
        for(int i=0; i<table.players.size(); i++) {
            // Math.random() is in [0,1), so each seed lies between 0 and Integer.MAX_VALUE - 1;
            // seed i belongs to seat i.
            randomSeeds.add((int)Math.floor(Math.random()*Integer.MAX_VALUE));
        }
        // Notify all idle players of the playing-started of this table
        List<Player> idlePlayers = getIdlePlayers();
        // Runs before the table is marked playing, so the table's own players still count as idle
        // here and get the seeds too.
        for(Player idlePlayer : idlePlayers) {
            idlePlayer.sendPlayingStartedMessage(table, randomSeeds);
        }
        // Start playing
        table.startPlaying(this, randomSeeds);

        return true;
    }

    public void sendPlayersDisconnectedMessages() {
        // Tables are queued only together with a UID, so an empty UID list means there is nothing
        // to send.
        if(removedPlayerUIDs.size()==0)  return;
        List<Player> idlePlayers = getIdlePlayers();
        for(Player idlePlayer : idlePlayers) {
            idlePlayer.sendPlayersDisconnectedMessage(removedPlayerUIDs);
        }
        for(Table table : tablesWithRemovedPlayers) {
            table.sendPlayersDisconnectedMessages(removedPlayerUIDs);
        }
        // Cleared after sending so each UID is reported once.
        removedPlayerUIDs.clear();
        tablesWithRemovedPlayers.clear();
    }

    // Generate a (unique for this room) player id in the format of yyyyMMddHHmmss
    // followed by a running number in case there are additional player joins in the same second.
    private String generatePlayerUID() {
        // The suffix is not padded, so within one second the UIDs end in 0, 1, … 9, 10. Uniqueness
        // is checked only against current players, so a removed player's UID can be reused in the
        // same second.
        final String dateString = getDateString();
        int i = 0;
        while (true) {
            String playerUID = dateString + i;
            if(!players.containsKey(playerUID)) {
                return playerUID;
            }
            i++;
        }
    }

    // Generate a (unique for this room) table id in the format of yyyyMMddHHmmss
    // followed by a running number in case there are additional table opens in the same second.
    private String generateTableUID() {
        String dateString = getDateString();
        int i = 0;
        while (true) {
            String tableUID = dateString + i;
            if (!tables.containsKey(tableUID)) {
                return tableUID;
            }
            i++;
        }
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1; all fields except the year are padded to two
     * digits, in the default time zone.
     */
    private String getDateString() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        String dateString = "" + year;
        dateString += (month < 10) ? "0" + month : month;
        dateString += (day < 10) ? "0" + day : day;
        dateString += (hour < 10) ? "0" + hour : hour;
        dateString += (minute < 10) ? "0" + minute : minute;
        dateString += (second < 10) ? "0" + second : second;

        return dateString;
    }

    // Get all the players in this room who are not playing any one of the tables in this room.
    private List<Player> getIdlePlayers() {
        // Players at tables that have not started still count as idle. Each player is checked
        // against every table.
        List<Player> idlePlayers = new ArrayList<Player>();
        Collection<Player> players = this.players.values();
        for(Player player : players) {
            if(getPlayerIsInPlayingTable(player)) continue;
            idlePlayers.add(player);
        }
        return idlePlayers;
    }

    private boolean getPlayerIsInPlayingTable(Player player) {
        Collection<Table> tables = this.tables.values();
        for(Table table : tables) {
            if(!table.isPlaying) continue;
            if(table.getHasPlayer(player)) return true;
        }
        return false;
    }

    /**
     * First table listing the player as a seat or a viewer, or null.
     */
    private Table getPlayerTable(Player player) {
        Collection<Table> tables = this.tables.values();
        for(Table table : tables) {
            if(table.getHasPlayer(player)) return table;
        }
        return null;
    }

    private Table getTableByTableID(String tableID) {
        Collection<Table> tables = this.tables.values();
        for(Table table : tables) {
            // Called on tableID, so tables whose tableID is null never match, and a null argument
            // would throw.
            if(tableID.equals(table.tableID)) return table;
        }
        return null;
    }
}
