/*
 * Declares a class with no members at all.
 */
package com.lanvebex.pprcompletion.services.common;

@SuppressWarnings("nls")
public class DELPPRHTTPCommonServices {//NOSONAR
}
