// Stand-in for Google Fit's Bucket: the data sets of one time bucket of a read.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries no start or end time, unlike Google Fit's Bucket.
 */
public final class Bucket {
	private final List<DataSet> dataSets = new ArrayList<>();

	public Bucket(List<DataSet> dataSets) {
		this.dataSets.addAll(dataSets);
	}

	public List<DataSet> getDataSets() {
		return dataSets;
	}
}
