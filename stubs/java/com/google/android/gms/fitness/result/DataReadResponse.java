// Stand-in for Google Fit's DataReadResponse: the buckets a read found, and its status.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;

import java.util.List;

public final class DataReadResponse {
	private final List<Bucket> buckets;

	public DataReadResponse(List<Bucket> buckets) {
		this.buckets = buckets;
	}

	public List<Bucket> getBuckets() {
		return buckets;
	}

	/**
	 * Always success here, whatever the read found.
	 */
	public Status getStatus() {
		return new Status(CommonStatusCodes.SUCCESS);
	}
}
