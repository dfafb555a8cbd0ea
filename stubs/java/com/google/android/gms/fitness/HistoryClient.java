// Stand-in for Google Fit's HistoryClient: a small store of the data points written for each account; reads
// aggregate them into time buckets.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

public final class HistoryClient {
	private static final Map<String, List<DataPoint>> STORE = new HashMap<>();

	private final List<DataPoint> points;

	HistoryClient(String account) {
		synchronized (STORE) {
			if (!STORE.containsKey(account)) {
				STORE.put(account, new ArrayList<>());
			}
			points = STORE.get(account);
		}
	}

	public Task<Void> updateData(DataUpdateRequest request) {
		synchronized (STORE) {
			points.addAll(request.getDataSet().getDataPoints());
		}
		return Tasks.forResult(null);
	}

	/** One bucket per bucket duration of the time range, holding for each aggregated type the sum of its points there. */
	public Task<DataReadResponse> readData(DataReadRequest request) {
		long end = request.getEndTime(MILLISECONDS);
		// Without a bucket duration the whole range becomes one bucket here; Google Fit's builder
		// rejects an aggregate read that has no bucketing strategy.
		long size = request.getBucketDuration(MILLISECONDS) > 0 ? request.getBucketDuration(MILLISECONDS) : end;
		List<Bucket> buckets = new ArrayList<>();
		for (long start = request.getStartTime(MILLISECONDS); start < end; start += size) {
			List<DataSet> dataSets = new ArrayList<>();
			for (DataType type : request.getAggregatedDataTypes()) {
				dataSets.add(sum(type, request.getAggregateType(type), start, Math.min(start + size, end)));
			}
			buckets.add(new Bucket(dataSets));
		}
		return Tasks.forResult(new DataReadResponse(buckets));
	}

	private DataSet sum(DataType type, DataType aggregateType, long start, long end) {
		Field field = type.getFields().get(0);
		double total = 0;
		int count = 0;
		synchronized (STORE) {
			for (DataPoint point : points) {
				long time = point.getStartTime(MILLISECONDS);
				if (point.getDataType() == type && time >= start && time < end) {
					total += point.getValue(field).asFloat();
					count++;
				}
			}
		}
		DataSet dataSet = DataSet.create(new DataSource.Builder().setDataType(aggregateType).build());
		if (count > 0) {
			DataPoint point = dataSet.createDataPoint().setTimeInterval(start, end, MILLISECONDS);
			if (field.getFormat() == Field.FORMAT_INT32) {
				point.getValue(field).setInt((int) total);
			} else {
				point.getValue(field).setFloat((float) total);
			}
			dataSet.add(point);
		}
		return dataSet;
	}
}
