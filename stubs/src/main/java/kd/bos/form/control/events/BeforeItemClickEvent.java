// Stand-in for the Kingdee Cosmic platform (kd.bos): a toolbar item is about to be handled, in memory, members this app calls only.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {
    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }
}
