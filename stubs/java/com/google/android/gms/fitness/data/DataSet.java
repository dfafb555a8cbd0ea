// Stand-in for Google Fit's DataSet: the data points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {
	private final DataType dataType;
	private final List<DataPoint> dataPoints = new ArrayList<>();

	private DataSet(DataType dataType) {
		this.dataType = dataType;
	}

	public static DataSet create(DataSource dataSource) {
		return new DataSet(dataSource.dataType);
	}

	public DataPoint createDataPoint() {
		return new DataPoint(dataType);
	}

	/**
	 * Adds without checks; Google Fit's DataSet rejects a point that lacks a timestamp or belongs
	 * to another data source.
	 */
	public void add(DataPoint dataPoint) {
		dataPoints.add(dataPoint);
	}

	public DataType getDataType() {
		return dataType;
	}

	public List<DataPoint> getDataPoints() {
		return dataPoints;
	}
}
