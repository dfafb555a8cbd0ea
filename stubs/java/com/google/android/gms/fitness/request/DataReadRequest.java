// Stand-in for Google Fit's DataReadRequest: the aggregated data types, bucket size and time range of a read.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
	private final String description;

	private DataReadRequest(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}

	public static final class Builder {
		private final StringBuilder description = new StringBuilder();

		public Builder aggregate(DataType inputType, DataType outputType) {
			description.append(inputType.getName()).append("->").append(outputType.getName()).append(' ');
			return this;
		}

		public Builder bucketByTime(int duration, TimeUnit timeUnit) {
			description.append("bucket ").append(duration).append(' ').append(timeUnit).append(' ');
			return this;
		}

		public Builder setTimeRange(long startTime, long endTime, TimeUnit timeUnit) {
			description.append(timeUnit.toMillis(startTime)).append('-').append(timeUnit.toMillis(endTime));
			return this;
		}

		public DataReadRequest build() {
			return new DataReadRequest(description.toString());
		}
	}
}
