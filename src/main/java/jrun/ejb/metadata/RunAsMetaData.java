/*
 * Holds the role name a bean runs as, fixed once built.
 */
package jrun.ejb.metadata;

public class RunAsMetaData {
    private final String roleName;

    public RunAsMetaData(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }
}
