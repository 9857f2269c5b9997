package com.lorlezo.iSnap2.events;

/**
 * Event that is posted when validation is needed.
 */
public class ValidationEvent {
	/**
	 * Validate data for the first step.
	 */
	public static final int STEP1_EVENT = 1;
	/**
	 * Validate data for the second step.
	 */
	public static final int STEP2_EVENT = 2;
	/**
	 * Validate data for the third step.
	 */
	public static final int STEP3_EVENT = 3;
	/**
	 * Event code.
	 */
	private int code = 0;

	public ValidationEvent(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
