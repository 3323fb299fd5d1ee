package com.belraria.novacom.internal;

import java.nio.ByteBuffer;

/**
 * An out-of-band message: its type and one number. Type 1 closes a file
 * number (0 is a program's input, 1 and 2 its output and error output), type
 * 2 carries a program's return code.
 * 
 */
public class OOBPacket {
	// Message type that closes a file number
	static final int CLOSE_FILENO = 1;

	private final int messageType;
	private final int messagePayload;

	/**
	 * Create an OOBPacket
	 * 
	 * @param messageType
	 *            The message type.
	 * @param messagePayload
	 *            The number the message carries.
	 */
	public OOBPacket(int messageType, int messagePayload) {
		this.messageType = messageType;
		this.messagePayload = messagePayload;
	}

	/**
	 * Reads an OOBPacket from a packet's payload.
	 * 
	 * @param payload
	 *            The payload: the message type and the number, each a 4 byte
	 *            big-endian int.
	 */
	OOBPacket(byte[] payload) {
		// The type is read at offset 0 and the number at offset 4, both big-endian. Bytes after
		// the eighth are ignored; a payload shorter than 8 bytes throws.
		this(ByteBuffer.wrap(payload).getInt(), ByteBuffer.wrap(payload)
				.getInt(4));
	}

	/**
	 * Builds the message that closes a file number.
	 * 
	 * @param fileno
	 *            The file number to close.
	 * @return The message.
	 */
	public static OOBPacket closeFilenoHeader(int fileno) {
		return new OOBPacket(CLOSE_FILENO, fileno);
	}

	/**
	 * Returns the message type.
	 * 
	 * @return The message type.
	 */
	public int getMessageType() {
		return messageType;
	}

	/**
	 * Returns the number the message carries.
	 * 
	 * @return The number.
	 */
	public int getMessagePayload() {
		return messagePayload;
	}

	/**
	 * Returns the message as a packet's payload.
	 * 
	 * @return The payload.
	 */
	byte[] getBytes() {
		// The layout matches the byte[] constructor, so the two round-trip. Example: closing file
		// number 2 gives 00 00 00 01 00 00 00 02.
		return ByteBuffer.allocate(8).putInt(messageType)
				.putInt(messagePayload).array();
	}
}
