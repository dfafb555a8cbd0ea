// Stand-in for Firebase ML Vision's recognized text: blocks of lines of elements.
package com.google.firebase.ml.vision.text;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseVisionText {
	private final List<TextBlock> textBlocks;

	FirebaseVisionText(List<TextBlock> textBlocks) {
		this.textBlocks = textBlocks;
	}

	public List<TextBlock> getTextBlocks() {
		return textBlocks;
	}

	/** A block of text; each of its lines is a line. */
	public static final class TextBlock {
		private final List<Line> lines = new ArrayList<>();

		TextBlock(String text) {
			for (String line : text.split("\n")) {
				lines.add(new Line(line));
			}
		}

		public List<Line> getLines() {
			return lines;
		}
	}

	/** A line of text; each of its words is an element. */
	public static final class Line {
		private final String text;
		private final List<Element> elements = new ArrayList<>();

		Line(String text) {
			this.text = text;
			// Splits on single spaces, so two spaces in a row give an empty element, which
			// Firebase's recognizer does not report.
			for (String word : text.split(" ")) {
				elements.add(new Element(word));
			}
		}

		public String getText() {
			return text;
		}

		public List<Element> getElements() {
			return elements;
		}
	}

	public static final class Element {
		private final String text;

		Element(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
}
