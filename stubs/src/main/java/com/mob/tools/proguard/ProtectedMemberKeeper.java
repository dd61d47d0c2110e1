// Stand-in for Mob's obfuscation marker: classes implementing it keep their protected members.
package com.mob.tools.proguard;

public interface ProtectedMemberKeeper {
}
