/*
 * Models the capability record of a HID device: a usage page, a usage, report byte lengths, and
 * counts of link-collection nodes and of button, value and data-index capabilities for each report
 * kind. The UsagePage enum maps numeric page ids to pages. Each page resolves a numeric usage id
 * to a Usage object through its associated Usage subclass, falling back to OtherUsage. Resolution
 * is reflective: Usage.getUsageByID first looks for a static getUsageByID(int) on the subclass and
 * otherwise scans that subclass's public static constant fields for a matching id. The instance
 * fields have no setters; HIDDevice creates an empty instance and fills it through a native call.
 */
package usb.windows;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class HIDCapabilities {

	/**
	 * Known usage pages keyed by numeric id. Pages built with a Usage subclass resolve usage ids
	 * against that subclass's constants; the others resolve only against OtherUsage.
	 */
	public static enum UsagePage
	{
		UNDEFINED(0x00, OtherUsage.class),
		GENERIC(0x01),
		SIMULATION(0x02, SimulationUsage.class),
		VR(0x03),
		SPORT(0x04),
		GAME(0x05),
		KEYBOARD(0x07, KeyboardUsage.class),
		LED(0x08, LEDUsage.class),
		BUTTON(0x09),
		ORDINAL(0x0A),
		TELEPHONY(0x0B, TelephonyUsage.class),
		CONSUMER(0x0C),
		DIGITIZER(0x0D),
		UNICODE(0x10),
		ALPHANUMERIC(0x14);

		/**
		 * Numeric page id that getPageByID compares against.
		 */
		int id;
		List<Usage> usages;
		/**
		 * Null for pages built with the one-argument constructor, which makes getUsageByID go
		 * straight to OtherUsage.
		 */
		Class<? extends Usage> usageClass;

		UsagePage(int id) {
			this.usages = new ArrayList<Usage>();
			this.id = id;
		}

		UsagePage(int id, Class<? extends Usage> usageClass) {
			this.usages = new ArrayList<Usage>();
			this.id = id;
			this.usageClass = usageClass;
		}

		public int getID()
		{
			return this.id;
		}

		/**
		 * Returns a new array sized to the list, so changing the array does not change the page's
		 * list.
		 */
		public Usage[] getUsages()
		{
			return this.usages.toArray(new Usage[this.usages.size()]);
		}

		/**
		 * Tries the page's own Usage subclass first, then OtherUsage. For example, SIMULATION with
		 * 0xBA gives RUDDER, while SIMULATION with 0x01 finds nothing in SimulationUsage and
		 * returns OtherUsage.CONSUMERCTRL, whose page is null. KEYBOARD never reaches the fallback
		 * because KeyboardUsage builds a usage for any id. Returns null when neither class has the
		 * id.
		 */
		public Usage getUsageByID(int id) {
			Usage usage = null;
			if (this.usageClass != null)
				usage = Usage.getUsageByID(this.usageClass, id);
			if (usage == null)
				usage = Usage.getUsageByID(OtherUsage.class, id);
			return usage;
		}

		/**
		 * Linear scan over all constants; returns null for ids that have no constant, such as 0x06
		 * or 0x0E.
		 */
		public static UsagePage getPageByID(int id)
		{
			for (UsagePage page : values())
				if (page.id == id)
					return page;
			return null;
		}
	}

	/**
	 * Base for usage constants. Each one carries its numeric id and owning page. Subclass
	 * constructors are private, so outside the enclosing class, instances come only from the
	 * constants or from KeyboardUsage.getUsageByID.
	 */
	public static class Usage
	{
		final int id;
		final UsagePage page;

		Usage(int id, UsagePage page)
		{
			this.id = id;
			this.page = page;
		}

		public int getID() {
			return id;
		}

		/**
		 * Both methods are final and keep Object identity. Two usages with the same id and page
		 * are equal only if they are the same instance, so a KeyboardUsage built on demand never
		 * equals another one built for the same id.
		 */
		@Override
		public final boolean equals(Object obj) {
			return super.equals(obj);
		}

		@Override
		public final int hashCode() {
			return super.hashCode();
		}

		/**
		 * Dispatches to a subclass's own lookup when that subclass declares a public static
		 * getUsageByID(int) whose declared return type is exactly Usage, as KeyboardUsage does;
		 * otherwise falls back to the constant-field scan.
		 */
		public static Usage getUsageByID(Class <? extends Usage> klass, int id)
		{
			try {
				// Because this method takes a Class and an int, getMethod throws
				// NoSuchMethodException for subclasses without an int overload. The catch swallows
				// that and any invocation failure, so control reaches the field scan.
				Method specializedMethod = klass.getMethod("getUsageByID", int.class);
				if ((specializedMethod != null) && ((specializedMethod.getModifiers() & Modifier.STATIC) != 0)
						&& (specializedMethod.getReturnType() == Usage.class)) {
					return (Usage) specializedMethod.invoke(null, id);
				}
			} catch (Exception e) {

			}
			// Also reached when the specialized method exists but its modifiers or return type do
			// not match.
			return lookForField(klass, id);
		}

		/**
		 * Returns the first public static field, among the class's own and inherited ones, whose
		 * value is a Usage with the given id, or null if none matches. The order of getFields is
		 * not fixed, so duplicate ids would make the result depend on it.
		 */
		static Usage lookForField(Class <? extends Usage> klass, int id)
		{
			for (Field field : klass.getFields()) {
				// Instance fields cannot be read with a null target, so they are skipped.
				if ((field.getModifiers() & Modifier.STATIC) == 0)
					continue;
				// Filters by the class that declares the field, not by the field's type. A static
				// field of another type declared in a Usage class still passes here and is handled
				// by the catch below.
				if (!Usage.class.isAssignableFrom(field.getDeclaringClass()))
					continue;
				try {
					// A value that is not a Usage, or is null, throws here or on getID
					// (ClassCastException or NullPointerException), and the field is silently
					// skipped.
					Usage usage = (Usage) field.get(null);
					if (usage.getID() == id)
						return usage;
				} catch (Exception e) {
				}
			}
			return null;
		}
	}

	/**
	 * Usages of the SIMULATION page. No getUsageByID(int) is declared here, so lookups go through
	 * the field scan only.
	 */
	public static class SimulationUsage extends Usage
	{
		private SimulationUsage(int id) {
			super(id, UsagePage.SIMULATION);
		}
		public static final SimulationUsage RUDDER = new SimulationUsage(0xBA);
		public static final SimulationUsage THROTTLE = new SimulationUsage(0xBB);
	}

	/**
	 * Usages of the KEYBOARD page. Unlike the other subclasses, it resolves every id, not only the
	 * ids of its constants.
	 */
	public static class KeyboardUsage extends Usage {
		private KeyboardUsage(int id) {
			super(id, UsagePage.KEYBOARD);
		}

		/**
		 * The signature and the Usage return type match what Usage.getUsageByID checks for, so
		 * page lookups reach this method. For example, id 0x04 returns the aA constant, while id
		 * 0x05 has no constant and returns a new KeyboardUsage(0x05).
		 */
		public static Usage getUsageByID(int id) {
			Usage usage = lookForField(KeyboardUsage.class, id);
			if (usage == null) {
				// Creates a fresh object on each call with no caching, so two lookups of the same
				// unknown id give unequal usages.
				return new KeyboardUsage(id);
			}
			return usage;
		}

		public static final KeyboardUsage NOEVENT = new KeyboardUsage(0x00);
		public static final KeyboardUsage ROLLOVER = new KeyboardUsage(1);
		public static final KeyboardUsage POSTFAIL = new KeyboardUsage(2);
		public static final KeyboardUsage UNDEFINED = new KeyboardUsage(3);
		public static final KeyboardUsage aA = new KeyboardUsage(0x04);
		public static final KeyboardUsage zZ = new KeyboardUsage(29);
		public static final KeyboardUsage ONE = new KeyboardUsage(30);
		public static final KeyboardUsage ZERO = new KeyboardUsage(39);
		public static final KeyboardUsage LCTRL = new KeyboardUsage(224);
		public static final KeyboardUsage LSHFT = new KeyboardUsage(225);
		public static final KeyboardUsage LALT = new KeyboardUsage(226);
		public static final KeyboardUsage LGUI = new KeyboardUsage(227);
		public static final KeyboardUsage RCTRL = new KeyboardUsage(228);
		public static final KeyboardUsage RSHFT = new KeyboardUsage(229);
		public static final KeyboardUsage RALT = new KeyboardUsage(230);
		public static final KeyboardUsage RGUI = new KeyboardUsage(231);

		public static final KeyboardUsage SCROLL_LOCK = new KeyboardUsage(0x47);
		public static final KeyboardUsage NUM_LOCK = new KeyboardUsage(0x53);
		public static final KeyboardUsage CAPS_LOCK = new KeyboardUsage(0x39);

		public static final KeyboardUsage F1 = new KeyboardUsage(0x3A);
		public static final KeyboardUsage F12 = new KeyboardUsage(0x45);
		public static final KeyboardUsage RETURN = new KeyboardUsage(0x28);
		public static final KeyboardUsage ESCAPE = new KeyboardUsage(0x29);
		public static final KeyboardUsage DELETE = new KeyboardUsage(0x2A);
		public static final KeyboardUsage PRINT_SCREEN = new KeyboardUsage(0x46);
	}

	/**
	 * Usages of the LED page, ids 0x01 to 0x4B in sequence, resolved by the field scan.
	 */
	public static class LEDUsage extends Usage {
		private LEDUsage(int id) {
			super(id, UsagePage.LED);
		}
		public static final LEDUsage NUM_LOCK      = new LEDUsage(0x01);
		public static final LEDUsage CAPS_LOCK     = new LEDUsage(0x02);
		public static final LEDUsage SCROLL_LOCK   = new LEDUsage(0x03);
		public static final LEDUsage COMPOSE       = new LEDUsage(0x04);
		public static final LEDUsage KANA          = new LEDUsage(0x05);
		public static final LEDUsage POWER         = new LEDUsage(0x06);
		public static final LEDUsage SHIFT         = new LEDUsage(0x07);
		public static final LEDUsage DO_NOT_DISTURB= new LEDUsage(0x08);
		public static final LEDUsage MUTE          = new LEDUsage(0x09);
		public static final LEDUsage TONE_ENABLE   = new LEDUsage(0x0A);
		public static final LEDUsage HIGH_CUT_FILTER=new LEDUsage(0x0B);
		public static final LEDUsage LOW_CUT_FILTER= new LEDUsage(0x0C);
		public static final LEDUsage EQUALIZER_ENABLE=new LEDUsage(0x0D);
		public static final LEDUsage SOUND_FIELD_ON= new LEDUsage(0x0E);
		public static final LEDUsage SURROUND_FIELD_ON= new LEDUsage(0x0F);
		public static final LEDUsage REPEAT        = new LEDUsage(0x10);
		public static final LEDUsage STEREO        = new LEDUsage(0x11);
		public static final LEDUsage SAMPLING_RATE_DETECT=new LEDUsage(0x12);
		public static final LEDUsage SPINNING      = new LEDUsage(0x13);
		public static final LEDUsage CAV           = new LEDUsage(0x14);
		public static final LEDUsage CLV           = new LEDUsage(0x15);
		public static final LEDUsage RECORDING_FORMAT_DET=new LEDUsage(0x16);
		public static final LEDUsage OFF_HOOK      = new LEDUsage(0x17);
		public static final LEDUsage RING          = new LEDUsage(0x18);
		public static final LEDUsage MESSAGE_WAITING=new LEDUsage(0x19);
		public static final LEDUsage DATA_MODE     = new LEDUsage(0x1A);
		public static final LEDUsage BATTERY_OPERATION=new LEDUsage(0x1B);
		public static final LEDUsage BATTERY_OK    = new LEDUsage(0x1C);
		public static final LEDUsage BATTERY_LOW   = new LEDUsage(0x1D);
		public static final LEDUsage SPEAKER       = new LEDUsage(0x1E);
		public static final LEDUsage HEAD_SET      = new LEDUsage(0x1F);
		public static final LEDUsage HOLD          = new LEDUsage(0x20);
		public static final LEDUsage MICROPHONE    = new LEDUsage(0x21);
		public static final LEDUsage COVERAGE      = new LEDUsage(0x22);
		public static final LEDUsage NIGHT_MODE    = new LEDUsage(0x23);
		public static final LEDUsage SEND_CALLS    = new LEDUsage(0x24);
		public static final LEDUsage CALL_PICKUP   = new LEDUsage(0x25);
		public static final LEDUsage CONFERENCE    = new LEDUsage(0x26);
		public static final LEDUsage STAND_BY      = new LEDUsage(0x27);
		public static final LEDUsage CAMERA_ON     = new LEDUsage(0x28);
		public static final LEDUsage CAMERA_OFF    = new LEDUsage(0x29);
		public static final LEDUsage ON_LINE       = new LEDUsage(0x2A);
		public static final LEDUsage OFF_LINE      = new LEDUsage(0x2B);
		public static final LEDUsage BUSY          = new LEDUsage(0x2C);
		public static final LEDUsage READY         = new LEDUsage(0x2D);
		public static final LEDUsage PAPER_OUT     = new LEDUsage(0x2E);
		public static final LEDUsage PAPER_JAM     = new LEDUsage(0x2F);
		public static final LEDUsage REMOTE        = new LEDUsage(0x30);
		public static final LEDUsage FORWARD       = new LEDUsage(0x31);
		public static final LEDUsage REVERSE       = new LEDUsage(0x32);
		public static final LEDUsage STOP          = new LEDUsage(0x33);
		public static final LEDUsage REWIND        = new LEDUsage(0x34);
		public static final LEDUsage FAST_FORWARD  = new LEDUsage(0x35);
		public static final LEDUsage PLAY          = new LEDUsage(0x36);
		public static final LEDUsage PAUSE         = new LEDUsage(0x37);
		public static final LEDUsage RECORD        = new LEDUsage(0x38);
		public static final LEDUsage ERROR         = new LEDUsage(0x39);
		public static final LEDUsage SELECTED_INDICATOR=new LEDUsage(0x3A);
		public static final LEDUsage IN_USE_INDICATOR=new LEDUsage(0x3B);
		public static final LEDUsage MULTI_MODE_INDICATOR=new LEDUsage(0x3C);
		public static final LEDUsage INDICATOR_ON  = new LEDUsage(0x3D);
		public static final LEDUsage INDICATOR_FLASH=new LEDUsage(0x3E);
		public static final LEDUsage INDICATOR_SLOW_BLINK=new LEDUsage(0x3F);
		public static final LEDUsage INDICATOR_FAST_BLINK=new LEDUsage(0x40);
		public static final LEDUsage INDICATOR_OFF =new LEDUsage(0x41);
		public static final LEDUsage FLASH_ON_TIME =new LEDUsage(0x42);
		public static final LEDUsage SLOW_BLINK_ON_TIME=new LEDUsage(0x43);
		public static final LEDUsage SLOW_BLINK_OFF_TIME=new LEDUsage(0x44);
		public static final LEDUsage FAST_BLINK_ON_TIME=new LEDUsage(0x45);
		public static final LEDUsage FAST_BLINK_OFF_TIME=new LEDUsage(0x46);
		public static final LEDUsage INDICATOR_COLOR=new LEDUsage(0x47);
		public static final LEDUsage RED           = new LEDUsage(0x48);
		public static final LEDUsage GREEN         = new LEDUsage(0x49);
		public static final LEDUsage AMBER         = new LEDUsage(0x4A);
		public static final LEDUsage GENERIC_INDICATOR = new LEDUsage(0x4B);
	}

	/**
	 * Usages of the TELEPHONY page, resolved by the field scan.
	 */
	public static class TelephonyUsage extends Usage {

		private TelephonyUsage(int id) {
			super(id, UsagePage.TELEPHONY);
		}

		public static final TelephonyUsage PHONE                = new TelephonyUsage(0x01);
		public static final TelephonyUsage ANSWERING_MACHINE    = new TelephonyUsage(0x02);
		public static final TelephonyUsage MESSAGE_CONTROLS     = new TelephonyUsage(0x03);
		public static final TelephonyUsage HANDSET              = new TelephonyUsage(0x04);
		public static final TelephonyUsage HEADSET              = new TelephonyUsage(0x05);
		public static final TelephonyUsage KEYPAD               = new TelephonyUsage(0x06);
		public static final TelephonyUsage PROGRAMMABLE_BUTTON  = new TelephonyUsage(0x07);
	}

	/**
	 * Fallback usages that UsagePage.getUsageByID consults when a page's own class has no match;
	 * also the direct class of the UNDEFINED page.
	 */
	public static class OtherUsage extends Usage
	{
		private OtherUsage(int id) {
			// The page is null for every OtherUsage, whichever page looked it up.
			super(id, null);
		}

		public static final OtherUsage CONSUMERCTRL            = new OtherUsage(0x01);
		public static final OtherUsage DIGITIZER_PEN           = new OtherUsage(0x02);
		public static final OtherUsage DIGITIZER_IN_RANGE      = new OtherUsage(0x32);
		public static final OtherUsage DIGITIZER_TIP_SWITCH    = new OtherUsage(0x42);
		public static final OtherUsage DIGITIZER_BARREL_SWITCH = new OtherUsage(0x44);
	}

	/**
	 * Package-private with no setters. These fields are filled in place by HIDDevice's native
	 * capabilities read and stay zero or null until then.
	 */
	UsagePage usagePage;
	Usage usage;
	/**
	 * HIDDevice.readInput sizes its read buffer from this value.
	 */
	int inputReportByteLength;
	int outputReportByteLength;
	int featureReportByteLength;
	int numberLinkCollectionNodes;
	int numberInputButtonCaps;
	int numberInputValueCaps;
	int numberInputDataIndices;
	int numberOutputButtonCaps;
	int numberOutputValueCaps;
	int numberOutputDataIndices;
	int numberFeatureButtonCaps;
	int numberFeatureValueCaps;
	int numberFeatureDataIndices;

	public int getFeatureReportByteLength() {
		return this.featureReportByteLength;
	}

	public int getInputReportByteLength() {
		return this.inputReportByteLength;
	}

	public int getNumberFeatureButtonCaps() {
		return this.numberFeatureButtonCaps;
	}

	public int getNumberFeatureDataIndices()
	{
		return this.numberFeatureDataIndices;
	}

	public int getNumberFeatureValueCaps() {
		return this.numberFeatureValueCaps;
	}

	public int getNumberInputButtonCaps() {
		return this.numberInputButtonCaps;
	}

	public int getNumberInputDataIndices() {
		return this.numberInputDataIndices;
	}

	public int getNumberInputValueCaps() {
		return this.numberInputValueCaps;
	}

	public int getNumberLinkCollectionNodes() {
		return this.numberLinkCollectionNodes;
	}

	public int getNumberOutputButtonCaps() {
		return this.numberOutputButtonCaps;
	}

	public int getNumberOutputDataIndices() {
		return this.numberOutputDataIndices;
	}

	public int getNumberOutputValueCaps() {
		return this.numberOutputValueCaps;
	}

	public int getOutputReportByteLength() {
		return this.outputReportByteLength;
	}

	public Usage getUsage() {
		return this.usage;
	}

	public UsagePage getUsagePage() {
		return this.usagePage;
	}

}
