package com.lorlezo.iSnap2.events;

import android.net.Uri;

import com.lorlezo.iSnap2.models.api.LocationModel;

/**
 * Event that is used when a single picture has been selected (from camera or gallery)
 */
public class PictureSelectedEvent {
	private Uri uri;
	private LocationModel locationModel;


	public PictureSelectedEvent(Uri uri) {
		this.uri = uri;
	}

	public PictureSelectedEvent(Uri uri, LocationModel locationModel) {
		this.uri = uri;
		this.locationModel = locationModel;
	}

	public Uri getUri() {
		return uri;
	}

	public LocationModel getLocationModel() {
		return locationModel;
	}
}
