/*
 * Binds ThreadGroup's groups field twice, as a List and, through @Name, as an array, plus the
 * ngroups count and the parent group.
 */
package android.hook;

import java.util.List;

public class ThreadGroupRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ThreadGroupRef.class, ThreadGroup.class);
    public static RefField<List<ThreadGroup>> groups;
    @Name(a = "groups")
    public static RefField<ThreadGroup[]> groupsN;
    public static RefField<Integer> ngroups;
    public static RefField<ThreadGroup> parent;
}
