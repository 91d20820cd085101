package usb.core;

import java.util.Arrays;

public class DeviceObservation {
	private USBListener listener;
	private int vendorID;
	private int[] productIDs;
	/**
	 * vendor id used when the observation is not bound to a specific vendor
	 */
	public static final int					NO_SPECIFIC_VENDOR						= Integer.MAX_VALUE;

	public static enum DeviceType{
		HID,NONE_HID,ALL;
	}
	/**
	 * Unbound observation: the vendor is NO_SPECIFIC_VENDOR and the product list is empty, so
	 * every device that has a descriptor matches.
	 */
	public DeviceObservation(USBListener listener){
		if(null == listener)throw new NullPointerException("listener must not be null");
		this.listener	= listener;
		this.vendorID	= NO_SPECIFIC_VENDOR;
		this.productIDs	= new int[0];
	}
	public DeviceObservation(USBListener listener,int vid,int...pids) {
			// A vendor ID must fit in 16 bits (0 to 0xFFFF), so it can never equal
			// NO_SPECIFIC_VENDOR.
			if(vid < 0 || 0x10000 <= vid)throw new IllegalArgumentException("vid is out of range");
			if(null == listener)throw new NullPointerException("listener must not be null");
			this.listener	= listener;
			this.vendorID	= vid;
			// The IDs are copied and sorted because matches uses binary search, which needs
			// ascending order.
			this.productIDs = pids.clone();
			Arrays.sort(this.productIDs);
	}
	/**
	 * @return the listener
	 */
	public USBListener getListener() {
		return listener;
	}
	public boolean matches(Device device){
		DeviceDescriptor descriptor 		= device.getDeviceDescriptor();
		if(null == descriptor) return false;
		if(vendorID !=NO_SPECIFIC_VENDOR && descriptor.getVendorId()!=vendorID) return false;
		// An empty product list accepts any product of the vendor.
		if(productIDs.length == 0) return true;
		int				 pid				= descriptor.getProductId();
		if(Arrays.binarySearch(productIDs,pid) >= 0) return true;
		return false;
	}
	/**
	 * stop observation
	 */
	public void stop(){
		DeviceObserver.stopOberservation(this);
	}
	/**
	 * scan the currently attached devices once and report matching ones to the listener<br>
	 */
	public void scan(){
		DeviceObserver.scan(this);
	}
	/**
	 * @return the vendorID
	 */
	public int getVendorID() {
		return vendorID;
	}
	
}
