package jrun.security;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users and their roles, the identity of each run-as role, and the security context of each
 * logged-in caller by security ID. "Anonymous" is an anonymous user with no roles.
 */
public class JRunSecurityManager {
    private final Map<String, Set<String>> userRoles = new HashMap<>();
    private final Map<String, SimplePrincipal> runAsIdentities = new HashMap<>();
    private final Map<Object, SecurityContext> contexts = new ConcurrentHashMap<>();

    public JRunSecurityManager() {
        contexts.put("Anonymous", new SecurityContext(new SimplePrincipal("anonymous", SimplePrincipal.USER)));
    }

    public void addUser(String user, String... roles) {
        userRoles.put(user, new HashSet<>(Set.of(roles)));
    }

    public void setRunAsIdentity(String role, String user) {
        runAsIdentities.put(role, new SimplePrincipal(user, SimplePrincipal.USER));
    }

    /** Registers a security context for a known user and gives its new security ID. */
    public Object login(String user) {
        if (!userRoles.containsKey(user))
            throw new SecurityException(user);
        String id = UUID.randomUUID().toString();
        contexts.put(id, new SecurityContext(new SimplePrincipal(user, SimplePrincipal.USER)));
        return id;
    }

    public SecurityContext getSecurityContext(Object id) {
        return contexts.get(id);
    }

    public boolean isPrincipalInRole(SimplePrincipal principal, Collection roles, Object realm) {
        Set<String> held = userRoles.get(principal.getName());
        return held != null && !Collections.disjoint(held, roles);
    }

    /** Whether a user who holds the role also holds one of the roles. */
    public boolean checkSharedPrincipals(Collection roles, SimplePrincipal role) {
        for (Set<String> held : userRoles.values())
            if (held.contains(role.getName()) && !Collections.disjoint(held, roles))
                return true;
        return false;
    }

    /** The identity of the run-as role, or the role itself when none is given. */
    public SimplePrincipal getRunAsIdentityPrincipal(SimplePrincipal role) {
        return runAsIdentities.getOrDefault(role.getName(), role);
    }
}
