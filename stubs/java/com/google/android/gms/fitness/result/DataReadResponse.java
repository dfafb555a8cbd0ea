// Stand-in for Google Fit's DataReadResponse: no buckets, and a status that says Fit gave no data.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;

import java.util.Collections;
import java.util.List;

public final class DataReadResponse {

	public List<Bucket> getBuckets() {
		return Collections.emptyList();
	}

	public Status getStatus() {
		return new Status(CommonStatusCodes.SUCCESS, "No data: Google Fit is not available");
	}
}
