/*
 * Callbacks for contact list results: a full or delta load, an unchanged list, or applied changes.
 */
package renralia;

import java.util.Vector;

public interface ContactListListener {
	
	public void onContactListLoaded(Vector contacts, Vector groups, int version);
	
	public void onNotModified();
	
	public void onContactsChanged(Vector contacts, Vector groups, int version);
}
