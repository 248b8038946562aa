/*
 * Holds a player's identity, room, table and random seed, plus an optional Connection. Each send
 * method forwards to that Connection only when it is set and the player is not a robot, so robots
 * and disconnected copies receive nothing without callers checking.
 */
package com.miritia.lobbywebsocketserver;

import java.util.List;

public class Player
{
	/**
	 * Null for robots, for copies made by createDisconnectedPlayer, and after closeConnection.
	 */
	public Connection connection;
	
	public boolean isRobot;
	
	public Room room;
	
	public String playerUID;
	public String playerID;
	public String playerName;
	public String playerEmail;
	public String playerPictureURL;
	public String playerFacebookUserID;
	public String playerTwitterUserID;
	public String playerGoogleUserID;
	
	public Table table;
	public int randomSeed;
	
	public Player(Connection connection)
	{
		this.connection = connection;
		isRobot = false;
	}
	
	/**
	 * Robots have no connection and all share the playerUID "robot".
	 */
	public Player(boolean isRobot)
	{
		this.connection = null;
		this.isRobot = isRobot;
		this.playerUID = "robot";
	}
	
	/**
	 * Copies every field but the connection into a new Player. new Player(null) picks the
	 * Connection constructor, since null cannot be a boolean, and isRobot is then copied over its
	 * false value. Room and table references are shared with this player.
	 */
	public Player createDisconnectedPlayer()
	{
		Player player = new Player(null);
		player.isRobot = this.isRobot;
		player.room = this.room;
		player.playerUID = this.playerUID;
		player.playerID = this.playerID;
		player.playerName = this.playerName;
		player.playerEmail = this.playerEmail;
		player.playerPictureURL = this.playerPictureURL;
		player.playerFacebookUserID = this.playerFacebookUserID;
		player.playerTwitterUserID = this.playerTwitterUserID;
		player.playerGoogleUserID = this.playerGoogleUserID;
		player.table = this.table;
		player.randomSeed = this.randomSeed;
		return player;		
	}
	
	/**
	 * The connection must be set: a second call finds null and throws NullPointerException.
	 * Clearing the field afterwards turns every send method into a no-op.
	 */
	public void closeConnection()
	{
		connection.close();
		this.connection = null;
	}
	
	public void sendPlayerJoinedRoomMessage(Player joinedPlayer) 
	{
		// Both guards appear in each send method here; a new send method needs them too.
		if (connection == null) return;
		if (isRobot) return;
		connection.sendPlayerJoinedRoomMessage(joinedPlayer);
	}
	
	public void sendPlayerOpenedTableMessage(Player player, final Table newTable)
	{
		if (connection == null) return;
		if (isRobot) return;
		connection.sendPlayerOpenedTableMessage(player, newTable);
	}
	
	public void sendPlayerJoinedTableMessage(Player player, final Table joiningTable)
	{
		if (connection == null) return;
		if (isRobot) return;
		connection.sendPlayerJoinedTableMessage(player, joiningTable);
	}
	
	public void sendPlayerLeftTableMessage(Player player, String leftTableUID)
	{
		if (connection == null) return;
		if (isRobot) return;
		connection.sendPlayerLeftTableMessage(player, leftTableUID);
	}
	
	public void sendRobotJoinedTableMessage(final Table joiningTable)
	{
		if (connection == null) return;
		if (isRobot) return;
		connection.sendRobotJoinedTableMessage(joiningTable);
	}

	public void sendInviteMessage(Player fromPlayer, Table invitedTable)
	{
		if (connection == null) return;
		if (isRobot) return;
		connection.sendInviteMessage(fromPlayer, invitedTable);
	}
	
	public void sendPlayingStartedMessage(Table startedTable, List<Integer> randomSeeds)
	{
		if (connection == null) return;
		if (isRobot) return;
		connection.sendPlayingStartedMessage(startedTable, randomSeeds);
	}
	
	public void sendGameMessage(int playIndex, String message)
	{
		if (connection == null) return;
		if (isRobot) return;
		connection.sendGameMessage(playIndex, message);
	}
	
	public void sendUpdateTimeMessage(int playIndex, int playerIndex, int time)
	{
		if (connection == null) return;
		if (isRobot) return;
		connection.sendUpdateTimeMessage(playIndex, playerIndex, time);
	}
	
	public void sendChatMessage(String message, int fromPlayerIndex)
	{
		if (connection == null) return;
		if (isRobot) return;
		connection.sendChatMessage(message, fromPlayerIndex);
	}
	
	public void sendPlayersDisconnectedMessage(List<String> removedPlayerUIDs)
	{
		if (connection == null) return;
		if (isRobot) return;
		connection.sendPlayersDisconnectedMessage(removedPlayerUIDs);
	}
}
