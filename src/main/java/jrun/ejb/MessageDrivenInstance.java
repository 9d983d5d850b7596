/*
 * An instance of a message-driven bean that adds nothing to Instance.
 */
package jrun.ejb;

public class MessageDrivenInstance extends Instance {
    public MessageDrivenInstance(InstanceContext context) {
        super(context);
    }
}
