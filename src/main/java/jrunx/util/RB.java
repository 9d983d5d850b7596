package jrunx.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages from the caller's package bundle (messages.properties beside its class), formatted
 * with the arguments.
 */
public class RB {
    public static String getString(Object caller, String key, Object... args) {
        Class c = caller instanceof Class ? (Class) caller : caller.getClass();
        String text = ResourceBundle.getBundle(c.getPackageName() + ".messages").getString(key);
        return MessageFormat.format(text, args);
    }
}
