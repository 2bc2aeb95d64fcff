/*
 * Turns one PIM message string into a PIM_TaxiRide, one field at a time.
 */
package ralleren.ncs.taxiride;

/** Parses a PIM message: TAG=VALUE fields separated by '|', as "MSG=FARE|AMOUNT=12.50". */
public class TaxiRideMessageHandler {

	private final String message;

	public TaxiRideMessageHandler(String message) {
		this.message = message;
	}

	/** A field with no '=' is kept under its tag with an empty value. */
	public PIM_TaxiRide parse() {
		PIM_TaxiRide data = new PIM_TaxiRide();
		// The bar is escaped because split takes a regular expression; a null message throws
		// NullPointerException here.
		for (String field : message.split("\\|")) {
			if (field.trim().length() == 0)
				continue;
			// Only the first '=' splits the field, so "A=b=c" stores "b=c" under A; both the tag
			// and the value are trimmed.
			int eq = field.indexOf('=');
			if (eq < 0)
				data.put(field.trim(), "");
			else
				data.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
		}
		return data;
	}
}
