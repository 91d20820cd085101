package usb.core;

/**
 * A configuration descriptor with the descriptors that follow it (interfaces, endpoints...), each
 * led by its length and its type.
 */
public class Configuration {
	private static final int INTERFACE_DESCRIPTOR = 4;
	private final byte[] descriptors;

	public Configuration(Device device, byte[] descriptors) {
		this.descriptors = descriptors;
	}

	public int getNumInterfaces() {
		return descriptors[4] & 0xFF;
	}

	/**
	 * @return the interface descriptor with that number and alternate setting, or null
	 */
	public Interface getInterface(int index, int alt) {
		for (int offset = 0; offset + 5 < descriptors.length && descriptors[offset] != 0; offset += descriptors[offset] & 0xFF) {
			if (descriptors[offset + 1] == INTERFACE_DESCRIPTOR && (descriptors[offset + 2] & 0xFF) == index
					&& (descriptors[offset + 3] & 0xFF) == alt)
				return new Interface(descriptors[offset + 5] & 0xFF);
		}
		return null;
	}
}
