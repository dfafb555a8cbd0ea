// Stand-in for Google Fit's RecordingClient: keeps, for each account, the data types it records.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class RecordingClient {
	private static final Map<String, Set<String>> SUBSCRIPTIONS = new HashMap<>();

	private final String account;

	RecordingClient(String account) {
		this.account = account;
	}

	/**
	 * Only remembers the type's name; Google Fit would then record that type's data in the
	 * background, which nothing here does.
	 */
	public Task<Void> subscribe(DataType dataType) {
		synchronized (SUBSCRIPTIONS) {
			if (!SUBSCRIPTIONS.containsKey(account)) {
				SUBSCRIPTIONS.put(account, new HashSet<>());
			}
			SUBSCRIPTIONS.get(account).add(dataType.getName());
		}
		return Tasks.forResult(null);
	}

	public Task<Void> unsubscribe(DataType dataType) {
		synchronized (SUBSCRIPTIONS) {
			if (SUBSCRIPTIONS.containsKey(account)) {
				SUBSCRIPTIONS.get(account).remove(dataType.getName());
			}
		}
		return Tasks.forResult(null);
	}
}
