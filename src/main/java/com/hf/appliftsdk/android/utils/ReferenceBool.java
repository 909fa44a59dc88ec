/*
 * A mutable holder that a method can set for its caller to read afterwards.
 */
package com.hf.appliftsdk.android.utils;

/**
 * A boolean that a callee can change for its caller.
 */
public class ReferenceBool {

	public boolean value;

	public ReferenceBool(boolean value) {
		this.value = value;
	}
}
