/*
 * Declares the per-device operations a host supplies, addressed by interface number, endpoint,
 * configuration index, hub port or string index. Most of them can fail with IOException; the hub
 * and configuration getters cannot.
 */
package usb.core;

import java.io.IOException;

/**
 * What a host implements for a device beside the {@link Device} API.
 */
public interface DeviceSPI {
	void claimInterface(int ifnum) throws IOException;

	/**
	 * The endpoint is a byte here, but an int for the bulk and interrupt calls.
	 */
	int clearHalt(byte ep) throws IOException;

	void close() throws IOException;

	Device getChild(int port) throws IOException;

	String getClaimer(int ifnum) throws IOException;

	byte[] getConfigBuf(int config) throws IOException;

	int getCurrentConfigurationIndex();

	Device getHub();

	int getHubPortNum();

	int getNumPorts();

	String getString(int stringIndex, int language) throws IOException;

	int readBulk(int ep, byte[] buf, int off, int length) throws IOException;

	/**
	 * Control reads return their data as a new array, while control writes take the caller's
	 * buffer.
	 */
	byte[] readControl(byte type, byte request, short value, short index, short length) throws IOException;

	byte[] readIntr(int ep, int len) throws IOException;

	void releaseInterface(int ifnum) throws IOException;

	void setInterface(int ifnum, int alt) throws IOException;

	void writeBulk(int ep, byte[] buf) throws IOException;

	void writeControl(byte type, byte request, short value, short index, byte[] buf) throws IOException;

	void writeIntr(int ep, byte[] buf) throws IOException;
}
