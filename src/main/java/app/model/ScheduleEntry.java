/*
 * Holds one schedule entry's title and end time as strings, each with a getter and setter.
 */
package app.model;

public class ScheduleEntry {
	public String title;
	public String end;


	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {

		this.title = title;

	}

	// the begin time is not stored
	public void setBegin(String begin) {

	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {

		this.end = end;

	}



}
