/*
 * A callback that is handed the Vector of results parsed from a finished request.
 */
package renralia;

import java.util.Vector;

public interface ResultListener {
    public void deliver(Vector result);
}
