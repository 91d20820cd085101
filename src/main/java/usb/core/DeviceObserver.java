package usb.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**device observer where to scan or observe, you can add new {@link DeviceObservation}'s to {@link DeviceObserver}<br>
 * in order to observe or scan for devices<br>
 */
public class DeviceObserver {
	private DeviceObserver() {
	}
	/**
	 * Observations are grouped by vendor ID, and unbound ones are kept under NO_SPECIFIC_VENDOR.
	 * All access synchronizes on this map.
	 */
	static Map<Integer, List<DeviceObservation>> 
									observers;
	private static USBListener		mainObserver;
	static{
		observers		  		= new HashMap<Integer, List<DeviceObservation>>();
	}
	/**
	 * start observation without an initial scan<br>
	 * matching devices added afterwards are reported through {@link USBListener#deviceAdded(Device)}.
	 * @param deviceObservation
	 * @return the given observation
	 * @throws IllegalStateException
	 */
	public static DeviceObservation observe(DeviceObservation deviceObservation){
		return observe(deviceObservation, false);
	}
	/**stop observation
	 * @param deviceObservation
	 * 
	 */
	public static void stopOberservation(DeviceObservation deviceObservation){
		synchronized (observers) {
			List<DeviceObservation> list	= observers.get(deviceObservation.getVendorID());
			if(null!=list){
				list.remove(deviceObservation);
			}
		}
	}
	/**start observation
	 * @param deviceObservation
	 * @param initialScan
	 * @return the given observation
	 * @throws IllegalStateException
	 */
	public static DeviceObservation observe(DeviceObservation deviceObservation,boolean initialScan){
		synchronized (observers) {
			// The host listener is registered on the first observe only, and stopping observations
			// does not unregister it.
			if(null==mainObserver){
				try {
					Host host				= HostFactory.getHost();
					host.addUSBListener(mainObserver=new MainObserver());
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			List<DeviceObservation> list					= observers.get(deviceObservation.getVendorID());
			// Lists are created on demand, and stopping an observation leaves its list in the map,
			// possibly empty.
			if(null==list) observers.put(deviceObservation.getVendorID(), list=new CopyOnWriteArrayList<DeviceObservation>());
			list.add(deviceObservation);
			// The initial scan runs under the lock, so MainObserver events wait until it finishes.
			if(initialScan) scan(deviceObservation);
		}
		return deviceObservation;
	}
	/**
	 * scan devices for deviceObservation once<br>
	 * @param deviceObservation
	 */
	public static void scan(DeviceObservation deviceObservation){
		// Failures are only printed, so the caller gets no exception. Devices found before the
		// failure have already been reported.
		try {
			Host host				= HostFactory.getHost();
			for(Bus bus:host.getBusses()){
				for(Device device:getDevices(bus)){
					if(deviceObservation.matches(device)){
						deviceObservation.getListener().deviceAdded(device);
					}
				}
			}
		} catch (IOException e) {
			 e.printStackTrace();
		}
	}
	/**
	 * returns list of devices found at addresses 1 to 126 of the bus<br>
	 * @param bus
	 * @return the devices found
	 * @throws IOException
	 */
	public static List<Device> getDevices(Bus bus) 
			throws IOException{
		ArrayList<Device> devices	= new ArrayList<>();
		// Addresses 0x01 to 0x7E (1 to 126) are probed, address 0 is never probed, and null
		// results are skipped.
		for(int i=0x01;i<=0x7E;i++){
			Device device			= bus.getDevice(i);
			if(null == device) continue;
			devices.add(device);
		}
		return devices;
	}
	
	static final class MainObserver extends USBListenerAdapter{

		@Override
		public void deviceAdded(Device dev) throws IOException{
			// Listeners run while the lock is held, so observe and stop on other threads block
			// until the callbacks return.
			synchronized (observers) {
				int vendorId				= dev.getDeviceDescriptor().getVendorId();
				checkAndAdd(observers.get(vendorId), dev);
				// Unbound observations are checked for every vendor, and matches still filters
				// them by product.
				checkAndAdd(observers.get(DeviceObservation.NO_SPECIFIC_VENDOR), dev);
			}
		}
		private void checkAndAdd(List<DeviceObservation> observer,Device dev) 
				throws IOException{
			// A vendor with no observations yields null or an empty list.
			if(null==observer || observer.isEmpty()) return;
			for(DeviceObservation deviceObservation:observer){
				if(deviceObservation.matches(dev)){
					deviceObservation.getListener().deviceAdded(dev);
				}
			}
		}
		@Override
		public void deviceRemoved(Device dev) throws IOException{
			synchronized (observers) {
				int vendorId				= dev.getDeviceDescriptor().getVendorId();
				checkAndRemove(observers.get(vendorId), dev);
				checkAndRemove(observers.get(DeviceObservation.NO_SPECIFIC_VENDOR), dev);
			}
		}
		private void checkAndRemove(List<DeviceObservation> observer,Device dev)
				throws IOException{
			if(null==observer || observer.isEmpty()) return;
			for(DeviceObservation deviceObservation:observer){
				if(deviceObservation.matches(dev)){
					deviceObservation.getListener().deviceRemoved(dev);
				}
			}
		}
		
	}
}
