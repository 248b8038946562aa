/*
 * Listens on a TCP port, hands each accepted SocketChannel to a ConnectionsManager, and keeps one
 * Site per site ID. The constructor publishes the instance in the static lobbyWebSocketServer
 * field, starts the manager and binds the socket, and start then runs the accept loop on the
 * calling thread.
 */
package com.miritia.lobbywebsocketserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LobbyWebSocketServer
{
	public static LobbyWebSocketServer lobbyWebSocketServer;
	
	public Config config;

	public ConnectionsManager connectionsManager = null;

	private ServerSocket serverSocket = null;
	private ServerSocketChannel serverSocketChannel = null;
	
	private Map<String, Site> sites;

	public static void main(String[] args) throws Exception
	{
		Config config = new Config();
		new LobbyWebSocketServer(config).start();
	}

	public LobbyWebSocketServer(Config config) throws Exception
	{
		InetAddress inetAddress = null;

		lobbyWebSocketServer = this;
		
		this.config = config;

		// A host that fails to resolve leaves inetAddress null, and InetSocketAddress then binds
		// to the wildcard address.
		try
		{
			inetAddress = InetAddress.getByName(config.host);
		}
		catch (Exception e)
		{
		}

		this.connectionsManager = new ConnectionsManager(this);
		this.connectionsManager.start();
		
		serverSocketChannel = ServerSocketChannel.open();

		serverSocket = serverSocketChannel.socket();
		serverSocket.bind(new InetSocketAddress(inetAddress, config.port));
	}

	public void start()
	{
		SocketChannel socketChannel = null;
		// accept blocks until a client arrives; a failed accept or hand-off pauses 100 ms and the
		// loop tries again until the socket is closed.
		while (!serverSocket.isClosed())
		{
			try
			{
				socketChannel = serverSocketChannel.accept();
				
				connectionsManager.addSocketChannel(socketChannel);
			}
			catch (Exception e)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception ee)
				{
				}
			}
		}
	}
	
	/**
	 * Creates the map on first use and a new Site for an unknown ID, so the result is never null.
	 */
	public Site getSite(String siteID)
	{
		if (sites == null) sites = new HashMap<String, Site>();
		Site site = sites.get(siteID);
		if (site != null) return site;
		site = new Site(siteID);
		sites.put(siteID, site);
		return site;
	}
	
	public void removePlayer(Player player)
	{
		if (player == null) return;
		
		if (sites == null) return;
		
		Collection<Site> sites = this.sites.values();
		
		for (Site site: sites)
		{
			site.removePlayer(player);
		}
	}
	
	public void writeLog(String message)
	{
		System.out.println(message);
	}

	public void writeLog(Exception exception)
	{
		exception.printStackTrace();
	}
}
