// Stand-in for Firebase ML Vision's recognized text: blocks of lines of elements.
package com.google.firebase.ml.vision.text;

import java.util.List;

public final class FirebaseVisionText {
	private final List<TextBlock> textBlocks;

	FirebaseVisionText(List<TextBlock> textBlocks) {
		this.textBlocks = textBlocks;
	}

	public List<TextBlock> getTextBlocks() {
		return textBlocks;
	}

	public static final class TextBlock {
		private List<Line> lines;

		public List<Line> getLines() {
			return lines;
		}
	}

	public static final class Line {
		private String text;
		private List<Element> elements;

		public String getText() {
			return text;
		}

		public List<Element> getElements() {
			return elements;
		}
	}

	public static final class Element {
		private String text;

		public String getText() {
			return text;
		}
	}
}
