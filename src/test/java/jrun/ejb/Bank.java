/*
 * Supplies the test beans and how they are deployed. An account entity bean keeps balances in a
 * static map keyed by id and offers both remote and local views, and a message-driven auditor
 * records what it receives. deployAccounts builds the entity metadata from role permissions, an
 * excluded close, the reentrant and CMP 2.0 flags and an optional run-as role, then wraps it in a
 * container. Static fields let tests count lifecycle calls, switch failures on and reach the
 * account home from inside a bean.
 */
package jrun.ejb;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.*;
import javax.jms.Message;
import javax.jms.MessageListener;

import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.RunAsMetaData;
import jrun.ejb.metadata.SecurityIdentityMetaData;
import jrun.security.JRunSecurityManager;

/** The beans of the tests and the example: a bean-managed account and a message-driven auditor. */
public class Bank {
    public interface AccountHome extends EJBHome {
        Account create(String id, int balance) throws CreateException, RemoteException;

        Account findByPrimaryKey(String id) throws FinderException, RemoteException;
    }

    public interface Account extends EJBObject {
        int getBalance() throws RemoteException;
    }

    public interface AccountLocalHome extends EJBLocalHome {
        AccountLocal create(String id, int balance) throws CreateException;

        AccountLocal findByPrimaryKey(String id) throws FinderException;

        Collection findAll() throws FinderException;
    }

    public interface AccountLocal extends EJBLocalObject {
        int getBalance();

        void deposit(int amount);

        String whoCalls();

        void fail();

        int callSelf(int amount);

        void close();

        void audit();

        void depositTo(String id, int amount) throws FinderException;

        String whoCallsOn(String id) throws FinderException;

        void auditOn(String id) throws FinderException;
    }

    /** Roles: clerk does all; teller may find, bank deposit, auditor audit; close is excluded. */
    public static EntityContainer deployAccounts(JRunSecurityManager security, String name, String runAs,
                                                 boolean reentrant, boolean cmp20) {
        EntityMetaData metaData = new EntityMetaData(name, AccountBean.class, AccountHome.class, Account.class,
                                                     AccountLocalHome.class, AccountLocal.class);
        // A method named for several roles, such as deposit for clerk and bank, is open to each of
        // them. whoCalls and fail are named for no role, yet the tests reach them as any caller
        // with a context, even anonymous.
        metaData.addMethodPermission("clerk", "create", "findByPrimaryKey", "findAll", "getBalance", "deposit",
                                     "callSelf", "depositTo", "whoCallsOn", "auditOn");
        metaData.addMethodPermission("teller", "findByPrimaryKey");
        metaData.addMethodPermission("bank", "deposit");
        metaData.addMethodPermission("auditor", "audit");
        // Excluded outright, so even a clerk is refused close.
        metaData.addExcludedMethod("close");
        metaData.setReentrant(reentrant);
        metaData.setCMP20(cmp20);
        runAs(metaData, runAs);
        return new EntityContainer(metaData, security);
    }

    public static void runAs(EJBMetaData metaData, String role) {
        // A null role leaves the metadata's security identity untouched.
        if (role != null)
            metaData.setSecurityIdentityMetaData(new SecurityIdentityMetaData(new RunAsMetaData(role)));
    }

    public static class AccountBean implements EntityBean {
        /**
         * Balances by id, shared by every instance and container; tests clear it before each case.
         */
        public static final Map<String, Integer> store = new ConcurrentHashMap<>();
        /**
         * Home used by depositTo, whoCallsOn and auditOn to reach other accounts; tests must set
         * it before those calls.
         */
        public static AccountLocalHome accounts;
        /**
         * Counts constructions, loads and context unsets over all instances, so tests check
         * pooling and reloads by difference.
         */
        public static int made, loads, unsets;
        private EntityContext context;
        private String id;
        private int balance;

        public AccountBean() {
            made++;
        }

        public String ejbCreate(String id, int balance) throws CreateException {
            // putIfAbsent claims the id in one step, so a repeated id throws DuplicateKeyException
            // and keeps the old balance.
            if (store.putIfAbsent(id, balance) != null)
                throw new DuplicateKeyException(id);
            return id;
        }

        public void ejbPostCreate(String id, int balance) {
        }

        public String ejbFindByPrimaryKey(String id) throws FinderException {
            // The finder returns the key itself, and a missing id gives ObjectNotFoundException.
            if (!store.containsKey(id))
                throw new ObjectNotFoundException(id);
            return id;
        }

        public Collection ejbFindAll() {
            // The keys are copied, so the result does not change with later creates.
            return new ArrayList<>(store.keySet());
        }

        public void ejbLoad() {
            // The id comes from the context's primary key, so a context and key must be set before
            // loading; a removed row gives NoSuchEntityException.
            id = (String) context.getPrimaryKey();
            Integer stored = store.get(id);
            if (stored == null)
                throw new NoSuchEntityException(id);
            balance = stored;
            loads++;
        }

        public int getBalance() {
            return balance;
        }

        /**
         * Writes through at once: balance 10 plus 5 leaves 15 both here and in store.
         */
        public void deposit(int amount) {
            balance += amount;
            store.put(id, balance);
        }

        public String whoCalls() {
            return context.getCallerPrincipal().getName();
        }

        public void fail() {
            throw new IllegalStateException("fail");
        }

        public int callSelf(int amount) {
            // The local object of this same entity, so calls on it re-enter the bean while this
            // call is still running.
            AccountLocal self = (AccountLocal) context.getEJBLocalObject();
            // With amount 0 only getBalance calls back, which the CMP 2.0 deployment lets through
            // while a deposit is refused.
            if (amount != 0)
                self.deposit(amount);
            return self.getBalance();
        }

        public void close() {
        }

        public void audit() {
        }

        public void depositTo(String id, int amount) throws FinderException {
            // The finder and deposit run under this bean's identity, which the run-as tests check.
            accounts.findByPrimaryKey(id).deposit(amount);
        }

        public String whoCallsOn(String id) throws FinderException {
            return accounts.findByPrimaryKey(id).whoCalls();
        }

        public void auditOn(String id) throws FinderException {
            accounts.findByPrimaryKey(id).audit();
        }

        public void setEntityContext(EntityContext context) {
            this.context = context;
        }

        public void unsetEntityContext() {
            unsets++;
        }

        public void ejbActivate() {
        }

        public void ejbPassivate() {
        }

        public void ejbStore() {
        }

        public void ejbRemove() {
        }
    }

    /** Notes each message with the bean that got it, or with who it calls account "x" as. */
    public static class AuditBean implements MessageDrivenBean, MessageListener {
        public static final List<Object> seen = new ArrayList<>();
        /**
         * Switches the tests flip to make creation or delivery fail, or to call account x; they
         * must be reset after each test.
         */
        public static boolean failCreate, failMessage, callAccount;

        public void ejbCreate() throws CreateException {
            if (failCreate)
                throw new CreateException("cannot create");
        }

        public void onMessage(Message message) {
            if (failMessage)
                throw new IllegalStateException("fail");
            try {
                // Records the instance itself, or with callAccount the name account x reports as
                // its caller, showing the identity this bean calls under.
                seen.add(callAccount ? AccountBean.accounts.findByPrimaryKey("x").whoCalls() : this);
            } catch (FinderException e) {
                // onMessage may throw no checked exception, so the finder failure is wrapped in
                // EJBException.
                throw new EJBException(e);
            }
        }

        public void setMessageDrivenContext(MessageDrivenContext context) {
        }

        public void ejbRemove() {
        }
    }
}
