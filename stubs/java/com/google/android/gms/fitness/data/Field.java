// Stand-in for Google Fit's Field: a named value of a data point.
package com.google.android.gms.fitness.data;

public final class Field {
	public static final Field FIELD_STEPS = new Field("steps");
	public static final Field FIELD_DISTANCE = new Field("distance");

	private final String name;

	private Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
