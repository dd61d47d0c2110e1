// Stand-in for Mob's obfuscation marker: classes implementing it keep their public members.
package com.mob.tools.proguard;

public interface PublicMemberKeeper {
}
