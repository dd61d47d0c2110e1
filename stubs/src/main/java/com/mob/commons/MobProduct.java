// Stand-in for Mob's product descriptor interface (implemented by com.mob.commons.MILALIA).
package com.mob.commons;

public interface MobProduct {
	String getProductTag();

	int getSdkver();
}
