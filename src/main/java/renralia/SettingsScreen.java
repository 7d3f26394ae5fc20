/*
 * Settings window showing the server-side privacy switches loaded through SettingsStore alongside
 * local options held by the session and Toolkit. The list stays empty until refresh, which
 * rebuilds it and fills every control. itemMap links each loaded SettingItem to its toggle, so the
 * save key can copy toggle states back into the items. Saving uploads the server items first, then
 * writes and persists the local options, and finally hands control back to the main screen.
 */
package renralia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SettingsScreen extends Window
{
	private Session session;
	private MainScreen mainScreen = null;

	private Vector items;
	/**
	 * Key is a loaded SettingItem, value the toggle showing it; onKeyPressed compares and copies
	 * toggle states through it.
	 */
	private Hashtable itemMap = new Hashtable(3);

	private FormItem header, footer;
	private TextRowItem list;
	private FormItem titleLabel, emoticonsToggle, soundToggle, vibrateToggle, notifyAllToggle, initialStatusChoice, awayTimeoutChoice, screenSaverTimeoutChoice;

	private int lineHeight, listHeight;

	public SettingsScreen(Session s)
	{
		session = s;
		mainScreen = MainScreen.getInstance();
		// Row height is the font height plus a quarter; font height 16 gives 16 + 4 = 20.
		lineHeight = AppConstants.scaledFontHeight + (AppConstants.scaledFontHeight >> 2);

		footer = FormItem.createTextSoftkeyBar(AppConstants.saveSettingsMenuText, null, AppConstants.cancelMenuText);
		header = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0L);
		header.setImage(AppConstants.topMenuBackground);

		titleLabel = FormItem.createLabel(AppConstants.settingsTitleText, -1, 536870912L, 1);
		titleLabel.setColor(AppConstants.skinColors[0]);
		// An empty label as wide as a status icon is placed before the title.
		header.children.addElement(FormItem.createLabel(null, AppConstants.statusIcons[3].getWidth(), 0L, 0));
		header.children.addElement(titleLabel);

		// space left for the preferences list
		listHeight = getRequestedHeight() - (
			MainScreen.titleBar.getRequestedHeight() +
			header.getRequestedHeight() +
			footer.getRequestedHeight());

		// list of user-configurable items
		list = new TextRowItem(-1, listHeight, 141767475200L);
		list.setColor(AppConstants.skinColors[3]);
		list.setSecondaryColor(AppConstants.skinColors[4]);
		list.setImage(AppConstants.listBackground);

		// application-wide toggles
		emoticonsToggle = createToggle(AppConstants.optionShowEmotsText);
		soundToggle = createToggle(AppConstants.optionNewMessageSoundText);
		vibrateToggle = createToggle(AppConstants.optionVibrateText);
		notifyAllToggle = createToggle(AppConstants.optionAllMessageNotifyText);

		// initial status list and away timeout
		final String[] initialStatuses = new String[] {
			AppConstants.optionInitStatusPreviousText, AppConstants.statusTalkToMeText,
			AppConstants.statusAvailableText, AppConstants.statusBusyText,
			AppConstants.statusDndText, AppConstants.statusInvisibleText
		};
		// Choice index i stands for session.statusMode i + 1, so the first entry, keeping the
		// previous status, is mode 1.
		initialStatusChoice = createChoice(AppConstants.optionInitStatusText, initialStatuses);
		final String[] timeouts = new String[] {
			AppConstants.awayTimeout30sText, AppConstants.awayTimeout1mText,
			AppConstants.awayTimeout2mText, AppConstants.awayTimeout5mText,
			AppConstants.awayTimeout10mText, AppConstants.awayTimeoutNonText
		};
		// Both timeout choices share one label array, and each index maps to a stored timeout
		// index one higher.
		awayTimeoutChoice = createChoice(AppConstants.optionOwnerAwayTimeoutText, timeouts);
		screenSaverTimeoutChoice = createChoice(AppConstants.optionScnSrvTimeoutText, timeouts);

		// initialize main form
		children.addElement(MainScreen.titleBar);
		children.addElement(header);
		children.addElement(list);
		selectChild(this, list);
		setMenu(footer);
	}

	/**
	 * Makes a checkbox one lineHeight tall; callers set its state afterwards with setActive.
	 */
	private FormItem createToggle(String title)
	{
		FormItem sw = FormItem.createCheckBox(false, title, lineHeight, 0L, 0);

		sw.removeFlags(524288L);
		sw.addFlags(74625056768L);
		return sw;
	}

	/**
	 * Puts a caption, the choice and a spacer an eighth of the font height tall into one grid row.
	 * The choice is added second, and callers reach it through getSecondChild().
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
	 * Shows progress while loading; a non-200 reply or a thrown exception leaves items null, and
	 * then only the local options are listed.
	 */
	public final void refresh()
	{
		// Cleared first so a failed load cannot leave the previous items in place for save to
		// upload.
		items = null;
		SettingsStore store = session.getSettingsStore();

		MainScreen.showProgress(AppConstants.loadingText);
		try
		{
			items = store.load();
		}
		catch (Exception e) {}
		MainScreen.hideProgress();

		// create list item contents
		list.reset();
		list.addRow(AppConstants.optionGroupChatsText);
		list.addWidget(emoticonsToggle);
		if (items != null)
		if (items.size() > 0)
		{
			itemMap.clear();
			list.addRow(AppConstants.optionGroupPrivacyText);
			for (int i = 0; i < items.size(); i++)
			{
				SettingItem si = (SettingItem) items.elementAt(i);

				// A leaf is listed only when its type is 1 (switch), and a parent only when its
				// type is 2 (group) and it has children. Items of any other shape get no toggle
				// and no itemMap entry, so save never changes them.
				if (si.items == null)
				{
					if (si.type == 1)
					{
						FormItem sw = createToggle(si.title);
						sw.setActive(si.value);
						list.addWidget(sw);
						itemMap.put(si, sw);
					}
				}
				else
				{
					if (si.items.size() > 0 &&
						si.type == 2)
					{
						list.addRow(si.title);
						for (int j = 0; j < si.items.size(); j++)
						{
							// Children are shown as toggles whatever their own type.
							SettingItem cell = (SettingItem) si.items.elementAt(j);

							FormItem sw = createToggle(cell.title);
							sw.setActive(cell.value);
							list.addWidget(sw);
							itemMap.put(cell, sw);
						}
					}
				}
			}
		}

		list.addRow(AppConstants.optionGroupNotificationsText);
		list.addWidget(soundToggle);
		list.addWidget(vibrateToggle);
		list.addWidget(notifyAllToggle);

		list.addRow(AppConstants.optionGroupOtherText);
		list.addWidget(initialStatusChoice);
		list.addWidget(awayTimeoutChoice);
		list.addWidget(screenSaverTimeoutChoice);
		list.focusFirst(this);

		emoticonsToggle.setActive(session.areEmoticonsShown());
		soundToggle.setActive(session.playSound);
		vibrateToggle.setActive(session.vibrate);
		notifyAllToggle.setActive(session.notifyAlways);

		// Stored values are 1-based and choice indices 0-based, hence the minus one; statusMode 3
		// selects index 2, the available status.
		initialStatusChoice.getSecondChild().setSelectedChoice(session.statusMode - 1);
		awayTimeoutChoice.getSecondChild().setSelectedChoice(session.getAwayTimeoutIndex() - 1);
		screenSaverTimeoutChoice.getSecondChild().setSelectedChoice(Toolkit.getTimeoutIndex() - 1);
		list.focusFirst(this);
	}

	protected final void onShow()
	{
		// Recomputes the constructor's list height each time the window is shown and applies it to
		// the list.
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
				boolean storeChanges = false;
				// Copies each changed toggle into its item; when any item changed, the whole items
				// vector is uploaded, not just the changed ones.
				for (Enumeration i = itemMap.keys(); i.hasMoreElements(); )
				{
					SettingItem si = (SettingItem) i.nextElement();
					FormItem tg = (FormItem) itemMap.get(si);

					if (si.value != tg.activeState())
					{
						// setting has changed
						si.value = tg.activeState();
						storeChanges = true;
					}
				}

				// check if simple application settings have changed
				boolean appChanges = false;
				// getPercent() + 1 mirrors the minus one applied when refresh filled each choice.
				appChanges = (session.areEmoticonsShown() != emoticonsToggle.activeState() ||
					session.playSound != soundToggle.activeState() ||
					session.vibrate != vibrateToggle.activeState() ||
					session.notifyAlways != notifyAllToggle.activeState() ||
					session.statusMode != initialStatusChoice.getSecondChild().getPercent() + 1 ||
					session.getAwayTimeoutIndex() != awayTimeoutChoice.getSecondChild().getPercent() + 1);
				boolean uiChanges = (Toolkit.getTimeoutIndex() != screenSaverTimeoutChoice.getSecondChild().getPercent() + 1);

				// apply changes to preserve state
				MainScreen.showProgress(AppConstants.savingSettingsText);
				// A failed remote save is reported once the local saves are done; the screen
				// closes either way, and opening it again reloads the server's settings.
				boolean saved = true;
				try
				{
					// save also returns false on a non-200 reply or a status other than 0, not
					// only when it throws.
					if (storeChanges)
					{
						SettingsStore store = session.getSettingsStore();
						saved = store.save(items);
					}
				}
				catch (Exception e)
				{
					saved = false;
				}
				// Exceptions from the local saves are ignored and do not trigger the failure
				// message, which covers only the remote save.
				try
				{
					// All six session options are written together when any one differs, then
					// persisted once through the profile store.
					if (appChanges)
					{
						session.setEmoticonsShown(emoticonsToggle.activeState());
						session.playSound = soundToggle.activeState();
						session.vibrate = vibrateToggle.activeState();
						session.notifyAlways = (notifyAllToggle.activeState());
						session.statusMode = initialStatusChoice.getSecondChild().getPercent() + 1;
						session.setAwayTimeoutIndex(awayTimeoutChoice.getSecondChild().getPercent() + 1);
						session.profileStore.saveConfig();
					}
					// The screen-saver timeout belongs to Toolkit and is saved through its own
					// config, so it has a separate change flag.
					if (uiChanges)
					{
						Toolkit.setTimeoutIndex(screenSaverTimeoutChoice.getSecondChild().getPercent() + 1);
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
				// Nothing is written; the toggles keep their edits until the next refresh resets
				// every control.
				returnToParent();
			}
		}
	}

	/**
	 * Hides any progress still showing, sets the main screen as the pending window and repaints
	 * everything.
	 */
	private void returnToParent()
	{
		MainScreen.hideProgress();
		Toolkit.setPendingWindow(mainScreen);
		Toolkit.repaintAll(true);
	}
}
