package com.cylalor.userportal.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The Class QRController.
 * 
 */
@Controller
public class QRController {

	/** The Constant ATTRIBUTE_TEXT. */
	private static final String ATTRIBUTE_TEXT = "text";

	/**
	 * Convert the string into QR code image.
	 * 
	 * @param text
	 *            string which is to be converted to a QR code.
	 * @return byte array conserving the QR code
	 * @throws ServletException
	 *             the servlet exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@ResponseBody
	@RequestMapping(value = "/getQRCode", method = RequestMethod.GET, produces = MediaType.IMAGE_PNG_VALUE)
	protected byte[] doGet(
			@RequestParam(value = ATTRIBUTE_TEXT, required = true) String text)
			throws ServletException, IOException {
		// Spring rejects a request with no "text" before this runs. The image is always 150x150
		// PNG whatever the text length, so long text gives denser modules.
		ByteArrayOutputStream out = QRCode.from(text).to(ImageType.PNG)
				.withSize(150, 150).stream();
		return out.toByteArray();
	}
}
