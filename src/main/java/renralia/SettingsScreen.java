package renralia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Preferences form that merges server-side settings with local session and toolkit options, and
 * writes back only the groups that changed.
 */
public final class SettingsScreen extends Window
{
	private Session session;
	private MainScreen display = null;

	private Vector items;
	private Hashtable itemMap = new Hashtable(3);

	private FormItem header, footer;
	private TextRowItem list;
	private FormItem statusLine, sortToggle, hideToggle, notifyToggle, soundToggle, timeChoice, countChoice, sizeChoice;

	private int lineHeight, listHeight;

	public SettingsScreen(Session s)
	{
		session = s;
		display = MainScreen.getInstance();
		// Line height is the font height plus a quarter of it, e.g. a 16 px font gives 16 + 4 = 20
		// px.
		lineHeight = AppConstants.scaledFontHeight + (AppConstants.scaledFontHeight >> 2);

		footer = FormItem.createTextSoftkeyBar(AppConstants.saveSettingsMenuText, null, AppConstants.cancelMenuText);
		header = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0L);
		header.setImage(AppConstants.topMenuBackground);

		statusLine = FormItem.createLabel(AppConstants.settingsTitleText, -1, 536870912L, 1);
		statusLine.setColor(AppConstants.skinColors[0]);
		// An empty label as wide as a status icon keeps the title aligned with rows that do show
		// an icon.
		header.children.addElement(FormItem.createLabel(null, AppConstants.statusIcons[3].getWidth(), 0L, 0));
		header.children.addElement(statusLine);

		// space left for the preferences list
		listHeight = getRequestedHeight() - (
			MainScreen.titleBar.getRequestedHeight() +
			header.getRequestedHeight() +
			footer.getRequestedHeight());

		// list of user-configurable items
		list = new TextRowItem(-1, listHeight, 141767475200L);
		// The list fills whatever height is left after the title bar, header and soft-key footer.
		list.setColor(AppConstants.skinColors[3]);
		list.setSecondaryColor(AppConstants.skinColors[4]);
		list.setImage(AppConstants.listBackground);

		// application-wide toggles
		sortToggle = createToggle(AppConstants.optionShowEmotsText);
		hideToggle = createToggle(AppConstants.optionNewMessageSoundText);
		notifyToggle = createToggle(AppConstants.optionVibrateText);
		soundToggle = createToggle(AppConstants.optionAllMessageNotifyText);

		// initial status list and away timeout
		final String[] invStatuses = new String[] {
			AppConstants.optionInitStatusPreviousText, AppConstants.statusTalkToMeText,
			AppConstants.statusAvailableText, AppConstants.statusBusyText,
			AppConstants.statusDndText, AppConstants.statusInvisibleText
		};
		timeChoice = createChoice(AppConstants.optionInitStatusText, invStatuses);
		final String[] outTimes = new String[] {
			AppConstants.awayTimeout30sText, AppConstants.awayTimeout1mText,
			AppConstants.awayTimeout2mText, AppConstants.awayTimeout5mText,
			AppConstants.awayTimeout10mText, AppConstants.awayTimeoutNonText
		};
		countChoice = createChoice(AppConstants.optionOwnerAwayTimeoutText, outTimes);
		sizeChoice = createChoice(AppConstants.optionScnSrvTimeoutText, outTimes);

		// initialize main form
		children.addElement(MainScreen.titleBar);
		children.addElement(header);
		children.addElement(list);
		selectChild(this, list);
		setMenu(footer);
	}

	/**
	 * Builds a checkbox row at the shared line height, initially off; callers set its real state
	 * afterwards.
	 */
	private FormItem createToggle(String title)
	{
		FormItem sw = FormItem.createCheckBox(false, title, lineHeight, 0L, 0);

		sw.removeFlags(524288L);
		sw.addFlags(74625056768L);
		return sw;
	}

	/**
	 * Builds a grid row of caption, choice and a small spacer, with the choice selected so key
	 * input goes to it.
	 */
	private FormItem createChoice(String text, String[] choices)
	{
		FormItem caption =
			FormItem.createSizedLabel(text,
				-1, AppConstants.scaledFontHeight, 0L, 0);
		FormItem choice = FormItem.createChoice(10, choices, 0,
				68719476736L,
				0);
		choice.removeFlags(524288L);
		choice.addFlags(4294967296L);

		FormItem vspace = FormItem.createPanel(AppConstants.scaledFontHeight >> 3,
			Toolkit.getMargin(), 0L);
		FormItem row = FormItem.createGrid(-1, 281475513581568L);
		row.addFlags(1073741824L);
		row.children.addElement(caption);
		row.children.addElement(choice);
		row.children.addElement(vspace);
		row.selectChild(this, choice);
		row.updateHeight();
		return row;
	}

	/**
	 * Rebuilds the whole list on each call, so it must run before the screen is shown to pick up
	 * current server and session values.
	 */
	public final void refresh()
	{
		items = null;
		SettingsStore store = session.getRosterHandler();

		MainScreen.showProgress(AppConstants.loadingText);
		try
		{
			// A failed load leaves items null, and the list then shows only local options.
			items = store.load();
		}
		catch (Exception e) {}
		MainScreen.hideProgress();
		SettingsScreen me = this;

		// create list item contents
		me.list.reset();
		me.list.addRow(AppConstants.optionGroupChatsText);
		me.list.addWidget(me.sortToggle);
		if (me.items != null)
		if (me.items.size() > 0)
		{
			// The map is refilled only when the server returned items; it links each server
			// setting to its checkbox for the save step.
			me.itemMap.clear();
			me.list.addRow(AppConstants.optionGroupPrivacyText);
			for (int i = 0; i < me.items.size(); i++)
			{
				SettingItem si = (SettingItem) me.items.elementAt(i);

				// Only switches at top level and switch children of non-empty groups get rows;
				// other kinds are left out and are never compared on save.
				if (si.items == null)
				{
					if (si.type == 1)
					{
						FormItem sw = me.createToggle(si.title);
						sw.setActive(si.value);
						me.list.addWidget(sw);
						me.itemMap.put(si, sw);
					}
				}
				else
				{
					if (si.items.size() > 0 &&
						si.type == 2)
					{
						me.list.addRow(si.title);
						for (int j = 0; j < si.items.size(); j++)
						{
							SettingItem cell = (SettingItem) si.items.elementAt(j);

							FormItem sw = me.createToggle(cell.title);
							sw.setActive(cell.value);
							me.list.addWidget(sw);
							me.itemMap.put(cell, sw);
						}
					}
				}
			}
		}

		me.list.addRow(AppConstants.optionGroupNotificationsText);
		me.list.addWidget(me.hideToggle);
		me.list.addWidget(me.notifyToggle);
		me.list.addWidget(me.soundToggle);

		me.list.addRow(AppConstants.optionGroupOtherText);
		me.list.addWidget(me.timeChoice);
		me.list.addWidget(me.countChoice);
		me.list.addWidget(me.sizeChoice);
		me.list.focusFirst(me);

		me.sortToggle.setActive(me.session.isVisible());
		me.hideToggle.setActive(me.session.playSound);
		me.notifyToggle.setActive(me.session.delayBeforePlay);
		me.soundToggle.setActive(me.session.notifyAlways);

		// Choice indexes are zero-based while stored values start at 1, so each value is lowered
		// by one here and raised by one on save.
		me.timeChoice.getSecondChild().setSelectedChoice(me.session.statusMode - 1);
		me.countChoice.getSecondChild().setSelectedChoice(me.session.getReminderIndex() - 1);
		me.sizeChoice.getSecondChild().setSelectedChoice(Toolkit.getTimeoutIndex() - 1);
		me.list.focusFirst(me);
	}

	/**
	 * Recomputed on show because the window height may differ from the one seen in the
	 * constructor.
	 */
	protected final void onShow()
	{
		listHeight = getRequestedHeight() - (
			MainScreen.titleBar.getRequestedHeight() +
			header.getRequestedHeight() +
			footer.getRequestedHeight());
		list.setRequestedHeight(listHeight);
	}

	protected final void onKeyPressed(Widget source, int code)
	{
		if (source == footer)
		{
			if (code == 1) // save
			{
				// check if any settings have changed
				SettingsScreen me = this;
				boolean storeChanges = false;
				for (Enumeration i = me.itemMap.keys(); i.hasMoreElements(); )
				{
					SettingItem si = (SettingItem) i.nextElement();
					FormItem tg = (FormItem) me.itemMap.get(si);

					// The change is copied into the SettingItem itself, so the items vector
					// already holds the new values when it is sent.
					if (si.value != tg.activeState())
					{
						// setting has changed
						si.value = tg.activeState();
						storeChanges = true;
					}
				}

				// check if simple application settings have changed
				boolean appChanges = false;
				appChanges = (me.session.isVisible() != me.sortToggle.activeState() ||
					me.session.playSound != me.hideToggle.activeState() ||
					me.session.delayBeforePlay != me.notifyToggle.activeState() ||
					me.session.notifyAlways != me.soundToggle.activeState() ||
					me.session.statusMode != me.timeChoice.getSecondChild().getPercent() + 1 ||
					me.session.getReminderIndex() != me.countChoice.getSecondChild().getPercent() + 1);
				// The screen-saver timeout is kept by the toolkit, not the session, so it is
				// compared and saved on its own.
				boolean uiChanges = (Toolkit.getTimeoutIndex() != me.sizeChoice.getSecondChild().getPercent() + 1);

				// apply changes to preserve state
				MainScreen.showProgress(AppConstants.savingSettingsText);
				// A failed remote save is reported once the local saves are done; the screen
				// closes either way, and opening it again reloads the server's settings.
				boolean saved = true;
				try
				{
					if (storeChanges)
					{
						SettingsStore store = me.session.getRosterHandler();
						saved = store.save(me.items);
					}
				}
				catch (Exception e)
				{
					saved = false;
				}
				try
				{
					if (appChanges)
					{
						me.session.setVisible(me.sortToggle.activeState());
						me.session.playSound = me.hideToggle.activeState();
						me.session.delayBeforePlay = me.notifyToggle.activeState();
						me.session.notifyAlways = (me.soundToggle.activeState());
						me.session.statusMode = me.timeChoice.getSecondChild().getPercent() + 1;
						me.session.setReminderIndex(me.countChoice.getSecondChild().getPercent() + 1);
						me.session.profileStore.saveConfig();
					}
					if (uiChanges)
					{
						Toolkit.setTimeoutIndex(me.sizeChoice.getSecondChild().getPercent() + 1);
						Toolkit.saveConfig();
					}
				}
				catch (Exception e) {}
				MainScreen.hideProgress();
				if (!saved)
				{
					MainScreen.showMessage(AppConstants.saveFailText);
				}
				returnToParent();
			}
			else
			if (code == 2) // cancel
			{
				returnToParent();
			}
		}
	}

	private void returnToParent()
	{
		MainScreen.hideProgress();
		Toolkit.setPendingWindow(display);
		Toolkit.repaintAll(true);
	}
}
