/*
 * Adds a reentrant flag and a CMP 2.0 flag to the shared deployment data, both false until set.
 */
package jrun.ejb.metadata;

/**
 * An entity bean's deployment; the views it supports are those whose home is given.
 */
public class EntityMetaData extends EJBMetaData {
    private boolean reentrant;
    private boolean cmp20;

    public EntityMetaData(String ejbName, Class beanClass, Class homeClass, Class remoteClass,
                          Class localHomeClass, Class localClass) {
        super(ejbName, beanClass, homeClass, remoteClass, localHomeClass, localClass);
    }

    /**
     * A remote component interface given without a remote home still counts as unsupported, and
     * the same holds for the local check.
     */
    public boolean isRemoteInterfacesSupported() {
        return getHomeClass() != null;
    }

    public boolean isLocalInterfacesSupported() {
        return getLocalHomeClass() != null;
    }

    public boolean isReentrant() {
        return reentrant;
    }

    /**
     * Only stored here; nothing in this class acts on it.
     */
    public void setReentrant(boolean reentrant) {
        this.reentrant = reentrant;
    }

    public boolean isCMP20() {
        return cmp20;
    }

    public void setCMP20(boolean cmp20) {
        this.cmp20 = cmp20;
    }
}
