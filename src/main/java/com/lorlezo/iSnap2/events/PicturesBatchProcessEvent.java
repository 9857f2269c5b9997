package com.lorlezo.iSnap2.events;

/**
 * Event that is used when a batch of pictures has been processed, and either the next batch should
 * be processed, or the process is finished.
 */
public class PicturesBatchProcessEvent {
	private boolean processNext;

	public PicturesBatchProcessEvent(boolean processNext) {
		this.processNext = processNext;
	}

	public boolean isProcessNext() {
		return processNext;
	}
}
