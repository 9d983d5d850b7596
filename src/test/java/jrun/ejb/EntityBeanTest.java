/*
 * Checks the account container against its metadata. The tests cover who may call which method
 * through the local and remote views, how a run-as bean calls other beans, and how instances are
 * pooled, cached, reloaded and dropped. They also cover when a bean may be called back. JUnit
 * makes a new instance per test, so each test gets a fresh manager and container. AccountBean's
 * statics are shared, though, so logIn clears the store and counters are compared by difference.
 */
package jrun.ejb;

import static org.junit.jupiter.api.Assertions.*;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jrun.ejb.Bank.*;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;

class EntityBeanTest {
    JRunSecurityManager security = new JRunSecurityManager();
    EntityContainer container = Bank.deployAccounts(security, "Account", null, false, false);
    AccountLocalHome home = (AccountLocalHome) container.getEJBLocalHome(null);
    AccountHome remoteHome = (AccountHome) container.getEJBHome(null);
    Object ann, bob;

    @BeforeEach
    void logIn() {
        security.addUser("ann", "clerk");
        security.addUser("bob", "guest");
        security.addUser("tina", "teller", "bank");
        // A bean deployed with run-as teller then calls as tina, who holds both teller and bank.
        security.setRunAsIdentity("teller", "tina");
        ann = security.login("ann");
        bob = security.login("bob");
        // Calls on this thread run as ann, the clerk, until a test switches the ID.
        JRunClientSecurityContext.setSecurityID(ann);
        AccountBean.store.clear();
        AccountBean.accounts = home;
    }

    @Test
    void permittedUserCallsThroughBothViews() throws Exception {
        AccountLocal local = home.create("a", 10);
        local.deposit(5);
        assertEquals(15, home.findByPrimaryKey("a").getBalance());
        Account remote = remoteHome.create("r", 3);
        assertEquals(3, remote.getBalance());
        assertEquals("a", remoteHome.findByPrimaryKey("a").getPrimaryKey());
        assertEquals(2, home.findAll().size());
    }

    @Test
    void refusedCallsDoNotReachTheBean() throws Exception {
        AccountLocal account = home.create("a", 10);
        JRunClientSecurityContext.setSecurityID(bob);
        assertThrows(EJBException.class, () -> home.create("b", 1));
        // Through the remote view the same refusal arrives as RemoteException rather than
        // EJBException.
        assertThrows(RemoteException.class, () -> remoteHome.create("b", 1));
        assertThrows(EJBException.class, () -> account.deposit(1));
        assertFalse(AccountBean.store.containsKey("b"));
        JRunClientSecurityContext.setSecurityID(ann);
        assertThrows(EJBException.class, account::close);
        // The test expects an ID with no registered context to be refused, while a null ID runs as
        // anonymous.
        JRunClientSecurityContext.setSecurityID("unknown");
        assertThrows(EJBException.class, account::whoCalls);
        JRunClientSecurityContext.setSecurityID(null);
        assertEquals("anonymous", account.whoCalls());
        assertEquals(10, AccountBean.store.get("a"));
    }

    @Test
    void runAsBeanCallsUnderItsRole() throws Exception {
        home.create("x", 10);
        EntityContainer tellers = Bank.deployAccounts(security, "Teller", "teller", false, false);
        AccountLocal teller = ((AccountLocalHome) tellers.getEJBLocalHome(null)).create("t", 0);
        // depositTo runs as tina through run-as teller, and deposit is allowed because tina also
        // holds bank.
        teller.depositTo("x", 5);
        assertEquals(15, AccountBean.store.get("x"));
        assertEquals("tina", teller.whoCallsOn("x"));
        // audit needs auditor, a role tina lacks, so the run-as call is refused.
        assertThrows(EJBException.class, () -> teller.auditOn("x"));
        // Once the call returns, ann's context holds no run-as layer.
        assertFalse(security.getSecurityContext(ann).isRunAs());
        JRunClientSecurityContext.setSecurityID(bob);
        // bob may not call depositTo on the teller bean itself, so the balance stays 15.
        assertThrows(EJBException.class, () -> teller.depositTo("x", 5));
        assertEquals(15, AccountBean.store.get("x"));
    }

    @Test
    void instancesArePooledCachedAndReloaded() throws Exception {
        int made = AccountBean.made;
        AccountLocal a = home.create("a", 1);
        home.create("b", 2);
        // Two creates cost one new instance, so the second reused a pooled one.
        assertEquals(made + 1, AccountBean.made);
        int loads = AccountBean.loads, unsets = AccountBean.unsets;
        a.getBalance();
        a.getBalance();
        // Two reads cost one load because the cached instance stays loaded.
        assertEquals(loads + 1, AccountBean.loads);
        assertThrows(EJBException.class, a::fail);
        // A system exception discards the instance and unsets its context, so the next read loads
        // again.
        assertEquals(unsets + 1, AccountBean.unsets);
        assertEquals(1, a.getBalance());
        assertEquals(loads + 2, AccountBean.loads);
        assertThrows(EJBException.class, a::fail);
        AccountBean.store.remove("a");
        // With the row gone, loading fails and the key leaves the cache; this surfaces locally as
        // NoSuchObjectLocalException and remotely as NoSuchObjectException.
        assertThrows(NoSuchObjectLocalException.class, a::getBalance);
        assertNull(container.getInstanceCache().get("a"));
        Account b = remoteHome.findByPrimaryKey("b");
        AccountBean.store.remove("b");
        assertThrows(NoSuchObjectException.class, b::getBalance);
        assertNull(container.getInstanceCache().get("b"));
    }

    @Test
    void onlyReentrantBeansMayBeCalledBack() throws Exception {
        AccountLocal account = home.create("a", 1);
        // Without reentrance even callSelf(0) is refused. The CMP 2.0 deployment lets the
        // getBalance call back but not a deposit, and the reentrant one allows both: 1 plus 5
        // gives 6.
        assertThrows(EJBException.class, () -> account.callSelf(0));
        AccountLocalHome cmp = (AccountLocalHome) Bank.deployAccounts(security, "Cmp", null, false, true).getEJBLocalHome(null);
        assertEquals(1, cmp.findByPrimaryKey("a").callSelf(0));
        assertThrows(EJBException.class, () -> cmp.findByPrimaryKey("a").callSelf(5));
        AccountLocalHome reentrant = (AccountLocalHome) Bank.deployAccounts(security, "Re", null, true, false).getEJBLocalHome(null);
        assertEquals(6, reentrant.findByPrimaryKey("a").callSelf(5));
    }
}
