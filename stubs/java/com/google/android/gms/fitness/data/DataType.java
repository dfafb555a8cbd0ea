// Stand-in for Google Fit's DataType: a name and the fields it carries.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class DataType {
	public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("step_count.delta", Field.FIELD_STEPS);
	public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType("aggregate.step_count.delta", Field.FIELD_STEPS);
	public static final DataType TYPE_STEP_COUNT_CUMULATIVE = new DataType("step_count.cumulative", Field.FIELD_STEPS);
	public static final DataType TYPE_DISTANCE_DELTA = new DataType("distance.delta", Field.FIELD_DISTANCE);
	public static final DataType AGGREGATE_DISTANCE_DELTA = new DataType("aggregate.distance.delta", Field.FIELD_DISTANCE);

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
