// Stand-in for Google Fit's DataType: a name and the fields it carries. As in Fit, an aggregate of a delta type is
// that same type.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class DataType {
	public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", Field.FIELD_STEPS);
	public static final DataType AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA;
	public static final DataType TYPE_STEP_COUNT_CUMULATIVE = new DataType("com.google.step_count.cumulative", Field.FIELD_STEPS);
	public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", Field.FIELD_DISTANCE);
	public static final DataType AGGREGATE_DISTANCE_DELTA = TYPE_DISTANCE_DELTA;

	private final String name;
	private final Field field;

	private DataType(String name, Field field) {
		this.name = name;
		this.field = field;
	}

	public String getName() {
		return name;
	}

	public List<Field> getFields() {
		return Collections.singletonList(field);
	}
}
