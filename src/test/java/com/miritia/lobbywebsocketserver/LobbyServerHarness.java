package com.miritia.lobbywebsocketserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts a lobby server the way the program does, from a properties file named by the system
 * property "config", on a free loopback port, and makes clients for it.
 */
abstract class LobbyServerHarness
{
    static final String HASH_KEY = "testHashKey12";

    LobbyWebSocketServer server;

    private final List<LobbyClient> clients = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception
    {
        startServer(new String[0]);
    }

    /**
     * Each line overrides the default setting of the same name.
     */
    void startServer(String... settings) throws Exception
    {
        endClients();
        int port;
        try (ServerSocket serverSocket = new ServerSocket(0))
        {
            port = serverSocket.getLocalPort();
        }
        Path configFile = Files.createTempFile("lobby", ".properties");
        configFile.toFile().deleteOnExit();
        Files.write(configFile, List.of("host=127.0.0.1", "port=" + port, "duplicateNameTreatment=showAll",
                "hashKey=" + HASH_KEY, "extraKeyLength=10", "recordResultsCommandArguments=[]",
                "checkSendPingInterval=50", "noReceiveSendPingTime=60000", "maxWaitPongTime=60000"));
        Files.write(configFile, List.of(settings), StandardOpenOption.APPEND);
        System.setProperty("config", configFile.toString());

        server = new LobbyWebSocketServer(new Config());
        Thread thread = new Thread(server::start);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends the clients of the running server and waits until it has dropped their players. The
     * servers of a test run share one JVM and Frame's send buffer, so an earlier server must send
     * nothing, not even a ping, while a later one runs.
     */
    @AfterEach
    void endClients() throws Exception
    {
        if (server == null) return;
        for (LobbyClient client : clients) client.webSocket.abort();
        clients.clear();
        while (get("/getPlayerCounts?siteID=s&gameID=g").body().matches(".*\"noOfHumanPlayers\":[1-9].*"))
        {
            Thread.sleep(20);
        }
    }

    HttpResponse<String> get(String pathAndQuery) throws Exception
    {
        HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        return httpClient.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.config.port + pathAndQuery)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    LobbyClient client() throws Exception
    {
        LobbyClient client = new LobbyClient(server.config.port, HASH_KEY);
        clients.add(client);
        return client;
    }

    /**
     * A client that has joined room 1 of site s, game g under the name.
     */
    LobbyClient joined(String playerName) throws Exception
    {
        LobbyClient client = client();
        client.join(playerName);
        return client;
    }

    /**
     * Opens a table with the first client and seats the others at it; returns its tableUID.
     */
    static String seated(String possibleNoOfPlayers, LobbyClient... clients) throws Exception
    {
        clients[0].send("action", "openTable", "possibleNoOfPlayers", possibleNoOfPlayers);
        String tableUID = (String) clients[0].receive("openTableResult").get("tableUID");
        for (int i = 1; i < clients.length; i++)
        {
            clients[i].send("action", "joinTable", "tableUID", tableUID);
            assertEquals(true, clients[i].receive("joinTableResult").get("success"));
        }
        return tableUID;
    }
}
