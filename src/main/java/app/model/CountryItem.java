/*
 * Holds a country's id and name as plain string fields with matching getters and setters.
 */
package app.model;

public class CountryItem {
	public String name;
	public String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {

		this.id = id;

	}

	public String getName() {

		return name;

	}

	public void setName(String name) {

		this.name = name;

	}

	// the lock value is not stored
	public void setLock(int i) {

	}

}
