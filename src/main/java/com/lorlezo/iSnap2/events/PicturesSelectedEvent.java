package com.lorlezo.iSnap2.events;

import android.net.Uri;

import java.util.List;

/**
 * Event that is used when a list of multiple pictures has been selected (from the gallery).
 */
public class PicturesSelectedEvent {
	private List<Uri> locations;

	public PicturesSelectedEvent(List<Uri> locations) {
		this.locations = locations;
	}

	public List<Uri> getLocations() {
		return locations;
	}
}
