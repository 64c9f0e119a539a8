package com.obvalix.lotterywinner.model;

import java.io.Serializable;

/**
 * A member of the group that tickets are shared with. The selected flag is the tick in the
 * members lists and is not stored.
 */
public class GroupMember implements Serializable {

	private String id;
	private String name;
	private String phoneNumber;
	private String email;
	private boolean selected;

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

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
