/*
 * Parses and builds WebSocket frames held in ByteBuffers. readFrame reads one frame's header from
 * an incoming buffer and wraps that frame's bytes without copying them. readFrames repeats this
 * until it reaches a frame with the final flag, and getPayloadAsString or getFramesPayloadAsString
 * unmask the payload and decode it as UTF-8. The create methods write unmasked outgoing frames
 * into one static buffer that all of them share, so each frame they return stays valid only until
 * the next create call.
 */
package com.miritia.lobbywebsocketserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Frame {

    public static final byte OPTCODE_CONTINUATION = 0;
    public static final byte OPTCODE_TEXT = 1;
    public static final byte OPTCODE_BINARY = 2;
    public static final byte OPTCODE_CLOSE = 8;
    public static final byte OPTCODE_PING = 9;
    public static final byte OPTCODE_PONG = 10;
    /**
     * Shared outgoing buffer handed out by getByteBufferToSend; it belongs to no single Frame.
     */
    private static ByteBuffer byteBufferToSend = null;
    /**
     * Holds the frame's header and payload, with position at the first header byte and limit just
     * past the payload, which the getters rely on.
     */
    public ByteBuffer byteBuffer;
    public boolean masked;
    public int payloadLength;

    private Frame(ByteBuffer byteBuffer, boolean masked, int payloadLength) {
        this.byteBuffer = byteBuffer;
        this.masked = masked;
        this.payloadLength = payloadLength;
    }

    public boolean getIsFinal() {
        // Tests the top bit of the first byte, the final flag; for example, 0x81 gives true and
        // 0x01 gives false.
        if ((this.byteBuffer.get(this.byteBuffer.position()) & 0b10000000) == 0b10000000) {
            return true;
        }

        return false;
    }

    public boolean getIsPing() {
        // The low four bits of the first byte are the opcode.
        if ((this.byteBuffer.get(this.byteBuffer.position()) & 0b00001111) == OPTCODE_PING) {
            return true;
        }

        return false;
    }

    public boolean getIsPong() {
        if ((this.byteBuffer.get(this.byteBuffer.position()) & 0b00001111) == OPTCODE_PONG) {
            return true;
        }

        return false;
    }

    public boolean getIsClose() {
        if ((this.byteBuffer.get(this.byteBuffer.position()) & 0b00001111) == OPTCODE_CLOSE) {
            return true;
        }

        return false;
    }

    public String getPayloadAsString() {
        // decode
        byte[] bytes = this.byteBuffer.array();
        // The payload is the last payloadLength bytes before limit, and a masked frame's 4-byte
        // key sits right before it; for example, limit 11 and length 5 put the key at 2..5 and the
        // payload at 6..10.
        int endIndex = this.byteBuffer.limit();

        if (this.masked == true) {
            for (int i = 0; i < this.payloadLength; i++) {
                // Unmasks in place, XORing payload byte i with key byte i % 4, so the array the
                // frame was read from is changed.
                bytes[endIndex - this.payloadLength + i] = (byte) (bytes[endIndex - this.payloadLength + i] ^ bytes[endIndex - this.payloadLength - 4 + i % 4]);
            }
        }

        try {
            return new String(bytes, endIndex - this.payloadLength, this.payloadLength, "utf-8");
        } catch (Exception e) {
            // Returns null if decoding throws.
            return null;
        }
    }

    public static ByteBuffer getByteBufferToSend(int minCapacity) {
        // Grows to exactly minCapacity; otherwise clear resets position and limit so the old
        // contents get overwritten. With capacity 10, a request for 8 reuses the buffer and a
        // request for 20 replaces it.
        if ((Frame.byteBufferToSend == null) || (Frame.byteBufferToSend.capacity() < minCapacity)) {
            Frame.byteBufferToSend = ByteBuffer.allocate(minCapacity);
        } else {
            Frame.byteBufferToSend.clear();
        }

        return Frame.byteBufferToSend;
    }

    public static Frame readFrame(ByteBuffer byteBuffer) {
        int startPosition = byteBuffer.position();

        // Null means the buffer does not yet hold a whole frame.
        if (byteBuffer.remaining() < 2) {
            return null;
        }

        // first byte  : final flag and opt code
        // second byte : mask flag and payload length (7 bits, or 126 / 127 for extended lengths)
        // then the extended payload length if any, then the 4-byte mask-key if the mask flag is set
        short theShort = byteBuffer.getShort();
        // getShort is big-endian, so these low 7 bits come from the second byte; for example, 0x81
        // 0xFE gives 126, which calls for a 16-bit length.
        int payloadLength = theShort & 0b1111111;
        if (payloadLength == 126) {
            // the payload length is encoded in 2 extra bytes
            if (byteBuffer.remaining() < 2) {
                return null;
            }

            // Masking with 0xffff keeps lengths above 32767 positive.
            payloadLength = byteBuffer.getShort() & 0xffff;
        } else if (payloadLength == 127) {
            // the payload length is encoded in 8 extra bytes
            if (byteBuffer.remaining() < 8) {
                return null;
            }

            long extendedPayloadLength = byteBuffer.getLong();
            // Leaves room for the 4-byte key, so 4 + payloadLength cannot overflow an int.
            if ((extendedPayloadLength < 0) || (extendedPayloadLength > Integer.MAX_VALUE - 4)) {
                return null;
            }

            payloadLength = (int) extendedPayloadLength;
        }

        // Bit 7 of the second byte is the mask flag.
        boolean masked = (theShort & 0b10000000) == 0b10000000;
        int minRemainingBytes;
        if (masked == true) {
            minRemainingBytes = 4 + payloadLength;
        } else {
            minRemainingBytes = payloadLength;
        }

        // A masked frame also needs its key to be present before the payload counts as complete.
        if (byteBuffer.remaining() < minRemainingBytes) {
            return null;
        }

        // update position
        byteBuffer.position(byteBuffer.position() + minRemainingBytes);

        // wrap into a new byte buffer, so we can safely modify the bytes while decoding
        ByteBuffer frameByteBuffer = ByteBuffer.wrap(byteBuffer.array(), startPosition, byteBuffer.position() - startPosition);

        return new Frame(frameByteBuffer, masked, payloadLength);
    }

    public static List<Frame> readFrames(ByteBuffer byteBuffer) {
        List<Frame> frames = new ArrayList<Frame>();
        Frame frame;

        // Keeps reading until a frame has the final flag; if any frame is incomplete, the whole
        // result is null and the frames read so far are dropped.
        do {
            frame = readFrame(byteBuffer);
            if (frame == null) {
                return null;
            } else {
                frames.add(frame);
            }
        } while (frame.getIsFinal() == false);

        return frames;
    }

    public static String getFramesPayloadAsString(List<Frame> frames) {
        if (frames.size() == 1) {
            return frames.get(0).getPayloadAsString();
        } else {
            // fragmented frame
            int noOfBytes = 0;

            // The first pass sums the payload lengths to size the joined array.
            for (Frame frame : frames) {
                noOfBytes += frame.payloadLength;
            }

            byte[] bytes = new byte[noOfBytes];
            int i = 0;

            for (Frame frame : frames) {
                byte[] frameBytes = frame.byteBuffer.array();
                int endIndex = frame.byteBuffer.limit();

                for (int j = 0; j < frame.payloadLength; j++) {
                    // Unmasks into the new array with each frame's own key, leaving the frames'
                    // bytes unchanged.
                    bytes[i++] = (byte) (frameBytes[endIndex - frame.payloadLength + j] ^ frameBytes[endIndex - frame.payloadLength - 4 + j % 4]);
                }
            }

            try {
                LobbyWebSocketServer.lobbyWebSocketServer.writeLog("fragmented frame!");
                LobbyWebSocketServer.lobbyWebSocketServer.writeLog(new String(bytes, "utf-8"));
                return new String(bytes, "utf-8");
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static Frame createPongFrame(Frame pingFrame) {
        // a pong with the ping's data, unmasked as every frame a server sends
        int payloadLength = Math.min(pingFrame.payloadLength, 125);
        ByteBuffer byteBuffer = Frame.getByteBufferToSend(2 + payloadLength);
        // Final flag plus opcode 10, a pong.
        byteBuffer.put((byte) 0b10001010);
        byteBuffer.put((byte) payloadLength);
        byte[] pingBytes = pingFrame.byteBuffer.array();
        int endIndex = pingFrame.byteBuffer.limit();
        for (int i = 0; i < payloadLength; i++) {
            byte payloadByte = pingBytes[endIndex - pingFrame.payloadLength + i];
            if (pingFrame.masked == true) {
                // Unmasking here works on a copy, so the ping's bytes stay as they were.
                payloadByte = (byte) (payloadByte ^ pingBytes[endIndex - pingFrame.payloadLength - 4 + i % 4]);
            }
            byteBuffer.put(payloadByte);
        }
        // flip sets limit to the bytes written and position to 0, ready to send.
        byteBuffer.flip();
        return new Frame(byteBuffer, false, payloadLength);
    }

    public static Frame createPingFrame() {
        ByteBuffer byteBuffer = Frame.getByteBufferToSend(2);
        // Final flag plus opcode 9, with an empty payload.
        byteBuffer.put((byte) 0b10001001);
        byteBuffer.put((byte) 0);
        byteBuffer.flip();
        return new Frame(byteBuffer, false, 0);
    }

    public static Frame createCloseFrame() {
        ByteBuffer byteBuffer = Frame.getByteBufferToSend(2);
        // Final flag plus opcode 8, with no status code.
        byteBuffer.put((byte) 0b10001000);
        byteBuffer.put((byte) 0);
        byteBuffer.flip();
        return new Frame(byteBuffer, false, 0);
    }

    public static Frame createTextFrame(String text) {
        byte[] textBytes;

        try {
            textBytes = text.getBytes("utf-8");
        } catch (Exception e) {
            textBytes = null;
        }

        ByteBuffer byteBuffer;

        // The header is 2 bytes for up to 125 payload bytes, 4 bytes with a 16-bit length for up
        // to 65535, and 10 bytes with a 64-bit length beyond that; for example, 200 bytes need a
        // 204-byte buffer.
        if (textBytes.length <= 125) {
            byteBuffer = Frame.getByteBufferToSend(2 + textBytes.length);
        } else if (textBytes.length <= 65535) {
            byteBuffer = Frame.getByteBufferToSend(4 + textBytes.length);
        } else {
            byteBuffer = Frame.getByteBufferToSend(10 + textBytes.length);
        }

        byteBuffer.put((byte) 0b10000001);
        if (textBytes.length <= 125) {
            byteBuffer.put((byte) textBytes.length);
        } else if (textBytes.length <= 65535) {
            byteBuffer.put((byte) 126);
            // The cast keeps the low 16 bits, which read back as the unsigned length because it is
            // at most 65535.
            byteBuffer.putShort((short) textBytes.length);
        } else {
            byteBuffer.put((byte) 127);
            byteBuffer.putLong((long) textBytes.length);
        }
        byteBuffer.put(textBytes);
        byteBuffer.flip();
        return new Frame(byteBuffer, false, textBytes.length);
    }
}
