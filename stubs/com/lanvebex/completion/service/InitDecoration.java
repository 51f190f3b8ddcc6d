// Stand-in for the platform's com.lanvebex.completion.service.InitDecoration: the decoration mapping, which does nothing here.
package com.lanvebex.completion.service;

public class InitDecoration {
	private static final InitDecoration INSTANCE = new InitDecoration();

	public static InitDecoration getInstance() {
		return INSTANCE;
	}

	/** The platform maps its decorations here; there are none to map here. */
	public void init() {
	}
}
