package jrunx.util;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class ContextUtil {
    /** Binds name, creating the subcontexts on its path that are missing. */
    public static void rebind(Context ctx, String name, Object obj) throws NamingException {
        Name path = ctx.getNameParser("").parse(name);
        Context parent = ctx;
        for (int i = 0; i < path.size() - 1; i++) {
            try {
                parent = (Context) parent.lookup(path.get(i));
            } catch (NameNotFoundException e) {
                parent = parent.createSubcontext(path.get(i));
            }
        }
        parent.rebind(path.get(path.size() - 1), obj);
    }

    /** Unbinds name; NameNotFoundException when it is not bound. */
    public static void unbind(Context ctx, String name) throws NamingException {
        ctx.lookup(name);
        ctx.unbind(name);
    }
}
