package com.miritia.lobbywebsocketserver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a connection to a client using the lobby using web sockets. Establishes the connection and sends messages.
 *
 */
public class Connection {
    private static int BUFFERSIZE = 16;
    
    private LobbyWebSocketServer lobbyWebSocketServer;
    private ConnectionsManager connectionsManager;
    private SocketChannel socketChannel;
    
    private ByteBuffer byteBuffer; // read from website
    private boolean firstHttpRead; // true if the first http header has already been read.
    private List<String> firstHttpLines; // the first http header
    
    public boolean shouldBeRemoved; // the server will remove the player from lobby and close the connection if this is true
    private long lastReceiveTime; // the time when data was last received from the client. 0 if it hasn't been updated since initialized.
    private long sendPingTime; // the time sent when ping was sent to the client. 0 if a ping hasn't been sent by this server. 
    
    
    public String extraKey; // extra key for authentication. 
    public Player player;
    
    public Connection(ConnectionsManager connectionsManager, SocketChannel socketChannel) {
        this.lobbyWebSocketServer = connectionsManager.lobbyWebSocketServer;
        this.connectionsManager = connectionsManager;
        this.socketChannel = socketChannel;
        byteBuffer = ByteBuffer.allocate(BUFFERSIZE);
        byteBuffer.mark();
        firstHttpRead = false;
        shouldBeRemoved = false;
        lastReceiveTime = 0;
        sendPingTime = 0;
    }
    
    
    /**
     * Called when the server shuts down the connection. This sends a signal to the client to close the connection.
     */
    public void close() {
        shouldBeRemoved = true;
        try {
            sendFrame(Frame.createCloseFrame());
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Called when the client shuts down the connection. This closes the connection immediately.
     */
    public void disconnect() {
        try {
            socketChannel.socket().close();
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Sends a ping message if the "noReceiveSendPingTime" has passed and another ping message hasn't already been sent. 
     */
    public void sendPingIfNeeded() {
        if (lastReceiveTime == 0) {
            return;
        }
        if (sendPingTime != 0) {
            return;
        }
        if (new Date().getTime() - lastReceiveTime <= lobbyWebSocketServer.config.noReceiveSendPingTime) {
            return;
        }
        try {
            sendFrame(Frame.createPingFrame());
            sendPingTime = new Date().getTime();
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Checks if a ping was sent, but no pong was received in the "maxWaitPongTime". The ping is sent when there's no data received from the 
     * connected computer for an amount of time, so if the pong is not received in a certain amount of time then the connected computer probably
     * died and the player should be removed.
     * @return true if a ping was sent, but no pong was received from the client and the ping was sent more than "maxWaitPongTime" ago, false otherwise.
     */
    public boolean getSentPingButNoPongReceived() {
        if (sendPingTime == 0) {
            return false;
        }
        if (new Date().getTime() - sendPingTime > lobbyWebSocketServer.config.maxWaitPongTime) {
            return true;
        }
        return false;
    }
    
    
    
    /**
     * Called when information is received from the client and processes the input. First reads the http request and sends the response for
     * the handshake for upgrading to web socket. Then reads the lobby actions from the client.  
     * @throws Exception
     */
    public void processInput() throws Exception {
        lobbyWebSocketServer.writeLog("processInput A");
        List<Frame> frames = null; // the most recent set of frames that has been read
        lastReceiveTime = new Date().getTime();
        try {
            // read data from the channel
            boolean closed = readSocketChannel();
            if (closed) {
                shouldBeRemoved = true;
            }
            if (firstHttpRead == true) { // the handshake has already been done, so now read the lobby actions
                while (true) {
                    lobbyWebSocketServer.writeLog("processInput C");
                    // read input
                    flipByteBufferToMark();
                    frames = Frame.readFrames(byteBuffer);
                    lobbyWebSocketServer.writeLog("processInput D");
                    if (frames == null) { // need more data before reading frames or will loop back and read more data
                        lobbyWebSocketServer.writeLog("processInput E");
                        prepareByteBufferForWriting();
                        return;
                    }
                    lobbyWebSocketServer.writeLog("processInput F");
                    finishReadingByteBuffer();
    
                    if (frames.get(0).getIsClose()) { // connection should be closed
                        shouldBeRemoved = true;
                        return;
                    }
                    if (frames.get(0).getIsPing()) { // the ping is sent when there's no data received from the connected computer for an amount of time 
                        sendFrame(Frame.createPongFrame(frames.get(0))); // according to the spec, return a pong if a ping is received
                        continue;
                    }
                    if (frames.get(0).getIsPong()) { // the pong from the connected computer after it's ping was received 
                        sendPingTime = 0; // sets it to 0 so it won't be in a state where it's waiting for a pong anymore
                        continue;
                    }
    
                    processLobbyInput(Frame.getFramesPayloadAsString(frames)); // the initial websocket handshake has been completed and the payload can be read as a string
                }
            }
            else { // performs the web socket handshake, then this will continue after reading the web socket initiation request
                lobbyWebSocketServer.writeLog("processInput B");
                // if the full header has been read, then check for the web socket handshake, if it's a normal http request then send the response and close connection
                flipByteBufferToMark();
                List<String> httpLines = getHttpLines();
                if (httpLines == null) {
                    prepareByteBufferForWriting();
                    return;
                }
                finishReadingByteBuffer();
                // got full http header
                firstHttpRead = true;
                firstHttpLines = httpLines;
                
                if (getHttpLinesIsNormalHttp(httpLines)) {
                    processNormalHttp(httpLines);
                    shouldBeRemoved = true; // remove the connection now that the response has been sent out
                }
                else {
                    sendWebSocketHandshake(httpLines);
                }
            }
        }
        catch (Exception e) {
            lobbyWebSocketServer.writeLog("processInput R");
            lobbyWebSocketServer.writeLog(e);
            lobbyWebSocketServer.writeLog(getPlayerInfo());
            if (firstHttpLines != null) {
                for (String line : firstHttpLines) {
                    lobbyWebSocketServer.writeLog(line);
                }
            }
            lobbyWebSocketServer.writeLog("byteBuffer");
            for (int i=0; i < byteBuffer.capacity(); i++) {
                lobbyWebSocketServer.writeLog(byteBuffer.get(i) + "");
            }
            if (frames != null) {
                lobbyWebSocketServer.writeLog("frames.size() = " + frames.size());
                for (Frame frame : frames) {
                    lobbyWebSocketServer.writeLog("frame");
                    lobbyWebSocketServer.writeLog("frame.byteBuffer.limit() = " + frame.byteBuffer.limit());
                    lobbyWebSocketServer.writeLog("frame.payloadLength = " + frame.payloadLength);
                }
            }
            shouldBeRemoved = true; // close the connection if there's an error occurs
        }
        lobbyWebSocketServer.writeLog("processInput Z");
    }
    
    /**
     * Reads from the channel and returns true if the other side closes the channel.
     * @return
     * @throws Exception
     */
    private boolean readSocketChannel() throws Exception {
        while (true) {
            long noOfBytes = socketChannel.read(byteBuffer);
            if (noOfBytes == -1) { // all data has been read from the stream, so the client closed the connection
                return true;
            }
            if (byteBuffer.remaining() > 0) { // was not able to fill up the buffer, so it must be done reading
                return false;
            }
            increaseBufferSize();
        }
    }
    
    /**
     * Increases the size of the ByteBuffer to read more data into or write out data. The data in the old byteBuffer from the mark to the position is preserved.
     */
    private void increaseBufferSize() {
        ByteBuffer newByteBuffer = ByteBuffer.allocate(byteBuffer.capacity() + BUFFERSIZE); // create new larger buffer
        newByteBuffer.mark();
        byteBuffer.limit(byteBuffer.position()); // sets the limit to the put position
        byteBuffer.reset();
        newByteBuffer.put(byteBuffer); // put the old byteBuffer's data into the newByteBuffer
        byteBuffer = newByteBuffer; // save over the old
    }
    
    /**
     * Puts the ByteBuffer into read mode: the limit is set to the current position and the position goes back to the mark,
     * so that the unread data can be parsed before reading more data from the channel into it.
     */
    private void flipByteBufferToMark() {
        byteBuffer.limit(byteBuffer.position());
        byteBuffer.reset(); // set the position back to the mark
    }    
    
    /**
     * Puts the ByteBuffer back into write mode. If there's unread data after the mark, the position is set after that data and the limit
     * to the end, so that more data can be read from the channel. Otherwise the buffer is cleared.
     */
    private void prepareByteBufferForWriting() {
        byteBuffer.reset(); // reset the position back to the mark
        if (byteBuffer.hasRemaining()) { // there's left over data in the byteBuffer, so keep it and read more data from the channel after it
            byteBuffer.position(byteBuffer.limit());
            byteBuffer.limit(byteBuffer.capacity()); 
        }
        else { // there's no data in the ByteBuffer currently so we don't need to keep any, just clear it
            byteBuffer.clear();
            byteBuffer.mark();
        }
    }
    
    /**
     * Marks the current position as the start of the unread data, then puts the buffer back into write mode.
     * Should be called after a full set of data has been read, so that the data already read won't be read again.
     */
    private void finishReadingByteBuffer() {
        byteBuffer.mark();
        prepareByteBufferForWriting();
    }
    
    /**
     * Checks to see if the whole HTTP header has been read in. If it has, returns the lines. If not, returns null.
     * The byteBuffer needs to be in the state where it has already been flipped.
     * @return the lines in the header, null if an incomplete header.
     * @throws Exception
     */
    private List<String> getHttpLines() throws Exception {
        List<String> lines = new ArrayList<>();
        boolean finished = false;
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining()), "utf-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            if (finished) {
                lobbyWebSocketServer.writeLog("getHttpLines A");
                lobbyWebSocketServer.writeLog("handshake content:");
                lobbyWebSocketServer.writeLog(line);
            }
            if (line.equals("")) {
                finished = true;
            }
            lines.add(line);
        }
        
        byteBuffer.position(byteBuffer.limit()); // move the position to the end of the buffer
        if (!finished) { // the empty line ending the header hasn't been received yet
            return null;
        }
        return lines;
    }
    
    /**
     * Determines if the request was for a web socket connection or it was a normal HTTP request.
     * @param httpLines
     * @return true if it was a normal HTTP request, false if it was a request for a web socket connection.
     */
    private boolean getHttpLinesIsNormalHttp(List<String> httpLines) {
        boolean hasUpgradeWebSocket = false;
        boolean hasConnectionUpgrade = false;
        for (String line : httpLines) {
            // process header format that was received
            String[] nameValue = line.split("\\s*:\\s*", 2);
            if (nameValue.length != 2) { // invalid header line
                continue;
            }
            if ("Upgrade".equalsIgnoreCase(nameValue[0]) && getHttpHeaderContainsValue(nameValue[1], "websocket")) {
                hasUpgradeWebSocket = true;
            }
            if ("Connection".equalsIgnoreCase(nameValue[0]) && getHttpHeaderContainsValue(nameValue[1], "Upgrade")) {
                hasConnectionUpgrade = true;
            }
        }
        if (hasUpgradeWebSocket && hasConnectionUpgrade) {
            return false; // is a request for a websocket connection
        }
        
        // it is a normal http request, return true
        return true;
    }
    
    /**
     * Returns true if a header value contains a specified value. headerValue is a string that is comma separated, and each item is checked to see if it ignore case equals the containsValue
     * @param headerValue
     * @param containsValue
     * @return
     */
    private boolean getHttpHeaderContainsValue(String headerValue, String containsValue) {
        String[] headerValues = headerValue.split("\\s*,\\s*");
        for (String theHeaderValue : headerValues) {
            if (theHeaderValue.equalsIgnoreCase(containsValue)) {
                return true;
            }
        }
        return false;
    }
    
    private void processNormalHttp(List<String> httpLines) throws Exception {
        // find the path requested
        try {
            String path;
            String parameters;
            Pattern pattern = Pattern.compile("\\s+(.*?)\\s+");
            Matcher matcher = pattern.matcher(httpLines.get(0)); // (requestline matched against: GET lobby.html HTTP/1.0) 
            if (!matcher.find()) {
                throw new Exception();
            }
            
            // get the path and parameters
            String pathParameters = matcher.group(1);
            String splitPathParameters[] = pathParameters.split("\\?", 2);
            path = splitPathParameters[0];
            if (splitPathParameters.length > 1) { // there are parameters specified
                parameters = splitPathParameters[1];
            }
            else {
                parameters = null;
            }
            
            if ("/getPlayerCounts".equals(path)) {
                processGetPlayerCounts(parameters);
            }
            else { // not known target
                throw new Exception();
            }
        }
        catch (Exception e) {
            sendErrorHttpResponse(500);
        }
    }
    
    /**
     * Sends information about how many players are in each room.
     * @param parametersString
     * @throws Exception
     */
    private void processGetPlayerCounts(String parametersString) throws Exception {
        // parse the parametersString
        Map<String,String> parameters = decodeParameters(parametersString);
        
        String siteID = parameters.get("siteID");
        String gameID = parameters.get("gameID");

        // get the player counts
        Site site = lobbyWebSocketServer.getSite(siteID);
        Game game = site.getGame(gameID);

        StringBuffer content = new StringBuffer();
        content.append('[');
        for (Room room : game.rooms) {
            if (room == null) {
                continue;
            }
            if (content.length() > 1) {
                content.append(',');
            }
            content.append('{');
            content.append("\"roomID\":");
            content.append(room.roomID);
            content.append(",\"noOfHumanPlayers\":");
            content.append(room.getNoOfHumanPlayers());
            content.append(",\"noOfRobots\":");
            content.append(room.getNoOfRobots());
            content.append('}');
        }
        content.append(']');
        
        StringBuffer response = new StringBuffer();
        response.append("HTTP/1.0 200 OK\r\n");
        response.append("Content-Type: application/json\r\n");
        response.append("Content-Length:").append(content.length()).append("\r\n").append("\r\n");
        response.append(content);
        byte[] responseBytes = response.toString().getBytes("utf-8");
        ByteBuffer byteBuffer = ByteBuffer.wrap(responseBytes);
        
        socketChannel.write(byteBuffer);
    }
    
    /**
     * Returns an error http response to the client.
     * @param statusCode
     * @throws Exception
     */
    private void sendErrorHttpResponse(int statusCode) throws Exception {
        String statusName;
        switch (statusCode) {
            case 500:
                statusName = "Internal Server Error";
            break;
            default:
                statusName = "";
        }
        
        String response = "HTTP/1.0 " + statusCode + " " + statusName + "\r\n\r\n";
        byte[] responseBytes = response.getBytes("utf-8");
        ByteBuffer byteBuffer = ByteBuffer.wrap(responseBytes);
        
        socketChannel.write(byteBuffer);
    }

    /**
     * Send the web socket handshake response
     */
    private void sendWebSocketHandshake(List<String> httpLines) throws Exception {
        String acceptValue = null;

        for (String line : httpLines) {
            // process header format that was received
            String[] nameValue = line.split("\\s*:\\s*", 2);
            if (nameValue.length != 2) { // invalid header line
                continue;
            }
            if ("Sec-WebSocket-Key".equalsIgnoreCase(nameValue[0])) {
                acceptValue = getAcceptValue(nameValue[1]);
            }
        }
        
        // send response
        String response = "HTTP/1.1 101 Switching Protocols\r\n"+
                "Upgrade: websocket\r\n"+
                "Connection: Upgrade\r\n"+
                "Sec-WebSocket-Accept: "+ acceptValue +"\r\n"+
                "\r\n";
        byte[] responseBytes = response.getBytes("utf-8");
        ByteBuffer byteBuffer = ByteBuffer.wrap(responseBytes);
        socketChannel.write(byteBuffer);
    }
    
    /**
     * Returns the response value of the Sec-WebSocket-Key value. 
     * @param key
     * @return
     * @throws Exception
     */
    private String getAcceptValue(String key) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        byte[] sha1 = messageDigest.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("utf-8"));
        return Base64.getEncoder().encodeToString(sha1);
    }
    
    /**
     * Sends a frame down the socket channel
     * @param frame
     * @throws Exception
     */
    private void sendFrame(Frame frame) throws Exception {
        socketChannel.write(frame.byteBuffer);
    }
    
    /**
     * Processes message received from the client.
     * @param input
     * @throws Exception
     */
    private void processLobbyInput(String input) throws Exception {
        lobbyWebSocketServer.writeLog("processLobbyInput A");
        lobbyWebSocketServer.writeLog(input);
        // now process the messages
        Map<String, String> parameters = decodeParameters(input);
        parameters = decryptParameters(parameters);
        
        if (!checkHash(parameters)) {
            // hash check failed, so don't process
            throw new Exception("hash incorrect: input = " + input);
        }
        
        String action = parameters.get("action");
        if ("joinRoom".equals(action)) {
            lobbyWebSocketServer.writeLog("processLobbyInput B");
            processJoinRoom(parameters);
        }
        else if ("openTable".equals(action)) {
            lobbyWebSocketServer.writeLog("processLobbyInput C");
            processOpenTable(parameters);
        }
        else if ("joinTable".equals(action)) {
            lobbyWebSocketServer.writeLog("processLobbyInput D");
            processJoinTable(parameters);
        }
        else if ("leaveTable".equals(action)) {
            lobbyWebSocketServer.writeLog("processLobbyInput E");
            processLeaveTable(parameters);
        }
        else if ("invite".equals(action)) {
            lobbyWebSocketServer.writeLog("processLobbyInput F");
            processInvite(parameters);
        }
        else if ("robotJoinTable".equals(action)) {
            lobbyWebSocketServer.writeLog("processLobbyInput G");
            processRobotJoinTable(parameters);
        }
        else if ("startPlaying".equals(action)) {
            lobbyWebSocketServer.writeLog("processLobbyInput H");
            processStartPlaying(parameters);
        }
        else if ("sendGameMessage".equals(action)) {
            lobbyWebSocketServer.writeLog("processLobbyInput I");
            processSendGameMessage(parameters);
        }
        else if ("updateTime".equals(action)) {
            lobbyWebSocketServer.writeLog("processLobbyInput J");
            processUpdateTime(parameters);
        }
        else if ("sendChatMessage".equals(action)) {
            lobbyWebSocketServer.writeLog("processLobbyInput K");
            processSendChatMessage(parameters);
        }
        else if ("gameEnded".equals(action)) {
            lobbyWebSocketServer.writeLog("processLobbyInput L");
            processGameEnded(parameters);
        }
        lobbyWebSocketServer.writeLog("processLobbyInput Z");
    }

    /**
     * Parses the parameters that are in the format: name1=value1&name2=value2&name3=value3 ...
     * @param input
     * @return
     * @throws Exception
     */
    private Map<String, String> decodeParameters(String input) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        String[] parts = input.split("&");
        for (String part : parts) {
            String[] keyValue = part.split("=");
            String key = URLDecoder.decode(keyValue[0], "UTF-8");
            String value;
            if (keyValue.length > 1) {
                value = URLDecoder.decode(keyValue[1], "UTF-8");
            }
            else {
                value = "";
            }
            parameters.put(key, value);
        }
        return parameters;
    }
    
    /**
     * Returns the decrypted parameters if the parameters contain "encryptedParameters", otherwise returns the given parameters. 
     * @param parameters
     * @return
     * @throws Exception
     */
    private Map<String, String> decryptParameters(Map<String, String> parameters) throws Exception {
        String encryptedParameters = parameters.get("encryptedParameters");
        if (encryptedParameters == null) {
            return parameters;
        }
        String decryptedParameters = decryptEncryptedParameters(encryptedParameters);
        return decodeParameters(decryptedParameters);
    }

    /**
     * Returns the decrypted value of the string.
     * @param encryptedParameters
     * @return
     */
    private String decryptEncryptedParameters(String encryptedParameters) {
        // create key for encryption
        int hashKeyLength = lobbyWebSocketServer.config.hashKey.length();
        int[] encryptKey = new int[(hashKeyLength + 3) / 3 * 3]; // allocate sufficient space and leave extra values as 0's
        int i;
        for (i=0; i<hashKeyLength; i++) {
            encryptKey[i] = lobbyWebSocketServer.config.hashKey.charAt(i);
        }
        for (; i<encryptKey.length; i++) {
            encryptKey[i] = 0;
        }
        
        // decrypt
        int encryptedParametersLength = encryptedParameters.length();
        StringBuffer result = new StringBuffer();
        for (i=0; i<encryptedParametersLength; i+=2) {
            int charCode = Integer.parseInt(encryptedParameters.substring(i, i+2), 16);  // convert from 2 character hex string 
            charCode += 256 - encryptKey[(i/2*3) % encryptKey.length]; 
            charCode %= 256;
            result.append((char)charCode);
        }
        
        return result.toString();
    }
    
    /**
     * Takes a hash in the parameters and compares it against the given parameters to verify if it matches. This ensures the parameters weren't changed.
     * @return true if the hash matches the parameters, false otherwise.
     * @throws Exception 
     */
    private boolean checkHash(Map<String, String> parameters) throws Exception {
        String hash = parameters.get("hash");
        if (hash == null) { // no hash
            return false;
        }
        
        // sort the other parameters
        SortedMap<String,String> sortedParameters = new TreeMap<String,String>();
        Set<String> keys = parameters.keySet();
        for (String key : keys) {
            if ("hash".equals(key)) {
                continue;
            }
            sortedParameters.put(key, parameters.get(key));
        }
        
        
        Collection<String> values = sortedParameters.values();
        // create the string from the sorted parameters
        StringBuffer stringToHash = new StringBuffer();
        for (String value : values) {
            stringToHash.append(value);
        }
        stringToHash.append(lobbyWebSocketServer.config.hashKey);
        if (extraKey != null) {
            stringToHash.append(extraKey);
        }

        // check the hash
        String expectedHash = getMD5(stringToHash.toString().getBytes("utf-8"));
        if (expectedHash == null) {
            return false;
        }
        return MessageDigest.isEqual(hash.toLowerCase().getBytes("utf-8"), expectedHash.getBytes("utf-8"));
    }
    
    /**
     * Returns the MD5 hash of the bytes as a hex string
     * @param bytes
     * @return
     */
    public static String getMD5(byte[] bytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(bytes);
            byte[] digest = messageDigest.digest();
            StringBuffer result = new StringBuffer();
            for (int i=0; i<digest.length; i++) {
                String hex = Integer.toHexString(0xff & digest[i]);
                if (hex.length() == 1) {
                    result.append('0');
                }
                result.append(hex);
            }
            return result.toString();
        } catch (Exception e) {
            return null;
        }
    }
    
    private void processJoinRoom(Map<String, String> parameters) throws Exception {
        String siteID = parameters.get("siteID");
        String gameID = parameters.get("gameID");
        if (siteID == null || gameID == null) {
            throw new Exception();
        }
        
        String roomID = parameters.get("roomID");
        if (roomID == null || roomID.equals("")) {
            roomID = "1";
        }
        
        int roomCapacity;
        try {
            roomCapacity = Integer.parseInt(parameters.get("roomCapacity"));
        }
        catch (Exception e) {
            roomCapacity = -1;
        }
        
        Site site = lobbyWebSocketServer.getSite(siteID);
        Game game = site.getGame(gameID);
        Room room = game.getRoom(Integer.parseInt(roomID));
        if (room.checkIsFull(roomCapacity)) {
            // room is full
            Map<String, Object> returnResult = new HashMap<>();
            returnResult.put("success", false);
            returnResult.put("reason", "roomFull");
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(returnResult)));
            return;
        }
        
        player = new Player(this);
        player.playerID = parameters.get("playerID");
        player.playerName = parameters.get("playerName");
        player.playerEmail = parameters.get("playerEmail");
        player.playerPictureURL = parameters.get("playerPictureURL");
        player.playerFacebookUserID = parameters.get("playerFacebookUserID");
        player.playerTwitterUserID = parameters.get("playerTwitterUserID");
        player.playerGoogleUserID = parameters.get("playerGoogleUserID");
        if (player.playerName == null) {
            player.playerName = "";
        }
        
        boolean joinRoomSuccess = room.playerJoined(player);
        if (!joinRoomSuccess) {
            // problem joining
            Map<String, Object> returnResult = new HashMap<>();
            returnResult.put("success", false);
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(returnResult)));
            return;
        }
        
        generateExtraKey();

        Map<String, Object> returnResult = new HashMap<>();
        returnResult.put("success", true);
        returnResult.put("playerUID", player.playerUID);
        returnResult.put("extraKey", extraKey);
        returnResult.put("players", getRoomPlayerInfos());
        returnResult.put("tables", getRoomTableInfos());
        sendFrame(Frame.createTextFrame(JsonEncoder.encode(returnResult)));
    }
    
    /**
     * Returns the information about the players at the Room the current player is at in a List format so it can be encoded with JSON.
     * @return
     */
    private List<Map<String, Object>> getRoomPlayerInfos() {
        List<Map<String, Object>> infos = new ArrayList<>();
        Collection<Player> roomPlayers = player.room.players.values();
        for (Player roomPlayer : roomPlayers) {
            Map<String, Object> info = new HashMap<>();
            info.put("playerUID", roomPlayer.playerUID);
            info.put("playerName", roomPlayer.playerName);
            info.put("playerPictureURL", roomPlayer.playerPictureURL != null ? roomPlayer.playerPictureURL : "");
            infos.add(info);
        }
        return infos;
    }
    
    /**
     * Returns the information about the tables at the Room the current player is at in a List format so it can be encoded with JSON.
     * @return
     */
    private List<Map<String, Object>> getRoomTableInfos() {
        List<Map<String, Object>> infos = new ArrayList<>();
        Collection<Table> roomTables = player.room.tables.values();
        for (Table roomTable : roomTables) {
            Map<String, Object> info = new HashMap<>();
            info.put("tableUID", roomTable.tableUID);
            info.put("possibleNoOfPlayers", roomTable.possibleNoOfPlayers);
            info.put("playerUIDs", roomTable.getPlayerUIDs());
            info.put("viewerUIDs", roomTable.getViewerUIDs());
            info.put("isPlaying", roomTable.isPlaying);
            if (roomTable.tableID != null) {
                info.put("tableID", roomTable.tableID);
            }
            infos.add(info);
        }
        return infos;
    }

    public void generateExtraKey() {
        // generate an extra key so that other player can't impersonate this player just by knowing the playerUID
        String extraKeyCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int extraKeyLength = lobbyWebSocketServer.config.extraKeyLength;
        SecureRandom secureRandom = new SecureRandom();
        StringBuffer extraKey = new StringBuffer();
        for (int i=0; i<extraKeyLength; i++) {
            extraKey.append(extraKeyCharacters.charAt(secureRandom.nextInt(extraKeyCharacters.length())));
        }
        this.extraKey = extraKey.toString();
    }
    
    
    
    private void processOpenTable(Map<String, String> parameters) {
        if (player.room == null) {
            return;
        }
        if (player.table != null) {
            // already at a table
            return;
        }
        
        String[] parts = parameters.get("possibleNoOfPlayers").split(",");
        List<Integer> possibleNoOfPlayers = new ArrayList<>();
        for (String part : parts) {
            possibleNoOfPlayers.add(Integer.parseInt(part));
        }

        Table table = player.room.openTable(player, possibleNoOfPlayers, parameters.get("tableID"));
        player.table = table;
        
        Map<String,Object> resultParameters = new HashMap<>();
        resultParameters.put("action", "openTableResult");
        if (table != null) {
            resultParameters.put("success", true);
            resultParameters.put("tableUID", table.tableUID);
        }
        else {
            resultParameters.put("success", false);
        }
        try {
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
        }
        catch (Exception e){
        }
    }
    
    private void processJoinTable(Map<String, String> parameters) {
        String tableUID = parameters.get("tableUID");
        boolean requestRoomInfo = "true".equals(parameters.get("requestRoomInfo"));
        
        boolean success = player.room.joinTable(player, tableUID);
        Map<String,Object> resultParameters = new HashMap<>();
        resultParameters.put("action", "joinTableResult");
        resultParameters.put("success", success);
        if (requestRoomInfo) {
            resultParameters.put("players", getRoomPlayerInfos());
            resultParameters.put("tables", getRoomTableInfos());
        }
        try {
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
        }
        catch (Exception e){
        }
    }
    
    private void processLeaveTable(Map<String, String> parameters) {
        String tableUID = parameters.get("tableUID");
        
        boolean success = player.room != null && player.room.leaveTable(player, tableUID);
        Map<String,Object> resultParameters = new HashMap<>();
        resultParameters.put("action", "leaveTableResult");
        resultParameters.put("success", success);
        resultParameters.put("players", getRoomPlayerInfos());
        resultParameters.put("tables", getRoomTableInfos());
        try {
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
        }
        catch (Exception e){
        }
    }
    private void processInvite(Map<String, String> parameters) {
        String invitedPlayerUID = parameters.get("invitedPlayerUID");
        
        boolean success = player.room.playerInvitesPlayer(player, invitedPlayerUID);
        Map<String,Object> resultParameters = new HashMap<>();
        resultParameters.put("action", "inviteResult");
        resultParameters.put("success", success);
        try {
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
        }
        catch (Exception e){
        }
    }
    
    private void processRobotJoinTable(Map<String, String> parameters) {
        boolean success = player.room.robotJoinTable(parameters.get("tableUID"));
        Map<String,Object> resultParameters = new HashMap<>();
        resultParameters.put("action", "robotJoinTableResult");
        resultParameters.put("success", success);
        try {
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
        }
        catch (Exception e){
        }
    }
    
    private void processStartPlaying(Map<String, String> parameters) {
        String tableUID = parameters.get("tableUID");
        
        boolean success = player.room.startPlaying(player, tableUID);
        Map<String,Object> resultParameters = new HashMap<>();
        resultParameters.put("action", "startPlayingResult");
        resultParameters.put("success", success);
        try {
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
        }
        catch (Exception e){
        }
    }
    
    private void processSendGameMessage(Map<String, String> parameters) {
        if (player.table == null) {
            return;
        }

        int playIndex = Integer.parseInt(parameters.get("playIndex"));
        String message = parameters.get("message");
        player.table.sendGameMessage(playIndex, message, player.playerUID);
    }
    
    private void processUpdateTime(Map<String, String> parameters) {
        if (player.table == null) {
            return;
        }

        int playIndex = Integer.parseInt(parameters.get("playIndex"));
        int playerIndex = Integer.parseInt(parameters.get("playerIndex"));
        int time = Integer.parseInt(parameters.get("time"));
        player.table.sendUpdateTimeMessage(playIndex, playerIndex, time, player.playerUID);
    }
    
    private void processSendChatMessage(Map<String, String> parameters) {
        if (player.table == null) {
            return;
        }

        player.table.sendChatMessage(parameters.get("message"), player.playerUID);
    }
    
    private void processGameEnded(Map<String, String> parameters) {
        // record the results of the game
        boolean success = recordResults(parameters);
        
        Map<String,Object> resultParameters = new HashMap<>();
        resultParameters.put("action", "gameEndedResult");
        resultParameters.put("success", success);
        try {
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
        }
        catch (Exception e){
        }
    }
    
    /**
     * Runs the command set in the config file to record the results of the game.
     * @param parameters
     * @return false if the results could not be read and handed to the command.
     */
    private boolean recordResults(Map<String, String> parameters) {
        try {
            List<String> recordResultsCommandArguments = lobbyWebSocketServer.config.recordResultsCommandArguments;
            if (recordResultsCommandArguments == null || recordResultsCommandArguments.size() == 0) {
                // no command is set in the config so don't need to record results anywhere
                return true;
            }
            
            if (player == null) {
                // not in a table
                return true;
            }
            
            if (player.table == null) {
                // not in a table
                return true;
            }
            
            int playIndex =  Integer.parseInt(parameters.get("playIndex"));
            List<Integer> ranks = (List<Integer>) JsonEncoder.decode("[" + parameters.get("ranks") + "]");
            String customExtra = parameters.get("customExtra");

            
            List<String> playerNames = new ArrayList<>();
            List<String> playerEmails = new ArrayList<>();
            List<String> playerIDs = new ArrayList<>();
            List<String> playerFacebookUserIDs = new ArrayList<>();
            List<String> playerTwitterUserIDs = new ArrayList<>();
            List<String> playerGoogleUserIDs = new ArrayList<>();
            int playerIndex = -1;
            for (int i=0; i<player.table.players.size(); i++) {
                Player thePlayer = player.table.players.get(i);
                playerNames.add(thePlayer.playerName);
                playerEmails.add(thePlayer.playerEmail);
                playerIDs.add(thePlayer.playerID);
                playerFacebookUserIDs.add(thePlayer.playerFacebookUserID);
                playerTwitterUserIDs.add(thePlayer.playerTwitterUserID);
                playerGoogleUserIDs.add(thePlayer.playerGoogleUserID);
                if (thePlayer == player) {
                    playerIndex = i;
                }
            }

            Map<String,Object> results = new HashMap<>();
            results.put("siteID", player.table.room.game.site.siteID);
            results.put("gameID", player.table.room.game.gameID);
            results.put("roomID", player.table.room.roomID);
            results.put("tableUID", player.table.tableUID);
            results.put("tableID", player.table.tableID);
            results.put("playIndex", playIndex);
            results.put("playerNames", playerNames);
            results.put("playerEmails", playerEmails);
            results.put("playerIDs", playerIDs);
            results.put("playerFacebookUserIDs", playerFacebookUserIDs);
            results.put("playerTwitterUserIDs", playerTwitterUserIDs);
            results.put("playerGoogleUserIDs", playerGoogleUserIDs);
            results.put("ranks", ranks);
            results.put("playerIndex", playerIndex);
            results.put("customExtra", customExtra);
            
            String resultsJson = JsonEncoder.encode(results);
            
            new ProcessRunner(recordResultsCommandArguments, resultsJson).start();  // run the command to record the results of the game
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public void sendPlayerJoinedRoomMessage(Player player) {
        try {
            Map<String,Object> parameters = new HashMap<>();
            parameters.put("action", "playerJoinedRoom");
            parameters.put("playerUID", player.playerUID);
            parameters.put("playerName", player.playerName);
            parameters.put("playerPictureURL", player.playerPictureURL != null ? player.playerPictureURL : "");
            
            String message = JsonEncoder.encode(parameters);
            Frame frame = Frame.createTextFrame(message);
            sendFrame(frame);
        }
        catch (Exception e) {
        }
    }
    
    public void sendPlayerOpenedTableMessage(Player player, Table table) {
        try {
            Map<String,Object> parameters = new HashMap<>();
            parameters.put("action", "playerOpenedTable");
            parameters.put("playerUID", player.playerUID);
            parameters.put("tableUID", table.tableUID);
            parameters.put("possibleNoOfPlayers", table.possibleNoOfPlayers);
            
            String message = JsonEncoder.encode(parameters);
            Frame frame = Frame.createTextFrame(message);
            sendFrame(frame);
        }
        catch (Exception e) {
        }
    }
    
    public void sendPlayerJoinedTableMessage(Player player, Table table) {
        try {
            Map<String,Object> parameters = new HashMap<>();
            parameters.put("action", "playerJoinedTable");
            parameters.put("playerUID", player.playerUID);
            parameters.put("tableUID", table.tableUID);
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
        }
        catch (Exception e) {
        }
    }
    
    public void sendPlayerLeftTableMessage(Player player, String tableUID) {
        try {
            Map<String,Object> parameters = new HashMap<>();
            parameters.put("action", "playerLeftTable");
            parameters.put("playerUID", player.playerUID);
            parameters.put("tableUID", tableUID);
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
        }
        catch (Exception e) {
        }
    }

    public void sendRobotJoinedTableMessage(Table table) {
        int noOfRobots = 0;
        for (Player player : table.players) {
            if (player.isRobot) {
                noOfRobots++;
            }
        }
        
        try {
            Map<String,Object> parameters = new HashMap<>();
            parameters.put("action", "robotJoinedTable");
            parameters.put("tableUID", table.tableUID);
            parameters.put("noOfRobots", noOfRobots);
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
        }
        catch (Exception e) {
        }
    }
    
    public void sendInviteMessage(Player player, Table table) {
        try {
            Map<String,Object> parameters = new HashMap<>();
            parameters.put("action", "invite");
            parameters.put("playerUID", player.playerUID);
            parameters.put("tableUID", table.tableUID);
            for (int i=0; i<table.players.size(); i++) {
                parameters.put("tablePlayerUID" + i, table.players.get(i).playerUID);
                parameters.put("tablePlayerName" + i, table.players.get(i).playerName);
            }
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
        }
        catch (Exception e) {
        }
    }
    
    public void sendPlayingStartedMessage(Table table, List<Integer> randomSeeds) {
        try {
            Map<String,Object> parameters = new HashMap<>();
            parameters.put("action", "playingStarted");
            parameters.put("tableUID", table.tableUID);
            parameters.put("randomSeeds", randomSeeds);
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
        }
        catch (Exception e) {
        }
    }
    
    public void sendGameMessage(int playIndex, String message) {
        try {
            Map<String,Object> parameters = new HashMap<>();
            parameters.put("action", "gameMessageReceived");
            parameters.put("playIndex", playIndex);
            parameters.put("message", message);
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
        }
        catch (Exception e) {
        }
    }

    public void sendUpdateTimeMessage(int playIndex, int playerIndex, int time) {
        try {
            Map<String,Object> parameters = new HashMap<>();
            parameters.put("action", "playerTimeUpdated");
            parameters.put("playIndex", playIndex);
            parameters.put("playerIndex", playerIndex);
            parameters.put("time", time);
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
        }
        catch (Exception e) {
        }
    }
    
    public void sendChatMessage(String message, int fromPlayerIndex) {
        try {
            Map<String,Object> parameters = new HashMap<>();
            parameters.put("action", "chatMessageReceived");
            parameters.put("message", message);
            parameters.put("fromPlayerIndex", fromPlayerIndex);
            LobbyWebSocketServer.lobbyWebSocketServer.writeLog("sendChatMessage A");
            sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
            LobbyWebSocketServer.lobbyWebSocketServer.writeLog("sendChatMessage B");
        }
        catch (Exception e) {
            LobbyWebSocketServer.lobbyWebSocketServer.writeLog(e);
        }
    }
    
    public void sendPlayersDisconnectedMessage(List<String> playerUIDs) {
        try {
            Map<String,Object> parameters = new HashMap<>();
            parameters.put("action", "playerDisconnected");
            parameters.put("playerUIDs", playerUIDs);
            
            String message = JsonEncoder.encode(parameters);
            Frame frame = Frame.createTextFrame(message);
            sendFrame(frame);
        }
        catch (Exception e) {
        }
    }
    
    private String getPlayerInfo() {
        if (player == null) {
            return "player = null";
        }
        String output = "playerUID = " + player.playerUID + "\r\n";
        if (player.table == null) {
            output += "table = null\r\n";
        }
        else {
            output += "tableUID = " + player.table.tableUID + "\r\n";
        }
        if (player.room == null) {
            output += "room = null\r\n";
        }
        else {
            output += "roomID = " + player.room.roomID + "\r\n";
            if (player.room.game == null) {
                output += "player.room.game = null\r\n";
            }
            else {
                output += "gameID = " + player.room.game.gameID + "\r\n";
                if (player.room.game.site == null) {
                    output += "player.room.game.site = null\r\n";
                }
                else {
                    output += "siteID = " + player.room.game.site.siteID + "\r\n";
                }
            }
        }
        return output;
    }
}
