/*
 * Keeps a bean's deployment: a name, the bean class and four view interfaces fixed at
 * construction, plus security settings that can change. Permissions and exclusions are keyed only
 * by method name, so overloads and the remote and local views share one entry. The Method and
 * remote arguments of the lookups use nothing but the method's name.
 */
package jrun.ejb.metadata;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A bean's deployment: its name, classes, method permissions and excluded methods (by method
 * name, for every view) and its security identity.
 */
public class EJBMetaData {
    private final String ejbName;
    private final Class beanClass;
    /**
     * Any of these may be null when the bean lacks that view; EJBContainer then builds no object
     * for it.
     */
    private final Class homeClass, remoteClass, localHomeClass, localClass;
    /**
     * Method name to the set of roles allowed to call it.
     */
    private final Map<String, Set<String>> permissions = new HashMap<>();
    private final Set<String> excluded = new HashSet<>();
    /**
     * Null until set.
     */
    private SecurityIdentityMetaData securityIdentity;

    public EJBMetaData(String ejbName, Class beanClass, Class homeClass, Class remoteClass,
                       Class localHomeClass, Class localClass) {
        this.ejbName = ejbName;
        this.beanClass = beanClass;
        this.homeClass = homeClass;
        this.remoteClass = remoteClass;
        this.localHomeClass = localHomeClass;
        this.localClass = localClass;
    }

    public String getEJBName() {
        return ejbName;
    }

    public Class getBeanClass() {
        return beanClass;
    }

    public Class getHomeClass() {
        return homeClass;
    }

    public Class getRemoteClass() {
        return remoteClass;
    }

    public Class getLocalHomeClass() {
        return localHomeClass;
    }

    public Class getLocalClass() {
        return localClass;
    }

    /** Permits the role to call the methods of these names. */
    public void addMethodPermission(String role, String... methodNames) {
        // Adding the same role twice for a name keeps one entry, and a call with no names does
        // nothing.
        for (String name : methodNames)
            permissions.computeIfAbsent(name, n -> new HashSet<>()).add(role);
    }

    /** The roles permitted to call the method; none means every caller. */
    public Collection getMethodPermissions(Method method, boolean remote) {
        // A name never passed to addMethodPermission gets an empty immutable set. Otherwise this
        // returns the stored set itself, not a copy.
        return permissions.getOrDefault(method.getName(), Set.of());
    }

    public void addExcludedMethod(String methodName) {
        excluded.add(methodName);
    }

    /**
     * True for every method of that name in any view, whatever its parameters.
     */
    public boolean isMethodExcluded(Method method, boolean remote) {
        return excluded.contains(method.getName());
    }

    public SecurityIdentityMetaData getSecurityIdentityMetaData() {
        return securityIdentity;
    }

    public void setSecurityIdentityMetaData(SecurityIdentityMetaData securityIdentity) {
        this.securityIdentity = securityIdentity;
    }
}
