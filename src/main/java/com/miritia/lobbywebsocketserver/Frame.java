/*
 * Parses and builds WebSocket frames directly on byte buffers. readFrame carves one complete frame
 * out of an input buffer without copying, wrapping the same backing array so header flags are read
 * at the frame's position and the payload is found by counting back payloadLength bytes from the
 * limit, with the mask key in the four bytes before it. readFrames gathers fragments up to a final
 * frame, and getFramesPayloadAsString joins their text. The create methods encode outgoing,
 * unmasked frames into one shared static buffer, so each frame they return holds its bytes only
 * until the next create call.
 */
package com.miritia.lobbywebsocketserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Frame
{
    /**
     * For a parsed frame the position is its first header byte and the limit is the end of its
     * payload.
     */
    public ByteBuffer byteBuffer;
    public boolean masked;
    public int payloadLength;
    
    public static final byte OPTCODE_CONTINUATION = 0x0;
    public static final byte OPTCODE_TEXT = 0x1;
    public static final byte OPTCODE_BINARY = 0x2;
    public static final byte OPTCODE_CLOSE = 0x8;
    public static final byte OPTCODE_PING = 0x9;
    public static final byte OPTCODE_PONG = 0xA;
    
    /**
     * Reused by every create method; a frame built earlier is overwritten when the next one is
     * built.
     */
    private static ByteBuffer byteBufferToSend = null;

    // ==========================================================
    
    private Frame(ByteBuffer byteBuffer, boolean masked, int payloadLength)
    {
        this.byteBuffer = byteBuffer;        
        this.masked = masked;
        this.payloadLength = payloadLength;
    }
    
    public boolean getIsFinal()
    {
        // 0x80 is the FIN bit of the first header byte, set on the last fragment of a message.
        if ((this.byteBuffer.get(this.byteBuffer.position()) & 0x80) == 0x80)
        {
            return true;
        }
        
        return false;
    }
    
    public boolean getIsPing()
    {
        // The low four bits of the first header byte hold the opcode.
        if ((this.byteBuffer.get(this.byteBuffer.position()) & 0x0F) == Frame.OPTCODE_PING)
        {
            return true;
        }

        return false;
    }

    public boolean getIsPong()
    {
        if ((this.byteBuffer.get(this.byteBuffer.position()) & 0x0F) == Frame.OPTCODE_PONG)
        {
            return true;
        }

        return false;
    }

    public boolean getIsClose()
    {
        if ((this.byteBuffer.get(this.byteBuffer.position()) & 0x0F) == Frame.OPTCODE_CLOSE)
        {
            return true;
        }
        
        return false;
    }

    public String getPayloadAsString()
    {
        byte[] bytes = this.byteBuffer.array();

        int endIndex = this.byteBuffer.limit();

        // Unmasking is done in place in the backing array, so those bytes stay unmasked
        // afterwards; payload byte i is XORed with key byte i % 4.
        if (this.masked)
        {
            for (int i = 0; i < this.payloadLength; i++)
            {
                bytes[endIndex - this.payloadLength + i] ^= bytes[endIndex - this.payloadLength - 4 + i % 4];
            }
        }

        try
        {
            return new String(bytes, endIndex - this.payloadLength, this.payloadLength, "utf-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static ByteBuffer getByteBufferToSend(int minCapacity)
    {
        // Grows only when too small, otherwise it is cleared for reuse: asking for 2 then 10 bytes
        // allocates twice, and a later request for 2 reuses the 10-byte buffer.
        if (Frame.byteBufferToSend == null || Frame.byteBufferToSend.capacity() < minCapacity)
        {
            Frame.byteBufferToSend = ByteBuffer.allocate(minCapacity);
        }
        else
        {
            Frame.byteBufferToSend.clear();
        }

        return Frame.byteBufferToSend;
    }

    public static Frame readFrame(ByteBuffer byteBuffer)
    {
        // Returns null whenever the buffer does not yet hold a whole frame.
        int startPosition = byteBuffer.position();

        if (byteBuffer.remaining() < 2)
        {
            return null;
        }

        // getShort is big-endian, so its low byte is the second header byte: its low seven bits
        // are the length code and its bit 0x80 is the mask flag.
        short theShort = byteBuffer.getShort();
        int payloadLength = theShort & 0x7F;

        // Codes 126 and 127 mean the real length follows in 2 or 8 bytes; a masked 200-byte
        // payload, for example, has 2 header bytes, length 0x00C8, a 4-byte key and the payload,
        // 208 bytes in all.
        if (payloadLength == 126)
        {
            if (byteBuffer.remaining() < 2)
            {
                return null;
            }

            payloadLength = byteBuffer.getShort() & 0xFFFF;
        }
        else if (payloadLength == 127)
        {
            if (byteBuffer.remaining() < 8)
            {
                return null;
            }

            long longPayloadLength = byteBuffer.getLong();

            // The cap leaves room for the 4 key bytes, so that 4 + payloadLength below cannot
            // overflow an int.
            if (longPayloadLength < 0 || longPayloadLength > Integer.MAX_VALUE - 4)
            {
                return null;
            }

            payloadLength = (int) longPayloadLength;
        }

        boolean masked = (theShort & 0x80) == 0x80;

        int minRemainingBytes;

        if (masked)
        {
            minRemainingBytes = 4 + payloadLength;
        }
        else
        {
            minRemainingBytes = payloadLength;
        }

        if (byteBuffer.remaining() < minRemainingBytes)
        {
            return null;
        }

        // On success the input position is left just past this frame, ready for the next
        // readFrame.
        byteBuffer.position(byteBuffer.position() + minRemainingBytes);

        // Shares the input array instead of copying it, so later writes into that array change
        // this frame's bytes.
        ByteBuffer frameByteBuffer = ByteBuffer.wrap(byteBuffer.array(), startPosition, byteBuffer.position() - startPosition);

        return new Frame(frameByteBuffer, masked, payloadLength);
    }

    public static List<Frame> readFrames(ByteBuffer byteBuffer)
    {
        List<Frame> frames = new ArrayList<Frame>();

        Frame frame;

        do
        {
            // A null for any fragment makes the result of the whole group null.
            frame = Frame.readFrame(byteBuffer);

            if (frame == null)
            {
                return null;
            }

            frames.add(frame);
        }
        while (!frame.getIsFinal());

        return frames;
    }

    public static String getFramesPayloadAsString(List<Frame> frames)
    {
        // optimization
        if (frames.size() == 1)
        {
            return frames.get(0).getPayloadAsString();
        }

        // Fragments are joined by first summing their payload lengths, then XORing each byte with
        // the four key bytes just before its frame's payload, cycling with j % 4.
        int noOfBytes = 0;

        for (Frame frame : frames)
        {
            noOfBytes += frame.payloadLength;
        }
        
        byte[] bytes = new byte[noOfBytes];

        int i = 0;

        for (Frame frame : frames)
        {
            byte[] frameBytes = frame.byteBuffer.array();
            
            int endIndex = frame.byteBuffer.limit();

            for (int j = 0; j < frame.payloadLength; j++)
            {
                bytes[i++] = (byte) (frameBytes[endIndex - frame.payloadLength + j] ^ frameBytes[endIndex - frame.payloadLength - 4 + j % 4]);
            }
        }

        try
        {
            LobbyWebSocketServer.lobbyWebSocketServer.writeLog("fragmented frame!");
            LobbyWebSocketServer.lobbyWebSocketServer.writeLog(new String(bytes, "utf-8"));

            return new String(bytes, "utf-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Echoes the ping's payload by unmasking it into the outgoing buffer, leaving the ping frame's
     * own bytes untouched.
     */
    public static Frame createPongFrame(Frame pingFrame)
    {
        // max payload: 125 bytes, ie 1 byte to store length
        int payloadLength = Math.min(pingFrame.payloadLength, 125);

        ByteBuffer byteBuffer = Frame.getByteBufferToSend(2 + payloadLength);

        // FIN combined with the pong opcode gives the first byte 0x8A.
        byteBuffer.put((byte) (0x80 | Frame.OPTCODE_PONG));
        byteBuffer.put((byte) payloadLength);

        byte[] pingBytes = pingFrame.byteBuffer.array();

        int endIndex = pingFrame.byteBuffer.limit();

        for (int i = 0; i < payloadLength; i++)
        {
            byte payloadByte = pingBytes[endIndex - pingFrame.payloadLength + i];

            if (pingFrame.masked)
            {
                payloadByte ^= pingBytes[endIndex - pingFrame.payloadLength - 4 + i % 4];
            }

            byteBuffer.put(payloadByte);
        }

        byteBuffer.flip();

        // The masked flag is false because outgoing frames carry no mask key.
        return new Frame(byteBuffer, false, payloadLength);
    }
    
    public static Frame createPingFrame()
    {
        // max payload: 125 bytes, ie 1 byte to store length
        ByteBuffer byteBuffer = Frame.getByteBufferToSend(2);

        // Gives the two bytes 0x89 0x00: a final ping with an empty payload.
        byteBuffer.put((byte) (0x80 | Frame.OPTCODE_PING));
        byteBuffer.put((byte) 0);

        byteBuffer.flip();

        return new Frame(byteBuffer, false, 0);
    }

    public static Frame createCloseFrame()
    {
        // max payload: 125 bytes, ie 1 byte to store length
        ByteBuffer byteBuffer = Frame.getByteBufferToSend(2);

        // Gives 0x88 0x00: a close frame with no status code or reason.
        byteBuffer.put((byte) (0x80 | Frame.OPTCODE_CLOSE));
        byteBuffer.put((byte) 0);

        byteBuffer.flip();

        return new Frame(byteBuffer, false, 0);
    }

    public static Frame createTextFrame(String text)
    {
        byte[] textBytes = null;

        try
        {
            textBytes = text.getBytes("utf-8");
        }
        catch (Exception e)
        {
        }

        ByteBuffer byteBuffer;
        
        // The length decides the header size: up to 125 bytes take 2 header bytes, up to 65535
        // take 4, larger ones 10; 300 bytes of text, for example, yield 0x81, 126, 0x01 0x2C and
        // then the text.
        if (textBytes.length <= 125)
        {   
            byteBuffer = Frame.getByteBufferToSend(2 + textBytes.length);
        }
        else if (textBytes.length <= 65535)
        {
            byteBuffer = Frame.getByteBufferToSend(4 + textBytes.length);
        }
        else
        {
            byteBuffer = Frame.getByteBufferToSend(10 + textBytes.length);
        }
        
        byteBuffer.put((byte) (0x80 + Frame.OPTCODE_TEXT));

        if (textBytes.length <= 125)
        {                
            byteBuffer.put((byte) textBytes.length);
        }
        else if (textBytes.length <= 65535)
        {                
            byteBuffer.put((byte) 126);                
            // Casting to short keeps the low 16 bits, so lengths above 32767 still write the right
            // unsigned value: 40000 becomes 0x9C40.
            byteBuffer.putShort((short) textBytes.length);
        }
        else
        {
            byteBuffer.put((byte) 127);                
            byteBuffer.putLong(textBytes.length);
        }

        byteBuffer.put(textBytes);

        // flip sets the limit to the bytes written and the position to 0, so getIsFinal and the
        // payload offsets work on a built frame the same way as on a parsed one.
        byteBuffer.flip();

        return new Frame(byteBuffer, false, textBytes.length);
    }
}
