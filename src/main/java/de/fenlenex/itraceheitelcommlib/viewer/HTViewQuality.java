/*
 * Four fixed live picture sizes, all 4:3 and rising from 256x192 to 768x576, read through getWidth
 * and getHeight.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

/**
 * Requested live picture size (sent as resolution=WxH)
 */
public enum HTViewQuality {
	POOR(256, 192),
	MEDIUM(384, 288),
	GOOD(512, 384),
	BEST(768, 576);

	private final int width;
	private final int height;

	private HTViewQuality(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
