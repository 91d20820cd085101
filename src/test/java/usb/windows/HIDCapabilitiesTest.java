/*
 * Checks the lookups from numeric HID ids to constants. getPageByID gives the declared UsagePage
 * or null, and getUsageByID gives the page's declared usage. On the keyboard page, an undeclared
 * id yields a new Usage that carries that id on each call. Other pages, such as the simulation
 * page, yield null.
 */
package usb.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import usb.windows.HIDCapabilities.KeyboardUsage;
import usb.windows.HIDCapabilities.LEDUsage;
import usb.windows.HIDCapabilities.Usage;
import usb.windows.HIDCapabilities.UsagePage;

public class HIDCapabilitiesTest {
	@Test
	public void aDeclaredUsageIsItsConstant() {
		assertSame(UsagePage.KEYBOARD, UsagePage.getPageByID(0x07));
		assertSame(KeyboardUsage.aA, UsagePage.KEYBOARD.getUsageByID(0x04));
		assertSame(LEDUsage.CAPS_LOCK, UsagePage.LED.getUsageByID(0x02));
	}

	@Test
	public void anUndeclaredKeyboardUsageIsANewInstance() {
		Usage usage = UsagePage.KEYBOARD.getUsageByID(0x90);
		assertEquals(0x90, usage.getID());
		// Two lookups of the same undeclared id are not equal, so such usages cannot be compared
		// with equals.
		assertNotEquals(usage, UsagePage.KEYBOARD.getUsageByID(0x90));
		// other pages have no such fallback
		assertNull(UsagePage.SIMULATION.getUsageByID(0x90));
	}

	@Test
	public void anUndeclaredPageIsNull() {
		assertNull(UsagePage.getPageByID(0x06));
	}
}
