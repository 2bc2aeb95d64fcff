/*
 * An ordered tag-to-value store for one parsed PIM message; only classes in this package can fill
 * it, and toString gives text such as "{MSG=FARE, AMOUNT=12.50}".
 */
package ralleren.ncs.taxiride;

import java.util.LinkedHashMap;
import java.util.Map;

/** A message from the back-seat PIM: its fields by tag, in the order they came. */
public class PIM_TaxiRide {

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	public String get(String tag) {
		return fields.get(tag);
	}

	/**
	 * A repeated tag overwrites the earlier value but keeps its first position in the order.
	 */
	void put(String tag, String value) {
		fields.put(tag, value);
	}

	@Override
	public String toString() {
		return fields.toString();
	}
}
