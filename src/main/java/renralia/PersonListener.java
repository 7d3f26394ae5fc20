/*
 * Callbacks for person search results and single profile lookups.
 */
package renralia;

import java.util.Vector;

public interface PersonListener {
	
	public void onPersonsLoaded(Vector persons);
	
	public void onPersonLoaded(PersonInfo person);
}
