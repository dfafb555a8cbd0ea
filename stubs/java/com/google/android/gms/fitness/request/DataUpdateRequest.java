// Stand-in for Google Fit's DataUpdateRequest: a data set to write for a time interval.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;

import java.util.concurrent.TimeUnit;

public final class DataUpdateRequest {
	private final DataSet dataSet;

	private DataUpdateRequest(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public static final class Builder {
		private DataSet dataSet;

		public Builder setDataSet(DataSet dataSet) {
			this.dataSet = dataSet;
			return this;
		}

		/**
		 * The interval is ignored here; Google Fit requires one and checks that the data points
		 * lie within it.
		 */
		public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
			return this;
		}

		public DataUpdateRequest build() {
			return new DataUpdateRequest(dataSet);
		}
	}
}
