// Stand-in for Google Fit's DataPoint: a time interval and the values of its data type's fields.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
	private final DataType dataType;
	private final Map<String, Value> values = new HashMap<>();
	private long startMillis;

	DataPoint(DataType dataType) {
		this.dataType = dataType;
	}

	/**
	 * Keeps only the start and drops the end time, though Google Fit's data point keeps both.
	 */
	public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
		startMillis = timeUnit.toMillis(startTime);
		return this;
	}

	public Value getValue(Field field) {
		Value value = values.get(field.getName());
		if (value == null) {
			value = new Value();
			values.put(field.getName(), value);
		}
		return value;
	}

	public long getStartTime(TimeUnit timeUnit) {
		return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
	}

	public DataType getDataType() {
		return dataType;
	}
}
