/*
 * Names a call line; all of the call state lives in Session, and CabDispatch keeps four of these
 * lines.
 */
package ralleren.ncs.models;

/** A call line: the session on it, under the line's name. */
public class Line extends Session {

	private final String lineName;

	public Line(String lineName) {
		this.lineName = lineName;
	}

	public String getLineName() {
		return lineName;
	}
}
