package renralia;

import java.util.Vector;

// base representation of user-configurable item
public final class SettingItem
{
	public String name = null;
	public String title = null;

	// 1 for a switch, 2 for a group
	public int type = 0;
	public boolean value = false;
	public Vector items = null;

	/**
	 * The parent argument is not kept.
	 */
	public SettingItem(SettingsStore parent) { }
}
