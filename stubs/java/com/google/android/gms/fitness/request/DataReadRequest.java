// Stand-in for Google Fit's DataReadRequest: the aggregated data types, bucket size and time range of a read.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
	private final List<DataType> inputTypes;
	private final List<DataType> outputTypes;
	private final long bucketMillis;
	private final long startMillis;
	private final long endMillis;

	private DataReadRequest(Builder builder) {
		inputTypes = builder.inputTypes;
		outputTypes = builder.outputTypes;
		bucketMillis = builder.bucketMillis;
		startMillis = builder.startMillis;
		endMillis = builder.endMillis;
	}

	public List<DataType> getAggregatedDataTypes() {
		return inputTypes;
	}

	/** The type of the aggregate that the given aggregated data type is read into. */
	public DataType getAggregateType(DataType inputType) {
		return outputTypes.get(inputTypes.indexOf(inputType));
	}

	public long getBucketDuration(TimeUnit timeUnit) {
		return timeUnit.convert(bucketMillis, TimeUnit.MILLISECONDS);
	}

	public long getStartTime(TimeUnit timeUnit) {
		return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
	}

	public long getEndTime(TimeUnit timeUnit) {
		return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
	}

	public static final class Builder {
		private final List<DataType> inputTypes = new ArrayList<>();
		private final List<DataType> outputTypes = new ArrayList<>();
		private long bucketMillis;
		private long startMillis;
		private long endMillis;

		public Builder aggregate(DataType inputType, DataType outputType) {
			inputTypes.add(inputType);
			outputTypes.add(outputType);
			return this;
		}

		public Builder bucketByTime(int duration, TimeUnit timeUnit) {
			bucketMillis = timeUnit.toMillis(duration);
			return this;
		}

		public Builder setTimeRange(long startTime, long endTime, TimeUnit timeUnit) {
			startMillis = timeUnit.toMillis(startTime);
			endMillis = timeUnit.toMillis(endTime);
			return this;
		}

		/**
		 * Builds without checks; Google Fit's builder rejects a missing or inverted time range and
		 * aggregation without a bucketing strategy.
		 */
		public DataReadRequest build() {
			return new DataReadRequest(this);
		}
	}
}
