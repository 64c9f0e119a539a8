package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Android OCR library's TessBaseAPI, with the members that OcrActivity calls. It
 * hands the work on to Debian's tesseract command (packages tesseract-ocr and tesseract-ocr-eng),
 * passing the data folder datapath + "tessdata", the language, the page segmentation mode and the
 * variables it was given.
 */
public class TessBaseAPI {
	private String datapath;
	private String language;
	private int pageSegMode = 3;
	private final Map<String, String> variables = new LinkedHashMap<String, String>();
	private File image;

	public boolean init(String datapath, String language) {
		this.datapath = datapath;
		this.language = language;
		return new File(datapath, "tessdata").isDirectory();
	}

	public void setPageSegMode(int mode) {
		pageSegMode = mode;
	}

	public boolean setVariable(String name, String value) {
		variables.put(name, value);
		return true;
	}

	/**
	 * Gives tesseract the bitmap's RGB as a PNG. Alpha is not used, as the Android library reads a
	 * Bitmap: a transparent black pixel is black.
	 */
	public void setImage(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] |= 0xFF000000;
		}
		Bitmap rgb = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		end();
		try {
			image = File.createTempFile("tess", ".png");
			OutputStream out = new FileOutputStream(image);
			try {
				rgb.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			rgb.recycle();
		}
	}

	/** The text that tesseract reads from the image, or null when it fails. */
	public String getUTF8Text() {
		List<String> command = new ArrayList<String>();
		command.add("tesseract");
		command.add(image.getPath());
		command.add("stdout");
		command.add("--tessdata-dir");
		command.add(datapath + "tessdata");
		command.add("-l");
		command.add(language);
		command.add("--psm");
		command.add(String.valueOf(pageSegMode));
		for (Map.Entry<String, String> variable : variables.entrySet()) {
			command.add("-c");
			command.add(variable.getKey() + "=" + variable.getValue());
		}
		try {
			Process process = new ProcessBuilder(command)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			return process.waitFor() == 0 ? text : null;
		} catch (IOException | InterruptedException e) {
			return null;
		}
	}

	/** Removes the image file, so nothing is left behind. */
	public void end() {
		if (image != null) {
			image.delete();
			image = null;
		}
	}
}
