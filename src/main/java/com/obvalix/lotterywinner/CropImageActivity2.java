package com.obvalix.lotterywinner;

/**
 * Second cut: starts from the first cut, tmp_crop_ticket, for a closer cut around the number
 * lines, and writes it back to tmp_crop_ticket.
 */
public class CropImageActivity2 extends CropImageActivity {

	@Override
	protected String getImagePath() {
		return Constants.TMP_CROP_IMAGE_PATH;
	}
}
