package com.lorlezo.iSnap2.events;

/**
 * Event that is used to trigger download of pictures.
 */
public class DownloadPicturesEvent {}
