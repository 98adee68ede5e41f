package com.belmeza.baseobjects;

public interface Debug {
	/**
	 * Both flags are compile-time constants, so code guarded by them is fixed at build time.
	 */
	public static final boolean Enable = true;
	public static final boolean NoNetwork = true;
}
