package usb.core;

/**
 * Indicates that the implementing class is a HID-Device.
 */
public interface HID {

}
