/*
 * Runs the application's main window: a contact list tab, a session list tab and an open
 * conversation that shows either messages or a bot-driven form, plus static helpers for the shared
 * message, confirm, question, input and progress dialogs. The screen is a six-slot panels vector,
 * installed as the window's children. showTab, openSession, showMessageInput and showSearchInput
 * swap items in and out of those slots, while onShow and onScreenResize resize slot 4 to the space
 * left over. handleEvent turns numbered events into these UI changes, and onKeyPressed routes
 * softkey, list and input events. currentSession, filterText and notificationsSeenTime are shared
 * across these paths. The constructor must run before any static dialog helper, since it creates
 * those windows and sets the single instance.
 */
package renralia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A single instance is expected: the constructor stores itself in the static instance and rebinds
 * the static dialog windows, so each construction replaces the previous ones.
 */
public final class MainScreen extends Window implements SelectionListener {
	
	/**
	 * Created by the constructor; showProgress and hideProgress push and pop this one window, so
	 * nested progress calls share it.
	 */
	private static Window progressWindow;
	
	/**
	 * Starts at 1 and is overwritten by the constructor with Toolkit.DEVICE_TYPE.
	 */
	static int platformType = 1;
	
	// Subviews
	private AccountLoginScreen accountScreen;
	private ProfilePanel profilePanel;
	private SearchPanel searchPanel;
	private AddContactPanel addContactPanel;
	private PhotoPanel photoPanel;
	private ArchivePanel archivePanel;
	private SettingsScreen settingsScreen;
	
	/**
	 * Set by the constructor and returned by getInstance; onKeyPressed and removeContact also
	 * dispatch through it.
	 */
	private static MainScreen instance;
	
	/**
	 * Null while a list tab is shown, because showTab always clears it. openSession sets it, and
	 * currentSessionId and currentContact read through it, giving -1 and null when it is null.
	 */
	private ChatSession currentSession = null;
	
	// Strip of session indicators shown below a conversation
	private FormItem sessionStrip;
	private FormItem sessionIcon;
	private FormItem currentSessionIcon;
	private FormItem newSessionIcon;
	
	private FormItem typingNotice;
	private FormItem typingName;
	
	/**
	 * Row height for menu entries and labels, set by the constructor to
	 * AppConstants.scaledFontHeight. Static, so the bot form and popup builders share the same
	 * value.
	 */
	static int itemHeight = 0;
	
	/**
	 * Height given to whatever item sits in slot 4; the constructor, onShow and onScreenResize
	 * each recompute it.
	 */
	private int listHeight = 0;
	
	/**
	 * True while messageBox has replaced the header in slot 0; showMessageBox swaps it in only
	 * when this is false.
	 */
	private boolean messageBoxShown = false;
	
	/**
	 * When true, rebuildContactList discards the saved selection; it stays true only while the
	 * selection remains on the first selectable entry.
	 */
	private boolean resetContactSelection = true;
	
	private Session context;
	
	private static FormItem messageButtons;
	
	private static Window messageWindow;
	
	private static FormItem confirmButtons;
	public static Window confirmWindow;
	
	public static FormItem questionButtons;
	private static Window questionWindow;
	
	private static InputForm inputForm;
	/**
	 * Set by event 16 and consumed by the next onShow, which installs any pending notice image and
	 * restarts the timed-alert countdown.
	 */
	private boolean refreshPending = false;
	// The "import contacts?" question of event 21, asked on the next frame
	private String importQuestion = null;
	
	// Alert window whose button is enabled after a countdown
	private static Window timedAlert;
	
	private static FormItem timedAlertButtons;
	private static FormItem timedAlertContent;
	
	/**
	 * NOW_MILLIS value from which onTick counts the five-second delay before the timed alert's
	 * button is enabled.
	 */
	private static long timedAlertStart;
	
	private static FormItem countdownLabel;
	private static FormItem timedAlertButton;
	private static FormItem ownNameMarked;
	
	static FormItem ownName;
	
	private static FormItem noticeItem;
	
	private FormItem header;
	
	static FormItem noticeBar;
	
	// Title row (own name, status icon, status description) shared with other windows
	static FormItem titleBar;
	
	private FormItem tabBar;
	
	private FormItem accountBar;
	
	private UserList userList;
	
	private FormItem messageInput;
	
	private FormItem contactsCommands;
	
	private FormItem searchInput;
	
	private FormItem sessionHeader;
	
	private ChatItem sessionList;
	
	private FormItem sessionsCommands;
	
	private FormItem contactsTab;
	
	private FormItem sessionsTab;
	
	private FormItem unreadBadge;
	
	private WrappedListView messageView;
	
	private FormItem chatCommands;
	
	private FormItem selectionCommands;
	
	private FormItem inputCommands;
	
	private FormItem botForm;
	
	private FormItem botClosedCommands;
	
	// Layout slots: 0 header, 1 notices, 2 tabs, 3 bar, 4 list, 5 bottom item
	private Vector panels = new Vector(5);
	
	private FormItem messageBox;
	
	private FormItem headerClock;
	private FormItem titleClock;
	private FormItem titleDate;
	
	private FormItem statusIcon;
	
	private FormItem accountStatusIcon;
	private FormItem accountName;
	private FormItem sessionContactIcon;
	private FormItem sessionName;
	private FormItem sessionDescription;
	private FormItem accountDescription;
	
	/**
	 * Each Throttle is added to Toolkit.TIMERS by the constructor. blinkTimer animates the status
	 * icon, scrollTimer animates the description labels, refreshTimer gates updateClock in onTick,
	 * and contextTimer is handed to the session as its activity timer.
	 */
	static Throttle blinkTimer = new Throttle(1000);
	private static Throttle scrollTimer = new Throttle(200);
	private static Throttle refreshTimer = new Throttle(60000);
	private static Throttle contextTimer = new Throttle(600);
	
	private FormItem sessionsSectionLabel;
	private FormItem conferencesSectionLabel;
	private FormItem descriptionInput;
	private FormItem descriptionHistoryItem;
	
	private FormItem statusChatItem;
	private FormItem statusAvailableItem;
	private FormItem statusDndItem;
	private FormItem statusBusyItem;
	private FormItem statusInvisibleItem;
	private FormItem statusOfflineItem;
	private FormItem statusMenu;
	private FormItem submenuArrow;
	private FormItem noticeMenuItem;
	private FormItem toolsItem;
	private FormItem searchItem;
	private FormItem activationItem;
	private FormItem addContactItem;
	private FormItem newConferenceItem;
	private FormItem archiveItem;
	private FormItem settingsItem;
	private FormItem personalDataItem;
	private FormItem trafficItem;
	private FormItem aboutItem;
	private FormItem editContactItem;
	private FormItem profileItem;
	private FormItem inviteItem;
	private FormItem backCommands;
	private FormItem searchCommands;
	private FormItem filterCommands;
	private FormItem minimizeItem;
	private FormItem endItem;
	private FormItem restartItem;
	private FormItem logoutItem;
	private FormItem exitItem;
	private FormItem importItem;
	private FormItem clearHistoryItem;
	private FormItem closeSessionItem;
	private FormItem conferenceSettingsItem;
	private FormItem leaveConferenceItem;
	private FormItem profileLinkItem;
	private FormItem addByNumberItem;
	private Window statusWindow;
	
	/**
	 * Lower-cased text of the contact search, or null when no filter is active. More than two
	 * characters enable the more-results entry and the directory search command.
	 */
	private String filterText = null;
	private FormItem searchMoreItem;
	
	private static FormItem botCommands;
	private static FormItem waitLabel;
	
	/**
	 * Long.MAX_VALUE means the countdown is off. Otherwise it holds the time the sessions tab
	 * began showing unread items, and onTick marks them seen two seconds later.
	 */
	private long notificationsSeenTime = Long.MAX_VALUE;
	/**
	 * onTick pings on every fifth call: the post-increment test first succeeds when the old value
	 * is 4, and the counter then resets to 0.
	 */
	private int tickCount = 0;
	
	// Width of the screen; a horizontal drag over half of it is a swipe
	private int swipeWidth;
	
	/**
	 * Every event is handled while holding Toolkit.getLock(). Cases that open a dialog block
	 * inside this method until the dialog returns a result.
	 */
	public final void handleEvent(int type, Object value) {
		synchronized (Toolkit.getLock()) {
			switch (type) {
			case 16:
				// Only flagged here; onShow does the work the next time this window is shown.
				refreshPending = true;
				break;
			case 17:
				// Events 17 and 37 behave identically: they bring this window back, and on device
				// type 7 they switch the toolkit to back commands.
				Toolkit.setPendingWindow(this);
				if (Toolkit.DEVICE_TYPE == 7)
					Toolkit.useBackCommands();
				break;
			case 18:
				// A null account opens the account screen with no record loaded.
				accountScreen.setAccount((UserRecord) null);
				Toolkit.setPendingWindow(accountScreen);
				break;
			case 19:
				// Refreshes the account bar and then the contact list, which in turn rebuilds the
				// session list.
				updateAccountBar();
				rebuildContactList();
				break;
			case 20: {
				// Opens the account screen on the current profile; logout reaches this case after
				// resetting the account.
				UserRecord account = context.getCurrentProfile();
				accountScreen.setAccount(account);
				Toolkit.setPendingWindow(accountScreen);
				break;
			}
			case 21:
				// Only stored here. onShow asks the question and clears it, so a second event
				// arriving before that replaces the first question.
				importQuestion = (String) value;
				break;
			case 22: {
				if (Toolkit.DEVICE_TYPE == 7)
					Toolkit.useOkCommands();
				// Opens the account screen on a fresh, empty UserRecord for adding an account.
				UserRecord account = new UserRecord();
				accountScreen.setAccount(account);
				Toolkit.setPendingWindow(accountScreen);
				break;
			}
			case 23:
				if (value instanceof PostEvent) {
					PostEvent request = (PostEvent) value;
					// Shows a modal form with the request's two labels, and reports true to the
					// request's handler only when the left choice returns 1.
					int result = showMessageForm(request.message, request.confirmLabel, null, request.cancelLabel);
					request.handler.handleActionResult(request.code, result == 1);
				}
				break;
			case 24:
			case 44:
				// Events 24 and 44 rebuild the session list and then fall through to 48, which
				// appends new messages only when the event's session is the one currently open.
				rebuildSessionList();
				// falls through
			case 48: {
				ChatSession session;
				// Messages are appended only when the event's session uin equals currentSessionId,
				// which is -1 when no session is open.
				if (value != null && (session = (ChatSession) value).getUin() == currentSessionId())
					appendMessages(session);
				break;
			}
			case 25:
				rebuildContactList();
				break;
			case 26:
				rebuildSessionList();
				markDirty();
				break;
			case 27:
				updateClock();
				break;
			case 30:
				updateAccountBar();
				break;
			case 31:
				if (value != null) {
					Chat chat = (Chat) value;
					if (chat != null) {
						String url = null;
						// Collects up to three link choices for the contact: the voice gateway
						// when flag 2 is set and the uin is positive, the mobile phone, and the
						// web address. Each gets its own popup row.
						FormItem top = FormItem.createColumn(-1, 0L);
						FormItem pageItem = null;
						FormItem phoneItem = null;
						FormItem homepageItem = null;
						if (chat.hasFlag(2) && chat.getUin() > 0) {
							pageItem = FormItem.createSizedLabel(AppConstants.profileMenuText, -1, itemHeight, 2621441L, 0);
							top.children.addElement(pageItem);
						}
						String phone;
						if ((phone = chat.getField(ContactField.mobilePhoneKey)) != null && phone.length() > 0) {
							phoneItem = FormItem.createSizedLabel(AppConstants.optionPhoneText, -1, itemHeight, 2621441L, 0);
							top.children.addElement(phoneItem);
						}
						String homepage;
						if ((homepage = chat.getField(ContactField.wwwAddressKey)) != null && homepage.length() > 0) {
							homepageItem = FormItem.createSizedLabel(AppConstants.optionWwwText, -1, itemHeight, 2621441L, 0);
							top.children.addElement(homepageItem);
						}
						// With two or three choices the user picks from a popup. With one, the
						// fixed order gateway, phone, homepage decides. For example, a contact
						// with only a phone number never sees the popup and url becomes that
						// number.
						if (top.children.size() > 1) {
							Window shortcut = Window.createItemPopup(0, 0, -1, -1, top, null);
							FormItem selected;
							if ((selected = Toolkit.runMenuWindow(shortcut)) == null)
								break;
							if (selected == pageItem && chat.hasFlag(2)) {
								url = Session.formatVoiceGateway(chat.getUin());
							} else if (selected == phoneItem) {
								url = phone;
							} else if (selected == homepageItem) {
								url = homepage;
							}
						} else if (chat.hasFlag(2) && chat.getUin() > 0) {
							url = Session.formatVoiceGateway(chat.getUin());
						} else if (phone != null && phone.length() > 0) {
							url = phone;
						} else if (homepage != null && homepage.length() > 0) {
							url = homepage;
						}
						if (url != null) {
							openUrl(url);
							break;
						}
						// Reached only when no link could be chosen; the message ends with the
						// contact's name.
						showMessage(AppConstants.noLinkText + chat.getName());
					}
				}
				break;
			case 32:
				// Moves focus in the contact list to its first entry.
				userList.focusIndex(this, 0);
				break;
			case 33:
				if (value != null)
					showMessage((String) value);
				break;
			case 34:
				if (value != null) {
					String[] link = (String[]) value;
					// The value is a two-element array: index 0 is the question shown, index 1 the
					// link opened once the user confirms with result 1.
					confirmWindow.setMessage(null, link[0]);
					if (Toolkit.showWindow(confirmWindow) == 1)
						LinkOpener.open(Toolkit.getMidlet(), link[1]);
				}
				break;
			case 36:
				if (value != null) {
					try {
						// Re-entering the same lock is allowed because Java monitors are
						// reentrant. Any exception from the subscription flow is dropped, so the
						// user sees no error for it.
						synchronized (Toolkit.getLock()) {
							handleSmsSubscription((String) value);
						}
					} catch (Exception e2) {
					}
				}
				break;
			case 37:
				Toolkit.setPendingWindow(this);
				if (Toolkit.DEVICE_TYPE == 7)
					Toolkit.useBackCommands();
				break;
			case 38:
				updateSessionHeader();
				break;
			case 39:
				if (value != null) {
					Chat chat = (Chat) value;
					// Asks with the contact's name substituted for %1, and sends an invitation to
					// the contact's uin only on a yes.
					if (chat != null && askQuestion(DateTextUtil.replaceAll(AppConstants.inviteContactQuestionText, "%1", chat.getName())))
						context.getInvitationService().sendInvitationToUser(chat.getUin());
				}
				break;
			case 40:
				if (value != null) {
					Message message = (Message) value;
					// Only messages of the open session are refreshed. A message without flag 1
					// that has tags also loses its cached layout, and the whole view is rebuilt.
					if (message.contact.getNumber() == currentSessionId()) {
						messageView.resetItem(message);
						if (!message.hasFlag(1) && message.tags != null) {
							message.cachedLayout = null;
							reloadMessages();
						}
					}
				}
				break;
			case 45:
				if (value != null)
					openUrl((String) value);
				break;
			case 46: {
				Chat chat;
				String email;
				if (value != null && ((chat = (Chat) value) != null && chat.getFieldEntry(ContactField.emailKey) != null)
						&& ((email = chat.getField(ContactField.emailKey)) != null && email.length() > 0)) {
					// Requires a non-empty email field and opens it through a mailto: URI.
					String url = "mailto:" + email;
					LinkOpener.open(Toolkit.getMidlet(), url);
				}
				break;
			}
			case 50:
				// Empties the message view and sets its shown-message count to 0, so the next
				// append starts from the first message.
				messageView.reset();
				messageView.setPercent(0);
				messageView.scrollTo(0);
				break;
			case 53:
				// Opens the access point chooser, which may change the proxy and re-send the
				// status.
				chooseAccessPoint();
				break;
			case 54:
				if (value != null)
					openContact((Contact) value);
				break;
			case 55:
				if (value != null) {
					ChatSession session = (ChatSession) value;
					try {
						// Any exception while parsing or showing the bot request is dropped and
						// leaves the form as it was.
						handleBotMessage(session);
					} catch (Exception e2) {
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	// Dialog window methods
	
	/**
	 * Shows the progress window with the given text
	 * @param text
	 */
	public static void showProgress(String text) {
		// A null text returns before the lock is taken and nothing is shown. Otherwise the window
		// is pushed and the whole screen repainted immediately.
		if (text == null)
			return;
		synchronized (Toolkit.getLock()) {
			progressWindow.setMessage(null, text);
			Toolkit.pushWindow(progressWindow);
			Toolkit.repaintAll(true);
		}
	}
	public static void hideProgress() {
		synchronized (Toolkit.getLock()) {
			// Pops the same window that showProgress pushed.
			Toolkit.popWindow(progressWindow);
		}
	}

	/**
	 * Runs a paid SMS subscription after the user confirms: it fetches a JSON offer, lets the user
	 * pick a group, sends any stop messages, reports the stop and start lists to the server, and
	 * only then sends the start messages. Each failure shows a message and ends the flow. A
	 * JsonException from a missing key propagates to the caller.
	 */
	private void handleSmsSubscription(String question) throws JsonException {
		if (confirm(question)) {
			JsonObject root;
			if ((root = context.userInfoClient.fetchPaymentInfo()) == null) {
				showMessage(AppConstants.smsServiceErrorText);
				return;
			}
			FormItem top = FormItem.createColumn(0, 0L);
			// The offer's text key becomes the popup's heading label; each start group adds one
			// selectable row below it.
			FormItem description = FormItem.createSizedLabel(root.getString("text"), -1, itemHeight, 536870912L, 1);
			top.children.addElement(description);
			// Maps each group's row item to a Vector of Credentials, in which username holds the
			// SMS number and password holds the SMS body.
			Hashtable sent = new Hashtable();
			JsonArray groups = root.getArray("start");
			for (int i = 0; i < groups.length(); ++i) {
				JsonObject group = groups.getObject(i);
				String name = group.getString("descr");
				Vector cred = new Vector();
				JsonArray sms = group.getArray("sms");
				for (int j = 0; j < sms.length(); ++j) {
					JsonObject card = sms.getObject(j);
					Credentials credentials = new Credentials(this);
					credentials.username = card.getString("num");
					credentials.password = card.getString("body");
					cred.addElement(credentials);
				}
				FormItem groupItem = FormItem.createSizedLabel(name, -1, itemHeight, 539492353L, 0);
				top.children.addElement(groupItem);
				sent.put(groupItem, cred);
			}
			Window window = Window.createItemPopup(0, 0, -1, -1, top, null);
			// Centres the popup: each offset is half the difference between the window size and
			// the popup size, for example (240 - 180) >> 1 = 30.
			window.setPosition((width - window.getRequestedWidth()) >> 1, (height - window.getRequestedHeight()) >> 1);
			FormItem selected;
			if ((selected = Toolkit.runMenuWindow(window)) == null)
				return;
			UserRecord account;
			if ((account = context.getCurrentProfile()) == null)
				return;
			StringBuffer request = new StringBuffer();
			// After this call the buffer holds {"stop":[...],"start":[ with every stop message
			// already sent. A false result means one send failed and its message was already
			// shown.
			if (sendStopMessages(root.optJsonArray("stop"), request) == false)
				return;
			StringBuffer response = new StringBuffer();
			Vector creds = (Vector) sent.get(selected);
			for (Enumeration c = creds.elements(); c.hasMoreElements();) {
				Credentials credential = (Credentials) c.nextElement();
				if (response.length() != 0)
					response.append(',');
				// Joins the chosen group's entries with commas, for example
				// {"num":"A","body":"B"},{"num":"C","body":"D"} for two entries.
				response.append("{\"num\":\"" + credential.username + "\",\"body\":\"" + credential.password + "\"}");
			}
			request.append(response);
			// Closes the start array and the object, giving {"stop":[...],"start":[...]}.
			request.append("]}");
			if (context.userInfoClient.sendInfo(request.toString()) == false) {
				showMessage(AppConstants.smsServiceErrorText);
				return;
			}
			creds = (Vector) sent.get(selected);
			for (Enumeration c = creds.elements(); c.hasMoreElements();) {
				Credentials credential = (Credentials) c.nextElement();
				// Start messages go out only after sendInfo accepted the report, one at a time,
				// stopping at the first failure.
				if (Toolkit.sendSms(credential.username, credential.password) == false) {
					showMessage(AppConstants.smsErrorText + credential.password + AppConstants.smsError2Text + credential.username);
					return;
				}
			}
			showMessage(AppConstants.smsSentText);
		}
	}
	/**
	 * Opens the request object in b, sends each stop SMS, and appends it as a num/body object once
	 * it has been sent. It returns false at the first failed send, leaving b incomplete. A null
	 * array yields {"stop":[],"start":[ and true.
	 */
	private static boolean sendStopMessages(JsonArray array, StringBuffer b) throws JsonException {
		b.append("{\"stop\":[");
		StringBuffer stop = new StringBuffer();
		if (array != null) {
			for (int i = 0; i < array.length(); ++i) {
				JsonObject card = array.getObject(i);
				String num = card.getString("num");
				String body = card.getString("body");
				if (Toolkit.sendSms(num, body) == false) {
					showMessage(AppConstants.smsErrorText + body + AppConstants.smsError2Text + num);
					return false;
				}
				if (stop.length() != 0)
					stop.append(',');
				stop.append("{\"num\":\"" + num + "\",\"body\":\"" + body + "\"}");
			}
			b.append(stop);
		}
		b.append("],\"start\":[");
		return true;
	}
	/**
	 * Shows an image in a full screen window
	 * @param image
	 */
	public static void showImage(Image image) {
		// Builds a full-screen window with the image and an OK softkey bar. A null image passes
		// null to showWindow instead of a window.
		synchronized (Toolkit.getLock()) {
			Window img;
			if (image == null) {
				img = null;
			} else {
				img = new Window(0, 0, Toolkit.getScreenWidth(), Toolkit.getScreenHeight(), 4432406249472L);
				img.setImage(Toolkit.ICONS[17]);
				FormItem canvas = FormItem.createImage(image, -1, -1, 0L);
				img.children.addElement(canvas);
				img.setMenu(FormItem.createTextSoftkeyBar(null, Toolkit.OK_LABEL, null));
			}
			Toolkit.showWindow(img);
		}
	}
	public final void refresh() {
		synchronized (Toolkit.getLock()) {
			// Hides the message box first so the header is back in slot 0, refreshes the account
			// and contact data, then releases the key lock.
			hideMessageBox();
			updateAccountBar();
			rebuildContactList();
			Toolkit.setKeyLock(false);
		}
	}
	/**
	 *
	 * @param text
	 */
	public static void showMessage(String text) {
		synchronized (Toolkit.getLock()) {
			// One static window is reused, so each call replaces the text of the last message
			// shown.
			messageWindow.setMessage(null, text);
			Toolkit.showWindow(messageWindow);
		}
	}
	/**
	 *
	 * @param text
	 * @param leftLabel
	 * @param middleLabel
	 * @param rightLabel
	 * @return
	 */
	public static int showMessageForm(String text, String leftLabel, String middleLabel, String rightLabel) {
		synchronized (Toolkit.getLock()) {
			// A new form is built on each call. The showWindow result is returned unchanged, and
			// callers treat 1 as the left choice.
			MessageForm form = new MessageForm(text, leftLabel, middleLabel, rightLabel);
			return Toolkit.showWindow(form);
		}
	}
	/**
	 *
	 * @param question
	 * @return
	 */
	public static boolean askQuestion(String question) {
		synchronized (Toolkit.getLock()) {
			questionWindow.setMessage(null, question);
			// Same as confirm apart from the window used: this one's right softkey reads cancel
			// instead of no.
			return (Toolkit.showWindow(questionWindow) == 1) ? true : false;
		}
	}
	/**
	 *
	 * @param question
	 * @return
	 */
	public static boolean confirm(String question) {
		synchronized (Toolkit.getLock()) {
			confirmWindow.setMessage(null, question);
			return (Toolkit.showWindow(confirmWindow) == 1) ? true : false;
		}
	}
	/**
	 *
	 * @param title
	 * @param input
	 * @param mode
	 * @return
	 */
	public static String promptInput(String title, String input, int mode) {
		synchronized (Toolkit.getLock()) {
			// Returns the edited text only when the form ends with result 1; any other result
			// gives null.
			inputForm.showText(title);
			inputForm.setInputText(input, mode);
			return (Toolkit.showWindow(inputForm) == 1) ? inputForm.getText() : null;
		}
	}
	/**
	 * Shows the message box
	 * @param message
	 */
	public final void showMessageBox(String message) {
		synchronized (Toolkit.getLock()) {
			// The text is always cleared and then replaced. The box is swapped into slot 0 only on
			// the first call, so repeated calls just update its text.
			messageBox.clearText((String) null, 0);
			if (message != null)
				messageBox.setText(message);
			if (messageBoxShown == false) {
				panels.setElementAt(messageBox, 0);
				messageBoxShown = true;
				messageBox.markDirty();
			}
		}
	}
	/**
	 * Hides the message box
	 */
	public final void hideMessageBox() {
		synchronized (Toolkit.getLock()) {
			// Always puts the header back into slot 0, even when the box was not shown.
			panels.setElementAt(header, 0);
			messageBoxShown = false;
			header.markDirty();
		}
	}
	/**
	 * @param value
	 */
	public final void setMessageBoxValue(int value) {
		synchronized (Toolkit.getLock()) {
			// Sets the progress value of the message box and marks it for repaint.
			messageBox.setPercent(value);
			messageBox.markDirty();
		}
	}
	/**
	 *
	 * @param item
	 * @param status
	 */
	public static void setStatusIcon(final FormItem item, final int status) {
		if (item == null)
			return;
		// Replaces child 0 of the item, which holds its image, with the icon for the status; a
		// null item is ignored.
		Image next = AppConstants.getStatusIcon(status);
		item.children.setElementAt(next, 0);
		item.markDirty();
	}
	/**
	 * Sets contact picture
	 * @param item
	 * @param c
	 */
	private static void setContactIcon(final FormItem item, final Chat c) {
		if (item == null || c == null)
			return;
		// A blocked contact gets icon 10. Without flag 1024, a uin below -1 gets icon 3 and any
		// other uin its status icon. With flag 1024 and not blocked, child 0 becomes null.
		Image image = null;
		if (c.isBlocked()) {
			image = AppConstants.statusIcons[10];
		} else if (!c.hasFlag(1024)) {
			if (c.getUin() < -1)
				image = AppConstants.statusIcons[3];
			else
				image = AppConstants.getStatusIcon(c.status);
		}
		item.children.setElementAt(image, 0);
		item.markDirty();
	}
	/** Default constructor */
	public MainScreen() {
		// The order here matters: dialogs, timers and the session come first, all items are then
		// built, panels is filled, and showTab(0) runs last because it relies on the tab bar,
		// softkey bars and lists already existing.
		progressWindow = Window.createDialog(10, 10, 200, 100);
		
		instance = this;
		
		// Copies the toolkit's device type into the static platformType field.
		platformType = Toolkit.DEVICE_TYPE;
		
		// Registers the four throttles with the toolkit's timer list.
		Toolkit.TIMERS.addElement(blinkTimer);
		Toolkit.TIMERS.addElement(scrollTimer);
		Toolkit.TIMERS.addElement(refreshTimer);
		Toolkit.TIMERS.addElement(contextTimer);
		
		context = Session.getInstance();
		
		itemHeight = AppConstants.scaledFontHeight;
		
		// Header clock
		headerClock = FormItem.createLabel(context.getTimeText(), -1, 537001984L, 0);
		headerClock.setColor(AppConstants.skinColors[0]);
		
		statusIcon = FormItem.createImage(AppConstants.statusIcons[3], -1, -1, 262144L);
		// The status icon holds two images, icons 3 and 4, and is animated by blinkTimer.
		// rebuildSessionList makes it redraw while unseen items exist and resets it otherwise.
		statusIcon.children.addElement(AppConstants.statusIcons[4]);
		statusIcon.updateSize();
		statusIcon.setAnimator(blinkTimer);
		
		Image headerImage = AppConstants.getHeaderBackground();
		FormItem name = FormItem.createStrip(-1, headerImage.getHeight(), 68719542272L);
		name.children.addElement(statusIcon);
		
		FormItem alt = FormItem.createPanel(-1, headerImage.getHeight(), 68719738880L);
		// The header row holds a strip with the status icon, the clock label and a filler panel,
		// all at the header image's height.
		header = FormItem.createRow(headerImage.getHeight(), 0L);
		header.setImage(headerImage);
		header.children.addElement(name);
		header.children.addElement(headerClock);
		header.children.addElement(alt);
		
		// Starts with height 0; onShow raises it to a notice image's height when one arrives.
		noticeBar = FormItem.createRow(0, 68719476736L);
		noticeBar.setImage(AppConstants.advBackground);
		
		context.setActivityTimer(contextTimer);
		
		accountBar = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0L);
		accountBar.setImage(AppConstants.topMenuBackground);
		
		accountName = FormItem.createLabel(null, -1, 536870912L, 1);
		accountName.setColor(AppConstants.skinColors[0]);
		
		accountDescription = FormItem.createLabel(null, -1, 65536L, 0);
		accountDescription.setColor(AppConstants.skinColors[1]);
		accountDescription.setAnimator(scrollTimer);
		accountDescription.setVisible(true);
		
		// Status icon for the account bar. updateAccountBar changes it along with statusIcon, and
		// it also sits in the status softkey strip.
		accountStatusIcon = FormItem.createImage(AppConstants.statusIcons[3], -1, -1, 536870912L);
		
		accountBar.children.addElement(accountName);
		accountBar.children.addElement(accountDescription);
		
		sessionContactIcon = FormItem.createImage(AppConstants.statusIcons[3], -1, -1, 536870912L);
		
		sessionName = FormItem.createLabel(null, -1, 0L, 1);
		sessionName.setColor(AppConstants.skinColors[0]);
		
		sessionDescription = FormItem.createLabel(null, -1, 536936448L, 0);
		sessionDescription.setColor(AppConstants.skinColors[1]);
		
		// Header shown in slot 3 while a session is open, built at the same height as accountBar.
		sessionHeader = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0L);
		sessionHeader.setImage(AppConstants.topMenuBackground);
		
		sessionHeader.children.addElement(sessionContactIcon);
		sessionHeader.children.addElement(sessionName);
		sessionHeader.children.addElement(sessionDescription);
		
		// Tab bar (contacts, sessions)
		tabBar = FormItem.createRow(Toolkit.ICONS[28].getHeight(), 0L);
		tabBar.setImage(Toolkit.ICONS[30]);
		
		// Each tab is a strip whose first child is its button image. showTab sets that button's
		// state, 1 for the selected tab and 0 for the other.
		contactsTab = FormItem.createStrip(-1, Toolkit.ICONS[28].getHeight(), 17592722915329L);
		contactsTab.addFlags(68719476736L);
		FormItem contactsButton = FormItem.createImage(AppConstants.menuIcons[43], -1, -1, 131072L);
		contactsButton.children.addElement(AppConstants.menuIcons[44]);
		contactsTab.children.addElement(contactsButton);
		
		sessionsTab = FormItem.createStrip(-1, Toolkit.ICONS[28].getHeight(), 17592722915329L);
		sessionsTab.addFlags(68719476736L);
		FormItem sessionsButton = FormItem.createImage(AppConstants.menuIcons[41], -1, -1, 131072L);
		sessionsButton.children.addElement(AppConstants.menuIcons[42]);
		sessionsTab.children.addElement(sessionsButton);
		
		// Badge on the sessions button that shows the unread count; rebuildSessionList sets it and
		// showTab(1) clears it.
		unreadBadge = CounterBadge.wrap(sessionsButton);
		unreadBadge.setColor(AppConstants.skinColors[5]);
		unreadBadge.setVisible(true);
		sessionsTab.children.addElement(unreadBadge);
		
		tabBar.children.addElement(contactsTab);
		tabBar.children.addElement(sessionsTab);
		
		FormItem bar = FormItem.createStrip(-1, -1, 786432L);
		bar.children.addElement(accountStatusIcon);
		FormItem statusLabel = FormItem.createLabel(AppConstants.statusMenuText, -1, 524288L, 1);
		statusLabel.setColor(AppConstants.skinColors[2]);
		bar.children.addElement(statusLabel);
		bar.updateSize();
		// The right side of the contacts softkey bar is the status strip; pressing it with code 2
		// opens the status window in onKeyPressed.
		contactsCommands = FormItem.createSoftkeyBar(FormItem.createLabel(AppConstants.optionsMenuText, -1, 537395200L, 1), null, bar);
		
		// The space left under the fixed bars, for example 320 - 0 - 30 - 28 - 30 = 232 for a
		// 320-pixel screen with no notice, a 30-pixel account bar, 28-pixel tabs and a 30-pixel
		// softkey bar.
		listHeight = height - noticeBar.getRequestedHeight() - accountBar.getRequestedHeight() - tabBar.getRequestedHeight() - contactsCommands.getRequestedHeight();
		
		userList = UserList.create(context, this, listHeight, 137606725632L);
		userList.setColor(AppConstants.skinColors[3]);
		userList.setSecondaryColor(AppConstants.skinColors[4]);
		userList.setImage(AppConstants.listBackground);
		
		sessionList = ChatItem.create(context, listHeight, 137606725632L);
		sessionList.setColor(AppConstants.skinColors[3]);
		sessionList.setSecondaryColor(AppConstants.skinColors[4]);
		sessionList.setBadgeColor(AppConstants.skinColors[5]);
		sessionList.setImage(AppConstants.listBackground);
		
		searchMoreItem = FormItem.createSizedLabel(AppConstants.moreResultsMenuText, -1, itemHeight, 655361L, 1);
			
		sessionsCommands = FormItem.createTextSoftkeyBar(AppConstants.optionsMenuText, null, AppConstants.contactsMenuText);
		
		Toolkit.measureString("00:00:00", 1);
		Toolkit.ICONS[21].getWidth();
		// Message list for the open session. Its percent value counts the messages already
		// appended, which appendMessages and reloadMessages rely on.
		messageView = WrappedListView.create(context, this, listHeight, 412350414848L);
		messageView.setImage(AppConstants.listBackground);
		messageView.setColor(AppConstants.skinColors[3]);
		messageView.setSecondaryColor(AppConstants.skinColors[4]);
		
		// Row of per-session icons shown in slot 5 under a conversation; rebuildSessionList fills
		// it with one icon per session.
		sessionStrip = FormItem.createStrip(-1, itemHeight, 131072L);
		sessionStrip.setImage(AppConstants.listBackground);
		
		sessionIcon = FormItem.createImage(Toolkit.ICONS[43], -1, -1, 131072L);
		currentSessionIcon = FormItem.createImage(Toolkit.ICONS[45], -1, -1, 131072L);
		newSessionIcon = FormItem.createImage(Toolkit.ICONS[44], -1, -1, 131072L);
		
		// Typing notice (pencil, name, fixed text); appendMessages attaches it to the message view
		// while the contact is typing.
		typingNotice = FormItem.createRow(-1, 536870912L);
		typingName = FormItem.createLabel("", -1, 536870912L, 0);
		typingName.setColor(AppConstants.skinColors[4]);
		FormItem pencil = FormItem.createImage(Toolkit.ICONS[60], -1, -1, 65536L);
		FormItem typingLabel = FormItem.createLabel(AppConstants.typingNotificationText, -1, 0L, 0);
		typingLabel.setColor(AppConstants.skinColors[4]);
		
		typingNotice.children.addElement(pencil);
		typingNotice.children.addElement(typingName);
		typingNotice.children.addElement(typingLabel);
		typingNotice.updateSize();
		
		chatCommands = FormItem.createTextSoftkeyBar(AppConstants.optionsMenuText, AppConstants.writeMessageMenuText, AppConstants.backMenuText);
		selectionCommands = FormItem.createTextSoftkeyBar(AppConstants.optionsMenuText, AppConstants.okMenuText, AppConstants.backMenuText);
		inputCommands = FormItem.createTextSoftkeyBar(AppConstants.sendMessageMenuText, null, AppConstants.backMenuText);
		
		setMenu(contactsCommands);
		
		sessionsSectionLabel = FormItem.createSizedLabel(AppConstants.activeGroupText, -1, Toolkit.ICONS[46].getHeight(), 69256413184L, 0);
		sessionsSectionLabel.setImage(Toolkit.ICONS[46]);
		sessionsSectionLabel.setColor(AppConstants.skinColors[4]);
		conferencesSectionLabel = FormItem.createSizedLabel(AppConstants.lastGroupText, -1, Toolkit.ICONS[46].getHeight(), 69256413184L, 0);
		conferencesSectionLabel.setImage(Toolkit.ICONS[46]);
		conferencesSectionLabel.setColor(AppConstants.skinColors[4]);
		
		// Form used in slot 4 for a bot contact. handleBotMessage fills it, and sendBotReply
		// stores the request's id and type in its percent and text.
		botForm = FormItem.createGrid(-1, 141767475200L);
		botForm.setImage(AppConstants.listBackground);
		botForm.addFlags(botForm.getFlags() | 0x100000000L);
		
		botClosedCommands = FormItem.createTextSoftkeyBar(null, null, AppConstants.closeMenuText);
		
		// Shown in the bot form while a reply is being sent.
		waitLabel = FormItem.createLabel(AppConstants.loadingText, 100, 131072L, 0);
		
		// Status menu
		statusChatItem = FormItem.createListEntry(AppConstants.statusTalkToMeText, AppConstants.statusIcons[7], itemHeight);
		statusAvailableItem = FormItem.createListEntry(AppConstants.statusAvailableText, AppConstants.statusIcons[0], itemHeight);
		statusBusyItem = FormItem.createListEntry(AppConstants.statusBusyText, AppConstants.statusIcons[1], itemHeight);
		statusDndItem = FormItem.createListEntry(AppConstants.statusDndText, AppConstants.statusIcons[8], itemHeight);
		statusInvisibleItem = FormItem.createListEntry(AppConstants.statusInvisibleText, AppConstants.statusIcons[2], itemHeight);
		statusOfflineItem = FormItem.createListEntry(AppConstants.statusNotAvailableText, AppConstants.statusIcons[3], itemHeight);
		
		// Status description field with room for 200 characters; it is prefilled with the account
		// name each time the status window opens.
		descriptionInput = FormItem.createTextField(AppConstants.defaultDescriptionText, 200, 0, 10, 1048576L, 0);
		descriptionInput.setAnimator(scrollTimer);
		descriptionHistoryItem = FormItem.createSizedLabel(AppConstants.lastDescText, -1, itemHeight, 539557888L, 0);
		
		statusMenu = FormItem.createColumn(0, 0L);
		statusMenu.children.addElement(descriptionInput);
		statusMenu.children.addElement(descriptionHistoryItem);
		statusMenu.children.addElement(statusChatItem);
		statusMenu.children.addElement(statusAvailableItem);
		statusMenu.children.addElement(statusBusyItem);
		statusMenu.children.addElement(statusDndItem);
		statusMenu.children.addElement(statusInvisibleItem);
		statusMenu.children.addElement(statusOfflineItem);
		
		// The status popup is built once and reused; the description field is widened to the
		// popup's width.
		statusWindow = Window.createItemPopup(0, 0, -1, -1, statusMenu, null);
		descriptionInput.setWidth(statusWindow.getRequestedWidth());
		
		// Menu items
		activationItem = FormItem.createListEntry(AppConstants.recommendText, AppConstants.menuIcons[30], itemHeight);
		addContactItem = FormItem.createListEntry(AppConstants.addNewContactMenuText, AppConstants.menuIcons[24], itemHeight);
		newConferenceItem = FormItem.createListEntry(AppConstants.createConferenceMenuText, AppConstants.menuIcons[76], itemHeight);
		archiveItem = FormItem.createListEntry(AppConstants.archiveMenuText, AppConstants.menuIcons[24], itemHeight);
		settingsItem = FormItem.createListEntry(AppConstants.settingsMenuText, AppConstants.menuIcons[25], itemHeight);
		personalDataItem = FormItem.createListEntry(AppConstants.profileMenuText, AppConstants.menuIcons[71], itemHeight);
		trafficItem = FormItem.createListEntry(AppConstants.statisticMenuText, AppConstants.menuIcons[22], itemHeight);
		aboutItem = FormItem.createListEntry(AppConstants.aboutMenuText, AppConstants.menuIcons[65], itemHeight);
		noticeMenuItem = FormItem.createListEntry("", null, itemHeight);
		toolsItem = FormItem.createListEntry(AppConstants.ggMenuText, AppConstants.menuIcons[32], itemHeight);
		searchItem = FormItem.createListEntry(AppConstants.searchPubdirMenuText, AppConstants.menuIcons[70], itemHeight);
		editContactItem = FormItem.createListEntry(AppConstants.editContactMenuText, AppConstants.menuIcons[24], itemHeight);
		profileItem = FormItem.createListEntry(AppConstants.contactInfoMenuText, AppConstants.menuIcons[21], itemHeight);
		inviteItem = FormItem.createListEntry(AppConstants.sendInvitationMenuText, AppConstants.menuIcons[75], itemHeight);
		profileLinkItem = FormItem.createListEntry(AppConstants.profileLinkTemplate, AppConstants.menuIcons[19], itemHeight);
		addByNumberItem = FormItem.createListEntry(AppConstants.addContactMenuText, AppConstants.menuIcons[19], itemHeight);
		minimizeItem = FormItem.createListEntry(AppConstants.minimizeMenuText, AppConstants.menuIcons[27], itemHeight);
		restartItem = FormItem.createListEntry(AppConstants.restartLabel, AppConstants.menuIcons[26], itemHeight);
		logoutItem = FormItem.createListEntry(AppConstants.logoutMenuText, AppConstants.menuIcons[33], itemHeight);
		exitItem = FormItem.createListEntry(AppConstants.exitAppMenuText, AppConstants.menuIcons[34], itemHeight);
		endItem = FormItem.createListEntry(AppConstants.closeMenuText, AppConstants.menuIcons[37], itemHeight);
		
		submenuArrow = FormItem.createImage(AppConstants.menuIcons[35], -1, -1, 0L);
		FormItem tools = FormItem.createColumn(0, 0L);
		tools.children.addElement(activationItem);
		tools.children.addElement(addContactItem);
		tools.children.addElement(newConferenceItem);
		tools.children.addElement(archiveItem);
		tools.children.addElement(settingsItem);
		tools.children.addElement(trafficItem);
		tools.children.addElement(personalDataItem);
		tools.children.addElement(aboutItem);
		// Attaches the tools column as a submenu with an arrow; endItem below gets restart, logout
		// and exit the same way.
		toolsItem.addPair(submenuArrow, tools);
		FormItem end = FormItem.createColumn(0, 0L);
		end.children.addElement(restartItem);
		end.children.addElement(logoutItem);
		end.children.addElement(exitItem);
		endItem.addPair(submenuArrow, end);
		
		// Session menu
		clearHistoryItem = FormItem.createListEntry(AppConstants.clearChatMenuText, AppConstants.menuIcons[72], itemHeight);
		closeSessionItem = FormItem.createListEntry(AppConstants.closeChatMenuText, AppConstants.menuIcons[64], itemHeight);
		conferenceSettingsItem = FormItem.createListEntry(AppConstants.addInterlocutorMenuText, AppConstants.menuIcons[77], itemHeight);
		leaveConferenceItem = FormItem.createListEntry(AppConstants.leaveChatMenuText, AppConstants.menuIcons[63], itemHeight);
		
		// importItem stays null without capture support, and showSessionMenu adds it only when
		// capture is supported.
		if (Toolkit.CAPTURE_SUPPORTED)
			importItem = FormItem.createListEntry(AppConstants.makePhotoMenuText, AppConstants.menuIcons[31], itemHeight);
		
		// Dialogs
		messageButtons = FormItem.createTextSoftkeyBar(null, Toolkit.OK_LABEL, null);
		messageWindow = Window.createPopup(0, 0, 0, 0, 0, messageButtons);
		
		confirmButtons = FormItem.createTextSoftkeyBar(AppConstants.yesMenuText, null, AppConstants.noMenuText);
		// Yes/no popup shared by confirm, exit and contact removal; a result of 1 means yes
		// everywhere it is used.
		confirmWindow = Window.createPopup(0, 0, 0, 0, 0, confirmButtons);
		
		questionButtons = FormItem.createTextSoftkeyBar(AppConstants.yesMenuText, null, AppConstants.cancelMenuText);
		questionWindow = Window.createPopup(0, 0, 0, 0, 0, questionButtons);
		
		inputForm = new InputForm();
		
		countdownLabel = FormItem.createLabel(null, -1, 537001984L, 0);
		timedAlertButton = FormItem.createLabel(AppConstants.cancelMenuText, -1, 537133056L, 0);
		timedAlertButtons = FormItem.createSoftkeyBar(FormItem.createLabel(AppConstants.okMenuText, -1, 537395200L, 1),
				countdownLabel, timedAlertButton);
		// Alert whose right button is enabled by onTick once five seconds have passed since
		// timedAlertStart.
		timedAlert = Window.createPopup(0, 0, 0, 0, 0, timedAlertButtons);
		
		timedAlertContent = null;
		
		// The window's child list is the panels vector itself, so setElementAt on panels changes
		// what is shown without any further call.
		children = panels;
		
		ownNameMarked = FormItem.createLabel(null, -1, 0L, 1);
		ownName = FormItem.createLabel(null, -1, 0L, 1);
		
		FormItem subTitle = FormItem.createRow(Toolkit.ICONS[27].getHeight(), 536870912L);
		titleClock = FormItem.createLabel(context.getTimeText(), -1, 65536L, 0);
		titleDate = FormItem.createLabel(context.getDateText(), -1, 262144L, 0);
		FormItem contactPicture = FormItem.createStrip(statusIcon.getRequestedWidth(), AppConstants.topMenuBackground.getHeight(), 65536L);
		contactPicture.children.addElement(statusIcon);
		subTitle.children.addElement(titleClock);
		subTitle.children.addElement(contactPicture);
		subTitle.children.addElement(titleDate);
		subTitle.setImage(Toolkit.ICONS[27]);
		
		// Static title row with clock, status icon and date, shared with other windows;
		// updateClock keeps its clock and date current.
		titleBar = subTitle;
		
		FormItem globalCommands = FormItem.createTextSoftkeyBar(AppConstants.yesMenuText, null, AppConstants.backMenuText);
		Toolkit.setEditMenu(globalCommands);
		
		accountScreen = new AccountLoginScreen();
		profilePanel = new ProfilePanel();
		searchPanel = new SearchPanel(context);
		addContactPanel = new AddContactPanel(context);
		photoPanel = new PhotoPanel(context);
		archivePanel = new ArchivePanel(context);
		settingsScreen = new SettingsScreen(context);
		
		// Message and search fields with room for 1300 characters each.
		messageInput = FormItem.createTextField(null, 1300, 0, 100, 1L, 0);
		searchInput = FormItem.createTextField(null, 1300, 0, 100, 1L, 0);
		backCommands = FormItem.createTextSoftkeyBar(null, null, AppConstants.cancelMenuText);
		searchCommands = FormItem.createTextSoftkeyBar(AppConstants.searchPubdirMenuText, null, AppConstants.cancelMenuText);
		filterCommands = FormItem.createTextSoftkeyBar(AppConstants.optionsMenuText, null, AppConstants.cancelMenuText);
		
		// Fills the six slots in order: header, notice bar, tab bar, account bar, contact list,
		// and an empty bottom slot.
		panels.addElement(header);
		panels.addElement(noticeBar);
		panels.addElement(tabBar);
		panels.addElement(accountBar);
		panels.addElement(userList);
		panels.addElement(null);
		
		// Progress box that showMessageBox puts into slot 0 in place of the header.
		messageBox = FormItem.createProgressBar(-1, 0L, 0);
		showTab(0);
	}
	/**
	 * Updates header branding item to current icon
	 */
	public final void updateHeaderImage() {
		// Reloads the header's background image from AppConstants.
		header.setImage(AppConstants.getHeaderBackground());
	}
	/**
	 * Retrieves main application window
	 */
	public static final MainScreen getInstance() {
		// Null until the constructor has run.
		return instance;
	}
	/**
	 * Shows a pending notice and resizes the list panel to the free space.
	 */	
	protected final void onShow() {
		// Exceptions are dropped here, so a failure in one step skips the remaining layout steps
		// without any message.
		try {
			if (importQuestion != null) {
				// Cleared before the dialog opens, so each stored question is asked once.
				final String question = importQuestion;
				importQuestion = null;
				if (confirm(question)) {
					addContactPanel.reset();
					Toolkit.setPendingWindow(addContactPanel);
				}
			}
			if (refreshPending) {
				refreshPending = false;
				// The avatar data is consumed only when it decodes to an image. On success, the
				// notice bar holds just that image.
				if (context.avatarData != null && (noticeItem = FormItem.createImageFromBytes(context.avatarData, 524288)) != null) {
					context.avatarData = null;
					noticeBar.children.removeAllElements();
					noticeBar.children.addElement(noticeItem);
					int h = noticeItem.getRequestedHeight();
					// The bar only grows here: it is raised to the image's height and never
					// reduced.
					if (noticeBar.getRequestedHeight() < h)
						noticeBar.setHeight(h);
					noticeItem.requestRedraw();
					noticeItem.markDirty();
				}
				markDirty();
				if (Session.firstLayoutDone == false) {
					Session.firstLayoutDone = true;
				}
				markDirty();
				timedAlert.setVisible(false);
				// Restarts the timed alert's five-second countdown from now.
				timedAlertStart = Toolkit.NOW_MILLIS;
			}
			FormItem selected;
			// Recomputes slot 4's height from what is currently shown. For example 320 - 20 header
			// - 0 notice - 30 bar - 28 tabs - 0 bottom - 30 softkeys = 212 on the contacts tab
			// with an empty bottom slot.
			if ((selected = (FormItem) panels.elementAt(4)) != null) {
				FormItem nav = (FormItem) panels.elementAt(3);
				FormItem tabs = (FormItem) panels.elementAt(2);
				FormItem bottom = (FormItem) panels.elementAt(5);
				int h = selected.getRequestedHeight();
				// Uses accountBar's height whichever bar sits in slot 3; sessionHeader was built
				// with the same background height.
				int b = nav != null ? accountBar.getRequestedHeight() : 0;
				int c = tabs != null ? tabBar.getRequestedHeight() : 0;
				// The bottom slot counts with messageInput's height unless its item has flag
				// 2147483648L, and with nothing when the slot is empty.
				int a = bottom != null && !bottom.hasFlags(2147483648L) ?
					messageInput.getRequestedHeight() : 0;
				listHeight = Toolkit.getScreenHeight() - header.getRequestedHeight() - noticeBar.getRequestedHeight() - b - c
					- a - contactsCommands.getRequestedHeight();
				selected.setHeight(listHeight);
				// A full repaint is requested only when the height actually changed.
				if (h != listHeight)
					markDirty();
				if (AppConstants.listBackground != null)
					selected.setImage(AppConstants.listBackground);
			}
			tabBar.setWidth(width);
		} catch (Exception e) {
		}
	}
	protected final void onResume() {
		// Resuming the window dismisses any shown ad banner.
		context.getAdBanner().dismiss();
	}
	protected final void onPauseChanged(boolean paused) {
		// Pausing dismisses the banner too; unpausing does nothing.
		if (paused == true) {
			context.getAdBanner().dismiss();
		}
	}
	/**
	 * Passes the message input state to the current session.
	 */
	protected final void onItemKey(final FormItem item, final int state) {
		// Only the message field of an open session is tracked: its input state is copied into the
		// session and the session is set to waiting.
		if (item == messageInput && currentSession != null) {
			currentSession.state = state;
			currentSession.setWaiting(true);
		}
	}
	/**
	 * Shows all messages of the current session again
	 */
	final synchronized void reloadMessages() {
		// Resets the shown-message count to 0, so appendMessages adds every message of the session
		// again from the start.
		if (currentSession != null) {
			messageView.reset();
			messageView.setPercent(0);
			messageView.scrollTo(0);
			appendMessages(currentSession);
		}
	}
	protected final void onScreenResize(int width, int height) {
		// Stores the new width for swipe detection in handlePointer.
		swipeWidth = width;
		FormItem selected = (FormItem) panels.elementAt(4);
		// Unlike onShow, this does not subtract the header or a bottom item, and it applies the
		// height to whatever is in slot 4.
		listHeight = Toolkit.getScreenHeight() - noticeBar.getRequestedHeight() - accountBar.getRequestedHeight() - tabBar.getRequestedHeight() - contactsCommands.getRequestedHeight();
		selected.setHeight(listHeight);
		selected.setImage(AppConstants.listBackground);
		tabBar.setWidth(width);
		updateAccountBar();
		reloadMessages();
		// Resizes the pending timed alert to its content and centres it in the area above the
		// softkey bar.
		if (timedAlert.isPending()) {
			timedAlert.setRequestedHeight(timedAlertContent.getRequestedHeight());
			timedAlert.setRequestedWidth(timedAlertContent.getRequestedWidth());
			timedAlert.setPosition((getRequestedWidth() >> 1) - (timedAlert.getRequestedWidth() >> 1),
					((height - contactsCommands.getRequestedHeight()) >> 1) - (timedAlert.getRequestedHeight() >> 1));
		}
	}
	protected final void onTick() {
		// context.ping runs on every fifth tick; see tickCount.
		if (tickCount++ > 3) {
			context.ping();
			tickCount = 0;
		}
		synchronized (Toolkit.getLock()) {
			if (timedAlert.isPending()) {
				long remaining;
				// Seconds shown round up: 1300 ms elapsed leaves 3700 ms, giving 1 + 3 = 4. At
				// exactly 5000 ms elapsed the remainder is 0 and the label is cleared.
				if ((remaining = 5000L - (Toolkit.NOW_MILLIS - timedAlertStart)) > 0L) {
					long seconds = 1L + remaining / 1000L;
					countdownLabel.setCaption(String.valueOf(seconds), -1);
				} else {
					countdownLabel.setText(null);
				}
				// Enable the button after five seconds
				if (Toolkit.NOW_MILLIS - timedAlertStart > 5000L) {
					timedAlertButton.setFontType(1);
					timedAlertButton.addFlags(524288L);
					timedAlertButton.markDirty();
					timedAlertButtons.markDirty();
				}
			}
			if (refreshTimer.isDue())
				updateClock();
			// Above the session's memory limit, memory is released; once usage is back under it
			// and memory had been released, it is restored.
			if (Toolkit.getUsedMemory() > context.getMemoryLimit()) {
				context.releaseMemory();
			} else if (context.isMemoryReleased()) {
				context.restoreMemory();
			}
			// Sessions tab has been visible for two seconds
			if (Toolkit.NOW_MILLIS - notificationsSeenTime > 2000L) {
				// Cleared before the work, so this block runs once per countdown started by
				// showTab(1) or rebuildSessionList.
				notificationsSeenTime = Long.MAX_VALUE;
				Vector sessions = context.getChats();
				for (int i = 0; i < sessions.size(); ++i) {
					ChatSession session;
					if ((session = (ChatSession) sessions.elementAt(i)) != null)
						session.resetPending();
				}
				Vector notifications;
				if ((notifications = context.getActiveNotifications()).size() > 0) {
					Vector read = new Vector(1);
					for (int i = 0; i < notifications.size(); ++i) {
						Notification notification;
						if ((notification = (Notification) notifications.elementAt(i)) != null && notification.isPending()) {
							read.addElement(notification);
							notification.markSent();
						}
					}
					if (read.size() > 0)
						context.getNotificationHandler().sendStateUpdate(read, "NS_POSTPONED");
				}
				sessionList.markDirty();
				notificationsSeenTime = Long.MAX_VALUE;
			}
		}
	}
	protected final void onExit() {
		context.disconnect(true);
	}
	private void updateClock() {
		// One time string is used for both the header clock and the title clock, so they always
		// agree.
		String time = context.getTimeText();
		headerClock.setCaption(time, -1);
		titleClock.setCaption(time, -1);
		titleDate.setCaption(context.getDateText(), -1);
	}
	private void setAccountDescription(String text) {
		// A non-empty text is set and its width clamped to the space the other account bar
		// children leave. For example a 240-pixel window and a 100-pixel name leave 140, so a
		// 180-pixel description is cut to 140.
		if (text != null && text.length() > 0) {
			// Uses setVisible(false) when a caption is set and setVisible(true) when there is
			// none, the same pairing openSession uses for sessionDescription.
			accountDescription.setVisible(false);
			accountDescription.setCaption(text, -1);
			int textWidth = accountDescription.getRequestedWidth();
			int space = getRequestedWidth();
			for (int i = 0; i < accountBar.children.size(); ++i) {
				FormItem item;
				if ((item = (FormItem) accountBar.children.elementAt(i)) != accountDescription)
					space -= item.getRequestedWidth();
			}
			if (textWidth > space)
				accountDescription.setWidth(space);
			return;
		}
		accountDescription.setVisible(true);
	}
	public final void updateAccountBar() {
		String description = null;
		UserRecord account;
		if ((account = context.getCurrentProfile()) != null) {
			// Uses the display name when it is non-empty, otherwise the account's display id.
			String name = account.displayName != null && account.displayName.length() > 0 ? account.displayName : account.getDisplayId();
			accountName.setCaption(name, -1);
			description = account.getNick();
			byte status;
			// Without a connection, status 1 is shown; both the account bar icon and the header
			// icon get the same status.
			if (context.connection == null) {
				status = 1;
			} else {
				status = context.connection.getStatus();
			}
			setStatusIcon(accountStatusIcon, status);
			setStatusIcon(statusIcon, status);
		} else {
			accountName.setText(null);
		}
		if (account != null) {
			String label;
			if ((label = account.displayName) == null || label.length() == 0) {
				// When there is no display name, the title labels fall back to the numeric uin,
				// unlike accountName, which uses the display id.
				label = String.valueOf(account.uin);
			}
			// The marked variant adds three spaces and an asterisk to the same label.
			ownNameMarked.setCaption(label + "   *", -1);
			ownName.setCaption(label, -1);
		}
		// Runs even without an account; the description is then null and the description label is
		// set invisible-flag true.
		setAccountDescription(description);
		accountBar.markDirty();
		contactsCommands.markDirty();
	}
	/**
	 * Contact of the current session
	 * @return
	 */
	private Contact currentContact() {
		// Null when no session is open.
		if (currentSession != null) {
			return currentSession.getContact();
		}
		return null;
	}
	/**
	 * Contact id of the current session
	 * @return
	 */
	private long currentSessionId() {
		if (currentSession != null) {
			// Returns -1 when no session is open, and event handlers compare session uins against
			// this value.
			return currentSession.getUin();
		}
		return -1L;
	}
	/**
	 * Updates the header of the current session
	 */
	private void updateSessionHeader() {
		Contact contact;
		if ((contact = currentContact()) != null) {
			// Type 1 contacts get a fresh status icon and type 2 contacts a fresh name; any other
			// type only marks the header for repaint.
			if (contact.getType() == 1) {
				Chat chat = (Chat) contact;
				setContactIcon(sessionContactIcon, chat);
			} else if (contact.getType() == 2) {
				sessionName.setCaption(contact.getDisplayName(), -1);
			}
			sessionHeader.markDirty();
		}
	}
	/**
	 * Fills the contact list with the contacts matching the current filter
	 */
	final void rebuildContactList() {
		// Phase 0 leaves the list untouched.
		if (context.phase == 0)
			return;
		// Once the selection has left the first selectable entry, the flag becomes false and stays
		// false until resetContactList sets it again, so later rebuilds keep the user's position.
		resetContactSelection = resetContactSelection && userList.getSelectedIndex() == userList.firstSelectable();
		ItemState selected = resetContactSelection ? null : userList.saveState();
		userList.reset();
		final Vector contacts = context.getContacts();
		for (int i = 0; i < contacts.size(); ++i) {
			Chat chat;
			// Only contacts in the current phase, without any of flag bits 4192, and matching the
			// filter are listed.
			if ((chat = (Chat) contacts.elementAt(i)) != null && chat.belongsTo(context.phase)
					&& !chat.hasFlag(4192) && chat.matchesFilter(filterText)) {
				userList.addEntry(chat);
			}
		}
		// Three or more filter characters add the directory search entry: "ann" shows it, "an"
		// does not.
		if (filterText != null && filterText.length() > 2)
			userList.addWidget(searchMoreItem);
		// With no matching entries the list shows the no-contacts text in loading mode.
		userList.setLoading(userList.itemCount() == 0, AppConstants.noContactsText);
		userList.restoreState(selected);
		userList.markDirty();
		updateSessionHeader();
		// Every contact rebuild also rebuilds the session list and session header.
		rebuildSessionList();
	}
	public final void resetContactList() {
		resetContactSelection = true;
		// Empties the list and makes the next rebuild start at the first entry.
		userList.reset();
	}
	/**
	 * Fills the session list with notifications, sessions and conferences
	 */
	private void rebuildSessionList() {
		// Builds up to three sections in order: notifications, active sessions newest last in the
		// vector shown first, and recent contacts without a session. It also refreshes the session
		// icon strip, the unread badge and the status icon blink, and keeps the user's selection
		// where it can.
		Vector recent = context.getRecentContacts();
		final Vector sessions;
		if ((sessions = context.getChats()) == null && recent == null)
			return;
		if (recent == null) {
			recent = new Vector();
		}
		final Vector list = sessionStrip.children;
		int i = 0;
		int unread = 0;
		// When the focus is on the first selectable row, nothing is remembered and focus goes to
		// the first row again afterwards.
		boolean selected = (sessionList.getSelectedIndex() == sessionList.firstSelectable()) ? true : false;
		int selectedIndex = -1;
		Notification selectedItem = (selected == true) ? (Notification) null : sessionList.getEvent();
		Contact selectedContact = (selected == true) ? (Contact) null : sessionList.getMessage();
		sessionList.reset();
		final Vector all;
		if ((all = context.getActiveNotifications()).size() > 0) {
			sessionList.addString(AppConstants.notificationsGroupText);
			for (int j = 0; j < all.size(); ++j) {
				Notification n = (Notification) all.elementAt(j);
				sessionList.updateEvent(n);
				if (n.isPending())
					++unread;
				// Only the first match sets selectedIndex; later sections keep it.
				if (selectedIndex < 0 && selectedItem != null &&
					selectedItem.isSameAs(n))
					selectedIndex = sessionList.itemCount() - 1;
			}
		}
		// Pending notifications count toward both totals; sessions then add pending messages to
		// unread and unseen messages to unreadFast.
		int unreadFast = unread;
		for (int j = sessions.size() - 1; j >= 0; --j) {
			ChatSession r;
			// Removes from the vector getChats returned any null session, any session without a
			// contact, and any whose contact has one of flag bits 1088.
			if ((r = (ChatSession) sessions.elementAt(j)) == null || r.getContact() == null || r.getContact().hasFlag(1088)) {
				sessions.removeElementAt(j);
			}
		}
		if (sessions.size() > 0) {
			sessionList.addString(AppConstants.activeGroupText);
			long currentId = currentSessionId();
			for (int j = sessions.size() - 1; j >= 0; --j) {
				ChatSession r = (ChatSession) sessions.elementAt(j);
				Contact item = r.getContact();
				// A recent contact with an active session is dropped from recent, so it appears
				// only once in the list.
				for (int k = recent.size() - 1; k >= 0; --k) {
					Contact matching = (Contact) recent.elementAt(k);
					if (matching.isSameAs(item)) {
						recent.removeElementAt(k);
					}
				}
				// The open session never adds to either count.
				if (r.getUin() != currentId) {
					if (r.hasPending() == true)
						++unread;
					if (r.isUnseen() == true)
						++unreadFast;
				}
				sessionList.flagForUpdate(item);
				if (selectedIndex < 0 && selectedContact != null &&
					selectedContact.isSameAs(item))
					selectedIndex = sessionList.itemCount() - 1;
				// The open session gets its own icon, unseen sessions the new icon, and all others
				// the plain icon.
				FormItem pic = sessionIcon;
				if (item.getNumber() == currentId) {
					pic = currentSessionIcon;
				} else if (r.isUnseen() == true)
					pic = newSessionIcon;
				// Reuses existing strip slots in place and appends only when there are more
				// sessions than slots.
				if (i >= list.size()) {
					list.addElement(pic);
				} else {
					list.setElementAt(pic, i);
				}
				++i;
			}
		}
		// The strip's visibility flag is set from whether at most one session exists.
		sessionStrip.setVisible(i <= 1);
		// Trims the strip to exactly one icon per session, for example from three icons to two
		// after a session was closed.
		if (list.size() != i) {
			list.setSize(i);
			list.trimToSize();
		}
		if (recent.size() > 0) {
			sessionList.addString(AppConstants.lastGroupText);
			for (int j = 0; j < recent.size(); ++j) {
				Contact contact = (Contact) recent.elementAt(j);
				sessionList.updateMessage(contact);
				if (selectedIndex < 0 && selectedContact != null &&
					selectedContact.isSameAs(contact))
					selectedIndex = sessionList.itemCount() - 1;
			}
		}
		sessionList.setLoading(sessionList.itemCount() == 0, AppConstants.noChatsText);
		if (sessionList.itemCount() > 0) {
			// Restores the remembered row if it was found, else focuses the first row.
			if (selectedIndex >= 0)
				sessionList.focusIndex(this, selectedIndex);
			else
				sessionList.focusFirst(this);
			// Row 0 is always a section heading when the list has items, so focus moves one row
			// down off it.
			if (sessionList.getSelectedIndex() == 0)	// skip the first header
				sessionList.moveFocus(this, 1);
		}
		// On the contacts tab the badge shows the unread count. On the sessions tab the count
		// instead starts the two-second seen timer that onTick completes.
		if (tabBar.getSelectedIndex() != 1)
			unreadBadge.setPercent(unread);
		else if (unread > 0) {
			notificationsSeenTime = Toolkit.NOW_MILLIS;
		}
		// Unseen items make the status icon redraw; with none, its state is reset.
		if (unreadFast > 0)
			statusIcon.requestRedraw();
		else
			statusIcon.resetState();
		sessionList.markDirty();
	}
	/**
	 * Appends the session messages that are not shown yet
	 * @param r
	 */
	private void appendMessages(ChatSession r) {
		// A null session is ignored. The session's unseen mark is cleared even for a bot contact,
		// which then returns without appending, since its slot shows the bot form.
		if (r == null)
			return;
		r.clearUnseen();
		Contact contact;
		if ((contact = r.getContact()) != null && contact.hasFlag(1024))
			return;
		Message previous = null;
		int selected;
		// The last message already shown, if any, is the reference for the first new message's
		// colouring.
		if ((selected = messageView.getPercent() - 1) >= 0)
			previous = (Message) r.messages.elementAt(selected);
		for (int i = messageView.getPercent(); i < r.messages.size(); ++i) {
			Message message = (Message) r.messages.elementAt(i);
			// A message is coloured when it starts a run: no previous message, a change of
			// direction by flag 1, a different sender, or flag 8 on either message. For example
			// in, in from the same uin, then out gives coloured, plain, coloured.
			boolean colorful = (previous == null
					|| previous.hasFlag(1) != message.hasFlag(1)) || previous.senderUin != message.senderUin
					|| previous.hasFlag(8) || message.hasFlag(8);
			messageView.updateItem(message, colorful);
			// Every appended message is acknowledged to the session as it is added.
			context.acknowledgeMessage(message);
			previous = message;
		}
		if (contact.getType() == 1) {
			final Chat chat = (Chat) contact;
			// While the contact is typing, the notice with their name is attached under the
			// messages; otherwise it is removed.
			if (r.isTyping()) {
				typingName.setCaption(chat.getName(), -1);
				typingNotice.updateSize();
				messageView.attachView(chat.getUin(), typingNotice);
			} else messageView.detachView(chat.getUin());
		}
		// Stores the new shown count so the next call appends only newer messages, then focuses
		// the last message.
		messageView.setPercent(r.messages.size());
		messageView.selectLast(this);
		messageView.markDirty();
	}
	/**
	 * Shows the session messages
	 * @param r
	 * @return
	 */
	private boolean openSession(ChatSession r) {
		// Returns false, changing nothing, for a null session or one without a contact.
		if (r != null) {
			final Contact contact;
			if ((contact = r.getContact()) == null)
				return false;
			// Keeps the draft of the session being left and restores the new session's own draft.
			if (currentSession != null)
				currentSession.lastText = messageInput.getText();
			currentSession = r;
			messageInput.setText(r.lastText);
			messageView.reset();
			messageView.setPercent(0);
			messageView.scrollTo(0);
			appendMessages(r);
			sessionName.setCaption(contact.getDisplayName(), -1);
			sessionDescription.setVisible(true);
			// Space for the description is the width minus every other header child. For example
			// 240 - 16 icon - 80 name leaves 144, so a 200-pixel description is cut to 144.
			int packLimit = getRequestedWidth();
			if (contact.getType() == 1) {
				Chat chat = (Chat) contact;
				setContactIcon(sessionContactIcon, chat);
				for (int j = 0; j < sessionHeader.children.size(); ++j) {
					FormItem it = (FormItem) sessionHeader.children.elementAt(j);
					if (it != sessionDescription)
						packLimit -= it.getRequestedWidth();
				}
				// The description is shown only with room left and non-empty text.
				if (packLimit > 0 && chat.description != null &&
						chat.description.length() > 0) {
					sessionDescription.setCaption(chat.description, -1);
					if (sessionDescription.getRequestedWidth() > packLimit)
						sessionDescription.setWidth(packLimit);
					sessionDescription.setVisible(false);
				}
			} else if (contact.getType() == 2) {
				// Conferences always show icon 14 in the header.
				sessionContactIcon.children.setElementAt(AppConstants.statusIcons[14], 0);
				sessionContactIcon.markDirty();
				for (int j = 0; j < sessionHeader.children.size(); ++j) {
					FormItem it = (FormItem) sessionHeader.children.elementAt(j);
					// For a conference the name is what gets clamped; children with flag
					// 2147483648L are not counted against its space.
					if (it != sessionName && it.hasFlags(2147483648L) == false)
						packLimit -= it.getRequestedWidth();
				}
				if (sessionName.getRequestedWidth() > packLimit)
					sessionName.setWidth(packLimit);
			}
			setMenu(chatCommands);
			// Session view: session header in slot 3, no tab bar, bot form or message view in slot
			// 4, and the session strip at the bottom.
			panels.setElementAt(sessionHeader, 3);
			panels.setElementAt(null, 2);
			panels.setElementAt(contact.hasFlag(1024) ? botForm : messageView, 4);		// a bot shows its request form
			panels.setElementAt(sessionStrip, 5);
			sessionStrip.setVisible(true);
			setSelectedIndex(this, 4);
			return true;
		}
		return false;
	}
	/**
	 * Goes to the next or previous session
	 * @param dy
	 * @param close closes the current session first
	 * @return
	 */
	private boolean switchSession(int dy, boolean close) {
		Vector sessions;
		// Returns false with no sessions at all.
		if ((sessions = context.getChats()).size() == 0) {
			return false;
		}
		int current = -1;
		long id = currentSessionId();
		// Finds the open session's index by uin, searching from the end; current stays -1 when
		// none matches.
		for (int i = sessions.size() - 1; i >= 0; --i) {
			ChatSession session = (ChatSession) sessions.elementAt(i);
			if (session.getUin() == id) {
				current = i;
				break;
			}
		}
		if (close == true) {
			closeSession(id);
		}
		int position;
		// Moves by minus dy with wrap-around: with 3 sessions and current 0, dy = 1 gives -1 and
		// wraps to 2; dy = -1 from 2 gives 3 and wraps to 0. With no current match the last
		// session is chosen.
		if (current == -1)
			position = sessions.size() - 1;
		else if ((position = current + -dy) < 0)
			position = sessions.size() - 1;
		else if (position >= sessions.size())
			position = 0;
		boolean switched = false;
		// The range is checked again here because closeSession has run in between.
		if (position >= 0 && position < sessions.size()) {
			switched = openSession((ChatSession) sessions.elementAt(position));
			rebuildSessionList();
		}
		return switched;
	}
	public final void logout() {
		// Resets the account and then opens the account screen through event 20 on whatever
		// profile is current after the reset.
		context.resetAccount();
		handleEvent(20, null);
	}
	/**
	 * Closes the session with the given contact
	 * @param id
	 */
	final void closeSession(long id) {
		// Removes the session and returns to the selected tab, which also clears currentSession.
		context.removeSessionById(id);
		showCurrentTab();
		rebuildSessionList();
		// On device type 7, back commands are restored once no sessions are left.
		if (Toolkit.DEVICE_TYPE == 7
			&& context.getChats().isEmpty()) {
			Toolkit.useBackCommands();
		}
	}
	/**
	 * Commands for the focused item
	 * @see renralia.Window#getActiveItem()
	 */
	public final FormItem getActiveItem() {
		FormItem selected;
		// Picks the softkey bar from the focused item: selection commands for message view items
		// of kind 2 or 3, send commands for a non-empty message field, and search commands for a
		// filter over two characters. Anything else falls through to the window's default.
		if ((selected = getFocusedChild()) != null) {
			if (selected == messageView) {
				int tab;
				if ((tab = messageView.selectedKind()) == 2 || tab == 3) {
					return selectionCommands;
				}
			} else {
				if (selected == messageInput
					&& messageInput.getTextLength() > 0) {
					return inputCommands;
				}
				if (selected == searchInput) {
					if (filterText != null && filterText.length() > 2)
						return searchCommands;
					return getMenu();
				}
			}
		}
		return super.getActiveItem();
	}
	/**
	 * Handles events of the child items
	 * @param child
	 * @param eventCode
	 */
	protected final void onKeyPressed(final Widget child, final int eventCode) {
		FormItem next = null;
		// Event 20 with a printable key opens the matching input: the search field over the
		// contact list, or the message field over the message view. It then re-queues the key so
		// it lands in that field.
		if (eventCode == 20) {		// a key typed into a list opens the matching input
			if (child == userList) {
				int key;
				if (Toolkit.isPrintableKey(key = Toolkit.getPendingKey())) {
					showSearchInput(true);
					instance.dispatchKey(searchInput, 20);
					Toolkit.queueKey(key);
				}
			} else {
				int key;
				if (getFocusedChild() == messageView && Toolkit.isPrintableKey(key = Toolkit.getPendingKey())) {
					showMessageInput(true);
					instance.dispatchKey(messageInput, 20);
					Toolkit.queueKey(key);
				}
			}
		}
		if (child == this) {
			// Pointer events 15 or 16 inside the tab bar switch tabs by which tab was hit. Codes 6
			// and 7 cycle tabs when no session is open, and switch sessions when one is.
			if (eventCode != 7 && eventCode != 6 || isFinished()) {
				if ((eventCode == 15 || eventCode == 16)
						&& tabBar.containsPoint(Toolkit.getPointerX(), Toolkit.getPointerY())) {
					if (contactsTab.containsPoint(Toolkit.getPointerX(), Toolkit.getPointerY())) {
						showTab(0);
					} else if (sessionsTab.containsPoint(Toolkit.getPointerX(), Toolkit.getPointerY())) {
						showTab(1);
					}
				}
			} else if (currentSession == null) {
				if (eventCode == 7) {
					// Tab cycling wraps: code 7 on the first tab goes to the last, and code 6 on
					// the last goes to the first.
					if (tabBar.getSelectedIndex() == 0)
						tabBar.focusLast(this);
					else
						tabBar.moveFocus(this, -1);
				} else if (eventCode == 6) {
					if (tabBar.getSelectedIndex() == tabBar.children.size() - 1)
						tabBar.focusFirst(this);
					else
						tabBar.moveFocus(this, 1);
				}
				showCurrentTab();
			} else if (eventCode == 7) {
				switchSession(-1, false);
			} else if (eventCode == 6) {
				switchSession(1, false);
			}
		} else if (child == contactsCommands) {
			if (eventCode == 1) {
				showMainMenu();
			} else if (eventCode == 2
					&& context.state != 1 && Session.enabled) {
				descriptionInput.setText(context.getCurrentAccountName());
				statusWindow.setChoice(descriptionInput);
				do {
					// Choosing the history entry opens a list of earlier descriptions and then
					// returns to the status window; the loop ends on any other choice, which is
					// handled at the end of this method.
					if ((next = Toolkit.runWindowWithResult(statusWindow, getMenu(), 262144)) == descriptionHistoryItem) {
						FormItem servers = FormItem.createColumn(-1, 0L);
						servers.children.addElement(FormItem.createSizedLabel(AppConstants.lastDescText, -1, itemHeight, 131072L, 1));
						String[] settings = context.getCurrentProfile().getNickHistory();
						for (int i = 0; i < settings.length; ++i) {
							if (settings[i] != null && settings[i].length() > 0)
								servers.children.addElement(FormItem.createSizedLabel(settings[i], -1, itemHeight, 524288L, 0));
						}
						FormItem selected;
						// The history list opens only when at least one non-empty earlier
						// description exists beside its heading.
						if (servers.children.size() > 1
								&& (selected = Toolkit.runWindowWithResult(Window.createItemPopup(0, 0, -1, -1, servers, null), userList,
										131072)) != null) {
							descriptionInput.setText(selected.getText());
						}
					}
				} while (next == descriptionHistoryItem);
			}
		} else if (child == sessionsCommands) {
			if (eventCode == 1) {
				showMainMenu();
			} else if (eventCode == 2) {
				showTab(0);
			}
		} else if (child == userList) {
			if (getFocusedChild() == userList && eventCode == 22) {
				showSearchInput(true);
				instance.dispatchKey(this, 22);
			}
		} else if (child == messageInput) {
			// Codes 4 and 5 leave the message field and return to the session strip.
			if (eventCode == 4 || eventCode == 5) {
				showMessageInput(false);
				finish();
			} else if (eventCode == 1) {		// send message
				String text;
				final Contact contact = currentContact();
				// Sends only when a contact is open, the session state is 2 and the text is
				// non-empty. A dispatch result of 1 keeps the text in the field; any other result
				// clears it.
				if (contact != null && context.state == 2
					&& (text = messageInput.getText()) != null && text.length() > 0) {
					context.ping();
					int uid = -1;
					if (contact.getType() == 1) {
						uid = ((Chat) contact).getUin();
					}
					final Message message = new Message(contact, text, uid, false);
					if (context.dispatchOutgoing(contact, message) == 1) {
						messageInput.setText(text);
					} else {
						messageInput.setText(null);
					}
				}
				showMessageInput(false);
				finish();
			}
		} else if (child == searchInput) {
			// Codes 20, 22 and 3 update the filter from the field. Non-empty text is lower-cased
			// and filters the list while keeping the selection. Empty text clears the filter,
			// except for code 20.
			if (eventCode == 20 || eventCode == 22 || eventCode == 3) {
				filterText = searchInput.getText();
				if (filterText != null && filterText.length() > 0) {
					filterText = filterText.toLowerCase();
					resetContactSelection = false;
					rebuildContactList();
				} else {
					if (eventCode != 20) {
						filterText = null;
						clearFilter();
					}
				}
				if (eventCode == 22) {
					markDirty();
				}
				finish();
			} else if (eventCode == 1) {
				// Directory search needs more than two filter characters.
				if (filterText != null && filterText.length() > 2)
					searchFilter();
			} else if (eventCode == 2) {		// cancel search
				clearFilter();
				finish();
			} else if (eventCode == 4) {
				// Codes 4 and 5 leave the field by moving the contact list focus up or down and
				// focusing slot 4.
				userList.moveFocus(this, -1);
				setSelectedIndex(this, 4);
				finish();
			} else if (eventCode == 5) {
				userList.moveFocus(this, 1);
				setSelectedIndex(this, 4);
				finish();
			} else if (eventCode == 18) {
				// Code 18 starts editing with back commands; code 19 shows the filter commands
				// only while a filter is active.
				searchInput.startEditing();
				setMenu(backCommands);
			} else if (eventCode == 19) {
				if (filterText != null)
					setMenu(filterCommands);
			}
		} else if (child == backCommands && isFinished() == false) {
			// With back commands, code 2 closes the message field or clears the contact filter,
			// depending on which of them has focus.
			if (getFocusedChild() == messageInput || getFocusedChild() == messageView) {
				if (eventCode == 2) {
					showMessageInput(false);
				}
			} else if (getFocusedChild() == searchInput) {
				if (eventCode == 2) {		// cancel user filter
					clearFilter();
				}
			}
		} else if (child == filterCommands && isFinished() == false) {
			if (eventCode == 1) {
				showMainMenu();
			} else if (eventCode == 2) {
				clearFilter();
			}
		} else if ((child == chatCommands || child == selectionCommands) && isFinished() == false) {
			if (getFocusedChild() != messageInput) {
				if (eventCode == 3) {
					// Code 3 opens a text editor of up to 1000 characters; the message field is
					// shown only when non-empty text came back.
					final String text = Toolkit.inputText(messageInput, AppConstants.writeMessageText, messageInput.getText(), 1000, 0);
					if (text != null && text.length() > 0) {
						messageInput.setText(text);
						showMessageInput(true);
					}
					finish();
				} else if (eventCode == 2) {
					showCurrentTab();
				} else if (eventCode == 1) {
					showSessionMenu();
				}
			}
		} else if (child == botClosedCommands) {
			if (eventCode == 2) {
				// Closing a finished bot session empties its form, closes the session and leaves
				// no session open.
				final long id = currentSessionId();
				botForm.children.removeAllElements();
				closeSession(id);
				currentSession = null;
			}
		} else if (child == botCommands) {		// Response to a bot dialog
			// Code 2 sends a negative reply; codes 1 and 3 send a positive one.
			if (eventCode == 2)
				sendBotReply(false);
			else if (eventCode == 1 || eventCode == 3)
				sendBotReply(true);
		} else if (child.hasFlags(8796093022208L)) {		// image link
			FormItem selected;
			// Items with flag 8796093022208L carry an image reference in their text. After
			// skipping the first token, the next two numbers form the cache key; for example
			// tokens 12 and 34 look up "12.34".
			if (eventCode == 3
					&& (selected = (FormItem) child).getText() != null) {
				finish();
				Toolkit.sleepMs(500);
				Contact contact;
				if ((contact = currentContact()) != null
						&& contact.getType() == 1) {
					final Chat chat = (Chat) contact;
					final Tokenizer st = new Tokenizer(selected.getText());
					st.skipToken();
					final int server = DateTextUtil.parseInt(st.nextToken());
					final int ox = DateTextUtil.parseInt(st.nextToken());
					Image image;
					// A cached image is shown at once; otherwise the transfer information is
					// handed to the session.
					if ((image = (Image) context.imageCache.get(server + "." + ox)) == null) {
						context.handleTransferInfo(chat.getUin(), selected.getText());
					} else {
						showImage(image);
					}
				}
			}
		} else if (child == sessionList) {
			if (eventCode == 3
					&& getFocusedChild() == sessionList) {
				final Object selection = sessionList.getSelectedItem();
				// Selecting a contact opens its session; selecting a notification opens it. Other
				// rows such as headings do nothing.
				if (selection instanceof Contact) {
					openContact((Contact) selection);
					finish();
				} else if (selection instanceof Notification) {
					openNotification((Notification) selection);
					finish();
				}
			}
		} else if (child == messageView
					&& isFinished() == false) {
			// In the message view, codes 7 and 6 switch to the neighbouring session. Code 5 opens
			// the message field, unless a kind 2 or 3 item is selected, in which case focus moves
			// to the last message.
			if (eventCode == 7) {
				switchSession(-1, false);
				finish();
			} else if (eventCode == 6) {
				switchSession(1, false);
				finish();
			} else if (eventCode == 5) {
				int tab;
				if ((tab = messageView.selectedKind()) != 2 && tab != 3)
					showMessageInput(true);
				else
					messageView.selectLast(this);
				finish();
			}
		} else if (child == noticeItem) {
			if (noticeItem != null && eventCode == 3) {
				// Selecting the notice image opens the ad banner's landing target.
				context.getAdBanner().openLanding();
			}
		}
		if (next != null) {
			// next is non-null only after the status window closed with an item. Status items map
			// to their byte codes. Any other item, such as the description field, keeps the
			// current status, so only the description changes.
			byte apn = context.connection.getStatus();
			if (next == statusChatItem)
				apn = 23;
			else if (next == statusDndItem)
				apn = 33;
			else if (next == statusAvailableItem)
				apn = 2;
			else if (next == statusBusyItem)
				apn = 3;
			else if (next == statusInvisibleItem)
				apn = 20;
			else if (next == statusOfflineItem)
				apn = 1;
			// Choosing offline while the session state is 0 sends nothing.
			final boolean none = (context.state == 0 && apn == 1)
				? true : false;
			if (none == false)
				context.setStatus(apn, descriptionInput.getText());
		}
	}
	
	public final boolean handlePointer(final Window win, final int drop, int x, int y, int w, int h) {
		int dy;
		// Only event 17 with a nonzero horizontal distance counts as a swipe. It needs more than
		// half of swipeWidth: at 240 pixels, the limit is 120 and a 150-pixel drag qualifies.
		// Before onScreenResize has run, swipeWidth is 0 and any distance counts.
		if ((dy = x - w) != 0 && drop == 17) {
			int limit = swipeWidth >> 1;
			if (Math.abs(dy) > limit) {		// horizontal swipe over the list
				FormItem selected = (FormItem) panels.elementAt(4);
				// The swipe is turned into a left key for a positive distance and a right key
				// otherwise, but only while slot 4's item has focus.
				if (getFocusedChild() == selected) {
					Toolkit.lastPointerX = x;
					handleAction(dy > 0 ? Toolkit.LEFT_KEY : Toolkit.RIGHT_KEY);
					return true;
				}
			}
		}
		return super.handlePointer(win, drop, x, y, w, h);
	}
	/**
	 * Shows the tab selected in the tab bar
	 */
	public final void showCurrentTab() {
		// Re-shows the tab the tab bar has selected, which also closes the session view.
		showTab(tabBar.getSelectedIndex());
	}
	/**
	 * Shows the contact list (0) or the session list (1)
	 * @param a
	 */
	private void showTab(int a) {
		// Every tab change closes the session view and stops the seen countdown before the chosen
		// tab may restart it.
		currentSession = null;
		notificationsSeenTime = Long.MAX_VALUE;
		switch (a) {
		case 0:		// Contact list panel
			setMenu(contactsCommands);
			panels.setElementAt(accountBar, 3);
			panels.setElementAt(userList, 4);
			panels.setElementAt(null, 5);
			tabBar.focusIndex(this, 0);
			Toolkit.useBackCommands();
			// Switching to contacts drops any active filter and restores the contact list.
			if (filterText != null)
				clearFilter();
			userList.markDirty();
			break;
		case 1:		// Session panel
			// Applies pending flags to the session before showing the list; the badge is cleared
			// and the two-second seen countdown starts.
			context.applyPendingFlags(1);
			setMenu(sessionsCommands);
			tabBar.focusIndex(this, 1);
			panels.setElementAt(null, 3);
			panels.setElementAt(sessionList, 4);
			panels.setElementAt(null, 5);
			unreadBadge.setPercent(0);
			notificationsSeenTime = Toolkit.NOW_MILLIS;
			sessionList.markDirty();
			break;
		default:
			break;
		}
		// The tab bar is always put back in slot 2, since openSession removes it.
		tabBar.setPercent(a);
		panels.setElementAt(tabBar, 2);
		for (int i = 0; i < tabBar.children.size(); ++i) {
			FormItem top = (FormItem) tabBar.children.elementAt(i);
			FormItem button = (FormItem) top.children.firstElement();
			// Sets state 1 on the selected tab's button and 0 on the others.
			button.setState((tabBar.getSelectedIndex() == i) ? 1 : 0);
		}
		setSelectedIndex(this, 4);
	}
	/**
	 * Shows or hides the message input
	 * @param visible
	 */
	private void showMessageInput(boolean visible) {
		// Shown: the field replaces the session strip in slot 5, gets focus and starts editing.
		// Hidden: the strip returns and focus goes back to the message view.
		if (visible == true) {
			panels.setElementAt(messageInput, 5);
			setSelectedIndex(this, 5);
			messageInput.startEditing();
			setMenu(backCommands);
			return;
		}
		panels.setElementAt(sessionStrip, 5);
		setSelectedIndex(this, 4);
		setMenu(chatCommands);
	}
	/**
	 * Shows or hides the contact search input
	 * @param visible
	 */
	private void showSearchInput(boolean visible) {
		if (visible == true) {
			panels.setElementAt(searchInput, 5);
			setSelectedIndex(this, 5);
			searchInput.startEditing();
			setMenu(backCommands);
			// On pointer devices, a fire key is queued so the field opens for input at once.
			if (Toolkit.hasPointer() == true)
				Toolkit.queueKey(Toolkit.FIRE_KEY);
		} else {
			panels.setElementAt(null, 5);
			setSelectedIndex(this, 4);
			setMenu(contactsCommands);
		}
	}
	/**
	 * Clears the contact filter
	 */
	private void clearFilter() {
		// Clears the filter and field, hides the search input and rebuilds the full list.
		// Re-focusing the current index refreshes the focus on the rebuilt list.
		filterText = null;
		searchInput.setText(null);
		showSearchInput(false);
		rebuildContactList();
		userList.focusIndex(this, userList.getSelectedIndex());
	}
	/**
	 * Main menu
	 */
	private void showMainMenu() {
		final FormItem selected = getFocusedChild();
		Contact contact = null;
		final AdBanner sa = context.getAdBanner();
		boolean menu = false;
		// The menu depends on the focused list. The close session entry is offered only for a
		// session list contact without flag 512.
		if (selected == userList) {
			contact = userList.getSelectedEntry();
		} else if (selected == sessionList) {
			contact = sessionList.getMessage();
			menu = (contact != null && !contact.hasFlag(512)) ? true : false;
		}
		FormItem top = FormItem.createColumn(0, 0L);
		String source;
		// The notice entry appears only when the banner has an image and a non-empty action. Its
		// last child's caption is set to that action.
		if (sa.hasImage() && (source = sa.getAction()) != null
			&& source.length() != 0) {
			final FormItem editor = (FormItem) noticeMenuItem.children.elementAt(noticeMenuItem.children.size() - 1);
			editor.setCaption(source, -1);
			top.children.addElement(noticeMenuItem);
		}
		top.children.addElement(toolsItem);
		if (selected == userList) {
			top.children.addElement(searchItem);
		}
		if (menu == true) {
			top.children.addElement(closeSessionItem);
		}
		if (contact != null && !contact.hasFlag(1025)) {
			top.children.addElement(profileItem);
		}
		// Contacts with flag 1 get the profile link entry. Child 1 is replaced each time, so
		// profileLinkItem must keep at least two children. Others get the add-by-number entry.
		if (contact != null && contact.hasFlag(1)) {
			final String surl = DateTextUtil.replaceAll(AppConstants.profileLinkTemplate, "%1", contact.getDisplayName());
			profileLinkItem.children.removeElementAt(1);
			profileLinkItem.children.addElement(FormItem.createLabel(surl, -1, 65536L, 0));
			top.children.addElement(profileLinkItem);
		} else {
			top.children.addElement(addByNumberItem);
		}
		top.children.addElement(minimizeItem);
		top.children.addElement(endItem);
		Window popup = Window.createItemPopup(0, 0, -1, -1, top, null);
		popup.setChoice(toolsItem);
		FormItem selected_2;
		if ((selected_2 = Toolkit.runWindowWithResult(popup, getActiveItem(), 65536)) == noticeMenuItem) {
			sa.openLanding();
		} else if (selected_2 == searchItem) {
			showSearchInput(true);
		} else if (selected_2 == activationItem) {
			String request;
			// Asks for confirmation, then a number. The recommendation SMS is sent only when a
			// profile exists, and a failed send shows the number and body.
			if (confirm(AppConstants.recommendConfirmText) && (request = Toolkit.promptText(AppConstants.recommendText, null, 9, 2)) != null
				&& context.getCurrentProfile() != null) {
				String body = context.userSettings.getRecommend();
				if (Toolkit.sendSms(request, body) == false) {
					showMessage(AppConstants.smsErrorText + body
							+ AppConstants.smsError2Text + request);
				}
			}
		} else if (selected_2 == addContactItem) {
			addContactPanel.reset();
			Toolkit.setPendingWindow(addContactPanel);
		} else if (selected_2 == newConferenceItem) {
			showConferenceForm((Conference) null);
		} else if (selected_2 == archiveItem) {
			archivePanel.open();
			Toolkit.setPendingWindow(archivePanel);
		} else if (selected_2 == settingsItem) {
			settingsScreen.refresh();
			Toolkit.setPendingWindow(settingsScreen);
		} else if (selected_2 == trafficItem) {
			showMessage(AppConstants.statisticSentAmountText + context.getSentText() + AppConstants.kiloBytesText
					+ "\n" + AppConstants.statisticReceivedAmountText + context.getReceivedText() + AppConstants.kiloBytesText
					+ "\n" + AppConstants.statisticDataAmountText + context.getSizeText() + AppConstants.kiloBytesText
					+ "\n\n" + AppConstants.statisticApproxMsgText);
		} else if (selected_2 == personalDataItem) {
			final PersonalDataPanel pp = new PersonalDataPanel(context);
			pp.loadData();
			Toolkit.setPendingWindow(pp);
		} else if (selected_2 == aboutItem) {
			System.gc();
			final StringBuffer sb = new StringBuffer(200);
			sb.append(Toolkit.getAppTitle(true)).append('\n');
			sb.append(AppConstants.aboutModelText).append(' ').append(AppConstants.deviceModelName).append('\n');
			sb.append(AppConstants.aboutCopyrightsText).append("\n\n");
			sb.append(AppConstants.appInfoUrl).append("\n\n");
			sb.append(AppConstants.buildLabel).append(' ').append(AppConstants.revision).append('\n');
			sb.append(AppConstants.aboutMemoryText).append(' ');
			sb.append(Runtime.getRuntime().freeMemory() / 1024L).append(AppConstants.kiloBytesText);
			sb.append('/');
			sb.append(Runtime.getRuntime().totalMemory() / 1024L).append(AppConstants.kiloBytesText);
			showMessage(sb.toString());
		} else if (selected_2 == closeSessionItem) {
			// contact is non-null here, because the close entry is added only when menu was true.
			closeSession(contact.getNumber());
		} else if (selected_2 == profileItem) {
			showProfile(contact);
		} else if (selected_2 == addByNumberItem) {		// add contact by number or invite by e-mail
			final String bid;
			if ((bid = promptInput(AppConstants.enterGgNumberText, null, 0)) == null)
				return;
			// A positive number adds the contact unless it already exists. Anything else must be
			// an email address, which gets an invitation with user-editable text.
			final int uid = DateTextUtil.parseIntOr(bid, -1);
			if (uid > 0) {
				if (context.getContactById(uid) != null) {
					showMessage(AppConstants.contactExistsText);
				} else {
					addContact(uid);
				}
			} else {
				if (LinkOpener.isEmail(bid) == false) {
					showMessage(AppConstants.invalidEmailText);
				} else {
					String text = promptInput(AppConstants.sendInvitationMenuText, AppConstants.invitationMsgText, 0);
					context.getInvitationService().sendEmailInvitation(bid, text);
				}
			}
		} else if (selected_2 == profileLinkItem) {
			if (contact.getType() == 1)
				showChatProfile((Chat) contact);
		} else if (selected_2 == minimizeItem) {
			Toolkit.hideDisplay();
		} else if (selected_2 == restartItem) {
			// Resets the network and waits 500 ms before checking it; without a network the user
			// is told to connect.
			Toolkit.resetNetwork();
			Toolkit.sleepMs(500);
			if (Toolkit.isNetworkAvailable() == false)
				showMessage(AppConstants.suggestInternetConnectionText);
		} else if (selected_2 == logoutItem) {
			logout();
		} else if (selected_2 == exitItem) {
			// Exit needs a yes, then disconnects and destroys the MIDlet.
			confirmWindow.setMessage(null, AppConstants.exitRequestText);
			if (Toolkit.showWindow(confirmWindow) == 1) {
				context.disconnect(true);
				Toolkit.getMidlet().notifyDestroyed();
			}
		}
	}
	/**
	 * Menu of the current session
	 */
	private void showSessionMenu() {
		final Contact contact = currentContact();
		final FormItem top = FormItem.createColumn(0, 0L);
		// Chat contacts get photo, profile link, profile and invite entries as their flags allow.
		// Other contacts get the profile entry, and conferences add settings and leave. Every
		// contact gets the edit entry.
		if (contact != null) {
			if (contact.getType() == 1) {
				if (Toolkit.CAPTURE_SUPPORTED && !contact.hasFlag(8)) {
					top.children.addElement(importItem);
				}
				if (contact.hasFlag(1)) {
					final String surl = DateTextUtil.replaceAll(AppConstants.profileLinkTemplate, "%1", contact.getDisplayName());
					profileLinkItem.children.removeElementAt(1);
					profileLinkItem.children.addElement(FormItem.createLabel(surl, -1, 65536L, 0));
					top.children.addElement(profileLinkItem);
				}
				if (!contact.hasFlag(1025)) {
					top.children.addElement(profileItem);
				}
				// Inviting is offered only to chats without flags 256 and 1 that are not
				// authorized.
				if (false == contact.hasFlag(256) && false == contact.hasFlag(1)
				&& ((Chat) contact).isAuthorized() == false) {
					top.children.addElement(inviteItem);
				}
			} else {
				top.children.addElement(profileItem);
			}
			top.children.addElement(editContactItem);
			if (contact.getType() == 2) {
				top.children.addElement(conferenceSettingsItem);
				top.children.addElement(leaveConferenceItem);
			}
		}
		top.children.addElement(minimizeItem);
		ChatSession session;
		// Clearing is offered only when the session has at least one message.
		if (contact != null && (session = context.findSessionById(contact.getNumber())) != null && session.messages.size() > 0) {
			top.children.addElement(clearHistoryItem);
		}
		top.children.addElement(closeSessionItem);
		final Window nav = Window.createItemPopup(0, 0, -1, -1, top, null);
		nav.setChoice(profileItem);
		FormItem selected;
		if ((selected = Toolkit.runWindowWithResult(nav, getActiveItem(), 65536)) != null) {
			if (selected == importItem) {
				final Chat chat = (Chat) contact;
				photoPanel.takePhoto(chat);
			} else if (selected == profileLinkItem) {
				if (contact.getType() == 1) {
					showChatProfile((Chat) contact);
				}
			} else if (selected == profileItem) {
				showProfile(contact);
			} else if (selected == inviteItem) {
				inviteContact((Chat) contact);
			} else if (selected == editContactItem) {
				editContact(contact);
			} else if (selected == conferenceSettingsItem) {
				showConferenceForm((Conference) contact);
			} else if (selected == leaveConferenceItem) {
				final Conference conf = (Conference) contact;
				// Leaving refreshes the conference entry, then closes its session and opens the
				// next one. With nothing to open, the list is rebuilt instead.
				context.refreshEntry(conf);
				if (switchSession(1, true) == false)
					rebuildSessionList();
			} else if (selected == minimizeItem) {
				Toolkit.hideDisplay();
			} else if (selected == clearHistoryItem) {
				ChatSession current = currentSession;
				if (current != null) {
					// Resets the session and redraws its now-empty messages.
					current.reset();
					reloadMessages();
				}
			} else if (selected == closeSessionItem) {
				// Closes the open session and moves to the next one.
				switchSession(1, true);
			}
		}
	}
	/**
	 * Opens the session with the contact
	 * @param contact
	 */
	public final void openContact(final Contact contact) {
		// Opening oneself is refused with a message. Chats are looked up or added by uin. Without
		// a session, a chat lacking flag 8 gets a new one, and a welcome message (flag 8192) or
		// auto message is sent right away.
		ChatSession session = context.findSessionById(contact.getNumber());
		if (contact.getType() == 1) {
			final int uid = ((Chat) contact).getUin();
			if (uid == context.getCurrentUin()) {
				showMessage(AppConstants.cantTalkToSelfText);
				return;
			}
			final Chat chat = context.getOrAddContact(uid, 0);
			if (session == null) {
				if (!chat.hasFlag(8)) {
					session = context.sessionFor(chat);
					if (chat.hasFlag(8192) && chat.welcomeMessage != null) {
						final Message message = new Message(chat, chat.welcomeMessage, uid, false);
						context.dispatchOutgoing(chat, message);
					} else if (chat.autoMessage != null) {
						final Message message = new Message(chat, chat.autoMessage, uid, false);
						context.dispatchOutgoing(chat, message);
					}
				} else {		// contact reachable by SMS only
					// Flag 8 chats get no session: with a phone number stored, the user writes up
					// to 1000 characters and they go out by SMS.
					final Chat phoneContact = context.getContactById(uid);
					String phone;
					String text;
					if ((phone = phoneContact.getField(ContactField.mobilePhoneKey)) != null && phone.length() > 0
						&& (text = Toolkit.promptText(AppConstants.writeMessageText, null, 1000, 0)) != null
						&& text.length() > 0) {
						Toolkit.sendSms(phoneContact.getField(ContactField.mobilePhoneKey), text);
					}
				}
			}
		} else if (contact.getType() == 2 && session == null) {
			session = context.sessionFor(contact);
		}
		// Only a found or newly created session is opened, followed by a session list rebuild.
		if (session != null) {
			openSession(session);
			rebuildSessionList();
		}
	}
	/**
	 * Edits the contact data
	 * @param c
	 */
	public final void editContact(final Contact c) {
		// Conferences open the conference form; other contacts open the add-contact panel on that
		// contact.
		if (c.getType() == 2) {
			showConferenceForm((Conference) c);
			return;
		}
		addContactPanel.setContact(c);
		Toolkit.setPendingWindow(addContactPanel);
	}
	/**
	 * Shows the contact profile or the conference description
	 * @param c
	 */
	private void showProfile(Contact c) {
		// Chats open the profile panel; conferences show their description in a message. Other
		// types do nothing.
		if (c.getType() == 1) {
			profilePanel.setContact((Chat) c);
			Toolkit.setPendingWindow(profilePanel);
		} else if (c.getType() == 2) {
			showMessage(((Conference) c).getDescription());
		}
	}
	/**
	 * Shows the public profile of the contact
	 * @param chat
	 */
	public final void showChatProfile(Chat chat) {
		// A contact with flag 4096 is swapped for the stored or newly added contact with the same
		// uin before its profile is shown.
		if (chat.hasFlag(4096)) {
			chat = context.getOrAddContact(chat.getUin(), 0);
		}
		profilePanel.setProfile(chat);
		Toolkit.setPendingWindow(profilePanel);
	}
	/**
	 * Remove contact
	 * @param c
	 * @return
	 */
	public final boolean removeContact(final Chat c) {
		// Removal needs a yes. The contact's session is closed before the contact is removed, and
		// true is returned only then.
		if (c != null) {
			final String prompt = DateTextUtil.replaceAll(AppConstants.deleteContactConfirmText, "%1", c.getName());
			confirmWindow.setMessage(null, prompt);
			if (Toolkit.showWindow(confirmWindow) == 1) {
				instance.closeSession((long) c.getUin());
				context.removeContact(c);
				return true;
			}
		}
		return false;
	}
	private void searchFilter() {
		// The query is handed over before clearFilter, since clearFilter sets filterText to null.
		searchPanel.showQuery(filterText);
		clearFilter();
		Toolkit.setPendingWindow(searchPanel);
	}
	/**
	 * Requests the profile of the number and shows it
	 * @param uid
	 */
	private void addContact(final int uid) {
		// Requests the person's data for the profile panel, then shows a profile built from just
		// the uin.
		context.getPersonClient().requestPerson(profilePanel, uid);
		showChatProfile(new Chat(uid));
	}
	/**
	 * Sends an invitation to the contact
	 * @param c
	 */
	public final void inviteContact(final Chat c) {
		// A null contact is ignored.
		if (c == null)
			return;
		context.getInvitationService().sendInvitationToUser(c.getUin());
	}
	/**
	 * Opens the notification
	 * @param n
	 */
	private void openNotification(Notification n) {
		// Invitation notifications, matched case-insensitively by app name, are fetched behind the
		// progress window, and fetch errors are dropped. A valid invitation is marked read, then
		// deleted unless the user chooses to add the sender.
		if ("invitations".equalsIgnoreCase(n.appName)) {
			Invitation info = null;
			showProgress(AppConstants.loadingText);
			try {
				info = context.getInvitationService().getInvitation(n);
			} catch (Exception e2) {
			}
			hideProgress();
			if (info != null && info.senderId > 0) {
				Vector notes = new Vector(1);
				notes.addElement(n);
				context.getNotificationHandler().sendStateUpdate(notes, "NS_READ");
				int response;
				if ((response = showMessageForm(info.text, AppConstants.addContactMenuText, null, AppConstants.cancelMenuText)) != 1) {
					context.getNotificationHandler().sendStateUpdate(notes, "NS_DELETED");
				} else
					addContact(info.senderId);
			} else {
				showMessage(AppConstants.invitationUnavailableText);
			}
		} else {
			// Any other notification is marked read, the list is rebuilt and its text shown.
			Vector notes = new Vector(1);
			notes.addElement(n);
			context.getNotificationHandler().sendStateUpdate(notes, "NS_READ");
			rebuildSessionList();
			showMessageForm(n.text, null, null, AppConstants.cancelMenuText);
		}
	}
	/**
	 * Shows the conference form
	 * @param c
	 */
	private void showConferenceForm(final Conference c) {
		// A new form is built on each call; a null conference opens it for creating one.
		final ConferenceForm form = new ConferenceForm(context);
		form.setConference(c);
		Toolkit.setPendingWindow(form);
	}
	/**
	 * Handles a JSON request of a bot contact in the current session
	 * @param session
	 */
	private void handleBotMessage(final ChatSession session) {
		// Handles only the open session and only chat contacts. The last message's label is parsed
		// as a JSON request after carriage returns are removed and line feeds become spaces. A
		// missing id throws.
		if (session.getUin() != currentSessionId())
			return;
		final Contact contact;
		if ((contact = session.getContact()).getType() != 1)
			return;
		final Chat user = (Chat) contact;
		Message message = (Message) session.messages.lastElement();
		message.label = Toolkit.replaceAll(message.label, "\r", "");
		message.label = Toolkit.replaceAll(message.label, "\n", " ");
		JsonObject json = new JsonObject(message.label);
		String type = json.optString("type", null);
		final int id = json.getInt("id");
		if (type != null) {
			if (type.equals("dialog") == true) {
				final FormItem top = FormItem.createTextSoftkeyBar(json
						.getString("ok"), null, json.getString("cancel"));
				Window dialog = Window.createPopup(0, 0, 0, 0, 0, top);
				dialog.setMessage(null, json.getString("text"));
				dialog.setMenu(top);
				int response;
				// Dialog replies: result 2 sends ok false, result 1 sends ok true, and any other
				// result sends nothing.
				if ((response = Toolkit.showWindow(dialog)) != 2) {
					if (response == 1) {
						message = new Message(user, "{\"type\":\"dialog\",\"id\":\""
								+ id + "\",\"ok\":true}", user.getUin(), false);
						context.dispatchOutgoing(user, message);
					}
				} else {
					message = new Message(user, "{\"type\":\"dialog\",\"id\":\""
								+ id + "\",\"ok\":false}", user.getUin(), false);
					context.dispatchOutgoing(user, message);
				}
			} else if (type.equals("list") == true) {
				// The form's percent keeps the request id and its text keeps the type, so
				// sendBotReply can echo both back.
				botForm.clearItems(this);
				botForm.setPercent(id);
				botForm.setText(type);
				JsonArray items = json.getArray("list");
				for (int i = 0; i < items.length(); ++i) {
					final JsonObject contactInfo = items.optObject(i);
					final String label = contactInfo.getString("text");
					final String icon = contactInfo.optString("icon", null);
					FormItem button = null;
					int iconSize = itemHeight;
					// Icons are cached under "uin.icon". A fetch is accepted only on HTTP 200, and
					// failures are dropped, leaving a text-only row.
					if (icon != null && icon.length() > 0) {
						final String uri = user.getUin() + "." + icon;
						Image image;
						if ((image = (Image) context.imageCache.get(uri)) == null) {
							try {
								final HttpRequestBase iconRequest;
								if ((iconRequest = Session.getInstance().httpClient.get(icon))
									.getResponseCode() == 200) {
									final byte[] raw = iconRequest.getResponseBody();
									image = Image.createImage(raw, 0, raw.length);
									context.imageCache.put(uri, image);
								}
							} catch (Exception e) {
							}
						}
						if (image != null) {
							button = FormItem.createImage(image, -1, -1, 65536L);
							// A row is as tall as its icon, but never shorter than itemHeight.
							iconSize = Math.max(button.getRequestedHeight(), itemHeight);
						}
					}
					FormItem item = FormItem.createRow(iconSize, 524289L);
					if (button != null) {
						item.children.addElement(FormItem.createPanel(3, 1, 0L));
						item.children.addElement(button);
					}
					item.children.addElement(FormItem.createLabel(" " + label, -1, 65536L, 1));
					botForm.children.addElement(item);
				}
				int defaultItem;
				// The default row is selected only when its index is within the form's children.
				if ((defaultItem = json.optInt("default", 0)) >= 0
					&& defaultItem < botForm.getChildCount())
					botForm.setSelectedIndex((Window) null, defaultItem);
				botCommands = FormItem.createTextSoftkeyBar(json.getString("ok"), null, json.getString("cancel"));
				setMenu(botCommands);
				Toolkit.repaintAll(true);
			} else if (type.equals("form") == true) {
				botForm.clearItems(this);
				botForm.setPercent(id);
				botForm.setText(type);
				String text;
				if ((text = json.optString("title", null)) != null)
					botForm.appendText(text, width, 0L, 0, null, true);
				// Each field becomes a labelled editor whose text holds the field's key, which
				// sendBotReply reads back. Text and number fields default to 128 characters, and
				// unknown types add nothing.
				JsonObject elements = json.getObject("fields");
				Enumeration items = elements.keys();
				while (items.hasMoreElements()) {
					String key = (String) items.nextElement();
					JsonObject contents = elements.getObject(key);
					String token = contents.getString("type");
					String label = contents.optString("name", null);
					FormItem editor;
					if (token.equals("text") == true) {
						int max = contents.optInt("maxLen", 128);
						editor = FormItem.createLabeledTextField(label,
								contents.optString("default", null),
								max, 0, 10,
								-1, itemHeight,
								2621440L, 0);
						editor.setText(key);
						botForm.children.addElement(editor);
					} else if (token.equals("number") == true) {
						int max = contents.optInt("maxLen", 128);
						editor = FormItem.createLabeledTextField(label,
								contents.optString("default", null),
								max, 2, 10,
								-1, itemHeight,
								2621440L, 0);
						editor.setText(key);
						botForm.children.addElement(editor);
					} else if (token.equals("list") == true) {
						int selectedItem = contents.optInt("default", 0);
						JsonArray profile = contents.getArray("items");
						final String[] tokens = new String[profile.length()];
						for (int i = 0; i < profile.length(); ++i) {
							Object option;
							// List options use each element's string form, and an empty string for
							// a null element.
							tokens[i] = (option = profile.get(i)) != null ? option.toString() : "";
						}
						editor = FormItem.createLabeledChoice(label,
								15,
								tokens, selectedItem,
								-1, itemHeight, 655360L, 0);
						editor.setText(key);
						botForm.children.addElement(editor);
					}
				}
				botCommands = FormItem.createTextSoftkeyBar(json.getString("ok"), null, json.getString("cancel"));
				setMenu(botCommands);
				Toolkit.repaintAll(true);
			} else if (type.equals("richtext") == true) {
				botForm.clearItems(this);
				botForm.setPercent(id);
				botForm.setText(type);
				JsonArray fields = json.getArray("richtext");
				for (int i = 0; i < fields.length(); ++i) {
					JsonObject body = fields.optObject(i);
					// Each entry is either text in body or an object body with an image url.
					// Alignment a may be right or center, and anything else keeps the default.
					JsonObject url = body.optObject("body");
					String uri = null;
					String picture = null;
					if (url != null) {
						if (url.isNull("url") == false) {
							picture = url.getString("url");		// picture to load
						} else if (url.isNull("size") == false
								&& url.isNull("crc32") == false) {
						}
					} else {
						uri = body.getString("body");
					}
					final String href = body.optString("url", null);
					int a_1 = 65536;
					if (body.isNull("a") == false) {
						final String a = body.optString("a", "");
						if (a.equalsIgnoreCase("right")) {
							a_1 = 262144;
						} else if (a.equalsIgnoreCase("center")) {
							a_1 = 131072;
						}
					}
					if (uri != null) {
						// Text with a url becomes a linked block that carries the url in its text;
						// text without one is appended as wrapped lines.
						if (href != null) {		// label + hyperlink
							final FormItem item = FormItem.createTextBlock(uri, width, a_1, 0);
							item.addFlags(0x400280000L | item.getFlags());
							item.setText(href);
							botForm.children.addElement(item);
						} else {	// multiline label
							botForm.appendText(uri, width, a_1, 0, null, true);
						}
					} else if (picture != null) {
						String pictureUri = user.getUin() + "." + picture;
						Image image;
						// Pictures are cached under "uin.picture" like list icons; an image that
						// fails to load is left out.
						if ((image = (Image) context.imageCache.get(pictureUri)) == null) {
							try {
								final HttpRequestBase pictureRequest;
								if ((pictureRequest = Session.getInstance().httpClient.get(picture))
									.getResponseCode() == 200) {
									final byte[] raw = pictureRequest.getResponseBody();
									image = Image.createImage(raw, 0, raw.length);
									context.imageCache.put(pictureUri, image);
								}
							} catch (Exception e) {
							}
						}
						if (image != null) {
							final FormItem item = FormItem.createImage(image, -1, -1, a_1);
							if (href != null)	{	// image + hyperlink
								item.addFlags(0x400280000L | item.getFlags());
								item.setText(href);
							}
							final FormItem container = FormItem.createRow(item.getRequestedHeight(), 0L);
							container.children.addElement(item);
							botForm.children.addElement(container);
						}
					}
				}
				botCommands = FormItem.createTextSoftkeyBar(json.getString("ok"), null, json.getString("cancel"));
				setMenu(botCommands);
				Toolkit.repaintAll(true);
			} else if (type.equals("goodbye") == true) {
				botForm.clearItems(this);
				// A goodbye request empties the form and closes the bot's session.
				closeSession(session.getUin());
			}
		}
	}
	/**
	 * Sends the answer to the bot request shown in the bot form
	 * @param answer
	 */
	private void sendBotReply(boolean answer) {
		// Builds a JSON reply that echoes the stored type and id with the user's answer. For a
		// list it adds the selected index; for a form it adds the filled fields. The message goes
		// out after the form is replaced by the wait label. Only list, form and richtext types
		// produce a message.
		Contact contact;
		if ((contact = currentContact()) == null
				|| contact.getType() != 1)
			return;
		final Chat chat = (Chat) contact;
		Message message = null;
		final int id = botForm.getPercent();
		final String type = botForm.getText();
		boolean postpone = false;
		if (type != null) {
			final StringBuffer sb = new StringBuffer();
			sb.append("{\"type\":\"" + type
					+ "\",\"id\":\"" + id
					+ "\",\"ok\":" + ((answer == true) ? "true" : "false"));
			if (type.equals("list") == true) {
				final int selected = botForm.getSelectedIndex();
				sb.append(",\"list\":");
				sb.append(selected);
				sb.append("}");
				message = new Message(chat, sb.toString(), chat.getUin(), false);
			} else if (type.equals("form") == true) {
				if (answer == true) {
					sb.append(",\"fields\":{");
					int counter = 0;
					FormItem button;
					// Collects children with flag 128 and at least two children. Text fields (flag
					// 4) add their escaped non-empty value, and choices (flag 8) add their
					// selected index, for example
					// {"type":"form","id":"7","ok":true,"fields":{"name":"Ann"}}.
					for (int i = 0; i < botForm.children.size(); ++i)
						if ((button = (FormItem) botForm.children.elementAt(i)).hasFlags(128L)
								&& button.getChildCount() >= 2) {
							final String token = button.getText();
							final FormItem field = button.getSecondChild();
							if (field.hasFlags(4L) == true) {
								String value;
								if ((value = field.getText()) != null
										&& value.length() > 0) {
									sb.append("\"" + token
											+ "\":\"" + escapeJson(value) + "\",");
									++counter;
								}
							} else if (field.hasFlags(8L) == true
									&& field.children != null && field.children.size() > 0) {
								sb.append("\"" + token
										+ "\":\"" 
										+ ((FormItem) field.children.elementAt(0)).getSelectedIndex()
										+ "\",");
								++counter;
							}
						}
					if (counter > 0) {
						// Removes the trailing comma the last field added before closing the
						// fields and the reply.
						sb.deleteCharAt(sb.length() - 1);
						sb.append("}");
						sb.append("}");
						message = new Message(chat, sb.toString(), chat.getUin(), false);
					} else {
						// A confirmed form with no filled fields sends nothing and stays open for
						// input.
						postpone = true;
					}
				} else {		// cancel sends empty form
					// Cancelling sends just the header, for example
					// {"type":"form","id":"7","ok":false}.
					sb.append("}");
					message = new Message(chat, sb.toString(), chat.getUin(), false);
				}
			} else if (type.equals("richtext") == true) {
				sb.append("}");
				message = new Message(chat, sb.toString(), chat.getUin(), false);
			}
			
			if (message != null) {
				botForm.clearItems(this);
				// A spacer of half the free height pushes the wait label toward the middle before
				// the reply is dispatched.
				botForm.children.addElement(FormItem.createPanel(-1, (height - noticeBar.getRequestedHeight() - tabBar.getRequestedHeight() - contactsCommands.getRequestedHeight()) / 2, flags));
				botForm.children.addElement(waitLabel);
				Toolkit.repaintAll(true);
				context.dispatchOutgoing(chat, message);
			}
		}
		if (postpone == false) {
			// Unless the form was kept open, it is cleared here and the close softkeys replace the
			// bot commands.
			botForm.clearItems(this);
			setMenu(botClosedCommands);
		}
		Toolkit.repaintAll(true);
	}
	/**
	 * Escapes user input placed inside a JSON string
	 * @param value
	 * @return
	 */
	static String escapeJson(final String value) {
		// Only double quotes and backslashes get a backslash before them, so a"b becomes a\"b;
		// every other character is copied unchanged.
		final StringBuffer escaped = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); ++i) {
			final char ch = value.charAt(i);
			if (ch == '"' || ch == '\\')
				escaped.append('\\');
			escaped.append(ch);
		}
		return escaped.toString();
	}
	/**
	 *
	 * @param url
	 */
	private static void openUrl(final String url) {
		// A failed open shows the link error message.
		if (Toolkit.openLink(url) == false) {
			showMessage(AppConstants.linkErrorText);
		}
	}
	/**
	 * Lets the user choose an access point and reconnects
	 */
	private void chooseAccessPoint() {
		String sign = "nc";
		// Rows are filtered by their third column: "c" when the MIDlet-Jar-RSA-SHA1 property is
		// present, "nc" otherwise.
		if (Toolkit.getMidlet().getAppProperty("MIDlet-Jar-RSA-SHA1") != null)
			sign = "c";
		final FormItem layout = FormItem.createColumn(0, 0L);
		// Rows are as wide as the screen minus twice the width of icon 12.
		final int xextra = width - (Toolkit.ICONS[12].getWidth() << 1);
		for (int i = 0; i < AppConstants.apnTable.length; ++i) {
			if (AppConstants.apnTable[i][2].equals(sign) == true) {
				FormItem ap = FormItem.createSizedLabel(AppConstants.apnTable[i][0], xextra, itemHeight, 539492352L, 0);
				// Each row keeps its table index in percent, so the chosen row's second column can
				// be read back as the proxy.
				ap.setPercent(i);
				layout.children.addElement(ap);
			}
		}
		Window nav = Window.createItemPopup(0, 0, -1, -1, layout, null);
		FormItem ap;
		if ((ap = Toolkit.runWindowWithResult(nav, getMenu(), 131072)) != null) {
			final String server = AppConstants.apnTable[ap.getPercent()][1];
			// After changing the proxy, the current account's flags and nick are sent again
			// without notice.
			context.connection.setProxy(server);
			final UserRecord account = context.getCurrentProfile();
			context.changeStatusSilently(account.getFlags(), account.getNick());
		}
	}
	/** {@inheritDoc} */
	public final void onSelect(final Object source, final int type, final Object v) {
		// From the contact list, type 1 opens the chosen contact and type 2 on the more-results
		// entry starts a directory search. From the message view, type 2 shows or fetches an image
		// and type 3 opens a link.
		if (source == userList) {
			switch (type) {
			case 1:
				openContact((Chat) v);
				return;
			case 2:
				if (v == searchMoreItem)
					searchFilter();
				break;
			default:
				break;
			}
			return;
		}
		if (source == messageView) {
			final String text = (String) v;
			switch (type) {
			case 2: {
				Contact contact;
				if ((contact = currentContact()) != null
						&& contact.getType() == 1) {
					final Chat chat = (Chat) contact;
					// Skips the first token and reads the next two numbers as the image cache key,
					// as for image link items in onKeyPressed.
					final Tokenizer st = new Tokenizer(text);
					st.skipToken();
					final int server = DateTextUtil.parseInt(st.nextToken());
					final int ox = DateTextUtil.parseInt(st.nextToken());
					Image image;
					if ((image = (Image) context.imageCache.get(server + "." + ox)) == null) {
						context.handleTransferInfo(chat.getUin(), text);
						break;
					}
					showImage(image);
					return;
				}
				break;
			}
			case 3:
				Toolkit.openLink(text);
				break;
			default:
				break;
			}
		}
	}
}
