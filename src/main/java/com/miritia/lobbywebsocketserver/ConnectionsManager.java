/*
 * Runs one thread that owns a selector and every client connection, serving them all without
 * blocking. Other threads hand over accepted channels through addSocketChannel, which queues them
 * and wakes the selector. Each pass of the loop in run then registers queued channels, dispatches
 * ready keys to their Connection, sends pings or flags connections that missed a pong, and finally
 * tears down flagged connections and notifies their rooms. The queue of new channels is the only
 * structure shared across threads; the connections list is used only by the loop.
 */
package com.miritia.lobbywebsocketserver;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectionsManager extends Thread
{
    public LobbyWebSocketServer lobbyWebSocketServer = null;
    
    // ==== private member variables ====
    
    private List<SocketChannel> newSocketChannels = null;
    /**
     * Every registered Connection; only the loop thread reads or changes it, so it is a plain
     * ArrayList.
     */
    private List<Connection> connections = null;    
    private Selector selector = null;
    
    // ==========================================================
    
    public ConnectionsManager(LobbyWebSocketServer lobbyWebSocketServer) throws Exception
    {        
        this.lobbyWebSocketServer = lobbyWebSocketServer;

        this.newSocketChannels = Collections.synchronizedList(new ArrayList<SocketChannel>());
        this.connections = new ArrayList<Connection>();
        this.selector = Selector.open();
    }

    /**
     * Queues rather than registers because SocketChannel.register blocks while another thread is
     * inside Selector.select; the channel must be non-blocking before it can be registered at all.
     */
    public void addSocketChannel(SocketChannel socketChannel) throws Exception
    {
        socketChannel.configureBlocking(false);

        this.newSocketChannels.add(socketChannel);

        // in order for processNewSocketChannels() to be called.        
        this.selector.wakeup();
    }
    
    public void run()
    {
        int checkSendPingInterval = this.lobbyWebSocketServer.config.checkSendPingInterval;

        while (true)
        {                      
            try
            {
                // Waits at most checkSendPingInterval milliseconds, so pings and removals are
                // still checked when no client sends anything; a wakeup from addSocketChannel ends
                // the wait early.
                selector.select(checkSendPingInterval);

                // Order matters: new channels are registered before input is read, and removal
                // comes last so that connections flagged earlier in the same pass, such as after a
                // missed pong, are dropped at once.
                processNewSocketChannels();

                processInputs();                

                sendPingsIfNeeded();
                
                removeShouldBeRemovedPlayers();
            }
            catch (Exception e)
            {
                // An unexpected error is logged and the loop pauses 100 ms before retrying, so a
                // repeating failure does not spin the CPU; the thread itself never leaves the
                // loop.
                this.lobbyWebSocketServer.writeLog(e);

                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e2)
                {
                }
            }
        }
    }
    
    private void processNewSocketChannels()
    {
        // Iterating a Collections.synchronizedList requires holding its lock, which also keeps
        // addSocketChannel from adding while the queue is read and cleared.
        synchronized (newSocketChannels)
        {            
            for (SocketChannel socketChannel : this.newSocketChannels)
            {
                this.lobbyWebSocketServer.writeLog("processNewSocketChannels C");
                
                // A channel that fails to wrap or register is dropped silently; it is still
                // cleared from the queue below and never enters connections.
                try
                {
                    Connection connection = new Connection(this, socketChannel);
                    socketChannel.register(selector, SelectionKey.OP_READ, connection);
                                        
                    this.connections.add(connection);
                }
                catch (Exception e)
                {
                    // problem with the socketChannel (ex, connection closed, etc.)
                }
                
                this.lobbyWebSocketServer.writeLog("processNewSocketChannels D");
            }
            
            this.newSocketChannels.clear();
        }
    }

    private void processInputs()
    {
        // Each ready key carries as its attachment the Connection set when it was registered.
        Set<SelectionKey> set = selector.selectedKeys();
        
        if (set.size() == 0)
        {
            return;
        }

        this.lobbyWebSocketServer.writeLog("processInputs B");
        
        for (SelectionKey selectionKey : set)
        {
            this.lobbyWebSocketServer.writeLog("processInputs C");
            
            // A failure in one connection is logged and does not stop the remaining keys from
            // being served.
            try
            {
                Connection connection = (Connection) selectionKey.attachment();
                connection.processInput();
            }
            catch (Exception e)
            {                
                this.lobbyWebSocketServer.writeLog(e);
            }      
            
            this.lobbyWebSocketServer.writeLog("processInputs D");
        }
        
        // The selector never removes keys from the selected set by itself, so without this clear
        // the same keys would be handled again after the next select.
        set.clear();

        this.lobbyWebSocketServer.writeLog("processInputs Z");
    }

    private void sendPingsIfNeeded()
    {
        for (Connection connection : this.connections)
        {
            // A ping still unanswered at this check marks the connection for removal; otherwise
            // the connection decides on its own whether a new ping is due.
            if (connection.getSentPingButNoPongReceived())
            {
                connection.shouldBeRemoved = true;
            }
            else
            {
                connection.sendPingIfNeeded();
            }
        }
    }
    
    private void removeShouldBeRemovedPlayers()
    {
        Set<Room> roomsWithRemovedPlayers = null;
        
        // Walking backwards keeps the indices of not-yet-visited entries stable while entries are
        // removed.
        for (int i = connections.size() - 1; i >= 0; i--)
        {            
            Connection connection = connections.get(i);
            
            if (connection.shouldBeRemoved)
            {                
                this.lobbyWebSocketServer.writeLog("removeShouldBeRemovedPlayers C");
                
                if (connection.player != null)
                {
                    connection.player.connection = null;
                }

                // Rooms go into a set so a room that loses several players in one pass is notified
                // only once.
                if (connection.player != null && connection.player.room != null)
                {
                    if (roomsWithRemovedPlayers == null)
                    {
                        roomsWithRemovedPlayers = new HashSet<Room>();
                    }
                    
                    roomsWithRemovedPlayers.add(connection.player.room);                    
                }
                
                connection.disconnect();

                connections.remove(connection);

                // connection.player may be null here and is passed on as is; only its back-link to
                // the connection was cleared above.
                this.lobbyWebSocketServer.removePlayer(connection.player);
                
                this.lobbyWebSocketServer.writeLog("removeShouldBeRemovedPlayers D");
            }            
        }
        
        if (roomsWithRemovedPlayers == null || roomsWithRemovedPlayers.size() == 0)
        {
            return;
        }

        this.lobbyWebSocketServer.writeLog("removeShouldBeRemovedPlayers F");

        for (Room room : roomsWithRemovedPlayers)
        {
            this.lobbyWebSocketServer.writeLog("removeShouldBeRemovedPlayers G");

            // Runs once per affected room, after every flagged connection in this pass has been
            // removed.
            room.sendPlayersDisconnectedMessages();

            this.lobbyWebSocketServer.writeLog("removeShouldBeRemovedPlayers H");
        }
        
        this.lobbyWebSocketServer.writeLog("removeShouldBeRemovedPlayers Z");
    }
}
