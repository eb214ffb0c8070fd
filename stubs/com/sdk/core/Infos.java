// Stand-in for the redeem-code SDK's failure details (shrunk `g`).
package com.sdk.core;

import com.sdk.core.common.Condition;

import java.util.List;

public final class Infos {
	public final InfosType type;
	public final List<Condition> conditions;

	public Infos(InfosType type, List<Condition> conditions) {
		this.type = type;
		this.conditions = conditions;
	}
}
