package com.lorlezo.iSnap2.events;

/**
 * Event that is used to trigger refresh of list of pictures.
 */
public class RefreshPicturesEvent {}
