package com.cylalor.userportal.utility;

import org.springframework.stereotype.Component;

/**
 * The Class PinUtils.
 */
@Component
public class PinUtils {

	/**
	 * Gets the otc from the pin using the security string.
	 *
	 * @param securityString the security string
	 * @param pin the pin
	 * @return the otc from pin
	 */
	public String getOTCFromPIN(String securityString, String pin) {
		String otc = "";
		if (!securityString.equals("")) {

			// Digit d picks character d (1-based) and 0 picks the tenth. For "4817362590" with pin
			// "1230" the result is "4810". A non-digit in the pin throws NumberFormatException.
			securityString += "0";
			for (int i = 0; i < pin.length(); i++) {
				int digitInPin = Integer.parseInt(pin.substring(i, i + 1));
				if (digitInPin == 0) {
					digitInPin = 10;
				}
				otc += securityString.substring(digitInPin - 1, digitInPin);
			}
			return otc;
		}
		return otc;
	}

}
