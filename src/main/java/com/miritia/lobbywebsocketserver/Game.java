/*
 * Holds the numbered rooms of one game on a site, creating rooms on demand and taking a departing
 * player out of each of them.
 */
package com.miritia.lobbywebsocketserver;

import java.util.ArrayList;
import java.util.List;

public class Game
{
    public Site site;
    public String gameID;
    public List<Room> rooms;
    
    // ==========================================================
    
    public Game(Site site, String gameID)
    {
        this.site = site;
        this.gameID = gameID;
        
        this.rooms = new ArrayList<Room>();
    }
    
    /**
     * Room IDs start at 1 and every room up to the requested one is created: getRoom(3) on an
     * empty list adds rooms 1, 2 and 3, then returns index 2.
     */
    public Room getRoom(int roomID)
    {
        while (roomID > this.rooms.size())
        {
            this.rooms.add(new Room(this, this.rooms.size() + 1));
        }
        
        return this.rooms.get(roomID - 1);
    }
    
    public void removePlayer(Player player)
    {
        if (player == null)
        {
            return;
        }
        
        if (this.rooms == null)
        {
            return;
        }
        
        // Each room is asked to remove the player, since this class keeps no record of which room
        // holds it.
        for (Room room : this.rooms)
        {
            if (room == null)
            {
                continue;
            }
            
            room.removePlayer(player);            
        }
    }
}
