// Stand-in for Google Fit's Value: holds the number set on a data point's field.
package com.google.android.gms.fitness.data;

public final class Value {
	private Number value;

	public void setInt(int value) {
		this.value = value;
	}

	public void setFloat(float value) {
		this.value = value;
	}

	/**
	 * Converts any number and gives 0 when unset; Google Fit's Value throws unless it holds a
	 * float.
	 */
	public float asFloat() {
		return value == null ? 0 : value.floatValue();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
