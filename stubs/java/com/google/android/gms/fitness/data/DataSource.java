// Stand-in for Google Fit's DataSource: the data type the app writes under its stream name.
package com.google.android.gms.fitness.data;

import android.content.Context;

public final class DataSource {
	public static final int TYPE_RAW = 0;

	final DataType dataType;

	private DataSource(DataType dataType) {
		this.dataType = dataType;
	}

	public static final class Builder {
		private DataType dataType;

		/**
		 * Package name, stream name and type are ignored here; only the data type is kept.
		 */
		public Builder setAppPackageName(Context context) {
			return this;
		}

		public Builder setDataType(DataType dataType) {
			this.dataType = dataType;
			return this;
		}

		public Builder setStreamName(String streamName) {
			return this;
		}

		public Builder setType(int type) {
			return this;
		}

		public DataSource build() {
			return new DataSource(dataType);
		}
	}
}
