package usb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigurationTest {
	// a configuration with an HID interface and a mass storage interface that has an alternate
	// setting, with an HID class descriptor and endpoints between them
	private static final int[] DESCRIPTORS = {
			0x09, 0x02, 0x3B, 0x00, 0x02, 0x01, 0x00, 0xA0, 0x32,
			0x09, 0x04, 0x00, 0x00, 0x01, 0x03, 0x01, 0x01, 0x00,
			0x09, 0x21, 0x10, 0x01, 0x00, 0x01, 0x22, 0x41, 0x00,
			0x07, 0x05, 0x81, 0x03, 0x08, 0x00, 0x0A,
			0x09, 0x04, 0x01, 0x00, 0x00, 0x08, 0x06, 0x50, 0x00,
			0x09, 0x04, 0x01, 0x01, 0x02, 0xFF, 0x00, 0x00, 0x00,
			0x07, 0x05, 0x82, 0x02, 0x00, 0x02, 0x00 };

	@Test
	public void interfacesAreReadByNumberAndAlternateSetting() {
		byte[] bytes = new byte[DESCRIPTORS.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) DESCRIPTORS[i];
		Configuration configuration = new Configuration(null, bytes);
		assertEquals(2, configuration.getNumInterfaces());
		assertEquals(3, configuration.getInterface(0, 0).getInterfaceClass());
		assertEquals(8, configuration.getInterface(1, 0).getInterfaceClass());
		assertEquals(0xFF, configuration.getInterface(1, 1).getInterfaceClass());
		assertNull(configuration.getInterface(2, 0));
	}
}
