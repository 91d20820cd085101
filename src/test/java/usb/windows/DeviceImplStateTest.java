/*
 * Checks how DeviceImpl.State.getSufficientState picks a handle mode for a request. A closed state
 * takes the requested mode, a state that already covers the request is kept, and a READ and WRITE
 * mismatch widens to READ_WRITE.
 */
package usb.windows;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import usb.windows.DeviceImpl.State;

public class DeviceImplStateTest {
	@Test
	public void aClosedHandleOpensWithTheRequestedMode() {
		assertEquals(State.READ, State.CLOSED.getSufficientState(State.READ));
		assertEquals(State.WRITE, State.CLOSED.getSufficientState(State.WRITE));
	}

	@Test
	public void aCoveringModeIsKept() {
		assertEquals(State.READ, State.READ.getSufficientState(State.READ));
		assertEquals(State.READ_WRITE, State.READ_WRITE.getSufficientState(State.READ));
		// Asking for CLOSED requests nothing, so the open WRITE mode stays.
		assertEquals(State.WRITE, State.WRITE.getSufficientState(State.CLOSED));
	}

	@Test
	public void aMismatchWidensToReadWrite() {
		assertEquals(State.READ_WRITE, State.WRITE.getSufficientState(State.READ));
		assertEquals(State.READ_WRITE, State.READ.getSufficientState(State.WRITE));
	}
}
