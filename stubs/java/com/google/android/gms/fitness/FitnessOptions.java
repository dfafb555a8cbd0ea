// Stand-in for Google Fit's FitnessOptions: the sign-in extension the app asks permission for; it implies no scopes.
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.Collections;
import java.util.List;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
	public static final int ACCESS_READ = 0;
	public static final int ACCESS_WRITE = 1;

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public int getExtensionType() {
		return FITNESS;
	}

	@Override
	public Bundle toBundle() {
		return new Bundle();
	}

	@Override
	public List<Scope> getImpliedScopes() {
		return Collections.emptyList();
	}

	public static final class Builder {

		public Builder addDataType(DataType dataType, int access) {
			return this;
		}

		public FitnessOptions build() {
			return new FitnessOptions();
		}
	}
}
