/*
 * Holds one channel's id, display name and photo file name for the channel list, with a getter and
 * setter for each.
 */
package app.model;

public class ChannelItem {
	public String name;
	public String id;
	public String photo;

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

	// the category is not stored
	public void setCategory(String category) {

	}

	public String getPhoto() {

		return photo;

	}

	public void setPhoto(String photo) {

		this.photo = photo;

	}

}
