/*
 * Holds a site's games, creating a Game the first time its ID is asked for, and passes player
 * removal to each of them.
 */
package com.miritia.lobbywebsocketserver;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Site {
    public String siteID;
    private Map<String,Game> games;

    public Site(String siteID) {
        this.siteID = siteID;
    }

    public Game getGame(String gameID) {
        // Created on first use; removePlayer returns early until then.
        if(games==null) games = new HashMap<String, Game>();
        Game game = games.get(gameID);
        if(game != null) {
            return game;
        } else {
            game = new Game(this, gameID);
            games.put(gameID, game);
            return game;
        }
    }

    /**
     * The player is handed to every game; only the room that player.room names removes it.
     */
    public void removePlayer(Player player) {
        if(player==null) return;
        if(games == null) return;
        Collection<Game> games = this.games.values();
        for(Game game : games) {
            game.removePlayer(player);
        }
    }
}
