/*
 * Models a USB device or hub reached through native Windows calls, and keeps the tree of hubs and
 * the devices on their ports up to date. Native handles are opened lazily through ensureOpen, in
 * the smallest access State that covers both the current and the requested access. A caller that
 * opened a handle closes it again afterwards. Most per-device queries (configuration, string
 * descriptors, speed, driver key name) go through the parent hub's handle together with this
 * device's port number. scan rebuilds a hub's children by matching the devInsts reported for it to
 * its ports by driver key name, then scans child hubs in turn and reports removed and added
 * devices to the bus object.
 */
package usb.windows;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import usb.core.Configuration;
import usb.core.Device;
import usb.core.DeviceDescriptor;
import usb.core.DeviceSPI;
import usb.core.Interface;
import usb.core.Speed;

@SuppressWarnings ( "javadoc" )
public class DeviceImpl
      extends Device
      implements
      DeviceSPI,
      Closeable
{
   // Access level of the native handle; CLOSED means no handle is held.
   enum State
   {
      /**
       * Each constant lists the states that also satisfy it: READ is satisfied by READ or
       * READ_WRITE, WRITE by WRITE or READ_WRITE, and CLOSED by every state.
       */
      READ_WRITE ( true, true ), READ ( false, true, READ_WRITE ), WRITE (
            true, false, READ_WRITE
      ), CLOSED ( false, false, READ_WRITE, READ, WRITE );

      /**
       * States that satisfy this one when it is requested; isSufficient looks them up here.
       */
      List <State> sufficientStates = new ArrayList <State>();

      boolean writeNeeded;

      boolean readNeeded;

      /**
       * Creates a new instance of this class.
       * @param needWrite
       * @param needRead
       * @param sufficientStates
       */
      State(
            boolean needWrite,
            boolean needRead,
            State... sufficientStates )
      {
         // Every state satisfies itself, so asking for the current state never forces a reopen.
         this.sufficientStates.add( this );
         for ( State state : sufficientStates )
         {
            this.sufficientStates.add( state );
         }
         this.writeNeeded = needWrite;
         this.readNeeded = needRead;
      }

      /**
       * Returns a state that covers both this state and the requested one.
       * @param newState
       * @return
       */
      public State getSufficientState(
            State newState )
      {
         // Current READ_WRITE, request READ: READ lists READ_WRITE, so READ_WRITE is kept. Current
         // CLOSED, request READ: READ is returned. Current READ, request WRITE: neither covers the
         // other, so READ_WRITE is returned. Requesting CLOSED keeps the current state, so this
         // never lowers access.
         if ( newState.isSufficient( this ) )
         {
            return this;
         }
         else if ( this == CLOSED )
         {
            return newState;
         }
         else
         {
            return READ_WRITE;
         }
      }

      /**
       * @return the readNeeded
       */
      public boolean isReadNeeded()
      {
         return readNeeded;
      }

      /**
       * True when the given state is one of those listed for this state as meeting its needs.
       */
      public boolean isSufficient(
            State state )
      {
         return sufficientStates.contains( state );
      }

      /**
       * @return the writeNeeded
       */
      public boolean isWriteNeeded()
      {
         return writeNeeded;
      }
   }

   // Port count of this device; -1 means not read yet, and getNumPorts caches the first result
   // there.
   int numPorts = -1;

   // Port on the parent hub that this device is attached to; -1 until addDevice sets it.
   int hubPortNumber = -1;

   final USB usb;

   // Parent hub; its handle and this device's port number serve the configuration, string, speed
   // and driver key queries.
   DeviceImpl hub;

   DeviceDescriptor descriptor;

   Configuration configuration;

   Speed speed = Speed.UNKNOWN;

   int devInst;

   String driverName;

   // Cache of string descriptors keyed by string index shifted left 16 bits, ORed with the
   // language.
   Map <Integer, String> stringDescriptors = new HashMap <Integer, String>();

   String devicePath;

   // Child devices keyed by hub port number; a TreeMap keeps them in port order.
   Map <Integer, DeviceImpl> children = new TreeMap <Integer, DeviceImpl>();

   // Access the native handle is open with; changed only by reopen, close and the failed-open path
   // in ensureOpen.
   State state = State.CLOSED;

   // Native handle; 0 when closed, and ensureOpen treats a 0 handle in an open state as a failed
   // open.
   int handle;

   // Stored as the path when the path lookup fails; because it is non-null, getDevicePath does not
   // try the lookup again.
   final static String INVALID = "";

   /**
    * Creates a new instance of this class.
    */
   DeviceImpl(
         final USB bus,
         int address )
   {
      // Used by addDevice for devices found on a hub port; devInst stays 0 until setDevInst
      // assigns one.
      super( null, bus, address );
      this.usb = bus;
   }

   DeviceImpl(
         final USB bus,
         int devInst,
         String devicePath,
         int address )
   {
      // Used when the devInst and device path are already known.
      super( null, bus, address );
      this.devicePath = devicePath;
      this.usb = bus;
      this.devInst = devInst;
   }

   // Not supported: this throws UnsupportedOperationException, as do clearHalt, getClaimer,
   // getConfigBuf, readControl, readIntr, releaseInterface, setInterface, writeBulk, writeControl
   // and writeIntr.
   @Override
   public
         void
         claimInterface(
               final int ifnum )
               throws
               IOException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public
         int
         clearHalt(
               final byte ep )
               throws
               IOException
   {
      throw new UnsupportedOperationException();
   }

   /**
    * @see usb.core.DeviceSPI#close()
    * @see java.io.Closeable#close()
    */
   @Override
   public
         void
         close()
               throws
               IOException
   {
      // The state is set to CLOSED before closeNative runs, so a repeated close finds CLOSED and
      // does not release the handle a second time.
      synchronized ( this )
      {
         if ( this.state != State.CLOSED )
         {
            Windows.LOGGER
                  .finest( String.format( "[%d] close from %s", this.devInst, this.state ) );
            this.state = State.CLOSED;
            closeNative( handle );
            this.handle = 0;
         }
      }
   }

   /**
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public
         boolean
         equals(
               final Object obj )
   {
      if ( this == obj )
      {
         return true;
      }
      if ( obj == null )
      {
         return false;
      }
      if ( getClass() != obj.getClass() )
      {
         return false;
      }
      final DeviceImpl other = (DeviceImpl) obj;
      // Devices with different devInsts differ, as hashCode has it; 0 means none is known yet.
      // Otherwise devices match by hub and port, and two devices without a hub are equal.
      if ( devInst != other.devInst )
      {
         return false;
      }
      if ( hub != null && other.hub != null )
      {
         // hub.equals recurses up the hub chain, so two devices match only when their hubs match
         // in the same way and the port numbers are equal.
         if ( hub.equals( other.hub ) && hubPortNumber == other.hubPortNumber )
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      else if ( hub == other.hub )
      {
         return true;
      }
      return false;
   }

   /**
    * @see usb.core.DeviceSPI#getChild(int)
    */
   @Override
   public
         Device
         getChild(
               final int port )
               throws
               IOException
   {
      // Returns null for a port that has no known child; the map is filled by scan.
      return children.get( port );
   }

   @Override
   public
         String
         getClaimer(
               final int ifnum )
               throws
               IOException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public
         byte[]
         getConfigBuf(
               final int config )
               throws
               IOException
   {
      throw new UnsupportedOperationException();
   }

   /**
    * @see usb.core.Device#getConfiguration()
    */
   @Override
   public
         Configuration
         getConfiguration()
               throws
               IOException
   {
      // Reads the configuration at index 0.
      return getConfiguration( 0 );
   }

   /**
    * @see usb.core.Device#getConfiguration(int)
    */
   @Override
   public
         Configuration
         getConfiguration(
               int index )
               throws
               IOException
   {
      // If ensureOpen throws, oldState stays null and the finally block leaves the hub as it is.
      State oldState = null;
      try
      {
         oldState = hub.ensureOpen( State.READ );
         // The descriptor is fetched through the hub's handle for this device's port, not through
         // this device's own handle.
         return new Configuration( this, getConfigurationDescriptorNative(
               hub.getHandle(), getHubPortNum(), index ) );
      }
      finally
      {
         // The hub is closed only when this call opened it; a handle someone else opened stays
         // open.
         if ( oldState == State.CLOSED )
         {
            hub.close();
         }
      }
   }

   /**
    * @see usb.core.DeviceSPI#getCurrentConfigurationIndex()
    */
   @Override
   public
         int
         getCurrentConfigurationIndex()
   {
      // Stays 0 and is returned when the hub cannot be opened or the native query fails; the
      // failure is only logged.
      int index = 0;
      State oldState = null;
      try
      {
         try
         {
            oldState = hub.ensureOpen( State.READ );
            index = getCurrentConfigurationNative( hub.getHandle(), getHubPortNum() );
         }
         finally
         {
            if ( oldState == State.CLOSED )
            {
               hub.close();
            }
         }
      }
      catch ( IOException exception )
      {
         Windows.LOGGER.log(
               Level.WARNING,
               String.format( "[%d, %s] Unable to get current configuration index for %d. child of [%d]: %s", this.devInst, this.devicePath, getHubPortNum(),
                     hub.devInst, exception.getMessage() ) );
      }
      return index;
   }

   /**
    * @see usb.core.DeviceSPI#getDeviceDescriptor()
    */
   @Override
   public
         DeviceDescriptor
         getDeviceDescriptor()
   {
      synchronized ( this )
      {
         // A device without a descriptor gets a fixed 18-byte one, built once under the lock and
         // then cached.
         if ( descriptor == null )
         {
            // synthetic descriptor for a device that has none yet
            byte[] bs = new byte[18];
            bs[0] = 0x12;
            bs[1] = 0x01;
            bs[3] = 0x02;
            bs[7] = 8;
            bs[8] = (byte) 0x81;
            bs[9] = (byte) 0x81;
            bs[10] = (byte) 0x81;
            bs[11] = (byte) 0x81;
            bs[12] = 0x01;
            bs[13] = 0x01;
            bs[16] = 0x01;
            bs[17] = 0x01;
            descriptor = new DeviceDescriptor( this, bs );
            // Key 1 << 16 is string index 1 with language 0 in the getString key scheme, so that
            // lookup yields the bus id without a native call.
            stringDescriptors.put( 1 << 16, usb.getBusId() );
         }
      }
      return descriptor;
   }

   public
         String
         getDevicePath()
   {
      synchronized ( this )
      {
         // The path is looked up from devInst once; a failure stores INVALID, so later calls
         // return it without retrying.
         if ( devicePath == null )
         {
            try
            {
               devicePath = Windows.getDevicePathNative( this.devInst );
            }
            catch ( final IOException exception )
            {
               devicePath = INVALID;
            }
         }
      }
      return devicePath;
   }

   public
         String
         getDriverKeyName()
               throws
               IOException
   {
      synchronized ( this )
      {
         if ( driverName == null )
         {
            // Asks the parent hub for the driver key name of this device's port and caches the
            // result; a failure throws and leaves the field null, so the next call asks again.
            driverName = this.hub.getDriverKeyName( this.hubPortNumber );
         }
         return driverName;
      }
   }

   /**
    * @see usb.core.DeviceSPI#getHub()
    */
   @Override
   public
         Device
         getHub()
   {
      return hub;
   }

   /**
    * @see usb.core.DeviceSPI#getHubPortNum()
    */
   @Override
   public
         int
         getHubPortNum()
   {
      return hubPortNumber;
   }

   @Override
   public
         int
         getNumPorts()
   {
      synchronized ( this )
      {
         // Read once under the lock: a failed open or a failed native call caches 0, so later
         // calls return 0 without querying again.
         if ( numPorts == -1 )
         {
            State oldState = null;
            try
            {
               oldState = ensureOpen( State.READ );
               this.numPorts = getNumberOfPortsNative( this.getHandle() );
               // A negative native result is stored as 0, so isHub and the scan checks see no
               // ports.
               if ( this.numPorts < 0 )
               {
                  this.numPorts = 0;
               }
            }
            catch ( final IOException exception )
            {
               numPorts = 0;
            }
            // Closes only if this call opened the handle; a close failure is ignored because
            // numPorts is already set.
            if ( oldState == State.CLOSED )
            {
               try
               {
                  close();
               }
               catch ( IOException exception )
               {
                  // not much we can do here
               }
            }
         }
      }
      return numPorts;
   }

   /**
    * @see usb.core.Device#getSpeed()
    */
   @Override
   public
         Speed
         getSpeed()
   {
      return speed;
   }

   /**
    * @see usb.core.DeviceSPI#getString(int, int)
    */
   @Override
   public
         String
         getString(
               final int stringIndex,
               final int language )
               throws
               IOException
   {
      if ( stringIndex < 0 && stringIndex > 255 )
      {
         throw new IllegalArgumentException( "illegal stringIndex" );
      }
      if ( language < 0 && language > 255 )
      {
         throw new IllegalArgumentException( "illegal language" );
      }
      // For example, index 2 and language 9 give key 131072 + 9 = 131081.
      Integer key = stringIndex << 16 | language;
      String descriptor = stringDescriptors.get( key );
      // Only a cache miss opens the hub; the result is stored, so repeated lookups cost no native
      // call.
      if ( descriptor == null )
      {
         try
         {
            State oldState = null;
            try
            {
               oldState = hub.ensureOpen( State.READ );
               descriptor = getStringDescriptorNative( hub.getHandle(), getHubPortNum(), stringIndex, language );
               stringDescriptors.put( key, descriptor );
            }
            finally
            {
               if ( oldState == State.CLOSED )
               {
                  hub.close();
               }
            }
         }
         catch ( IOException exception )
         {
            // Open and native failures are rethrown with the index, language, port and hub devInst
            // in the message.
            throw new IOException( String.format( "Unable to get string descriptor (%d %d) index for %d. child of [%d]: %s", stringIndex, language, getHubPortNum(),
                  hub.devInst, exception.getMessage() ) );
         }
      }
      return descriptor;
   }

   public
         String
         getUniqueDeviceID()
   {
      // Returns the field as it is, without the lookup getDevicePath does, so it stays null until
      // a path was passed in or looked up.
      return devicePath;
   }

   /**
    * @see java.lang.Object#hashCode()
    */
   @Override
   public
         int
         hashCode()
   {
      // Combines devInst, the hub's hash and the port number; the hub's hash again covers its own
      // hub and port.
      final int prime = 31;
      int result = 1;
      result = prime * result + devInst;
      result = prime * result + ( ( hub == null ) ? 0 : hub.hashCode() );
      result = prime * result + hubPortNumber;
      return result;
   }

   @Override
   public
         int
         readBulk(
               final int ep,
               final byte[] buf,
               int off,
               int length )
               throws
               IOException
   {
      // Raises the handle to at least READ and leaves it open, so later reads use the same handle.
      ensureOpen( State.READ );
      return readNative( this.handle, buf, off, length );
   }

   @Override
   public
         byte[]
         readControl(
               final byte type,
               final byte request,
               final short value,
               final short index,
               final short length )
               throws
               IOException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public
         byte[]
         readIntr(
               final int ep,
               final int len )
               throws
               IOException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public
         void
         releaseInterface(
               final int ifnum )
               throws
               IOException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public
         void
         setInterface(
               final int ifnum,
               final int alt )
               throws
               IOException
   {
      throw new UnsupportedOperationException();
   }

   /**
    * @see java.lang.Object#toString()
    */
   @Override
   public
         String
         toString()
   {
      // @formatter:off

      if( this.getAddress() == 0 )
      {
         // Address 0 is printed as the root, without querying ports.
         return new StringBuilder( "ROOT [" ).append( "] " ).append( "Root Addr[" )
               .append( this.getAddress() ).append( "]" ).toString();
      }
      else if( this.getNumPorts() > 0 )
      {
         // getNumPorts may open and close the native handle the first time, so toString can cause
         // native calls.
         return new StringBuilder( "EXTERNAL HUB [" ).append( this.getDevInst() ).append( "] "
               + " on Port[" ).append( this.getHubPortNum() ).append( "] " + "  Hub Addr[" )
               .append( this.getAddress() ).append( "]" ).toString();
      }
      else
      {
         return new StringBuilder( "USB DEVICE   [" ).append( this.getDevInst() ).append( "] "
               + " on Port[" ).append( this.getHubPortNum() ).append( "] " + "  Dev Addr[" )
               .append( this.getAddress() ).append( "]" ).toString();
      }
      // @formatter:on
   }

   @Override
   public
         void
         writeBulk(
               final int ep,
               final byte[] buf )
               throws
               IOException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public
         void
         writeControl(
               final byte type,
               final byte request,
               final short value,
               final short index,
               final byte[] buf )
               throws
               IOException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public
         void
         writeIntr(
               final int ep,
               final byte[] buf )
               throws
               IOException
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Moves already known children whose devInst is still present into newChildren.
    * @param newChildren
    * @param childDevInst
    */
   private void extractKnownDevices(
         final TreeMap <Integer, DeviceImpl> newChildren,
         final LinkedList <Integer> childDevInst )
   {
      // For each known child, searches the remaining devInsts; a match is taken off the list and
      // the child keeps its port in newChildren, so the list ends up holding only the devInsts of
      // devices not yet known.
      for ( final Map.Entry <Integer, DeviceImpl> child : children.entrySet() )
      {
         final Iterator <Integer> iterator = childDevInst.iterator();
         while ( iterator.hasNext() )
         {
            // The Integer from the list is unboxed and compared to the child's devInst by value.
            if ( child.getValue().devInst == iterator.next() )
            {
               iterator.remove();
               newChildren.put( child.getKey(), child.getValue() );
            }
         }
      }
   }

   private
         String
         getDriverKeyName(
               int hubPortNumber )
               throws
               IOException
   {
      // Stays "UNKNOWN" only until the native call returns; on failure the method throws instead
      // of returning it.
      String driverName = "UNKNOWN";
      State oldState = State.CLOSED;
      try
      {
         // This hub's handle is opened READ_WRITE for the query and closed again afterwards if
         // this call opened it.
         oldState = this.ensureOpen( State.READ_WRITE );
         driverName = getNodeDriverKeyNameNative( this.handle, hubPortNumber );
         if ( oldState == State.CLOSED )
         {
            this.close();
         }
         return driverName;
      }
      catch ( final IOException exception )
      {
         if ( oldState == State.CLOSED )
         {
            this.close();
         }
         throw new IOException( String.format( "[%d] Cannot retrieve driver key name of %d: %s", this.devInst, hubPortNumber, exception ) );
      }
   }

   /**
    * Matches the remaining devInsts to the hub's ports by their driver key names.
    * @param newChildren
    * @param childDevInst
    * @throws IOException
    */
   private void matchUnknownDevices(
         final TreeMap <Integer, DeviceImpl> newChildren,
         final LinkedList <Integer> childDevInst )
               throws
               IOException
   {
      State oldState = State.CLOSED;
      try
      {
         final List <DeviceImpl> hubChildren = new ArrayList <DeviceImpl>();
         // Opens this hub for reading; the getNumPorts call below finds it already open and so
         // does not close it.
         oldState = ensureOpen( State.READ );
         // Fills hubChildren with one device for each occupied port, each carrying its port
         // number.
         scanChildsNative( getHandle(), getNumPorts(), hubChildren );
         if ( !newChildren.isEmpty() )
         {
            // Ports already settled by extractKnownDevices are dropped, so only unclaimed ports
            // are matched against the remaining devInsts.
            for ( final Iterator <DeviceImpl> iterator = hubChildren.iterator(); iterator.hasNext(); )
            {
               if ( newChildren.containsKey( iterator.next().hubPortNumber ) )
               {
                  iterator.remove();
               }
            }
         }
         // A count mismatch is only logged; matching still goes ahead by driver key name.
         if ( hubChildren.size() != childDevInst.size() )
         {
            Windows.LOGGER.log( Level.WARNING, String.format( "[%d, %s] unmatching DevInsts (%d) and devices (%d)", this.devInst, this.devicePath,
                  childDevInst.size(), hubChildren.size() ) );
         }
         if ( hubChildren.size() > 0 )
         {
            // Maps each port device's driver key name, read through this hub's handle, to that
            // device.
            final Map <String, DeviceImpl> driverNames = new HashMap <String, DeviceImpl>();
            for ( final DeviceImpl child : hubChildren )
            {
               try
               {
                  final String driverName = getNodeDriverKeyNameNative( getHandle(), child.hubPortNumber );
                  if ( driverNames.containsKey( driverName ) )
                  {
                     Windows.LOGGER.log( Level.WARNING, String.format( "[%d, %s] already contains driver %s", this.devInst, this.devicePath, driverName ) );
                  }
                  // If two ports report the same driver key name, the later one replaces the
                  // earlier one in the map.
                  driverNames.put( driverName, child );
               }
               catch ( final IOException exception )
               {
                  Windows.LOGGER.log( Level.WARNING,
                        String.format( "[%d, %s] cannot retrieve driver key name for port %d: %s", this.devInst, this.devicePath, child.hubPortNumber, exception.getMessage() ) );
               }
            }
            for ( final Integer devInst : childDevInst )
            {
               try
               {
                  // The devInst's own driver key name selects the port device; for example, a
                  // devInst whose name equals the name read for port 3 is placed under key 3.
                  final DeviceImpl child = driverNames.get( getDriverKeyNameNative( devInst ) );
                  if ( child != null )
                  {
                     // setDevInst also refreshes the child's speed through this hub.
                     child.setDevInst( devInst );
                     newChildren.put( child.hubPortNumber, child );
                  }
                  else
                  {
                     // Unmatched devInsts are logged and dropped, so no device is created for them
                     // in this scan.
                     Windows.LOGGER.log(
                           Level.WARNING,
                           String.format( "[%d, %s] child [%d] with driver [%s] not found in %s", this.devInst, this.devicePath, devInst,
                                 getDriverKeyNameNative( devInst ), driverNames.keySet() ) );
                  }
               }
               catch ( final IOException exception )
               {
                  Windows.LOGGER.log( Level.WARNING,
                        String.format( "[%d, %s] cannot retrieve driver key name for devinst %d: %s", this.devInst, this.devicePath, devInst, exception.getMessage() ) );
               }
            }
         }
      }
      finally
      {
         // Closes this hub only if this call opened it, also when matching fails with an
         // exception.
         if ( oldState == State.CLOSED )
         {
            close();
         }
      }
   }

   private void setDevInst(
         final int devInst )
   {
      // Speed is read again each time a devInst is assigned.
      this.devInst = devInst;
      this.updateSpeed();
   }

   private native void scanChildsNative(
         int handle,
         int ports,
         List <DeviceImpl> childDevices );

   protected final
         State
         ensureOpen(
               State newState )
               throws
               IOException
   {
      // Quick path without the lock when the exact state is already held; this returns the current
      // state, never CLOSED, so callers do not close.
      if ( newState == this.state )
      {
         return this.state;
      }
      synchronized ( this )
      {
         // Widens the request to a state covering both current and requested access; for example,
         // current READ with request WRITE becomes READ_WRITE.
         newState = state.getSufficientState( newState );
         if ( this.state != newState )
         {
            State oldState = this.state;
            reopen( newState );
            // openNative can return 0 without throwing. A zero handle in an open state counts as a
            // failed open, and leaves the device CLOSED.
            if ( this.handle == 0 && this.state != State.CLOSED )
            {
               this.state = State.CLOSED;
               throw new IOException( "cannot open " + getDevicePath() );
            }
            // Returns the state before the reopen; callers that get CLOSED opened the handle
            // themselves and must close it.
            return oldState;
         }
         // No reopen was needed; the current state is returned so the caller leaves the handle
         // open.
         return this.state;
      }
   }

   /**
    * @see java.lang.Object#finalize()
    */
   @Override
   protected
         void
         finalize()
               throws
               Throwable
   {
      try
      {
         // Releases a still open native handle when the object is finalized.
         close();
      }
      finally
      {
         super.finalize();
      }
   }

   protected final
         int
         getHandle()
   {
      return handle;
   }

   void
         addDevice(
               final List <DeviceImpl> devices,
               final int port,
               final int address,
               final byte[] deviceDescriptor )
   {
      // Builds a child with the given address and descriptor bytes, linked to this hub at the
      // given port, and appends it to the list.
      DeviceImpl device = new DeviceImpl( usb, address );
      device.descriptor = new DeviceDescriptor( device, deviceDescriptor );
      device.hubPortNumber = port;
      device.hub = this;
      devices.add( device );
   }

   int
         getDevInst()
   {
      return devInst;
   }

   boolean
         isHub()
   {
      // Uses only the cached port count: false while numPorts is still -1 or 0, without a native
      // query.
      if ( numPorts > 0 )
      {
         return true;
      }
      return false;
   }

   void
         reopen(
               State newState )
               throws
               IOException
   {
      try
      {
         Windows.LOGGER.finest( String.format( "[%d, %s] (re)open: %s -> %s", this.devInst, getDevicePath(), this.state, newState ) );
         // The old handle is released before the new one is opened, so a failed open leaves the
         // device CLOSED.
         close();
         this.handle = openNative( getDevicePath(), newState.isReadNeeded(), newState.isWriteNeeded() );
      }
      catch ( final IOException exception )
      {
         throw new IOException( String.format( "[%d] cannot open handle %s. " + this.numPorts, this.devInst, getDevicePath(), exception ) );
      }
      // The state is set only after openNative returned; an exception skips this, leaving CLOSED
      // from the close above.
      this.state = newState;
   }

   void
         scan()
               throws
               IOException
   {
      // Child list, removals and additions are worked out under the lock; child hubs are scanned
      // and the bus is notified after the lock is released.
      final TreeMap <Integer, DeviceImpl> newChildren = new TreeMap <Integer, DeviceImpl>();
      final Map <Integer, DeviceImpl> removedDevices;
      final List <Integer> addedPorts;
      synchronized ( this )
      {
         // devInsts reported for this hub; every entry matched below is taken off this list.
         final LinkedList <Integer> childDevInst = new LinkedList <Integer>( getChildren( devInst ) );
         // find matching devices
         extractKnownDevices( newChildren, childDevInst );
         if ( !childDevInst.isEmpty() )
         {
            // try to locate the new devices directly at the hub's port numbers
            matchUnknownDevices( newChildren, childDevInst );
         }
         // determine the removed ones
         removedDevices = new HashMap <Integer, DeviceImpl>( children );
         // A port is kept only if it holds the same object as before; a different device on the
         // same port counts as removed and then added.
         for ( final Integer port : newChildren.keySet() )
         {
            if ( newChildren.get( port ) == children.get( port ) )
            {
               removedDevices.remove( port );
            }
         }
         // remove them from this instance
         for ( final Integer removedPort : removedDevices.keySet() )
         {
            children.remove( removedPort );
         }

         // determine the added devices
         addedPorts = new ArrayList <Integer>( newChildren.keySet() );
         // Removals have already been taken out of children, so a port whose device changed shows
         // up here as added.
         addedPorts.removeAll( children.keySet() );
         for ( final Integer addedPort : addedPorts )
         {
            DeviceImpl device = newChildren.get( addedPort );
            // A device with an HID interface is wrapped in HIDDevice; if wrapping fails, the plain
            // device is stored.
            Interface hid = getHID( device );
            if ( hid != null )
            {
               try
               {
                  device = new HIDDevice( device, hid );
               }
               catch ( final IOException exception )
               {
                  Windows.LOGGER.log( Level.SEVERE, String.format( "[%d, %s] Could not scan HID: %s", device.devInst, device.devicePath, exception.getMessage() ) );
               }
            }
            children.put( addedPort, device );
         }
         if ( !newChildren.isEmpty() )
         {
            Windows.LOGGER.log( Level.FINER, String.format( "[%d, %s] Found: %s", this.devInst, this.devicePath, newChildren ) );
         }
      }

      // Every child with ports is scanned in turn, including newly added hubs, so devices behind a
      // new hub are reported to the bus before the hub itself.
      for ( final Map.Entry <Integer, DeviceImpl> child : children.entrySet() )
      {
         if ( child.getValue().getNumPorts() > 0 )
         {
            // need to check subgroup
            child.getValue().scan();
         }
      }
      // notify usb of this event
      // A removed hub takes the devices behind it along.
      final LinkedList <DeviceImpl> removed = new LinkedList <DeviceImpl>( removedDevices.values() );
      // Works through the removed devices breadth-first, adding each one's children, so every
      // device behind a removed hub is also reported as removed.
      while ( !removed.isEmpty() )
      {
         final DeviceImpl removedDevice = removed.remove();
         removed.addAll( removedDevice.children.values() );
         usb.removeDevice( removedDevice );
      }
      // Additions are reported after all removals, in ascending port order.
      for ( final Integer addedPort : addedPorts )
      {
         usb.addDevice( children.get( addedPort ) );
      }
   }

   void
         updateSpeed()
   {
      // A device without a hub keeps its current speed; only per-port queries through the hub can
      // set it.
      if ( this.hub != null )
      {
         State oldState = null;
         try
         {
            try
            {
               oldState = hub.ensureOpen( State.READ );
               // Native codes 0, 1 and 2 map to LOW, FULL and HIGH; any other code leaves the
               // speed as it was.
               switch ( getSpeedNative( hub.getHandle(), getHubPortNum() ) )
               {
                  case 0:
                     speed = Speed.LOW;
                  break;
                  case 1:
                     speed = Speed.FULL;
                  break;
                  case 2:
                     speed = Speed.HIGH;
                  break;
                  default:
                  break;
               }
            }
            finally
            {
               if ( oldState == State.CLOSED )
               {
                  hub.close();
               }
            }
         }
         catch ( IOException exception )
         {
            Windows.LOGGER.log(
                  Level.WARNING,
                  String.format( "[%d, %s] Unable to get speed for %d. child of [%d]: %s", this.devInst, this.devicePath, getHubPortNum(), hub.devInst,
                        exception.getMessage() ) );
            // A failed open or query resets the speed to UNKNOWN.
            speed = Speed.UNKNOWN;
         }
      }
   }

   private native static void fillChildInstsNative(
         final int devInst,
         final List <Integer> childInsts )
         throws
         IOException;

   private native static byte[] getConfigurationDescriptorNative(
         int handle,
         int port,
         int index );

   private native static int getCurrentConfigurationNative(
         int handle,
         int port );

   // Returns the HID interface of a device whose class is defined per interface, or null; it reads
   // configuration 0 through the hub and inspects alternate setting 0 of each interface. When
   // several interfaces are HID, a warning is logged and the last one is returned. A read failure
   // is logged and whatever was found before it is returned.
   private static Interface getHID(
         DeviceImpl dev )
   {
      // class 0: defined at interface level
      if ( dev.getDeviceDescriptor().getDeviceClass() != 0 )
      {
         return null;
      }
      Interface retval = null;
      try
      {
         Configuration config = dev.getConfiguration();
         for ( int index = 0, count = config.getNumInterfaces(); index < count; ++index )
         {
            Interface intf = config.getInterface( index, 0 );
            // class 3: human interface device
            if ( intf.getInterfaceClass() == 3 )
            {
               if ( retval != null )
               {
                  Windows.LOGGER.log( Level.WARNING, String.format( "[%d, %s] multi-hid", dev.devInst, dev.devicePath ) );
               }
               retval = intf;
            }
         }
      }
      catch ( IOException exception )
      {
         Windows.LOGGER.log( Level.WARNING, String.format( "[%d, %s] Could not read descriptors: %s", dev.devInst, dev.devicePath, exception.getMessage() ) );
      }
      return retval;
   }

   private native static String getHubConnectionName(
         final int hubHandle,
         final int port );

   private native static int getNumberOfPortsNative(
         final int handle );

   private native static int getSpeedNative(
         final int handle,
         final int port );

   private native static String getStringDescriptorNative(
         final int handle,
         final int port,
         final int stringIndex,
         final int language );

   static native void closeNative(
         final int handle )
               throws
               IOException;

   static List <Integer> getChildren(
         final int devInst )
               throws
               IOException
   {
      final List <Integer> childInsts = new ArrayList <Integer>();
      try
      {
         // The native call appends the child devInsts to the list; a failure is rethrown with this
         // devInst in the message.
         fillChildInstsNative( devInst, childInsts );
         return childInsts;
      }
      catch ( final IOException exception )
      {
         throw new IOException( String.format( "[%d] Cannot retrieve list of children: %s", devInst, exception ) );
      }
   }

   static native String getDriverKeyNameNative(
         final int devInst )
               throws
               IOException;

   static native String getNodeDriverKeyNameNative(
         final int handle,
         final int hubPortNumber )
               throws
               IOException;

   static native int
         openNative(
               final String path,
               final boolean readRequired,
               final boolean writeRequired )
               throws
               IOException;

   static native int readNative(
         final int handle,
         final byte[] buf,
         final int off,
         final int length )
               throws
               IOException;
}
