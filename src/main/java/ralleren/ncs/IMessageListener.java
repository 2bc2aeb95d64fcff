/*
 * Implemented by CabDispatch and by the tests' probe. getName is the key a listener is kept under
 * in the concurrent listener maps, so names must be unique and non-null.
 */
package ralleren.ncs;

import ralleren.ncs.taximeter.messages.MeterMessage;
import ralleren.ncs.taxiride.PIM_TaxiRide;

/** Hears what the TaxiRide PIM and the taxi meter send, and the link's errors. */
public interface IMessageListener {

	String getName();

	void receivedTaxiRideData(PIM_TaxiRide data);

	void receivedMeterMessage(MeterMessage message);

	void exception(String message);

	void exceptionToast(String message);
}
