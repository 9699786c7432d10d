// Stand-in for the native (JNI) TIFF decoder used for cheque images, which no registry serves:
// decodes a Base64 TIFF with the JDK's javax.imageio and gives the picture back as Base64 PNG.
package com.tiffdecoder;

import android.content.Context;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public class TiffDecoder {
	public static String base64TiffToBase64PNG(Context context, String base64Tiff) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64Tiff)));
			if (image == null) {
				return null;
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return Base64.getEncoder().encodeToString(png.toByteArray());
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}
}
