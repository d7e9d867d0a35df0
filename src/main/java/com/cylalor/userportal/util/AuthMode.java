/*
 * Lists four authentication modes as constants with no behaviour.
 */
package com.cylalor.userportal.util;

public enum AuthMode {
	NORMAL,
	PINPAD,
	DUAL,
	EXPLICIT
}
