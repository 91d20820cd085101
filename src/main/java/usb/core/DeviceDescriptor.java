package usb.core;

/**
 * The standard 18-byte USB device descriptor; multi-byte fields are little-endian.
 */
public class DeviceDescriptor {
	private final byte[] descriptor;

	public DeviceDescriptor(Device device, byte[] descriptor) {
		this.descriptor = descriptor;
	}

	public int getVendorId() {
		return (descriptor[8] & 0xFF) | (descriptor[9] & 0xFF) << 8;
	}

	public int getProductId() {
		return (descriptor[10] & 0xFF) | (descriptor[11] & 0xFF) << 8;
	}

	public int getDeviceClass() {
		return descriptor[4] & 0xFF;
	}
}
