/*
 * Opens a JNDI InitialContext from the given environment; lookup failures surface as
 * NamingException.
 */
package jrun.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JndiSecurityHelper {
    public static Context getInitialContext(Hashtable env) throws NamingException {
        return new InitialContext(env);
    }
}
