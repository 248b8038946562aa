/*
 * Serves one client socket. Incoming bytes collect in a growable buffer, and the first complete
 * HTTP request head decides the path. A plain HTTP request gets the player-count JSON answer and
 * the connection is flagged for removal. A WebSocket upgrade gets the handshake reply, and every
 * later message is decoded from frames. Message payloads are URL-encoded parameters, optionally
 * encrypted, checked against an MD5 hash over their sorted values plus the configured key and a
 * per-connection extra key, then dispatched on "action" to room and table operations. Replies and
 * notices are JSON text frames, and liveness is left for the caller to poll through
 * shouldBeRemoved, sendPingIfNeeded and getSentPingButNoPongReceived.
 */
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

public class Connection {
	/**
	 * Initial buffer capacity and also the growth step, so a 100-byte request that arrives at once
	 * ends up in a 112-byte buffer after repeated 16-byte growth.
	 */
	private static int BUFFERSIZE = 16;
	
	private LobbyWebSocketServer lobbyWebSocketServer;
	private ConnectionsManager connectionsManager;
	private SocketChannel socketChannel;
	
	/**
	 * Kept in write mode between calls: position is the end of received data and the mark is the
	 * start of data not yet consumed, so a partial request or frame survives until more bytes
	 * arrive.
	 */
	private ByteBuffer byteBuffer;
	/**
	 * False until a full HTTP head has been parsed; it selects between HTTP parsing and frame
	 * parsing in processInput.
	 */
	private boolean firstHttpRead;
	/**
	 * Kept only so the request head can be logged when processing later fails.
	 */
	private List<String> firstHttpLines;
	/**
	 * Set on end of stream, close frames, errors, plain HTTP requests and close(); this class
	 * never removes itself, it only raises the flag.
	 */
	public boolean shouldBeRemoved;
	/**
	 * Zero until the first input arrives, which stops sendPingIfNeeded from pinging a connection
	 * that has never spoken.
	 */
	private long lastReceiveTime;
	/**
	 * Zero when no ping is outstanding; a received pong resets it, so at most one ping is in
	 * flight.
	 */
	private long sendPingTime;
	
	/**
	 * Null until joinRoom succeeds; once set, checkHash appends it, so every later message must be
	 * hashed with this value as well.
	 */
	public String extraKey;
	
	/**
	 * Null until processJoinRoom creates it; most action handlers dereference it directly.
	 */
	public Player player;
	
	public Connection(ConnectionsManager connectionsManager, SocketChannel socketChannel) {
		this.lobbyWebSocketServer = connectionsManager.lobbyWebSocketServer;
		this.connectionsManager = connectionsManager;
		this.socketChannel = socketChannel;
		
		byteBuffer = ByteBuffer.allocate(BUFFERSIZE);
		// Marks position 0 as the start of unconsumed data, which flipByteBufferToMark and
		// increaseBufferSize rely on through reset().
		byteBuffer.mark();
		firstHttpRead = false;
		shouldBeRemoved = false;
		lastReceiveTime = 0;
		sendPingTime = 0;
	}
	
	/**
	 * The flag is raised before the send, so the connection is removed even when writing the close
	 * frame fails.
	 */
	public void close() {
		shouldBeRemoved = true;
		try {
			sendFrame(Frame.createCloseFrame());
		} catch(Exception e) {
		}
	}
	
	/**
	 * Closes the underlying socket and ignores any error, for example when it is already closed.
	 */
	public void disconnect() {
		try {
			socketChannel.socket().close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Sends one ping after a silence longer than the configured time; with a setting of 30000, the
	 * first call more than 30 s after the last input sends it. No further pings follow until a
	 * pong clears sendPingTime.
	 */
	public void sendPingIfNeeded() {
		if(lastReceiveTime != 0 && sendPingTime == 0 &&
				(new Date().getTime()-lastReceiveTime > lobbyWebSocketServer.config.noReceiveSendPingTime)) {
			try {
				sendFrame(Frame.createPingFrame());
				sendPingTime = new Date().getTime();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * True only while a ping is outstanding and its configured wait has passed; any other input
	 * does not clear it, only a pong does.
	 */
	public boolean getSentPingButNoPongReceived() {
		if(sendPingTime == 0) {
			return false;
		}
		return (new Date().getTime()-sendPingTime > lobbyWebSocketServer.config.maxWaitPongTime);
	}
	
	/**
	 * Runs after the channel has data. Every call refreshes lastReceiveTime, and every failure is
	 * caught, logged and turned into removal, so nothing is rethrown despite the throws clause.
	 */
	public void processInput() throws Exception {
		List<Frame> frames = null;
		
		lobbyWebSocketServer.writeLog("processInput A");

		lastReceiveTime = new Date().getTime();

		try {
			// End of stream only raises the flag; bytes already buffered are still parsed below.
			boolean closed = readSocketChannel();
			if(closed == true) {
				shouldBeRemoved = true;
			}
			
			if(firstHttpRead == false) {
				lobbyWebSocketServer.writeLog("processInput B");

				flipByteBufferToMark();
				// A null result means no blank line has arrived yet. The buffer returns to write
				// mode with the old mark, so the partial head is parsed again from the start next
				// time.
				List<String> httpLines = getHttpLines();
				if(httpLines == null) {
					prepareByteBufferForWriting();
					return;
				}
				// getHttpLines moved the position to the limit, so this consumes the entire
				// buffer, including any bytes that followed the blank line.
				finishReadingByteBuffer();
				
				firstHttpRead = true;
				firstHttpLines = httpLines;
				
				if(getHttpLinesIsNormalHttp(httpLines) == true) {
					processNormalHttp(httpLines);
					shouldBeRemoved = true;
				} else {
					sendWebSocketHandshake(httpLines);
				}
			} else {
				// Handles every complete message already buffered, one per pass, so several frames
				// delivered by a single read are all processed in this call.
				while(true) {
					lobbyWebSocketServer.writeLog("processInput C");
					
					flipByteBufferToMark();
					frames = Frame.readFrames(byteBuffer);
					
					lobbyWebSocketServer.writeLog("processInput D");

					if(frames == null) {
						lobbyWebSocketServer.writeLog("processInput E");
						// A null result is treated as not enough data yet: the mark stays where it
						// was, so the incomplete frame is read again once more bytes arrive.
						prepareByteBufferForWriting();
						return;
					}
					
					lobbyWebSocketServer.writeLog("processInput F");
					
					finishReadingByteBuffer();
					
					// Control handling looks only at the first frame of the returned list.
					if(frames.get(0).getIsClose() == true) {
						shouldBeRemoved = true;
						return;
					}
					if(frames.get(0).getIsPing() == true) {
						sendFrame(Frame.createPongFrame(frames.get(0)));
						continue;
					}
					if(frames.get(0).getIsPong() == true) {
						// Clearing the ping time both stops getSentPingButNoPongReceived from
						// reporting a timeout and lets sendPingIfNeeded ping again.
						sendPingTime = 0;
						continue;
					}
					
					processLobbyInput(Frame.getFramesPayloadAsString(frames));
				}
			}
		} catch(Exception e) {
			lobbyWebSocketServer.writeLog("processInput R");
			lobbyWebSocketServer.writeLog(e);
			lobbyWebSocketServer.writeLog(getPlayerInfo());
			
			if(firstHttpLines != null) {
				for(String line : firstHttpLines) {
					lobbyWebSocketServer.writeLog(line);
				}
			}
			lobbyWebSocketServer.writeLog("byteBuffer");
			// Absolute get() reads leave position and limit untouched, so the whole capacity is
			// dumped whatever state the buffer was in.
			for(int i = 0; i < byteBuffer.capacity(); i++) {
				lobbyWebSocketServer.writeLog(String.valueOf(byteBuffer.get(i)));
			}

			if(frames != null) {
				lobbyWebSocketServer.writeLog("frames.size() = "+frames.size());
				for(Frame frame : frames) {
					lobbyWebSocketServer.writeLog("frame");
					lobbyWebSocketServer.writeLog("frame.byteBuffer.limit() = "+frame.byteBuffer.limit());
					lobbyWebSocketServer.writeLog("frame.payloadLength = "+frame.payloadLength);
				}
			}
			
			shouldBeRemoved = true;
		}
		
		lobbyWebSocketServer.writeLog("processInput Z");
	}
	
	/**
	 * Keeps reading while each read fills the buffer, since more data may be waiting. It returns
	 * true only when the peer has closed the stream (read gives -1), and false as soon as a read
	 * leaves free space, including a read of 0 bytes.
	 */
	private boolean readSocketChannel() throws Exception {
	    while(true) {
	    	long noOfBytes = socketChannel.read(byteBuffer);
	    	if(noOfBytes == -1) {
				return true;
	    	}
		    if(byteBuffer.remaining() > 0) {
		    	return false;
		    }
		    
			increaseBufferSize();
		}
	}
	
	/**
	 * Copies only the unconsumed bytes, from the mark to the position, to the start of a buffer 16
	 * bytes larger, so growth also compacts. Example: capacity 16, mark 10 and full gives a
	 * 32-byte buffer holding 6 bytes, position 6 and mark 0.
	 */
	private void increaseBufferSize() {
		ByteBuffer newByteBuffer = ByteBuffer.allocate(byteBuffer.capacity()+BUFFERSIZE);
		newByteBuffer.mark();

		byteBuffer.limit(byteBuffer.position());
		byteBuffer.reset();
		
		newByteBuffer.put(byteBuffer);
		byteBuffer = newByteBuffer;
	}
	
	/**
	 * Switches to read mode over the unconsumed bytes: the limit becomes the end of the data and
	 * the position returns to the mark.
	 */
	private void flipByteBufferToMark() {
		byteBuffer.limit(byteBuffer.position());
		byteBuffer.reset();
	}
	
	/**
	 * Returns to write mode after a read attempt. Unconsumed bytes from the mark to the limit are
	 * kept and new data is appended after them. When nothing is left, the buffer is cleared and
	 * the mark is set at 0, so the space is reused.
	 */
	private void prepareByteBufferForWriting() {
		byteBuffer.reset();
		if(byteBuffer.hasRemaining()) {
			byteBuffer.position(byteBuffer.limit());
			byteBuffer.limit(byteBuffer.capacity());
		} else {
			byteBuffer.clear();
			byteBuffer.mark();
		}
	}
	
	/**
	 * Setting the mark at the current read position records everything before it as consumed.
	 */
	private void finishReadingByteBuffer() {
		byteBuffer.mark();
		prepareByteBufferForWriting();
	}
	
	/**
	 * Decodes the readable bytes as UTF-8 lines and reports success only if an empty line, the end
	 * of the HTTP head, was seen. It always leaves the position at the limit, so callers restore
	 * the buffer state themselves.
	 */
	private List<String> getHttpLines() throws Exception {
		List<String> lines = new ArrayList<>();
		boolean finished = false;
			
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(byteBuffer.array(),
				byteBuffer.position(), byteBuffer.remaining()), "utf-8"));
		String line;
		while((line = reader.readLine()) != null) {
			// Lines after the blank line are logged and also kept in the returned list.
			if(finished == true) {
				lobbyWebSocketServer.writeLog("getHttpLines A");
				lobbyWebSocketServer.writeLog("handshake content:");
				lobbyWebSocketServer.writeLog(line);
			}
			if(line.equals("") == true) {
				finished = true;
			}
			lines.add(line);
		}

		byteBuffer.position(byteBuffer.limit());

		if(finished == false) {
			return null;
		}
		return lines;
	}

	/**
	 * Returns false only when an Upgrade header lists websocket and a Connection header lists
	 * Upgrade, both case-insensitively. Example: "Connection: keep-alive, Upgrade" together with
	 * "Upgrade: WebSocket" counts as a WebSocket request. The request line has no colon, so it is
	 * skipped.
	 */
	private boolean getHttpLinesIsNormalHttp(List<String> httpLines) {
		boolean hasUpgradeWebSocket = false;
		boolean hasConnectionUpgrade = false;
		for(String line : httpLines) {
			String[] nameValue = line.split("\\s*:\\s*", 2);
			if(nameValue.length == 2) {
				if("Upgrade".equalsIgnoreCase(nameValue[0]) == true &&
						getHttpHeaderContainsValue(nameValue[1], "websocket") == true) {
					hasUpgradeWebSocket = true;
				} else if("Connection".equalsIgnoreCase(nameValue[0]) == true &&
						getHttpHeaderContainsValue(nameValue[1], "Upgrade") == true) {
					hasConnectionUpgrade = true;
				}
			}
		}
		if(hasUpgradeWebSocket == true && hasConnectionUpgrade == true) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Matches whole comma-separated tokens ignoring case, so "Upgrade" matches in "keep-alive,
	 * upgrade" but not in "upgrades".
	 */
	private boolean getHttpHeaderContainsValue(String headerValue, String containsValue) {
		for(String theHeaderValue : headerValue.split("\\s*,\\s*")) {
			if(theHeaderValue.equalsIgnoreCase(containsValue) == true) {
				return true;
			}
		}
		return false;
	}
	
	private void processNormalHttp(List<String> httpLines) throws Exception {
		try {
			// Captures the first whitespace-delimited token after the method. Example: "GET
			// /getPlayerCounts?siteID=a&gameID=b HTTP/1.0" yields
			// "/getPlayerCounts?siteID=a&gameID=b".
			Pattern pattern = Pattern.compile("\\s+(.*?)\\s+");
			Matcher matcher = pattern.matcher(httpLines.get(0));
			if(matcher.find() == false) {
				throw new Exception();
			}
			String pathParameters = matcher.group(1);

			String[] parts = pathParameters.split("\\?", 2);
			String path = parts[0];
			String parameters = parts.length > 1 ? parts[1] : null;
			
			if("/getPlayerCounts".equals(path) == false) {
				throw new Exception();
			}
			
			processGetPlayerCounts(parameters);
		} catch(Exception e) {
			sendErrorHttpResponse(500);
		}
	}
	
	/**
	 * Builds the JSON by hand, one object per room, for example
	 * [{"roomID":1,"noOfHumanPlayers":3,"noOfRobots":0}]. A request with no query string fails
	 * inside decodeParameters and ends in a 500.
	 */
	private void processGetPlayerCounts(String parametersString) throws Exception {
		Map<String, String> parameters = decodeParameters(parametersString);

		String siteID = parameters.get("siteID");
		String gameID = parameters.get("gameID");
		
		Site site = lobbyWebSocketServer.getSite(siteID);
		Game game = site.getGame(gameID);
		
		StringBuffer content = new StringBuffer();
		content.append('[');
		for(Room room : game.rooms) {
			// Null room slots are skipped without producing an entry.
			if(room == null) {
				continue;
			}
			// A length above 1 means at least one object already follows the opening bracket, so a
			// separating comma is needed.
			if(content.length() > 1) {
				content.append(',');
			}
			content.append('{');
			content.append("\"roomID\":"); content.append(room.roomID);
			content.append(",\"noOfHumanPlayers\":"); content.append(room.getNoOfHumanPlayers());
			content.append(",\"noOfRobots\":"); content.append(room.getNoOfRobots());
			content.append('}');
		}
		content.append(']');
		
		StringBuffer response = new StringBuffer();
		response.append("HTTP/1.0 200 OK\r\n");
        response.append("Content-Type: application/json\r\n");
        // Content-Length counts the characters of content, which equals its UTF-8 byte count only
        // while the text is ASCII.
        response.append("Content-Length:").append(content.length()).append("\r\n\r\n");
        response.append(content);

        byte[] responseBytes = response.toString().getBytes("utf-8");

        ByteBuffer byteBuffer = ByteBuffer.wrap(responseBytes);
        socketChannel.write(byteBuffer);
	}
	
	/**
	 * Only 500 has a reason phrase; any other code is sent with an empty one.
	 */
	private void sendErrorHttpResponse(int statusCode) throws Exception {
		String statusName = "";
		
		switch(statusCode) {
		case 500: statusName = "Internal Server Error"; break;
		}
		
		String response = "HTTP/1.0 "+statusCode+" "+statusName+"\r\n\r\n";
        
        byte[] responseBytes = response.getBytes("utf-8");

        byteBuffer = ByteBuffer.wrap(responseBytes);
        socketChannel.write(byteBuffer);
	}
	
	private void sendWebSocketHandshake(List<String> httpLines) throws Exception {
		String acceptValue = null;

		// If several Sec-WebSocket-Key headers appear, the last one wins. If none appears,
		// acceptValue stays null and the concatenation below writes the text null.
		for(String line : httpLines) {
			String[] nameValue = line.split("\\s*:\\s*", 2);
			if(nameValue.length == 2) {
				if("Sec-WebSocket-Key".equalsIgnoreCase(nameValue[0]) == true) {
					String key = nameValue[1];
					acceptValue = getAcceptValue(key);
				}
			}
		}
		
		String response = "HTTP/1.1 101 Switching Protocols\r\n"+
			"Upgrade: websocket\r\n"+
			"Connection: Upgrade\r\n"+
			"Sec-WebSocket-Accept: "+acceptValue+"\r\n" +
			"\r\n";
        
        byte[] responseBytes = response.getBytes("utf-8");

        ByteBuffer byteBuffer = ByteBuffer.wrap(responseBytes);
        socketChannel.write(byteBuffer);
	}
	
	/**
	 * Hashes the client key joined to the fixed GUID the WebSocket protocol defines. The 20-byte
	 * SHA-1 digest encodes to a 28-character Base64 accept value.
	 */
	private String getAcceptValue(String key) throws Exception {
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
		byte[] sha1 = messageDigest.digest((key+"258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("utf-8"));
		return Base64.getEncoder().encodeToString(sha1);
	}
	
	/**
	 * One write of the frame's buffer from its current position.
	 */
	private void sendFrame(Frame frame) throws Exception {
		socketChannel.write(frame.byteBuffer);
	}
	
	/**
	 * The hash is checked after decryption, so it must be inside the encrypted payload when one is
	 * used. A bad hash throws, and processInput then removes the connection. Unknown actions are
	 * silently ignored. Every action except joinRoom and gameEnded dereferences player, so sending
	 * one before a successful joinRoom throws and also ends in removal.
	 */
	private void processLobbyInput(String input) throws Exception {
		lobbyWebSocketServer.writeLog("processLobbyInput A");
		lobbyWebSocketServer.writeLog(input);
		
		Map<String, String> parameters = decodeParameters(input);
		parameters = decryptParameters(parameters);
		
		if(checkHash(parameters) == false) {
			throw new Exception("hash incorrect: input = "+input);
		}
		
		String action = parameters.get("action");

		if("joinRoom".equals(action) == true) {
			lobbyWebSocketServer.writeLog("processLobbyInput B");

			processJoinRoom(parameters);
		} else if("openTable".equals(action) == true) {
			lobbyWebSocketServer.writeLog("processLobbyInput C");

			processOpenTable(parameters);
		} else if("joinTable".equals(action) == true) {
			lobbyWebSocketServer.writeLog("processLobbyInput D");

			processJoinTable(parameters);
		} else if("leaveTable".equals(action) == true) {
			lobbyWebSocketServer.writeLog("processLobbyInput E");

			processLeaveTable(parameters);
		} else if("invite".equals(action) == true) {
			lobbyWebSocketServer.writeLog("processLobbyInput F");

			processInvite(parameters);
		} else if("robotJoinTable".equals(action) == true) {
			lobbyWebSocketServer.writeLog("processLobbyInput G");

			processRobotJoinTable(parameters);
		} else if("startPlaying".equals(action) == true) {
			lobbyWebSocketServer.writeLog("processLobbyInput H");

			processStartPlaying(parameters);
		} else if("sendGameMessage".equals(action) == true) {
			lobbyWebSocketServer.writeLog("processLobbyInput I");

			processSendGameMessage(parameters);
		} else if("updateTime".equals(action) == true) {
			lobbyWebSocketServer.writeLog("processLobbyInput J");

			processUpdateTime(parameters);
		} else if("sendChatMessage".equals(action) == true) {
			lobbyWebSocketServer.writeLog("processLobbyInput K");

			processSendChatMessage(parameters);
		} else if("gameEnded".equals(action) == true) {
			lobbyWebSocketServer.writeLog("processLobbyInput L");

			processGameEnded(parameters);
		}
		
		lobbyWebSocketServer.writeLog("processLobbyInput Z");
	}
	
	/**
	 * Splits on '&' and then '='. A part with no '=' gets an empty value, a later duplicate key
	 * overwrites an earlier one, and in "a=b=c" only "b" becomes the value of a.
	 */
	private Map<String, String> decodeParameters(String input) throws Exception {
		Map<String, String> parameters = new HashMap<>();
		
		for(String part : input.split("&")) {
			String[] keyValue = part.split("=");
			
			String key = URLDecoder.decode(keyValue[0], "UTF-8");
			String value = "";
			if(keyValue.length > 1) {
				value = URLDecoder.decode(keyValue[1], "UTF-8");
			}
			
			parameters.put(key, value);
		}
		
		return parameters;
	}
	
	/**
	 * When encryptedParameters is present, its decrypted contents replace the whole map, so any
	 * plain parameters sent beside it are dropped.
	 */
	private Map<String, String> decryptParameters(Map<String, String> parameters) throws Exception {
		String encryptedParameters = parameters.get("encryptedParameters");
		if(encryptedParameters == null) {
			return parameters;
		}
		
		String decryptedParameters = decryptEncryptedParameters(encryptedParameters);
		return decodeParameters(decryptedParameters);
	}
	
	private String decryptEncryptedParameters(String encryptedParameters) {
		// The input is read as pairs of hex digits, so an odd-length string makes the last
		// substring run past the end and throw.
		int hashKeyLength = lobbyWebSocketServer.config.hashKey.length();
		
		// Key is the hash key's characters, zero-padded to a multiple of 3
		int[] encryptKey = new int[(hashKeyLength+3)/3*3];
		int i;
		for(i = 0; i < hashKeyLength; i++) {
			encryptKey[i] = (int)lobbyWebSocketServer.config.hashKey.charAt(i);
		}
		for(; i < encryptKey.length; i++) {
			encryptKey[i] = 0;
		}
		
		// Each pair of hex digits is one byte, shifted back by a key character
		int encryptedParametersLength = encryptedParameters.length();
		StringBuffer result = new StringBuffer();
		for(i = 0; i < encryptedParametersLength; i += 2) {
			int charCode = Integer.parseInt(encryptedParameters.substring(i, i+2), 16);
			// Byte n is shifted by key slot (3n) mod the key array length, so only every third
			// slot is used. Example: a 4-character key gives a 6-slot array, and bytes alternate
			// between slots 0 and 3. Hex "41" (65) with a slot value of 3 gives (65+256-3) % 256 =
			// 62.
			charCode += 256 - encryptKey[(i/2*3) % encryptKey.length];
			charCode = charCode % 256;
			result.append((char)charCode);
		}
		
		return result.toString();
	}
	 
	/**
	 * Concatenates the values, not the keys, of every parameter except hash, in sorted key order,
	 * then the configured key and the extra key when set. Example: action=joinRoom, gameID=g,
	 * siteID=s hashes "joinRoomgs" followed by the key. A missing hash fails.
	 */
	private boolean checkHash(Map<String, String> parameters) throws Exception {
		String hash = parameters.get("hash");
		if(hash == null) {
			return false;
		}
		
		SortedMap<String, String> sortedParameters = new TreeMap<>();
		Set<String> keys = parameters.keySet();
		for(String value : keys) {
			if("hash".equals(value) == false) {
				sortedParameters.put(value, parameters.get(value));
			}
		}
		Collection<String> values = sortedParameters.values();
		StringBuffer stringToHash = new StringBuffer();
		for(String value : values) {
			stringToHash.append(value);
		}
		stringToHash.append(lobbyWebSocketServer.config.hashKey);
		if(extraKey != null) {
			stringToHash.append(extraKey);
		}
		
		String computedHash = getMD5(stringToHash.toString().getBytes("utf-8"));
		if(computedHash == null) {
			return false;
		}
		// The sent hash is lowercased first, so clients may send hex in either case; strings of
		// different lengths compare unequal.
		return MessageDigest.isEqual(computedHash.getBytes("utf-8"), hash.toLowerCase().getBytes("utf-8"));
	}
	
	/**
	 * Returns the digest as 32 lowercase hex characters. Each byte is masked to 0..255, and a
	 * leading zero is added when a byte has a single hex digit, for example 0x0a becomes "0a". Any
	 * failure returns null, which checkHash treats as a mismatch.
	 */
	public static String getMD5(byte[] bytes) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(bytes);
			byte[] digest = messageDigest.digest();
			StringBuffer result = new StringBuffer();
			for(int i = 0; i < digest.length; i++) {
				String hex = Integer.toHexString(0xff & digest[i]);
				if (hex.length() == 1) {
					result.append('0');
				}
				result.append(hex);
			}
			return result.toString();
		} catch(Exception e) {
			return null;
		}
	}
	
	private void processJoinRoom(Map<String, String> parameters) throws Exception {
		String siteID = parameters.get("siteID");
		String gameID = parameters.get("gameID");
		// siteID and gameID are required; a missing room defaults to room "1".
		if(siteID == null || gameID == null) {
			throw new Exception();
		}
		String roomID = parameters.get("roomID");
		if(roomID == null || roomID.equals("")) {
			roomID = "1";
		}
		int roomCapacity;
		try {
			roomCapacity = Integer.parseInt(parameters.get("roomCapacity"));
		} catch(Exception e) {
			// No roomCapacity given,
			// Or the given value is null or not a number. Treat it as not present
			roomCapacity = -1;
		}
		
		Site site = lobbyWebSocketServer.getSite(siteID);
		Game game = site.getGame(gameID);
		Room room = game.getRoom(Integer.parseInt(roomID));
		
		// A full room gets a reply with reason roomFull, and no Player is created.
		if(room.checkIsFull(roomCapacity) == true) {
			HashMap returnResult = new HashMap();
			returnResult.put("success", false);
			returnResult.put("reason", "roomFull");
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(returnResult)));
			return;
		}
		
		// player is assigned before the join attempt, so it stays set even if playerJoined refuses
		// it.
		player = new Player(this);
		player.playerID = parameters.get("playerID");
		player.playerName = parameters.get("playerName");
		player.playerEmail = parameters.get("playerEmail");
		player.playerPictureURL = parameters.get("playerPictureURL");
		player.playerFacebookUserID = parameters.get("playerFacebookUserID");
		player.playerTwitterUserID = parameters.get("playerTwitterUserID");
		player.playerGoogleUserID = parameters.get("playerGoogleUserID");
		if(player.playerName == null) {
			player.playerName = "";
		}
		if(room.playerJoined(player) == false) {
			HashMap returnResult = new HashMap();
			returnResult.put("success", false);
			// A refused join gets a reply without a reason. Like the other joinRoom replies, it
			// carries no action key.
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(returnResult)));
			return;
		}
		
		// A fresh key is issued on each successful join. The reply below hands it to the client,
		// and checkHash requires it on every later message.
		generateExtraKey();
		
		HashMap returnResult = new HashMap();
		returnResult.put("success", true);
		returnResult.put("playerUID", player.playerUID);
		returnResult.put("extraKey", extraKey);
		returnResult.put("players", getRoomPlayerInfos());
		returnResult.put("tables", getRoomTableInfos());
		sendFrame(Frame.createTextFrame(JsonEncoder.encode(returnResult)));
	}
	
	/**
	 * Reads player.room, so it works only once the player belongs to a room. A null picture URL is
	 * sent as an empty string.
	 */
	private List<Map<String, Object>> getRoomPlayerInfos() {
		List<Map<String, Object>> infos = new ArrayList<>();
		Collection<Player> roomPlayers = player.room.players.values();
		for(Player roomPlayer : roomPlayers) {
			Map<String, Object> info = new HashMap<>();
			info.put("playerUID", roomPlayer.playerUID);
			info.put("playerName", roomPlayer.playerName);
			info.put("playerPictureURL", roomPlayer.playerPictureURL != null ? roomPlayer.playerPictureURL : "");
			infos.add(info);
		}
		return infos;
	}
	
	/**
	 * tableID is included only for tables that have one.
	 */
	private List<Map<String, Object>> getRoomTableInfos() {
		List<Map<String, Object>> infos = new ArrayList<>();
		Collection<Table> roomTables = player.room.tables.values();
		for(Table roomTable : roomTables) {
			HashMap info = new HashMap();
			info.put("tableUID", roomTable.tableUID);
			info.put("possibleNoOfPlayers", roomTable.possibleNoOfPlayers);
			info.put("playerUIDs", roomTable.getPlayerUIDs());
			info.put("viewerUIDs", roomTable.getViewerUIDs());
			info.put("isPlaying", roomTable.isPlaying);
			if(roomTable.tableID != null) {
				info.put("tableID", roomTable.tableID);
			}
			infos.add(info);
		}
		return infos;
	}
	
	/**
	 * Draws config.extraKeyLength characters uniformly from the 62 digits and letters, using a new
	 * SecureRandom on each call.
	 */
	public void generateExtraKey() {
		String extraKeyCharacters =
			"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int extraKeyLength = lobbyWebSocketServer.config.extraKeyLength;

		SecureRandom random = new SecureRandom();
		StringBuffer extraKey = new StringBuffer();
		for(int i = 0; i < extraKeyLength; i++) {
			extraKey.append(extraKeyCharacters.charAt(random.nextInt(extraKeyCharacters.length())));
		}
		
		this.extraKey = extraKey.toString();
	}
	
	private void processOpenTable(Map<String, String> parameters) {
		// No room, or already seated at a table, means the request is dropped with no reply.
		if(player.room == null) {
			return;
		}
		if(player.table != null) {
			return;
		}

		// Parses a comma list such as "2,3,4" into [2, 3, 4]. A missing or non-numeric value
		// throws out of the handler and the connection is removed.
		String[] parts = parameters.get("possibleNoOfPlayers").split(",");
		List<Integer> possibleNoOfPlayers = new ArrayList<>();
		for(String part : parts) {
			possibleNoOfPlayers.add(Integer.parseInt(part));
		}
		
		Table table = player.room.openTable(player, possibleNoOfPlayers, parameters.get("tableID"));
		// Stored even when openTable returns null, in which case the player stays without a table.
		player.table = table;
		
		Map<String, Object> resultParameters = new HashMap<>();
		resultParameters.put("action", "openTableResult");
		if(table != null) {
			resultParameters.put("success", true);
			resultParameters.put("tableUID", table.tableUID);
		} else {
			resultParameters.put("success", false);
		}
		try {
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
		} catch(Exception e) {}
	}
	
	private void processJoinTable(Map<String, String> parameters) {
		String tableUID = parameters.get("tableUID");
		// Room lists are attached only when the parameter is exactly "true".
		boolean requestRoomInfo = "true".equals(parameters.get("requestRoomInfo"));
		
		boolean success = player.room.joinTable(player, tableUID);
		
		Map<String, Object> resultParameters = new HashMap<>();
		resultParameters.put("action", "joinTableResult");
		resultParameters.put("success", success);
		if(requestRoomInfo == true) {
			resultParameters.put("players", getRoomPlayerInfos());
			resultParameters.put("tables", getRoomTableInfos());
		}
		try {
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
		} catch(Exception e) {}
	}
	
	private void processLeaveTable(Map<String, String> parameters) {
		String tableUID = parameters.get("tableUID");
		
		// Short-circuits to failure when the player has no room, without calling leaveTable.
		boolean success = player.room != null && player.room.leaveTable(player, tableUID);
		
		Map<String, Object> resultParameters = new HashMap<>();
		resultParameters.put("action", "leaveTableResult");
		resultParameters.put("success", success);
		resultParameters.put("players", getRoomPlayerInfos());
		resultParameters.put("tables", getRoomTableInfos());
		try {
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
		} catch(Exception e) {}
	}
	
	private void processInvite(Map<String, String> parameters) {
		String invitedPlayerUID = parameters.get("invitedPlayerUID");
		
		boolean success = player.room.playerInvitesPlayer(player, invitedPlayerUID);
		
		Map<String, Object> resultParameters = new HashMap<>();
		resultParameters.put("action", "inviteResult");
		resultParameters.put("success", success);
		try {
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
		} catch(Exception e) {}
	}
	
	private void processRobotJoinTable(Map<String, String> parameters) {
		boolean success = player.room.robotJoinTable(parameters.get("tableUID"));
		
		Map<String, Object> resultParameters = new HashMap<>();
		resultParameters.put("action", "robotJoinTableResult");
		resultParameters.put("success", success);
		try {
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
		} catch(Exception e) {}
	}
	
	private void processStartPlaying(Map<String, String> parameters) {
		String tableUID = parameters.get("tableUID");
		
		boolean success = player.room.startPlaying(player, tableUID);
		
		Map<String, Object> resultParameters = new HashMap<>();
		resultParameters.put("action", "startPlayingResult");
		resultParameters.put("success", success);
		try {
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
		} catch(Exception e) {}
	}
	
	/**
	 * Game messages, time updates and chat are relayed with the sender's UID and get no reply.
	 */
	private void processSendGameMessage(Map<String, String> parameters) {
		int playIndex = Integer.parseInt(parameters.get("playIndex"));
		String message = parameters.get("message");
		
		player.table.sendGameMessage(playIndex, message, player.playerUID);
	}
	
	private void processUpdateTime(Map<String, String> parameters) {
		// Unlike game and chat messages, a time update from a player without a table is ignored.
		if(player.table != null) {
			int playIndex = Integer.parseInt(parameters.get("playIndex"));
			int playerIndex = Integer.parseInt(parameters.get("playerIndex"));
			int time = Integer.parseInt(parameters.get("time"));
			
			player.table.sendUpdateTimeMessage(playIndex, playerIndex, time, player.playerUID);
		}
	}
	
	private void processSendChatMessage(Map<String, String> parameters) {
		String message = parameters.get("message");
		
		player.table.sendChatMessage(message, player.playerUID);
	}
	
	private void processGameEnded(Map<String, String> parameters) {
		boolean success = recordResults(parameters);
		
		Map<String, Object> resultParameters = new HashMap<>();
		resultParameters.put("action", "gameEndedResult");
		resultParameters.put("success", success);
		try {
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(resultParameters)));
		} catch(Exception e) {}
	}
	
	/**
	 * Returns true without recording anything when no command is configured, the sender has no
	 * player, or the player is not at a table. Parse errors return false. The ranks text, for
	 * example "1,2", is wrapped in brackets and decoded as the JSON array [1,2].
	 */
	private boolean recordResults(Map<String, String> parameters) {
		List<Integer> ranks = null;
		int playerIndex = -1;
		
		try {
			List<String> recordResultsCommandArguments = lobbyWebSocketServer.config.recordResultsCommandArguments;
			if(recordResultsCommandArguments == null || recordResultsCommandArguments.size() == 0) {
				return true;
			}
			if(player == null) {
				return true;
			}
			if(player.table == null) {
				return true;
			}
			
			int playIndex = Integer.parseInt(parameters.get("playIndex"));
			ranks = (List<Integer>)JsonEncoder.decode("["+parameters.get("ranks")+"]");
			String customExtra = parameters.get("customExtra");
			
			List<String> playerNames = new ArrayList<>();
			List<String> playerEmails = new ArrayList<>();
			List<String> playerIDs = new ArrayList<>();
			List<String> playerFacebookUserIDs = new ArrayList<>();
			List<String> playerTwitterUserIDs = new ArrayList<>();
			List<String> playerGoogleUserIDs = new ArrayList<>();
			for(int i = 0; i < player.table.players.size(); i++) {
				Player thePlayer = player.table.players.get(i);
				playerNames.add(thePlayer.playerName);
				playerEmails.add(thePlayer.playerEmail);
				playerIDs.add(thePlayer.playerID);
				playerFacebookUserIDs.add(thePlayer.playerFacebookUserID);
				playerTwitterUserIDs.add(thePlayer.playerTwitterUserID);
				playerGoogleUserIDs.add(thePlayer.playerGoogleUserID);
				
				// playerIndex is the sender's position in the table's player list and stays -1 if
				// the sender is not among them.
				if(thePlayer == player) {
					playerIndex = i;
				}
			}
			
			Map<String, Object> results = new HashMap<>();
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
			
			// The results JSON goes to a ProcessRunner together with the configured command
			// arguments; true is returned once start() returns.
			new ProcessRunner(recordResultsCommandArguments, resultsJson).start();
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Each notice builder below encodes one JSON text frame and swallows any failure, so a broken
	 * connection never disturbs the caller notifying other players.
	 */
	public void sendPlayerJoinedRoomMessage(Player player) {
		try {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("action", "playerJoinedRoom");
			parameters.put("playerUID", player.playerUID);
			parameters.put("playerName", player.playerName);
			parameters.put("playerPictureURL", player.playerPictureURL != null ? player.playerPictureURL : "");
			String message = JsonEncoder.encode(parameters);
			Frame frame = Frame.createTextFrame(message);
			sendFrame(frame);
		} catch(Exception e) {
			return;
		}
	}
	
	public void sendPlayerOpenedTableMessage(Player player, Table table) {
		try {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("action", "playerOpenedTable");
			parameters.put("playerUID", player.playerUID);
			parameters.put("tableUID", table.tableUID);
			parameters.put("possibleNoOfPlayers", table.possibleNoOfPlayers);
			String message = JsonEncoder.encode(parameters);
			Frame frame = Frame.createTextFrame(message);
			sendFrame(frame);
		} catch(Exception e) {
			return;
		}
	}
	
	public void sendPlayerJoinedTableMessage(Player player, Table table) {
		try {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("action", "playerJoinedTable");
			parameters.put("playerUID", player.playerUID);
			parameters.put("tableUID", table.tableUID);
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
		} catch(Exception e) {}
	}
	
	public void sendPlayerLeftTableMessage(Player player, String tableUID) {
		try {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("action", "playerLeftTable");
			parameters.put("playerUID", player.playerUID);
			parameters.put("tableUID", tableUID);
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
		} catch(Exception e) {}
	}
	
	/**
	 * The count covers every robot now seated at the table, not only the one that just joined.
	 */
	public void sendRobotJoinedTableMessage(Table table) {
		int noOfRobots = 0;
		for(Player player : table.players) {
			if(player.isRobot) {
				noOfRobots++;
			}
		}
		
		try {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("action", "robotJoinedTable");
			parameters.put("tableUID", table.tableUID);
			parameters.put("noOfRobots", noOfRobots);
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
		} catch(Exception e) {}
	}
	
	/**
	 * Table players are sent as numbered keys; a table of two gives tablePlayerUID0,
	 * tablePlayerName0, tablePlayerUID1 and tablePlayerName1.
	 */
	public void sendInviteMessage(Player player, Table table) {
		try {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("action", "invite");
			parameters.put("playerUID", player.playerUID);
			parameters.put("tableUID", table.tableUID);
			for(int i = 0; i < table.players.size(); i++) {
				parameters.put("tablePlayerUID"+i, table.players.get(i).playerUID);
				parameters.put("tablePlayerName"+i, table.players.get(i).playerName);
			}
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
		} catch(Exception e) {}
	}
	
	public void sendPlayingStartedMessage(Table table, List<Integer> randomSeeds) {
		try {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("action", "playingStarted");
			parameters.put("tableUID", table.tableUID);
			parameters.put("randomSeeds", randomSeeds);
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
		} catch(Exception e) {}
	}
	
	public void sendGameMessage(int playIndex, String message) {
		try {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("action", "gameMessageReceived");
			parameters.put("playIndex", playIndex);
			parameters.put("message", message);
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
		} catch(Exception e) {}
	}
	
	public void sendUpdateTimeMessage(int playIndex, int playerIndex, int time) {
		try {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("action", "playerTimeUpdated");
			parameters.put("playIndex", playIndex);
			parameters.put("playerIndex", playerIndex);
			parameters.put("time", time);
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
		} catch(Exception e) {
			return;
		}
	}
	
	/**
	 * Logs through the static server reference instead of the field, and unlike its sibling
	 * notices it logs a send failure.
	 */
	public void sendChatMessage(String message, int fromPlayerIndex) {
		try {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("action", "chatMessageReceived");
			parameters.put("message", message);
			parameters.put("fromPlayerIndex", fromPlayerIndex);
			LobbyWebSocketServer.lobbyWebSocketServer.writeLog("sendChatMessage A");
			sendFrame(Frame.createTextFrame(JsonEncoder.encode(parameters)));
			LobbyWebSocketServer.lobbyWebSocketServer.writeLog("sendChatMessage B");
		} catch(Exception e) {
			LobbyWebSocketServer.lobbyWebSocketServer.writeLog(e);
		}
	}
	
	public void sendPlayersDisconnectedMessage(List<String> playerUIDs) {
		try {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("action", "playerDisconnected");
			parameters.put("playerUIDs", playerUIDs);
			String message = JsonEncoder.encode(parameters);
			Frame frame = Frame.createTextFrame(message);
			sendFrame(frame);
		} catch(Exception e) {
			return;
		}
	}
	
	/**
	 * Builds CRLF-separated lines for the error log, following player to table, room, game and
	 * site, and stopping at the first null link in the room, game and site chain.
	 */
	private String getPlayerInfo() {
		if(player == null) {
			return "player = null";
		}
		
		String output = "playerUID = "+player.playerUID+"\r\n";
		
		if(player.table == null) {
			output += "table = null\r\n";
		} else {
			output += "tableUID = "+player.table.tableUID+"\r\n";
		}
		
		if(player.room == null) {
			output += "room = null\r\n";
			return output;
		}
		output += "roomID = "+player.room.roomID+"\r\n";
		
		if(player.room.game == null) {
			output += "player.room.game = null\r\n";
			return output;
		}
		output += "gameID = "+player.room.game.gameID+"\r\n";

		if(player.room.game.site == null) {
			output += "player.room.game.site = null\r\n";
			return output;
		}
		output += "siteID = "+player.room.game.site.siteID+"\r\n";
		
		return output;
	}
}
