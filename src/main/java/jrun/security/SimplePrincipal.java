/*
 * Pairs a name with a type tag, USER or ROLE, both fixed at construction; the type is whatever
 * string the caller passes.
 */
package jrun.security;

import java.security.Principal;

/**
 * A user or a role.
 */
public class SimplePrincipal implements Principal {
    public static final String USER = "USER";
    public static final String ROLE = "ROLE";
    private final String name;
    private final String type;

    public SimplePrincipal(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
