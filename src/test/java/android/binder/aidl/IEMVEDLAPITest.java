/*
 * Checks that the IEMVEDLAPI proxy parcels the byte array to the service and copies the service's
 * writes back into the caller's array. EMVEDLService depends on this, since it writes its answer
 * over the request frame in place.
 */
package android.binder.aidl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IEMVEDLAPITest {

	@Test
	public void proxyCarriesTheArrayThroughOnTransactBothWays() throws RemoteException {
		byte[] received = new byte[4];
		IEMVEDLAPI.Stub service = new IEMVEDLAPI.Stub() {
			@Override
			public int serviceDispatch(byte[] bytes) {
				System.arraycopy(bytes, 0, received, 0, 4);
				bytes[0] = 9;
				return 7;
			}
		};
		// a binder of another process: no local interface, each call parceled through onTransact
		Binder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return service.onTransact(code, data, reply, flags);
			}
		};

		IEMVEDLAPI proxy = IEMVEDLAPI.Stub.asInterface(remote);
		// The plain Binder has no local interface, so asInterface returns a proxy rather than the
		// Stub itself.
		assertFalse(proxy instanceof IEMVEDLAPI.Stub);
		byte[] frame = { 1, 2, 3, 4 };
		assertEquals(7, proxy.serviceDispatch(frame));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, received);
		// The service's write of 9 at index 0 comes back into the caller's array, and its return
		// value 7 reaches the caller.
		assertArrayEquals(new byte[] { 9, 2, 3, 4 }, frame);
	}
}
