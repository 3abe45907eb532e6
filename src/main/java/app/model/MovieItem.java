/*
 * Holds one movie's id, title, year, description, photo, version and categories, with a getter and
 * setter each. MovieStore saves lists of it as JSON through Gson and reads them back.
 */
package app.model;

import org.json.JSONArray;

public class MovieItem {
	public String id;
	public String title, year, description, photo, version;

	/**
	 * Stays an org.json JSONArray rather than a typed list, so readers walk it with its own get
	 * methods.
	 */
	public JSONArray category;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}


	public JSONArray getCategory() {
		return category;
	}

	public void setCategory(JSONArray category) {
		this.category = category;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}



}
