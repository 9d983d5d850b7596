package jrun.ejb.metadata;

/**
 * The bean's security identity: the caller's, or the run-as role when one is given.
 */
public class SecurityIdentityMetaData {
    private final RunAsMetaData runAs;

    public SecurityIdentityMetaData(RunAsMetaData runAs) {
        this.runAs = runAs;
    }

    public boolean isRunAs() {
        return runAs != null;
    }

    public RunAsMetaData getRunAsMetaData() {
        return runAs;
    }
}
