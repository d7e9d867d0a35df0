package com.cylalor.userportal.spring;

/**
 * The form bean of the portal's pages.
 */
public class PinModel {

	private String name = "";
	private String otc = "";
	private String newotc = "";
	private String resetCode = "";
	private String otp1 = "";
	private String otp2 = "";
	private String sessionId = "";

	/** @return the username */
	public String getName() {
		return name;
	}

	/** @param name the username */
	public void setName(final String name) {
		this.name = name;
	}

	/** @return the one-time code */
	public String getOtc() {
		return otc;
	}

	/** @param otc the one-time code */
	public void setOtc(final String otc) {
		this.otc = otc;
	}

	/** @return the one-time code of the new PIN */
	public String getNewotc() {
		return newotc;
	}

	/** @param newotc the one-time code of the new PIN */
	public void setNewotc(final String newotc) {
		this.newotc = newotc;
	}

	/** @return the reset code */
	public String getResetCode() {
		return resetCode;
	}

	/** @param resetCode the reset code */
	public void setResetCode(final String resetCode) {
		this.resetCode = resetCode;
	}

	/** @return the first one-time password of the token */
	public String getOtp1() {
		return otp1;
	}

	/** @param otp1 the first one-time password of the token */
	public void setOtp1(final String otp1) {
		this.otp1 = otp1;
	}

	/** @return the second one-time password of the token */
	public String getOtp2() {
		return otp2;
	}

	/** @param otp2 the second one-time password of the token */
	public void setOtp2(final String otp2) {
		this.otp2 = otp2;
	}

	/** @return the session id */
	public String getSessionId() {
		return sessionId;
	}

	/** @param sessionId the session id */
	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}
}
