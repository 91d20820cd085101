/*
 * Tests DeviceObservation's device filter and constructor checks without any host. device() builds
 * a Device whose descriptor holds only a vendor and product id, so matches can depend on nothing
 * else. The other tests check that an observation without ids accepts every device, that a vendor
 * filter and a product list narrow the match, and that bad ids or a null listener are refused.
 */
package usb.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceObservationTest {
	private static final USBListener LISTENER = new USBListenerAdapter();

	/**
	 * Stores each id low byte first at offsets 8 and 10, the layout DeviceDescriptor reads back;
	 * for example, 0x046D puts 0x6D at 8 and 0x04 at 9.
	 */
	static Device device(int vendor, int product) {
		final byte[] descriptor = new byte[18];
		descriptor[8] = (byte) vendor;
		descriptor[9] = (byte) (vendor >> 8);
		descriptor[10] = (byte) product;
		descriptor[11] = (byte) (product >> 8);
		// Null spi and bus, null configurations and an UNKNOWN speed leave the descriptor ids as
		// the only difference between devices built here.
		return new Device(null, null, 1) {
			@Override
			public DeviceDescriptor getDeviceDescriptor() {
				return new DeviceDescriptor(this, descriptor);
			}

			@Override
			public Configuration getConfiguration() {
				return null;
			}

			@Override
			public Configuration getConfiguration(int index) {
				return null;
			}

			@Override
			public Speed getSpeed() {
				return Speed.UNKNOWN;
			}
		};
	}

	@Test
	public void unboundObservationMatchesEveryDevice() {
		DeviceObservation observation = new DeviceObservation(LISTENER);
		assertTrue(observation.matches(device(0x046D, 0xC31C)));
		assertTrue(observation.matches(device(0xFFFF, 0x0001)));
	}

	@Test
	public void vendorObservationMatchesOnlyThatVendor() {
		DeviceObservation observation = new DeviceObservation(LISTENER, 0x046D);
		assertTrue(observation.matches(device(0x046D, 0xC31C)));
		assertTrue(observation.matches(device(0x046D, 0x0001)));
		assertFalse(observation.matches(device(0x1234, 0xC31C)));
	}

	@Test
	public void productsNarrowTheVendorInAnyOrder() {
		// Both listed products match in either order, an unlisted product of the vendor fails, and
		// a listed product under another vendor fails too.
		DeviceObservation observation = new DeviceObservation(LISTENER, 0x046D, 0xC31C, 0xC077);
		assertTrue(observation.matches(device(0x046D, 0xC077)));
		assertTrue(observation.matches(device(0x046D, 0xC31C)));
		assertFalse(observation.matches(device(0x046D, 0xC52B)));
		assertFalse(observation.matches(device(0x1234, 0xC31C)));
	}

	@Test
	public void badArgumentsAreRefused() {
		// -1 and 0x10000 lie just outside 0..0xFFFF, the range two descriptor bytes can hold.
		assertRefused(IllegalArgumentException.class, () -> new DeviceObservation(LISTENER, -1));
		assertRefused(IllegalArgumentException.class, () -> new DeviceObservation(LISTENER, 0x10000));
		assertRefused(NullPointerException.class, () -> new DeviceObservation(null));
		assertRefused(NullPointerException.class, () -> new DeviceObservation(null, 0x046D));
	}

	/**
	 * Passes only when construction throws the expected class. Any other RuntimeException fails
	 * with its text as the message, and no exception at all reaches the AssertionError.
	 */
	private static void assertRefused(Class<? extends RuntimeException> expected, Runnable construction) {
		try {
			construction.run();
		} catch (RuntimeException exception) {
			assertTrue(exception.toString(), expected.isInstance(exception));
			return;
		}
		throw new AssertionError("not refused");
	}
}
