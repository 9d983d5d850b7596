/*
 * Tracks who a call runs as: a fixed caller plus a stack of run-as layers. While any layer exists,
 * its top gives both the run-as role and the caller. Each addRunAs needs a matching removeRunAs,
 * and every method locks the instance.
 */
package jrun.security;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A caller principal and a stack of run-as layers, each a run-as role (or none) over a caller.
 */
public class SecurityContext {
    private final SimplePrincipal caller;
    private final Deque<SimplePrincipal[]> runAs = new ArrayDeque<>();

    public SecurityContext(SimplePrincipal caller) {
        this.caller = caller;
    }

    public synchronized boolean isRunAs() {
        return !runAs.isEmpty();
    }

    public synchronized SimplePrincipal getRunAsPrincipal() {
        return runAs.isEmpty() ? null : runAs.peek()[0];
    }

    public synchronized SimplePrincipal getCallerPrincipal() {
        return runAs.isEmpty() ? caller : runAs.peek()[1];
    }

    public synchronized void addRunAs(String role, SimplePrincipal caller) {
        SimplePrincipal rolePrincipal = role == null ? null : new SimplePrincipal(role, SimplePrincipal.ROLE);
        runAs.push(new SimplePrincipal[] {rolePrincipal, caller});
    }

    public synchronized void removeRunAs() {
        // Popping with no layer left throws NoSuchElementException.
        runAs.pop();
    }
}
