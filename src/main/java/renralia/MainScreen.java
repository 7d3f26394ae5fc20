package renralia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MainScreen extends Window implements SelectionListener {
	
	private static Window progressWindow;
	
	static int platformType = 1;
	
	// Subviews
	private AccountLoginScreen accountScreen;
	private ProfilePanel profilePanel;
	private SearchPanel searchPanel;
	private AddContactPanel addContactPanel;
	private ImportPanel importPanel;
	private SettingsScreen settingsScreen;
	
	private static MainScreen instance;
	
	private Session2 currentSession = null;
	
	// Strip of session indicators shown below a conversation
	private FormItem sessionStrip;
	private FormItem sessionIcon;
	private FormItem currentSessionIcon;
	private FormItem newSessionIcon;
	
	private FormItem typingNotice;
	private FormItem typingName;
	
	static int itemHeight = 0;
	
	private int listHeight = 0;
	
	private boolean messageBoxShown = false;
	
	private boolean resetContactSelection = true;
	
	private Session context;
	
	private static FormItem messageButtons;
	
	private static Window messageWindow;
	
	private static FormItem confirmButtons;
	public static Window confirmWindow;
	
	public static FormItem questionButtons;
	private static Window questionWindow;
	
	private static InputForm inputForm;
	private boolean refreshPending = false;
	
	// Alert window whose button is enabled after a countdown
	private static Window timedAlert;
	
	private static FormItem timedAlertButtons;
	private static FormItem timedAlertContent;
	
	private static long timedAlertStart;
	
	private static FormItem countdownLabel;
	private static FormItem timedAlertButton;
	private static FormItem ownNameMarked;
	
	static FormItem ownName;
	
	private static FormItem noticeItem;
	
	private FormItem header;
	
	static FormItem noticeBar;
	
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
	
	private FormItem headerName;
	private FormItem titleName;
	private FormItem titleStatus;
	
	private FormItem statusIcon;
	
	private FormItem accountStatusIcon;
	private FormItem accountName;
	private FormItem sessionContactIcon;
	private FormItem sessionName;
	private FormItem sessionDescription;
	private FormItem accountDescription;
	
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
	
	private String filterText = null;
	private FormItem searchMoreItem;
	
	private static FormItem botCommands;
	private static FormItem waitLabel;
	
	private long notificationsSeenTime = Long.MAX_VALUE;
	private int tickCount = 0;
	
	public final void handleEvent(int type, Object value) {
		synchronized (Toolkit.getLock()) {
			switch (type) {
			case 16:
				refreshPending = true;
				break;
			case 17:
				Toolkit.show(this);
				if (Toolkit.viewState == 7)
					Toolkit.resetViewState();
				break;
			case 18:
				accountScreen.setAccount((UserRecord) null);
				Toolkit.show(accountScreen);
				break;
			case 19:
				updateAccountBar();
				rebuildContactList();
				break;
			case 20: {
				UserRecord account = context.getAccount();
				accountScreen.setAccount(account);
				Toolkit.show(accountScreen);
				break;
			}
			case 22: {
				if (Toolkit.viewState == 7)
					Toolkit.saveViewState();
				UserRecord account = new UserRecord();
				accountScreen.setAccount(account);
				Toolkit.show(accountScreen);
				break;
			}
			case 23:
				if (value instanceof PostEvent) {
					PostEvent request = (PostEvent) value;
					int result = sendPlainMessage(request.text, request.leftLabel, null, request.rightLabel);
					request.callback.onResult(request.requestId, result == 1);
				}
				break;
			case 24:
			case 44:
				rebuildSessionList();
				// falls through
			case 48: {
				Session2 session;
				if (value != null && (session = (Session2) value).getContactId() == currentSessionId())
					appendMessages(session);
				break;
			}
			case 25:
				rebuildContactList();
				break;
			case 26:
				rebuildSessionList();
				repaint();
				break;
			case 27:
				updateNames();
				break;
			case 30:
				updateAccountBar();
				break;
			case 31:
				if (value != null) {
					Chat chat = (Chat) value;
					if (chat != null) {
						String url = null;
						FormItem top = FormItem.createList(-1, 0L);
						FormItem pageItem = null;
						FormItem phoneItem = null;
						FormItem homepageItem = null;
						if (chat.hasFlag(2) && chat.getUid() > 0) {
							pageItem = FormItem.createLabel(AppConstants.profilePageLabel, -1, itemHeight, 2621441L, 0);
							top.items.addElement(pageItem);
						}
						String phone;
						if ((phone = chat.getField(ContactField.PHONE)) != null && phone.length() > 0) {
							phoneItem = FormItem.createLabel(AppConstants.phoneLinkLabel, -1, itemHeight, 2621441L, 0);
							top.items.addElement(phoneItem);
						}
						String homepage;
						if ((homepage = chat.getField(ContactField.HOMEPAGE)) != null && homepage.length() > 0) {
							homepageItem = FormItem.createLabel(AppConstants.homepageLinkLabel, -1, itemHeight, 2621441L, 0);
							top.items.addElement(homepageItem);
						}
						if (top.items.size() > 1) {
							Window shortcut = Window.createMenu(0, 0, -1, -1, top, null);
							FormItem selected;
							if ((selected = Toolkit.showPopup(shortcut)) == null)
								break;
							if (selected == pageItem && chat.hasFlag(2)) {
								url = Session.getProfileUrl(chat.getUid());
							} else if (selected == phoneItem) {
								url = phone;
							} else if (selected == homepageItem) {
								url = homepage;
							}
						} else if (chat.hasFlag(2) && chat.getUid() > 0) {
							url = Session.getProfileUrl(chat.getUid());
						} else if (phone != null && phone.length() > 0) {
							url = phone;
						} else if (homepage != null && homepage.length() > 0) {
							url = homepage;
						}
						if (url != null) {
							openUrl(url);
							break;
						}
						showMessage(AppConstants.noLinkText + chat.getName());
					}
				}
				break;
			case 32:
				userList.selectIndex(this, 0);
				break;
			case 33:
				if (value != null)
					showMessage((String) value);
				break;
			case 34:
				if (value != null) {
					String[] link = (String[]) value;
					confirmWindow.setMessage(null, link[0]);
					if (Toolkit.showModal(confirmWindow) == 1)
						LinkOpener.open(Toolkit.getMidlet(), link[1]);
				}
				break;
			case 36:
				if (value != null) {
					try {
						synchronized (Toolkit.getLock()) {
							handleSmsSubscription((String) value);
						}
					} catch (Exception e2) {
					}
				}
				break;
			case 37:
				Toolkit.show(this);
				if (Toolkit.viewState == 7)
					Toolkit.resetViewState();
				break;
			case 38:
				updateSessionHeader();
				break;
			case 39:
				if (value != null) {
					Chat chat = (Chat) value;
					if (chat != null && askQuestion(DateTextUtil.replace(AppConstants.inviteQuestion, "%1", chat.getName())))
						context.getInvitationService().invite(chat.getUid());
				}
				break;
			case 40:
				if (value != null) {
					Message message = (Message) value;
					if (message.contact.getId() == currentSessionId()) {
						messageView.updateMessage(message);
						if (!message.hasFlag(1) && message.attachment != null) {
							message.cachedView = null;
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
				if (value != null && ((chat = (Chat) value) != null && chat.getFieldEntry(ContactField.EMAIL) != null)
						&& ((email = chat.getField(ContactField.EMAIL)) != null && email.length() > 0)) {
					String url = "mailto:" + email;
					LinkOpener.open(Toolkit.getMidlet(), url);
				}
				break;
			}
			case 50:
				messageView.clear();
				messageView.setValue(0);
				messageView.scrollTo(0);
				break;
			case 53:
				chooseAccessPoint();
				break;
			case 54:
				if (value != null)
					openContact((Contact) value);
				break;
			case 55:
				if (value != null) {
					Session2 session = (Session2) value;
					try {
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
		if (text == null)
			return;
		synchronized (Toolkit.getLock()) {
			progressWindow.setMessage(null, text);
			Toolkit.showOverlay(progressWindow);
			Toolkit.requestRepaint(true);
		}
	}
	public static void hideProgress() {
		synchronized (Toolkit.getLock()) {
			Toolkit.hideOverlay(progressWindow);
		}
	}

	private void handleSmsSubscription(String question) throws JsonException {
		if (confirm(question)) {
			JsonObject root;
			if ((root = context.smsService.getConfig()) == null) {
				showMessage(AppConstants.smsServiceErrorText);
				return;
			}
			FormItem top = FormItem.createList(0, 0L);
			FormItem description = FormItem.createLabel(root.getString("text"), -1, itemHeight, 536870912L, 1);
			top.items.addElement(description);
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
					credentials.number = card.getString("num");
					credentials.body = card.getString("body");
					cred.addElement(credentials);
				}
				FormItem groupItem = FormItem.createLabel(name, -1, itemHeight, 539492353L, 0);
				top.items.addElement(groupItem);
				sent.put(groupItem, cred);
			}
			Window window = Window.createMenu(0, 0, -1, -1, top, null);
			window.setPosition((width - window.getWidth()) >> 1, (height - window.getHeight()) >> 1);
			FormItem selected;
			if ((selected = Toolkit.showPopup(window)) == null)
				return;
			UserRecord account;
			if ((account = context.getAccount()) == null)
				return;
			StringBuffer request = new StringBuffer();
			if (sendStopMessages(root.optArray("stop"), request) == false)
				return;
			StringBuffer response = new StringBuffer();
			Vector creds = (Vector) sent.get(selected);
			for (Enumeration c = creds.elements(); c.hasMoreElements();) {
				Credentials credential = (Credentials) c.nextElement();
				if (response.length() != 0)
					response.append(',');
				response.append("{\"num\":\"" + credential.number + "\",\"body\":\"" + credential.body + "\"}");
			}
			request.append(response);
			request.append("]}");
			if (context.smsService.submit(request.toString()) == false) {
				showMessage(AppConstants.smsServiceErrorText);
				return;
			}
			creds = (Vector) sent.get(selected);
			for (Enumeration c = creds.elements(); c.hasMoreElements();) {
				Credentials credential = (Credentials) c.nextElement();
				if (Toolkit.sendSms(credential.number, credential.body) == false) {
					showMessage(AppConstants.smsErrorPrefix + credential.body + AppConstants.smsErrorInfix + credential.number);
					return;
				}
			}
			showMessage(AppConstants.smsSentText);
		}
	}
	private static boolean sendStopMessages(JsonArray array, StringBuffer b) throws JsonException {
		b.append("{\"stop\":[");
		StringBuffer stop = new StringBuffer();
		if (array != null) {
			for (int i = 0; i < array.length(); ++i) {
				JsonObject card = array.getObject(i);
				String num = card.getString("num");
				String body = card.getString("body");
				if (Toolkit.sendSms(num, body) == false) {
					showMessage(AppConstants.smsErrorPrefix + body + AppConstants.smsErrorInfix + num);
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
		synchronized (Toolkit.getLock()) {
			Window img;
			if (image == null) {
				img = null;
			} else {
				img = new Window(0, 0, Toolkit.getScreenWidth(), Toolkit.getScreenHeight(), 4432406249472L);
				img.setBackground(Toolkit.images[17]);
				FormItem canvas = FormItem.createImage(image, -1, -1, 0L);
				img.items.addElement(canvas);
				img.setCommands(FormItem.createCommands(null, Toolkit.dismissLabel, null));
			}
			Toolkit.showModal(img);
		}
	}
	public final void refresh() {
		synchronized (Toolkit.getLock()) {
			hideMessageBox();
			updateAccountBar();
			rebuildContactList();
			Toolkit.setBusy(false);
		}
	}
	/**
	 *
	 * @param text
	 */
	public static void showMessage(String text) {
		synchronized (Toolkit.getLock()) {
			messageWindow.setMessage(null, text);
			Toolkit.showModal(messageWindow);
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
	public static int sendPlainMessage(String text, String leftLabel, String middleLabel, String rightLabel) {
		synchronized (Toolkit.getLock()) {
			MessageForm form = new MessageForm(text, leftLabel, middleLabel, rightLabel);
			return Toolkit.showModal(form);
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
			return (Toolkit.showModal(questionWindow) == 1) ? true : false;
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
			return (Toolkit.showModal(confirmWindow) == 1) ? true : false;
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
			inputForm.setTitle(title);
			inputForm.setText(input, mode);
			return (Toolkit.showModal(inputForm) == 1) ? inputForm.getText() : null;
		}
	}
	/**
	 * Shows the message box
	 * @param message
	 */
	public final void showMessageBox(String message) {
		synchronized (Toolkit.getLock()) {
			messageBox.setContent((String) null, 0);
			if (message != null)
				messageBox.setText(message);
			if (messageBoxShown == false) {
				panels.setElementAt(messageBox, 0);
				messageBoxShown = true;
				messageBox.repaint();
			}
		}
	}
	/**
	 * Hides the message box
	 */
	public final void hideMessageBox() {
		synchronized (Toolkit.getLock()) {
			panels.setElementAt(header, 0);
			messageBoxShown = false;
			header.repaint();
		}
	}
	/**
	 * @param value
	 */
	public final void setMessageBoxValue(int value) {
		synchronized (Toolkit.getLock()) {
			messageBox.setValue(value);
			messageBox.repaint();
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
		Image next = AppConstants.getStatusIcon(status);
		item.items.setElementAt(next, 0);
		item.repaint();
	}
	/**
	 * Sets contact picture
	 * @param item
	 * @param c
	 */
	private static void setContactIcon(final FormItem item, final Chat c) {
		if (item == null || c == null)
			return;
		Image image = null;
		if (c.isService()) {
			image = AppConstants.statusIcons[10];
		} else if (!c.hasFlag(1024)) {
			if (c.getUid() < -1)
				image = AppConstants.statusIcons[3];
			else
				image = AppConstants.getStatusIcon(c.status);
		}
		item.items.setElementAt(image, 0);
		item.repaint();
	}
	/** Default constructor */
	public MainScreen() {
		progressWindow = Window.create(10, 10, 200, 100);
		
		instance = this;
		
		platformType = Toolkit.getPlatform();
		
		Toolkit.timers.addElement(blinkTimer);
		Toolkit.timers.addElement(scrollTimer);
		Toolkit.timers.addElement(refreshTimer);
		Toolkit.timers.addElement(contextTimer);
		
		context = Session.getInstance();
		
		itemHeight = AppConstants.lineHeight;
		
		// Header name
		headerName = FormItem.createLabel(context.getDisplayName(), -1, 537001984L, 0);
		headerName.setFont(AppConstants.fonts[0]);
		
		statusIcon = FormItem.createImage(AppConstants.statusIcons[3], -1, -1, 262144L);
		statusIcon.items.addElement(AppConstants.statusIcons[4]);
		statusIcon.pack();
		statusIcon.setTimer(blinkTimer);
		
		Image headerImage = AppConstants.getHeaderImage();
		FormItem name = FormItem.createPanel(-1, headerImage.getHeight(), 68719542272L);
		name.items.addElement(statusIcon);
		
		FormItem alt = FormItem.createPanel(-1, headerImage.getHeight(), 68719738880L);
		header = FormItem.createRow(headerImage.getHeight(), 0L);
		header.setBackground(headerImage);
		header.items.addElement(name);
		header.items.addElement(headerName);
		header.items.addElement(alt);
		
		noticeBar = FormItem.createRow(0, 68719476736L);
		noticeBar.setBackground(AppConstants.noticeBackground);
		
		Session.getActivityMonitor().setTimer(contextTimer);
		
		accountBar = FormItem.createRow(AppConstants.barBackground.getHeight(), 0L);
		accountBar.setBackground(AppConstants.barBackground);
		
		accountName = FormItem.createLabel(null, -1, 536870912L, 1);
		accountName.setFont(AppConstants.fonts[0]);
		
		accountDescription = FormItem.createLabel(null, -1, 65536L, 0);
		accountDescription.setFont(AppConstants.fonts[1]);
		accountDescription.setTimer(scrollTimer);
		accountDescription.setHidden(true);
		
		accountStatusIcon = FormItem.createImage(AppConstants.statusIcons[3], -1, -1, 536870912L);
		
		accountBar.items.addElement(accountName);
		accountBar.items.addElement(accountDescription);
		
		sessionContactIcon = FormItem.createImage(AppConstants.statusIcons[3], -1, -1, 536870912L);
		
		sessionName = FormItem.createLabel(null, -1, 0L, 1);
		sessionName.setFont(AppConstants.fonts[0]);
		
		sessionDescription = FormItem.createLabel(null, -1, 536936448L, 0);
		sessionDescription.setFont(AppConstants.fonts[1]);
		
		sessionHeader = FormItem.createRow(AppConstants.barBackground.getHeight(), 0L);
		sessionHeader.setBackground(AppConstants.barBackground);
		
		sessionHeader.items.addElement(sessionContactIcon);
		sessionHeader.items.addElement(sessionName);
		sessionHeader.items.addElement(sessionDescription);
		
		// Tab bar (contacts, sessions)
		tabBar = FormItem.createRow(Toolkit.images[28].getHeight(), 0L);
		tabBar.setBackground(Toolkit.images[30]);
		
		contactsTab = FormItem.createPanel(-1, Toolkit.images[28].getHeight(), 17592722915329L);
		contactsTab.setStyle(68719476736L);
		FormItem contactsButton = FormItem.createImage(AppConstants.menuIcons[43], -1, -1, 131072L);
		contactsButton.items.addElement(AppConstants.menuIcons[44]);
		contactsTab.items.addElement(contactsButton);
		
		sessionsTab = FormItem.createPanel(-1, Toolkit.images[28].getHeight(), 17592722915329L);
		sessionsTab.setStyle(68719476736L);
		FormItem sessionsButton = FormItem.createImage(AppConstants.menuIcons[41], -1, -1, 131072L);
		sessionsButton.items.addElement(AppConstants.menuIcons[42]);
		sessionsTab.items.addElement(sessionsButton);
		
		unreadBadge = CounterBadge.create(sessionsButton);
		unreadBadge.setFont(AppConstants.fonts[5]);
		unreadBadge.setHidden(true);
		sessionsTab.items.addElement(unreadBadge);
		
		tabBar.items.addElement(contactsTab);
		tabBar.items.addElement(sessionsTab);
		
		FormItem bar = FormItem.createPanel(-1, -1, 786432L);
		bar.items.addElement(accountStatusIcon);
		FormItem statusLabel = FormItem.createLabel(AppConstants.statusCommandLabel, -1, 524288L, 1);
		statusLabel.setFont(AppConstants.fonts[2]);
		bar.items.addElement(statusLabel);
		bar.pack();
		contactsCommands = FormItem.createCommands(FormItem.createLabel(AppConstants.menuLabel, -1, 537395200L, 1), null, bar);
		
		listHeight = height - noticeBar.getHeight() - accountBar.getHeight() - tabBar.getHeight() - contactsCommands.getHeight();
		
		userList = UserList.create(context, this, listHeight, 137606725632L);
		userList.setFont(AppConstants.fonts[3]);
		userList.setSecondaryFont(AppConstants.fonts[4]);
		userList.setBackground(AppConstants.listBackground);
		
		sessionList = ChatItem.create(context, listHeight, 137606725632L);
		sessionList.setFont(AppConstants.fonts[3]);
		sessionList.setSecondaryFont(AppConstants.fonts[4]);
		sessionList.setTertiaryFont(AppConstants.fonts[5]);
		sessionList.setBackground(AppConstants.listBackground);
		
		searchMoreItem = FormItem.createLabel(AppConstants.searchMoreLabel, -1, itemHeight, 655361L, 1);
			
		sessionsCommands = FormItem.createCommands(AppConstants.menuLabel, null, AppConstants.contactsLabel);
		
		Toolkit.measureText("00:00:00", 1);
		Toolkit.images[21].getWidth();
		messageView = WrappedListView.create(context, this, listHeight, 412350414848L);
		messageView.setBackground(AppConstants.listBackground);
		messageView.setFont(AppConstants.fonts[3]);
		messageView.setSecondaryFont(AppConstants.fonts[4]);
		
		sessionStrip = FormItem.createPanel(-1, itemHeight, 131072L);
		sessionStrip.setBackground(AppConstants.listBackground);
		
		sessionIcon = FormItem.createImage(Toolkit.images[43], -1, -1, 131072L);
		currentSessionIcon = FormItem.createImage(Toolkit.images[45], -1, -1, 131072L);
		newSessionIcon = FormItem.createImage(Toolkit.images[44], -1, -1, 131072L);
		
		typingNotice = FormItem.createRow(-1, 536870912L);
		typingName = FormItem.createLabel("", -1, 536870912L, 0);
		typingName.setFont(AppConstants.fonts[4]);
		FormItem pencil = FormItem.createImage(Toolkit.images[60], -1, -1, 65536L);
		FormItem typingLabel = FormItem.createLabel(AppConstants.typingText, -1, 0L, 0);
		typingLabel.setFont(AppConstants.fonts[4]);
		
		typingNotice.items.addElement(pencil);
		typingNotice.items.addElement(typingName);
		typingNotice.items.addElement(typingLabel);
		typingNotice.pack();
		
		chatCommands = FormItem.createCommands(AppConstants.menuLabel, AppConstants.writeLabel, AppConstants.backLabel);
		selectionCommands = FormItem.createCommands(AppConstants.menuLabel, AppConstants.selectLabel, AppConstants.backLabel);
		inputCommands = FormItem.createCommands(AppConstants.sendLabel, null, AppConstants.hideLabel);
		
		setCommands(contactsCommands);
		
		sessionsSectionLabel = FormItem.createLabel(AppConstants.sessionsHeader, -1, Toolkit.images[46].getHeight(), 69256413184L, 0);
		sessionsSectionLabel.setBackground(Toolkit.images[46]);
		sessionsSectionLabel.setFont(AppConstants.fonts[4]);
		conferencesSectionLabel = FormItem.createLabel(AppConstants.conferencesHeader, -1, Toolkit.images[46].getHeight(), 69256413184L, 0);
		conferencesSectionLabel.setBackground(Toolkit.images[46]);
		conferencesSectionLabel.setFont(AppConstants.fonts[4]);
		
		botForm = FormItem.createScrollPanel(-1, -1, 141767475200L);
		botForm.setBackground(AppConstants.listBackground);
		botForm.setStyle(botForm.getStyle() | 0x100000000L);
		
		botClosedCommands = FormItem.createCommands(null, null, AppConstants.endLabel);
		
		waitLabel = FormItem.createLabel(AppConstants.pleaseWaitText, 100, 131072L, 0);
		
		// Status menu
		statusChatItem = FormItem.createMenuItem(AppConstants.statusChatText, AppConstants.statusIcons[7], itemHeight);
		statusAvailableItem = FormItem.createMenuItem(AppConstants.statusAvailableText, AppConstants.statusIcons[0], itemHeight);
		statusBusyItem = FormItem.createMenuItem(AppConstants.statusBusyText, AppConstants.statusIcons[1], itemHeight);
		statusDndItem = FormItem.createMenuItem(AppConstants.statusDndText, AppConstants.statusIcons[8], itemHeight);
		statusInvisibleItem = FormItem.createMenuItem(AppConstants.statusInvisibleText, AppConstants.statusIcons[2], itemHeight);
		statusOfflineItem = FormItem.createMenuItem(AppConstants.statusOfflineText, AppConstants.statusIcons[3], itemHeight);
		
		descriptionInput = FormItem.createTextField(AppConstants.descriptionLabel, 200, 0, 10, 1048576L, 0);
		descriptionInput.setTimer(scrollTimer);
		descriptionHistoryItem = FormItem.createLabel(AppConstants.descriptionHistoryLabel, -1, itemHeight, 539557888L, 0);
		
		statusMenu = FormItem.createList(0, 0L);
		statusMenu.items.addElement(descriptionInput);
		statusMenu.items.addElement(descriptionHistoryItem);
		statusMenu.items.addElement(statusChatItem);
		statusMenu.items.addElement(statusAvailableItem);
		statusMenu.items.addElement(statusBusyItem);
		statusMenu.items.addElement(statusDndItem);
		statusMenu.items.addElement(statusInvisibleItem);
		statusMenu.items.addElement(statusOfflineItem);
		
		statusWindow = Window.createMenu(0, 0, -1, -1, statusMenu, null);
		descriptionInput.setWidth(statusWindow.getWidth());
		
		// Menu items
		activationItem = FormItem.createMenuItem(AppConstants.activationLabel, AppConstants.menuIcons[30], itemHeight);
		addContactItem = FormItem.createMenuItem(AppConstants.contactDataLabel, AppConstants.menuIcons[24], itemHeight);
		newConferenceItem = FormItem.createMenuItem(AppConstants.newConferenceLabel, AppConstants.menuIcons[76], itemHeight);
		settingsItem = FormItem.createMenuItem(AppConstants.settingsLabel, AppConstants.menuIcons[25], itemHeight);
		personalDataItem = FormItem.createMenuItem(AppConstants.personalDataLabel, AppConstants.menuIcons[71], itemHeight);
		trafficItem = FormItem.createMenuItem(AppConstants.trafficLabel, AppConstants.menuIcons[22], itemHeight);
		aboutItem = FormItem.createMenuItem(AppConstants.aboutLabel, AppConstants.menuIcons[65], itemHeight);
		noticeMenuItem = FormItem.createMenuItem("", null, itemHeight);
		toolsItem = FormItem.createMenuItem(AppConstants.toolsLabel, AppConstants.menuIcons[32], itemHeight);
		searchItem = FormItem.createMenuItem(AppConstants.searchLabel, AppConstants.menuIcons[70], itemHeight);
		editContactItem = FormItem.createMenuItem(AppConstants.contactDataLabel, AppConstants.menuIcons[24], itemHeight);
		profileItem = FormItem.createMenuItem(AppConstants.profileLabel, AppConstants.menuIcons[21], itemHeight);
		inviteItem = FormItem.createMenuItem(AppConstants.inviteLabel, AppConstants.menuIcons[75], itemHeight);
		profileLinkItem = FormItem.createMenuItem(AppConstants.profileLinkTemplate, AppConstants.menuIcons[19], itemHeight);
		addByNumberItem = FormItem.createMenuItem(AppConstants.addLabel, AppConstants.menuIcons[19], itemHeight);
		minimizeItem = FormItem.createMenuItem(AppConstants.minimizeLabel, AppConstants.menuIcons[27], itemHeight);
		restartItem = FormItem.createMenuItem(AppConstants.restartLabel, AppConstants.menuIcons[26], itemHeight);
		logoutItem = FormItem.createMenuItem(AppConstants.logoutLabel, AppConstants.menuIcons[33], itemHeight);
		exitItem = FormItem.createMenuItem(AppConstants.exitLabel, AppConstants.menuIcons[34], itemHeight);
		endItem = FormItem.createMenuItem(AppConstants.endLabel, AppConstants.menuIcons[37], itemHeight);
		
		submenuArrow = FormItem.createImage(AppConstants.menuIcons[35], -1, -1, 0L);
		FormItem tools = FormItem.createList(0, 0L);
		tools.items.addElement(activationItem);
		tools.items.addElement(addContactItem);
		tools.items.addElement(newConferenceItem);
		tools.items.addElement(settingsItem);
		tools.items.addElement(trafficItem);
		tools.items.addElement(personalDataItem);
		tools.items.addElement(aboutItem);
		toolsItem.setSubmenu(submenuArrow, tools);
		FormItem end = FormItem.createList(0, 0L);
		end.items.addElement(restartItem);
		end.items.addElement(logoutItem);
		end.items.addElement(exitItem);
		endItem.setSubmenu(submenuArrow, end);
		
		// Session menu
		clearHistoryItem = FormItem.createMenuItem(AppConstants.clearHistoryLabel, AppConstants.menuIcons[72], itemHeight);
		closeSessionItem = FormItem.createMenuItem(AppConstants.closeChatLabel, AppConstants.menuIcons[64], itemHeight);
		conferenceSettingsItem = FormItem.createMenuItem(AppConstants.conferenceSettingsLabel, AppConstants.menuIcons[77], itemHeight);
		leaveConferenceItem = FormItem.createMenuItem(AppConstants.leaveConferenceLabel, AppConstants.menuIcons[63], itemHeight);
		
		if (AppConstants.importEnabled)
			importItem = FormItem.createMenuItem(AppConstants.importLabel, AppConstants.menuIcons[31], itemHeight);
		
		// Dialogs
		messageButtons = FormItem.createCommands(null, Toolkit.dismissLabel, null);
		messageWindow = Window.createDialog(0, 0, 0, 0, 0, messageButtons);
		
		confirmButtons = FormItem.createCommands(AppConstants.acceptLabel, null, AppConstants.rejectLabel);
		confirmWindow = Window.createDialog(0, 0, 0, 0, 0, confirmButtons);
		
		questionButtons = FormItem.createCommands(AppConstants.yesLabel, null, AppConstants.cancelLabel);
		questionWindow = Window.createDialog(0, 0, 0, 0, 0, questionButtons);
		
		inputForm = new InputForm();
		
		countdownLabel = FormItem.createLabel(null, -1, 537001984L, 0);
		timedAlertButton = FormItem.createLabel(AppConstants.cancelLabel, -1, 537133056L, 0);
		timedAlertButtons = FormItem.createCommands(FormItem.createLabel(AppConstants.continueLabel, -1, 537395200L, 1),
				countdownLabel, timedAlertButton);
		timedAlert = Window.createDialog(0, 0, 0, 0, 0, timedAlertButtons);
		
		timedAlertContent = null;
		
		items = panels;
		
		ownNameMarked = FormItem.createLabel(null, -1, 0L, 1);
		ownName = FormItem.createLabel(null, -1, 0L, 1);
		
		FormItem subTitle = FormItem.createRow(Toolkit.images[27].getHeight(), 536870912L);
		titleName = FormItem.createLabel(context.getDisplayName(), -1, 65536L, 0);
		titleStatus = FormItem.createLabel(context.getStatusText(), -1, 262144L, 0);
		FormItem contactPicture = FormItem.createPanel(statusIcon.getWidth(), AppConstants.barBackground.getHeight(), 65536L);
		contactPicture.items.addElement(statusIcon);
		subTitle.items.addElement(titleName);
		subTitle.items.addElement(contactPicture);
		subTitle.items.addElement(titleStatus);
		subTitle.setBackground(Toolkit.images[27]);
		
		Toolkit.setTitleBar(subTitle);
		
		FormItem globalCommands = FormItem.createCommands(AppConstants.yesLabel, null, AppConstants.hideLabel);
		Toolkit.setGlobalCommands(globalCommands);
		
		accountScreen = new AccountLoginScreen();
		profilePanel = new ProfilePanel();
		searchPanel = new SearchPanel(context);
		addContactPanel = new AddContactPanel(context);
		importPanel = new ImportPanel(context);
		settingsScreen = new SettingsScreen(context);
		
		messageInput = FormItem.createTextField(null, 1300, 0, 100, 1L, 0);
		searchInput = FormItem.createTextField(null, 1300, 0, 100, 1L, 0);
		backCommands = FormItem.createCommands(null, null, AppConstants.cancelLabel);
		searchCommands = FormItem.createCommands(AppConstants.searchLabel, null, AppConstants.cancelLabel);
		filterCommands = FormItem.createCommands(AppConstants.menuLabel, null, AppConstants.cancelLabel);
		
		panels.addElement(header);
		panels.addElement(noticeBar);
		panels.addElement(tabBar);
		panels.addElement(accountBar);
		panels.addElement(userList);
		panels.addElement(null);
		
		messageBox = FormItem.createTextBox(-1, 0L, 0);
		showTab(0);
	}
	/**
	 * Updates header branding item to current icon
	 */
	public final void updateHeaderImage() {
		header.setBackground(AppConstants.getHeaderImage());
	}
	/**
	 * Retrieves main application window
	 */
	public static final MainScreen getInstance() {
		return instance;
	}
	/**
	 * Shows a pending notice and resizes the list panel to the free space.
	 */	
	protected final void updateLayout() {
		try {
			if (refreshPending) {
				refreshPending = false;
				if (context.pendingNotice != null && (noticeItem = FormItem.createNotice(context.pendingNotice, 524288)) != null) {
					context.pendingNotice = null;
					noticeBar.items.removeAllElements();
					noticeBar.items.addElement(noticeItem);
					int h = noticeItem.getHeight();
					if (noticeBar.getHeight() < h)
						noticeBar.setHeight(h);
					noticeItem.startAnimation();
					noticeItem.repaint();
				}
				repaint();
				if (Session.firstLayoutDone == false) {
					Session.firstLayoutDone = true;
				}
				repaint();
				timedAlert.setVisible(false);
				timedAlertStart = Toolkit.currentTime;
			}
			FormItem selected;
			if ((selected = (FormItem) panels.elementAt(4)) != null) {
				FormItem nav = (FormItem) panels.elementAt(3);
				FormItem tabs = (FormItem) panels.elementAt(2);
				FormItem bottom = (FormItem) panels.elementAt(5);
				int h = selected.getHeight();
				int b = nav != null ? accountBar.getHeight() : 0;
				int c = tabs != null ? tabBar.getHeight() : 0;
				int a = bottom != null && !bottom.hasFlag(2147483648L) ?
					messageInput.getHeight() : 0;
				listHeight = Toolkit.getScreenHeight() - header.getHeight() - noticeBar.getHeight() - b - c
					- a - contactsCommands.getHeight();
				selected.setHeight(listHeight);
				if (h != listHeight)
					repaint();
				if (AppConstants.listBackground != null)
					selected.setBackground(AppConstants.listBackground);
			}
			tabBar.setWidth(width);
		} catch (Exception e) {
		}
	}
	protected final void onClose() {
		context.getNotificationAction().dismiss();
	}
	protected final void onFocusChanged(boolean focused) {
		if (focused == false) {
			context.getNotificationAction().dismiss();
		}
	}
	/**
	 * Passes the message input state to the current session.
	 */
	protected final void onInputChanged(final FormItem item, final int state) {
		if (item == messageInput && currentSession != null) {
			currentSession.typingState = state;
			currentSession.setTyping(true);
		}
	}
	/**
	 * Shows all messages of the current session again
	 */
	private synchronized void reloadMessages() {
		if (currentSession != null) {
			messageView.clear();
			messageView.setValue(0);
			messageView.scrollTo(0);
			appendMessages(currentSession);
		}
	}
	protected final void onResize(int width, int height) {
		FormItem selected = (FormItem) panels.elementAt(4);
		listHeight = Toolkit.getScreenHeight() - noticeBar.getHeight() - accountBar.getHeight() - tabBar.getHeight() - contactsCommands.getHeight();
		selected.setHeight(listHeight);
		selected.setBackground(AppConstants.listBackground);
		tabBar.setWidth(width);
		updateAccountBar();
		reloadMessages();
		if (timedAlert.isVisible()) {
			timedAlert.setHeight(timedAlertContent.getHeight());
			timedAlert.setWidth(timedAlertContent.getWidth());
			timedAlert.setPosition((getWidth() >> 1) - (timedAlert.getWidth() >> 1),
					((height - contactsCommands.getHeight()) >> 1) - (timedAlert.getHeight() >> 1));
		}
	}
	protected final void onTick() {
		if (tickCount++ > 3) {
			context.ping();
			tickCount = 0;
		}
		synchronized (Toolkit.getLock()) {
			if (timedAlert.isVisible()) {
				long remaining;
				if ((remaining = 5000L - (Toolkit.currentTime - timedAlertStart)) > 0L) {
					long seconds = 1L + remaining / 1000L;
					countdownLabel.setLabel(String.valueOf(seconds), -1);
				} else {
					countdownLabel.setText(null);
				}
				// Enable the button after five seconds
				if (Toolkit.currentTime - timedAlertStart > 5000L) {
					timedAlertButton.setFontStyle(1);
					timedAlertButton.setStyle(524288L);
					timedAlertButton.invalidate();
					timedAlertButtons.repaint();
				}
			}
			if (refreshTimer.isDue())
				updateNames();
			if (Toolkit.getUsedMemory() > context.getMemoryLimit()) {
				context.releaseMemory();
			} else if (context.isMemoryReleased()) {
				context.restoreMemory();
			}
			// Sessions tab has been visible for two seconds
			if (Toolkit.currentTime - notificationsSeenTime > 2000L) {
				notificationsSeenTime = Long.MAX_VALUE;
				Vector sessions = context.getSessions();
				for (int i = 0; i < sessions.size(); ++i) {
					Session2 session;
					if ((session = (Session2) sessions.elementAt(i)) != null)
						session.acknowledge();
				}
				Vector notifications;
				if ((notifications = context.getNotifications()).size() > 0) {
					Vector read = new Vector(1);
					for (int i = 0; i < notifications.size(); ++i) {
						Notification notification;
						if ((notification = (Notification) notifications.elementAt(i)) != null && notification.isUnread()) {
							read.addElement(notification);
							notification.markRead();
						}
					}
					if (read.size() > 0)
						context.getNotificationService().setStatus(read, "NS_POSTPONED");
				}
				sessionList.repaint();
				notificationsSeenTime = Long.MAX_VALUE;
			}
		}
	}
	protected final void onDestroy() {
		context.shutdown(true);
	}
	private void updateNames() {
		String name = context.getDisplayName();
		headerName.setLabel(name, -1);
		titleName.setLabel(name, -1);
		titleStatus.setLabel(context.getStatusText(), -1);
	}
	private void setAccountDescription(String text) {
		if (text != null && text.length() > 0) {
			accountDescription.setHidden(false);
			accountDescription.setLabel(text, -1);
			int textWidth = accountDescription.getWidth();
			int space = getWidth();
			for (int i = 0; i < accountBar.items.size(); ++i) {
				FormItem item;
				if ((item = (FormItem) accountBar.items.elementAt(i)) != accountDescription)
					space -= item.getWidth();
			}
			if (textWidth > space)
				accountDescription.setWidth(space);
			return;
		}
		accountDescription.setHidden(true);
	}
	public final void updateAccountBar() {
		String description = null;
		UserRecord account;
		if ((account = context.getAccount()) != null) {
			String name = account.displayName != null && account.displayName.length() > 0 ? account.displayName : account.getLogin();
			accountName.setLabel(name, -1);
			description = account.getDescription();
			byte status;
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
				label = String.valueOf(account.number);
			}
			ownNameMarked.setLabel(label + "   *", -1);
			ownName.setLabel(label, -1);
		}
		setAccountDescription(description);
		accountBar.repaint();
		contactsCommands.repaint();
	}
	/**
	 * Contact of the current session
	 * @return
	 */
	private Contact currentContact() {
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
			return currentSession.getContactId();
		}
		return -1L;
	}
	/**
	 * Updates the header of the current session
	 */
	private void updateSessionHeader() {
		Contact contact;
		if ((contact = currentContact()) != null) {
			if (contact.getType() == 1) {
				Chat chat = (Chat) contact;
				setContactIcon(sessionContactIcon, chat);
			} else if (contact.getType() == 2) {
				sessionName.setLabel(contact.getName(), -1);
			}
			sessionHeader.repaint();
		}
	}
	/**
	 * Fills the contact list with the contacts matching the current filter
	 */
	private void rebuildContactList() {
		if (context.activeGroup == 0)
			return;
		resetContactSelection = resetContactSelection && userList.getSelectedIndex() == userList.getDefaultIndex();
		ItemState selected = resetContactSelection ? null : userList.getPosition();
		userList.clear();
		final Vector contacts = context.getContacts();
		for (int i = 0; i < contacts.size(); ++i) {
			Chat chat;
			if ((chat = (Chat) contacts.elementAt(i)) != null && chat.belongsTo(context.activeGroup)
					&& !chat.hasFlag(4192) && chat.matchesFilter(filterText)) {
				userList.addContact(chat);
			}
		}
		if (filterText != null && filterText.length() > 2)
			userList.addItem(searchMoreItem);
		userList.setEmptyText(userList.getCount() == 0, AppConstants.noContactsText);
		userList.restorePosition(selected);
		userList.repaint();
		updateSessionHeader();
		rebuildSessionList();
	}
	public final void resetContactList() {
		resetContactSelection = true;
		userList.clear();
	}
	/**
	 * Fills the session list with notifications, sessions and conferences
	 */
	private void rebuildSessionList() {
		Vector groupList = context.getConferences();
		final Vector sessions;
		if ((sessions = context.getSessions()) == null && groupList == null)
			return;
		if (groupList == null) {
			groupList = new Vector();
		}
		final Vector list = sessionStrip.items;
		int i = 0;
		int unread = 0;
		boolean selected = (sessionList.getSelectedIndex() == sessionList.getDefaultIndex()) ? true : false;
		int selectedIndex = -1;
		Notification selectedItem = (selected == true) ? (Notification) null : sessionList.getCurrentNotification();
		Contact selectedContact = (selected == true) ? (Contact) null : sessionList.getCurrentContact();
		sessionList.clear();
		final Vector all;
		if ((all = context.getNotifications()).size() > 0) {
			sessionList.addHeader(AppConstants.notificationsHeader);
			for (int j = 0; j < all.size(); ++j) {
				Notification n = (Notification) all.elementAt(j);
				sessionList.addNotification(n);
				if (n.isUnread())
					++unread;
				if (selectedIndex < 0 && selectedItem != null &&
					selectedItem.matches(n))
					selectedIndex = sessionList.getCount() - 1;
			}
		}
		int unreadFast = unread;
		for (int j = sessions.size() - 1; j >= 0; --j) {
			Session2 r;
			if ((r = (Session2) sessions.elementAt(j)) == null || r.getContact() == null || r.getContact().hasFlag(1088)) {
				sessions.removeElementAt(j);
			}
		}
		if (sessions.size() > 0) {
			sessionList.addHeader(AppConstants.sessionsHeader);
			long a = currentSessionId();
			for (int j = sessions.size() - 1; j >= 0; --j) {
				Session2 r = (Session2) sessions.elementAt(j);
				Contact item = r.getContact();
				for (int k = groupList.size() - 1; k >= 0; --k) {
					Contact matching = (Contact) groupList.elementAt(k);
					if (matching.matches(item)) {
						groupList.removeElementAt(k);
					}
				}
				if (r.getContactId() != a) {
					if (r.hasUnread() == true)
						++unread;
					if (r.hasNewMessages() == true)
						++unreadFast;
				}
				sessionList.addContact(item);
				if (selectedIndex < 0 && selectedContact != null &&
					selectedContact.matches(item))
					selectedIndex = sessionList.getCount() - 1;
				FormItem pic = sessionIcon;
				if (item.getId() == a) {
					pic = currentSessionIcon;
				} else if (r.hasNewMessages() == true)
					pic = newSessionIcon;
				if (i >= list.size()) {
					list.addElement(pic);
				} else {
					list.setElementAt(pic, i);
				}
				++i;
			}
		}
		sessionStrip.setHidden(i <= 1);
		if (list.size() != i) {
			list.setSize(i);
			list.trimToSize();
		}
		if (groupList.size() > 0) {
			sessionList.addHeader(AppConstants.conferencesHeader);
			for (int j = 0; j < groupList.size(); ++j) {
				Contact group = (Contact) groupList.elementAt(j);
				sessionList.addGroup(group);
				if (selectedIndex < 0 && selectedContact != null &&
					selectedContact.matches(group))
					selectedIndex = sessionList.getCount() - 1;
			}
		}
		sessionList.setEmptyText(sessionList.getCount() == 0, AppConstants.noSessionsText);
		if (sessionList.getCount() > 0) {
			if (selectedIndex >= 0)
				sessionList.focusIndex(this, selectedIndex);
			else
				sessionList.selectFirst(this);
			if (sessionList.getSelectedIndex() == 0)	// skip the first header
				sessionList.moveSelection(this, 1);
		}
		if (tabBar.getSelectedIndex() != 1)
			unreadBadge.setValue(unread);
		else if (unread > 0) {
			notificationsSeenTime = Toolkit.currentTime;
		}
		if (unreadFast > 0)
			statusIcon.startAnimation();
		else
			statusIcon.stopAnimation();
		sessionList.repaint();
	}
	/**
	 * Appends the session messages that are not shown yet
	 * @param r
	 */
	private void appendMessages(Session2 r) {
		if (r == null)
			return;
		r.update();
		Contact contact;
		if ((contact = r.getContact()) != null && contact.hasFlag(1024))
			return;
		Message previous = null;
		int selected;
		if ((selected = messageView.getValue() - 1) >= 0)
			previous = (Message) r.messages.elementAt(selected);
		for (int i = messageView.getValue(); i < r.messages.size(); ++i) {
			Message message = (Message) r.messages.elementAt(i);
			boolean colorful = (previous == null
					|| previous.hasFlag(1) != message.hasFlag(1)) || previous.senderId != message.senderId
					|| previous.hasFlag(8) || message.hasFlag(8);
			messageView.addMessage(message, colorful);
			context.onMessageShown(message);
			previous = message;
		}
		if (contact.getType() == 1) {
			final Chat chat = (Chat) contact;
			if (r.isTyping()) {
				typingName.setLabel(chat.getName(), -1);
				typingNotice.invalidate();
				messageView.showTyping(chat.getUid(), typingNotice);
			} else messageView.hideTyping(chat.getUid());
		}
		messageView.setValue(r.messages.size());
		messageView.selectLast(this);
		messageView.repaint();
	}
	/**
	 * Shows the session messages
	 * @param r
	 * @return
	 */
	private boolean openSession(Session2 r) {
		if (r != null) {
			final Contact contact;
			if ((contact = r.getContact()) == null)
				return false;
			if (currentSession != null)
				currentSession.draftText = messageInput.getText();
			currentSession = r;
			messageInput.setText(r.draftText);
			messageView.clear();
			messageView.setValue(0);
			messageView.scrollTo(0);
			appendMessages(r);
			sessionName.setLabel(contact.getName(), -1);
			sessionDescription.setHidden(true);
			int packLimit = getWidth();
			if (contact.getType() == 1) {
				Chat chat = (Chat) contact;
				setContactIcon(sessionContactIcon, chat);
				for (int j = 0; j < sessionHeader.items.size(); ++j) {
					FormItem it = (FormItem) sessionHeader.items.elementAt(j);
					if (it != sessionDescription)
						packLimit -= it.getWidth();
				}
				if (packLimit > 0 && chat.description != null &&
						chat.description.length() > 0) {
					sessionDescription.setLabel(chat.description, -1);
					if (sessionDescription.getWidth() > packLimit)
						sessionDescription.setWidth(packLimit);
					sessionDescription.setHidden(false);
				}
			} else if (contact.getType() == 2) {
				sessionContactIcon.items.setElementAt(AppConstants.statusIcons[14], 0);
				sessionContactIcon.repaint();
				for (int j = 0; j < sessionHeader.items.size(); ++j) {
					FormItem it = (FormItem) sessionHeader.items.elementAt(j);
					if (it != sessionName && it.hasFlag(2147483648L) == false)
						packLimit -= it.getWidth();
				}
				if (sessionName.getWidth() > packLimit)
					sessionName.setWidth(packLimit);
			}
			setCommands(chatCommands);
			panels.setElementAt(sessionHeader, 3);
			panels.setElementAt(null, 2);
			panels.setElementAt(messageView, 4);
			panels.setElementAt(sessionStrip, 5);
			sessionStrip.setHidden(true);
			onEvent(this, 4);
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
		if ((sessions = context.getSessions()).size() == 0) {
			return false;
		}
		int current = -1;
		long id = currentSessionId();
		for (int i = sessions.size() - 1; i >= 0; --i) {
			Session2 session = (Session2) sessions.elementAt(i);
			if (session.getContactId() == id) {
				current = i;
				break;
			}
		}
		if (close == true) {
			closeSession(id);
		}
		int position;
		if (current == -1)
			position = sessions.size() - 1;
		else if ((position = current + -dy) < 0)
			position = sessions.size() - 1;
		else if (position >= sessions.size())
			position = 0;
		boolean switched = false;
		if (position >= 0 && position < sessions.size()) {
			switched = openSession((Session2) sessions.elementAt(position));
			rebuildSessionList();
		}
		return switched;
	}
	public final void logout() {
		context.logout();
		handleEvent(20, null);
	}
	/**
	 * Closes the session with the given contact
	 * @param id
	 */
	private void closeSession(long id) {
		context.closeSession(id);
		showCurrentTab();
		rebuildSessionList();
		if (Toolkit.viewState == 7
			&& context.getSessions().isEmpty()) {
			Toolkit.resetViewState();
		}
	}
	/**
	 * Commands for the focused item
	 * @see renralia.Window#getCommands()
	 */
	public final FormItem getCommands() {
		FormItem selected;
		if ((selected = getFocused()) != null) {
			if (selected == messageView) {
				int tab;
				if ((tab = messageView.getMode()) == 2 || tab == 3) {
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
					return getDefaultCommands();
				}
			}
		}
		return super.getCommands();
	}
	/**
	 * Handles events of the child items
	 * @param child
	 * @param eventCode
	 */
	protected final void onEvent(final Widget child, final int eventCode) {
		FormItem next = null;
		if (eventCode == 20) {		// a key typed into a list opens the matching input
			if (child == userList) {
				int key;
				if (Toolkit.isTextKey(key = Toolkit.getLastKey())) {
					showSearchInput(true);
					instance.dispatchEvent(searchInput, 20);
					Toolkit.pressKey(key);
				}
			} else {
				int key;
				if (getCurrentPanel() == messageView && Toolkit.isTextKey(key = Toolkit.getLastKey())) {
					showMessageInput(true);
					instance.dispatchEvent(messageInput, 20);
					Toolkit.pressKey(key);
				}
			}
		}
		if (child == this) {
			if (eventCode != 7 && eventCode != 6 || hasOverlay()) {
				if ((eventCode == 15 || eventCode == 16)
						&& tabBar.contains(Toolkit.pointerX, Toolkit.pointerY)) {
					if (contactsTab.contains(Toolkit.pointerX, Toolkit.pointerY)) {
						showTab(0);
					} else if (sessionsTab.contains(Toolkit.pointerX, Toolkit.pointerY)) {
						showTab(1);
					}
				}
			} else if (currentSession == null) {
				if (eventCode == 7) {
					if (tabBar.getSelectedIndex() == 0)
						tabBar.selectLast(this);
					else
						tabBar.moveSelection(this, -1);
				} else if (eventCode == 6) {
					if (tabBar.getSelectedIndex() == tabBar.items.size() - 1)
						tabBar.selectFirst(this);
					else
						tabBar.moveSelection(this, 1);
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
					&& context.connectionState != 1 && Session.statusChangeAllowed) {
				descriptionInput.setText(context.getDescription());
				statusWindow.setFocus(descriptionInput);
				do {
					if ((next = Toolkit.showMenu(statusWindow, getDefaultCommands(), 262144)) == descriptionHistoryItem) {
						FormItem servers = FormItem.createList(-1, 0L);
						servers.items.addElement(FormItem.createLabel(AppConstants.descriptionHistoryLabel, -1, itemHeight, 131072L, 1));
						String[] settings = context.getAccount().getDescriptionHistory();
						for (int i = 0; i < settings.length; ++i) {
							if (settings[i] != null && settings[i].length() > 0)
								servers.items.addElement(FormItem.createLabel(settings[i], -1, itemHeight, 524288L, 0));
						}
						FormItem selected;
						if (servers.items.size() > 1
								&& (selected = Toolkit.showMenu(Window.createMenu(0, 0, -1, -1, servers, null), userList,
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
			if (getFocused() == userList && eventCode == 22) {
				showSearchInput(true);
				instance.dispatchEvent(this, 22);
			}
		} else if (child == messageInput) {
			if (eventCode == 4 || eventCode == 5) {
				showMessageInput(false);
				restoreFocus();
			} else if (eventCode == 1) {		// send message
				String text;
				final Contact contact = currentContact();
				if (contact != null && context.connectionState == 2
					&& (text = messageInput.getText()) != null && text.length() > 0) {
					context.ping();
					int uid = -1;
					if (contact.getType() == 1) {
						uid = ((Chat) contact).getUid();
					}
					final Message message = new Message(contact, text, uid, false);
					if (context.sendMessage(contact, message) == 1) {
						messageInput.setText(text);
					} else {
						messageInput.setText(null);
					}
				}
				showMessageInput(false);
				restoreFocus();
			}
		} else if (child == searchInput) {
			if (eventCode == 20 || eventCode == 22 || eventCode == 3) {
				filterText = searchInput.getInputText();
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
					repaint();
				}
				restoreFocus();
			} else if (eventCode == 1) {
				if (filterText != null && filterText.length() > 2)
					searchFilter();
			} else if (eventCode == 2) {		// cancel search
				clearFilter();
				restoreFocus();
			} else if (eventCode == 4) {
				userList.moveSelection(this, -1);
				onEvent(this, 4);
				restoreFocus();
			} else if (eventCode == 5) {
				userList.moveSelection(this, 1);
				onEvent(this, 4);
				restoreFocus();
			} else if (eventCode == 18) {
				searchInput.startEditing();
				setCommands(backCommands);
			} else if (eventCode == 19) {
				if (filterText != null)
					setCommands(filterCommands);
			}
		} else if (child == backCommands && hasOverlay() == false) {
			if (getFocused() == messageInput || getFocused() == messageView) {
				if (eventCode == 2) {
					showMessageInput(false);
				}
			} else if (getFocused() == searchInput) {
				if (eventCode == 2) {		// cancel user filter
					clearFilter();
				}
			}
		} else if (child == filterCommands && hasOverlay() == false) {
			if (eventCode == 1) {
				showMainMenu();
			} else if (eventCode == 2) {
				clearFilter();
			}
		} else if ((child == chatCommands || child == selectionCommands) && hasOverlay() == false) {
			if (getFocused() != messageInput) {
				if (eventCode == 3) {
					final String text = Toolkit.editText(messageInput, AppConstants.messageLabel, messageInput.getText(), 1000, 0);
					if (text != null && text.length() > 0) {
						messageInput.setText(text);
						showMessageInput(true);
					}
					restoreFocus();
				} else if (eventCode == 2) {
					showCurrentTab();
				} else if (eventCode == 1) {
					showSessionMenu();
				}
			}
		} else if (child == botClosedCommands) {
			if (eventCode == 2) {
				final long id = currentSessionId();
				botForm.items.removeAllElements();
				closeSession(id);
				currentSession = null;
			}
		} else if (child == botCommands) {		// Response to a bot dialog
			if (eventCode == 2)
				sendBotReply(false);
			else if (eventCode == 1 || eventCode == 3)
				sendBotReply(true);
		} else if (child.hasFlag(8796093022208L)) {		// image link
			FormItem selected;
			if (eventCode == 3
					&& (selected = (FormItem) child).getText() != null) {
				restoreFocus();
				Toolkit.sleep(500);
				Contact contact;
				if ((contact = currentContact()) != null
						&& contact.getType() == 1) {
					final Chat chat = (Chat) contact;
					final Tokenizer st = new Tokenizer(selected.getText());
					st.skip();
					final int server = DateTextUtil.toInt(st.next());
					final int ox = DateTextUtil.toInt(st.next());
					Image image;
					if ((image = (Image) context.imageCache.get(server + "." + ox)) == null) {
						context.requestImage(chat.getUid(), selected.getText());
					} else {
						showImage(image);
					}
				}
			}
		} else if (child == sessionList) {
			if (eventCode == 3
					&& getFocused() == sessionList) {
				final Object selection = sessionList.getSelectedObject();
				if (selection instanceof Contact) {
					openContact((Contact) selection);
					restoreFocus();
				} else if (selection instanceof Notification) {
					openNotification((Notification) selection);
					restoreFocus();
				}
			}
		} else if (child == messageView
					&& hasOverlay() == false) {
			if (eventCode == 7) {
				switchSession(-1, false);
				restoreFocus();
			} else if (eventCode == 6) {
				switchSession(1, false);
				restoreFocus();
			} else if (eventCode == 5) {
				int tab;
				if ((tab = messageView.getMode()) != 2 && tab != 3)
					showMessageInput(true);
				else
					messageView.activate(this);
				restoreFocus();
			}
		} else if (child == noticeItem) {
			if (noticeItem != null && eventCode == 3) {
				context.getNotificationAction().perform();
			}
		}
		if (next != null) {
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
			final boolean none = (context.connectionState == 0 && apn == 1)
				? true : false;
			if (none == false)
				context.setStatus(apn, descriptionInput.getText());
		}
	}
	
	public final boolean onPointerEvent(final Window win, final int drop, int x, int y, int w, int h) {
		int dy;
		if ((dy = x - w) != 0 && drop == 17) {
			int limit = swipeWidth >> 1;
			if (Math.abs(dy) > limit) {		// horizontal swipe over the list
				FormItem selected = (FormItem) panels.elementAt(4);
				if (getFocused() == selected) {
					Toolkit.pointerX = x;
					handleKey(dy > 0 ? Toolkit.swipeRightKey : Toolkit.swipeLeftKey);
					return true;
				}
			}
		}
		return super.onPointerEvent(win, drop, x, y, w, h);
	}
	/**
	 * Shows the tab selected in the tab bar
	 */
	public final void showCurrentTab() {
		showTab(tabBar.getSelectedIndex());
	}
	/**
	 * Shows the contact list (0) or the session list (1)
	 * @param a
	 */
	private void showTab(int a) {
		currentSession = null;
		notificationsSeenTime = Long.MAX_VALUE;
		switch (a) {
		case 0:		// Contact list panel
			setCommands(contactsCommands);
			panels.setElementAt(accountBar, 3);
			panels.setElementAt(userList, 4);
			panels.setElementAt(null, 5);
			tabBar.selectIndex(this, 0);
			Toolkit.resetViewState();
			if (filterText != null)
				clearFilter();
			userList.repaint();
			break;
		case 1:		// Session panel
			context.setActiveTab(1);
			setCommands(sessionsCommands);
			tabBar.selectIndex(this, 1);
			panels.setElementAt(null, 3);
			panels.setElementAt(sessionList, 4);
			panels.setElementAt(null, 5);
			unreadBadge.setValue(0);
			notificationsSeenTime = Toolkit.currentTime;
			sessionList.repaint();
			break;
		default:
			break;
		}
		tabBar.setValue(a);
		panels.setElementAt(tabBar, 2);
		for (int i = 0; i < tabBar.items.size(); ++i) {
			FormItem top = (FormItem) tabBar.items.elementAt(i);
			FormItem button = (FormItem) top.items.firstElement();
			button.setState((tabBar.getSelectedIndex() == i) ? 1 : 0);
		}
		onEvent(this, 4);
	}
	/**
	 * Shows or hides the message input
	 * @param visible
	 */
	private void showMessageInput(boolean visible) {
		if (visible == true) {
			panels.setElementAt(messageInput, 5);
			onEvent(this, 5);
			messageInput.startEditing();
			setCommands(backCommands);
			return;
		}
		panels.setElementAt(sessionStrip, 5);
		onEvent(this, 4);
		setCommands(chatCommands);
	}
	/**
	 * Shows or hides the contact search input
	 * @param visible
	 */
	private void showSearchInput(boolean visible) {
		if (visible == true) {
			panels.setElementAt(searchInput, 5);
			onEvent(this, 5);
			searchInput.startEditing();
			setCommands(backCommands);
			if (Toolkit.isTouchScreen() == true)
				Toolkit.pressKey(Toolkit.keyboardKey);
		} else {
			panels.setElementAt(null, 5);
			onEvent(this, 4);
			setCommands(contactsCommands);
		}
	}
	/**
	 * Clears the contact filter
	 */
	private void clearFilter() {
		filterText = null;
		searchInput.setText(null);
		showSearchInput(false);
		rebuildContactList();
		userList.selectIndex(this, userList.getSelectedIndex());
	}
	/**
	 * Main menu
	 */
	private void showMainMenu() {
		final FormItem selected = getFocused();
		Contact contact = null;
		final AdBanner sa = context.getNotificationAction();
		boolean menu = false;
		if (selected == userList) {
			contact = userList.getSelectedContact();
		} else if (selected == sessionList) {
			contact = sessionList.getCurrentContact();
			menu = (contact != null && !contact.hasFlag(512)) ? true : false;
		}
		FormItem top = FormItem.createList(0, 0L);
		String source;
		if (sa.isAvailable() && (source = sa.getLabel()) != null
			&& source.length() != 0) {
			final FormItem editor = (FormItem) noticeMenuItem.items.elementAt(noticeMenuItem.items.size() - 1);
			editor.setLabel(source, -1);
			top.items.addElement(noticeMenuItem);
		}
		top.items.addElement(toolsItem);
		if (selected == userList) {
			top.items.addElement(searchItem);
		}
		if (menu == true) {
			top.items.addElement(closeSessionItem);
		}
		if (contact != null && !contact.hasFlag(1025)) {
			top.items.addElement(profileItem);
		}
		if (contact != null && contact.hasFlag(1)) {
			final String surl = DateTextUtil.replace(AppConstants.profileLinkTemplate, "%1", contact.getName());
			profileLinkItem.items.removeElementAt(1);
			profileLinkItem.items.addElement(FormItem.createLabel(surl, -1, 65536L, 0));
			top.items.addElement(profileLinkItem);
		} else {
			top.items.addElement(addByNumberItem);
		}
		top.items.addElement(minimizeItem);
		top.items.addElement(endItem);
		Window popup = Window.createMenu(0, 0, -1, -1, top, null);
		popup.setFocus(toolsItem);
		FormItem selected_2;
		if ((selected_2 = Toolkit.showMenu(popup, getCommands(), 65536)) == noticeMenuItem) {
			sa.perform();
		} else if (selected_2 == searchItem) {
			showSearchInput(true);
		} else if (selected_2 == activationItem) {
			String request;
			if (confirm(AppConstants.activationQuestion) && (request = Toolkit.inputText(AppConstants.activationLabel, null, 9, 2)) != null
				&& context.getAccount() != null) {
				String body = context.preferences.getActivationText();
				if (Toolkit.sendSms(request, body) == false) {
					showMessage(AppConstants.smsErrorPrefix + body
							+ AppConstants.smsErrorInfix + request);
				}
			}
		} else if (selected_2 == addContactItem) {
			addContactPanel.reset();
			Toolkit.show(addContactPanel);
		} else if (selected_2 == newConferenceItem) {
			showConferenceForm((Conversation2) null);
		} else if (selected_2 == settingsItem) {
			settingsScreen.load();
			Toolkit.show(settingsScreen);
		} else if (selected_2 == trafficItem) {
			showMessage(AppConstants.sentTrafficLabel + context.getSentTraffic() + AppConstants.kilobyteUnit
					+ "\n" + AppConstants.receivedTrafficLabel + context.getReceivedTraffic() + AppConstants.kilobyteUnit
					+ "\n" + AppConstants.totalTrafficLabel + context.getTotalTraffic() + AppConstants.kilobyteUnit
					+ "\n\n" + AppConstants.trafficNote);
		} else if (selected_2 == personalDataItem) {
			final PersonalDataPanel pp = new PersonalDataPanel(context);
			pp.load();
			Toolkit.show(pp);
		} else if (selected_2 == aboutItem) {
			System.gc();
			final StringBuffer sb = new StringBuffer(200);
			sb.append(Toolkit.getVersion(true)).append('\n');
			sb.append(AppConstants.aboutText).append('\n');
			sb.append(AppConstants.copyrightText).append("\n\n");
			sb.append(AppConstants.websiteText).append("\n\n");
			sb.append(AppConstants.buildLabel).append(' ').append(AppConstants.buildNumber).append('\n');
			sb.append(AppConstants.memoryLabel).append(' ');
			sb.append(Runtime.getRuntime().freeMemory() / 1024L).append(AppConstants.kilobyteUnit);
			sb.append('/');
			sb.append(Runtime.getRuntime().totalMemory() / 1024L).append(AppConstants.kilobyteUnit);
			showMessage(sb.toString());
		} else if (selected_2 == closeSessionItem) {
			closeSession(contact.getId());
		} else if (selected_2 == profileItem) {
			showProfile(contact);
		} else if (selected_2 == addByNumberItem) {		// add contact by number or invite by e-mail
			final String bid;
			if ((bid = promptInput(AppConstants.enterNumberPrompt, null, 0)) == null)
				return;
			final int uid = DateTextUtil.parseInt(bid, -1);
			if (uid > 0) {
				if (context.getContact(uid) != null) {
					showMessage(AppConstants.contactExistsText);
				} else {
					addContact(uid);
				}
			} else {
				if (LinkOpener.isEmail(bid) == false) {
					showMessage(AppConstants.invalidEmailText);
				} else {
					String text = promptInput(AppConstants.invitationTitle, AppConstants.invitationText, 0);
					context.getInvitationService().inviteByEmail(bid, text);
				}
			}
		} else if (selected_2 == profileLinkItem) {
			if (contact.getType() == 1)
				showChatProfile((Chat) contact);
		} else if (selected_2 == minimizeItem) {
			Toolkit.minimize(true);
		} else if (selected_2 == restartItem) {
			Toolkit.resetNetwork();
			Toolkit.sleep(500);
			if (Toolkit.isNetworkAvailable() == false)
				showMessage(AppConstants.noConnectionText);
		} else if (selected_2 == logoutItem) {
			logout();
		} else if (selected_2 == exitItem) {
			confirmWindow.setMessage(null, AppConstants.exitQuestion);
			if (Toolkit.showModal(confirmWindow) == 1) {
				context.shutdown(true);
				Toolkit.getMidlet().notifyDestroyed();
			}
		}
	}
	/**
	 * Menu of the current session
	 */
	private void showSessionMenu() {
		final Contact contact = currentContact();
		final FormItem top = FormItem.createList(0, 0L);
		if (contact != null) {
			if (contact.getType() == 1) {
				if (AppConstants.importEnabled && !contact.hasFlag(8)) {
					top.items.addElement(importItem);
				}
				if (contact.hasFlag(1)) {
					final String surl = DateTextUtil.replace(AppConstants.profileLinkTemplate, "%1", contact.getName());
					profileLinkItem.items.removeElementAt(1);
					profileLinkItem.items.addElement(FormItem.createLabel(surl, -1, 65536L, 0));
					top.items.addElement(profileLinkItem);
				}
				if (!contact.hasFlag(1025)) {
					top.items.addElement(profileItem);
				}
				if (false == contact.hasFlag(256) && false == contact.hasFlag(1)
				&& ((Chat) contact).isAuthorized() == false) {
					top.items.addElement(inviteItem);
				}
			} else {
				top.items.addElement(profileItem);
			}
			top.items.addElement(editContactItem);
			if (contact.getType() == 2) {
				top.items.addElement(conferenceSettingsItem);
				top.items.addElement(leaveConferenceItem);
			}
		}
		top.items.addElement(minimizeItem);
		Session2 session;
		if (contact != null && (session = context.getSession(contact.getId())) != null && session.messages.size() > 0) {
			top.items.addElement(clearHistoryItem);
		}
		top.items.addElement(closeSessionItem);
		final Window nav = Window.createMenu(0, 0, -1, -1, top, null);
		nav.setFocus(profileItem);
		FormItem selected;
		if ((selected = Toolkit.showMenu(nav, getCommands(), 65536)) != null) {
			if (selected == importItem) {
				final Chat chat = (Chat) contact;
				importPanel.importFrom(chat);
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
				showConferenceForm((Conversation2) contact);
			} else if (selected == leaveConferenceItem) {
				final Conversation2 conf = (Conversation2) contact;
				context.leaveConference(conf);
				if (switchSession(1, true) == false)
					rebuildSessionList();
			} else if (selected == minimizeItem) {
				Toolkit.minimize(true);
			} else if (selected == clearHistoryItem) {
				Session2 current = currentSession;
				if (current != null) {
					current.clearMessages();
					reloadMessages();
				}
			} else if (selected == closeSessionItem) {
				switchSession(1, true);
			}
		}
	}
	/**
	 * Opens the session with the contact
	 * @param contact
	 */
	public final void openContact(final Contact contact) {
		Session2 session = context.getSession(contact.getId());
		if (contact.getType() == 1) {
			final int uid = ((Chat) contact).getUid();
			if (uid == context.getOwnUid()) {
				showMessage(AppConstants.ownNumberText);
				return;
			}
			final Chat chat = context.getChat(uid, 0);
			if (session == null) {
				if (!chat.hasFlag(8)) {
					session = context.createSession(chat);
					if (chat.hasFlag(8192) && chat.botMessage != null) {
						final Message message = new Message(chat, chat.botMessage, uid, false);
						context.sendMessage(chat, message);
					} else if (chat.initialMessage != null) {
						final Message message = new Message(chat, chat.initialMessage, uid, false);
						context.sendMessage(chat, message);
					}
				} else {		// contact reachable by SMS only
					final Chat phoneContact = context.getContact(uid);
					String phone;
					String text;
					if ((phone = phoneContact.getField(ContactField.PHONE)) != null && phone.length() > 0
						&& (text = Toolkit.inputText(AppConstants.messageLabel, null, 1000, 0)) != null
						&& text.length() > 0) {
						Toolkit.sendSms(phoneContact.getField(ContactField.PHONE), text);
					}
				}
			}
		} else if (contact.getType() == 2 && session == null) {
			session = context.createSession(contact);
		}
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
		addContactPanel.setContact(c);
		Toolkit.show(addContactPanel);
	}
	/**
	 * Shows the contact profile or the conference description
	 * @param c
	 */
	private void showProfile(Contact c) {
		if (c.getType() == 1) {
			profilePanel.setContact((Chat) c);
			Toolkit.show(profilePanel);
		} else if (c.getType() == 2) {
			showMessage(((Conversation2) c).getDescription());
		}
	}
	/**
	 * Shows the public profile of the contact
	 * @param chat
	 */
	public final void showChatProfile(Chat chat) {
		if (chat.hasFlag(4096)) {
			chat = context.getChat(chat.getUid(), 0);
		}
		profilePanel.setProfile(chat);
		Toolkit.show(profilePanel);
	}
	/**
	 * Remove contact
	 * @param c
	 * @return
	 */
	public final boolean removeContact(final Chat c) {
		if (c != null) {
			final String prompt = DateTextUtil.replace(AppConstants.removeQuestion, "%1", c.getName());
			confirmWindow.setMessage(null, prompt);
			if (Toolkit.showModal(confirmWindow) == 1) {
				instance.closeSession((long) c.getUid());
				context.removeContact(c);
				return true;
			}
		}
		return false;
	}
	private void searchFilter() {
		searchPanel.setQuery(filterText);
		clearFilter();
		Toolkit.show(searchPanel);
	}
	/**
	 * Requests the profile of the number and shows it
	 * @param uid
	 */
	private void addContact(final int uid) {
		context.getDirectory().requestProfile(profilePanel, uid);
		showChatProfile(new Chat(uid));
	}
	/**
	 * Sends an invitation to the contact
	 * @param c
	 */
	public final void inviteContact(final Chat c) {
		if (c == null)
			return;
		context.getInvitationService().invite(c.getUid());
	}
	/**
	 * Opens the notification
	 * @param n
	 */
	private void openNotification(Notification n) {
		if ("invitations".equalsIgnoreCase(n.type)) {
			Invitation info = null;
			showProgress(AppConstants.pleaseWaitText);
			try {
				info = context.getInvitationService().fetch(n);
			} catch (Exception e2) {
			}
			hideProgress();
			if (info != null && info.uid > 0) {
				Vector notes = new Vector(1);
				notes.addElement(n);
				context.getNotificationService().setStatus(notes, "NS_READ");
				int response;
				if ((response = sendPlainMessage(info.message, AppConstants.addLabel, null, AppConstants.cancelLabel)) != 1) {
					context.getNotificationService().setStatus(notes, "NS_DELETED");
				} else
					addContact(info.uid);
			} else {
				showMessage(AppConstants.invitationUnavailableText);
			}
		} else {
			Vector notes = new Vector(1);
			notes.addElement(n);
			context.getNotificationService().setStatus(notes, "NS_READ");
			rebuildSessionList();
			sendPlainMessage(n.text, null, null, AppConstants.cancelLabel);
		}
	}
	/**
	 * Shows the conference form
	 * @param c
	 */
	private void showConferenceForm(final Conversation2 c) {
		final ConferenceForm form = new ConferenceForm(context);
		form.setConference(c);
		Toolkit.show(form);
	}
	/**
	 * Handles a JSON request of a bot contact in the current session
	 * @param session
	 */
	private void handleBotMessage(final Session2 session) {
		if (session.getContactId() != currentSessionId())
			return;
		final Contact contact;
		if ((contact = session.getContact()).getType() != 1)
			return;
		final Chat user = (Chat) contact;
		Message message = (Message) session.messages.lastElement();
		message.text = Toolkit.replace(message.text, "\r", "");
		message.text = Toolkit.replace(message.text, "\n", " ");
		JsonObject json = new JsonObject(message.text);
		String type = json.optString("type", null);
		final int id = json.getInt("id");
		if (type != null) {
			if (type.equals("dialog") == true) {
				final FormItem top = FormItem.createCommands(json
						.getString("ok"), null, json.getString("cancel"));
				Window dialog = Window.createDialog(0, 0, 0, 0, 0, top);
				dialog.setMessage(null, json.getString("text"));
				dialog.setCommands(top);
				int response;
				if ((response = Toolkit.showModal(dialog)) != 2) {
					if (response == 1) {
						message = new Message(user, "{\"type\":\"dialog\",\"id\":\""
								+ id + "\",\"ok\":true}", user.getUid(), false);
						context.sendMessage(user, message);
					}
				} else {
					message = new Message(user, "{\"type\":\"dialog\",\"id\":\""
								+ id + "\",\"ok\":false}", user.getUid(), false);
					context.sendMessage(user, message);
				}
			} else if (type.equals("list") == true) {
				botForm.clear(this);
				botForm.setValue(id);
				botForm.setText(type);
				JsonArray items = json.getArray("list");
				for (int i = 0; i < items.length(); ++i) {
					final JsonObject contactInfo = items.optObject(i);
					final String label = contactInfo.getString("text");
					final String icon = contactInfo.getStringOrNull("icon");
					FormItem button = null;
					int iconSize = itemHeight;
					if (icon != null && icon.length() > 0) {
						final String uri = user.getId() + "." + icon;
						Image image;
						if ((image = (Image) context.imageCache.get(uri)) == null) {
							try {
								final HttpRequest2 isocode;
								if ((isocode = Session.getInstance().httpClient.get(icon))
									.getStatus() == 200) {
									final byte[] raw = isocode.getData();
									image = Image.createImage(raw, 0, raw.length);
									context.imageCache.put(uri, image);
								}
							} catch (Exception e) {
							}
						}
						if (image != null) {
							button = FormItem.createImage(image, -1, -1, 65536L);
							iconSize = Math.max(button.getHeight(), itemHeight);
						}
					}
					FormItem item = FormItem.createRow(iconSize, 524289L);
					if (button != null) {
						item.items.addElement(FormItem.createSpacer(3, 1, 0L));
						item.items.addElement(button);
					}
					item.items.addElement(FormItem.createLabel(" " + label, -1, 65536L, 1));
					botForm.items.addElement(item);
				}
				int defaultItem;
				if ((defaultItem = json.optInt("default", 0)) >= 0
					&& defaultItem < botForm.getItemCount())
					botForm.setSelection((Window) null, defaultItem);
				botCommands = FormItem.createCommands(json.getString("ok"), null, json.getString("cancel"));
				setCommands(botCommands);
				Toolkit.requestRepaint(true);
			} else if (type.equals("form") == true) {
				botForm.clear(this);
				botForm.setValue(id);
				botForm.setText(type);
				String text;
				if ((text = json.optString("title", null)) != null)
					botForm.addText(text, width, 0L, 0, null, true);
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
						editor = FormItem.createTextField(label,
								contents.optString("default", null),
								max, 0, 10,
								-1, itemHeight,
								2621440L, 0);
						editor.setText(key);
						botForm.items.addElement(editor);
					} else if (token.equals("number") == true) {
						int max = contents.optInt("maxLen", 128);
						editor = FormItem.createTextField(label,
								contents.optString("default", null),
								max, 2, 10,
								-1, itemHeight,
								2621440L, 0);
						editor.setText(key);
						botForm.items.addElement(editor);
					} else if (token.equals("list") == true) {
						int selectedItem = contents.optInt("default", 0);
						JsonArray profile = contents.getArray("items");
						final String[] tokens = new String[profile.length()];
						for (int i = 0; i < profile.length(); ++i) {
							Object option;
							tokens[i] = (option = profile.opt(i)) != null ? option.toString() : "";
						}
						editor = FormItem.createChoice(label,
								15,
								tokens, selectedItem,
								-1, itemHeight, 655360L, 0);
						editor.setText(key);
						botForm.items.addElement(editor);
					}
				}
				botCommands = FormItem.createCommands(json.getString("ok"), null, json.getString("cancel"));
				setCommands(botCommands);
				Toolkit.requestRepaint(true);
			} else if (type.equals("richtext") == true) {
				botForm.clear(this);
				botForm.setValue(id);
				botForm.setText(type);
				JsonArray fields = json.getArray("richtext");
				for (int i = 0; i < fields.length(); ++i) {
					JsonObject body = fields.optObject(i);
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
						if (href != null) {		// label + hyperlink
							final FormItem item = FormItem.createWrappedLabel(uri, width, a_1, 0);
							item.setStyle(0x400280000L | item.getStyle());
							item.setText(href);
							botForm.items.addElement(item);
						} else {	// multiline label
							botForm.addText(uri, width, a_1, 0, null, true);
						}
					} else if (picture != null) {
						String uri_2 = user.getId() + "." + picture;
						Image image;
						if ((image = (Image) context.imageCache.get(uri_2)) == null) {
							try {
								final HttpRequest2 isocode_2;
								if ((isocode_2 = Session.getInstance().httpClient.get(picture))
									.getStatus() == 200) {
									final byte[] raw = isocode_2.getData();
									image = Image.createImage(raw, 0, raw.length);
									context.imageCache.put(uri_2, image);
								}
							} catch (Exception e) {
							}
						}
						if (image != null) {
							final FormItem item = FormItem.createImage(image, -1, -1, a_1);
							if (href != null)	{	// image + hyperlink
								item.setStyle(0x400280000L | item.getStyle());
								item.setText(href);
							}
							final FormItem container = FormItem.createRow(item.getHeight(), 0L);
							container.items.addElement(item);
							botForm.items.addElement(container);
						}
					}
				}
				botCommands = FormItem.createCommands(json.getString("ok"), null, json.getString("cancel"));
				setCommands(botCommands);
				Toolkit.requestRepaint(true);
			} else if (type.equals("goodbye") == true) {
				botForm.clear(this);
				closeSession(session.getContactId());
			}
		}
	}
	/**
	 * Sends the answer to the bot request shown in the bot form
	 * @param answer
	 */
	private void sendBotReply(boolean answer) {
		Contact contact;
		if ((contact = currentContact()) == null
				|| contact.getType() != 1)
			return;
		final Chat chat = (Chat) contact;
		Message message = null;
		final int id = botForm.getValue();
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
				message = new Message(chat, sb.toString(), chat.getUid(), false);
			} else if (type.equals("form") == true) {
				if (answer == true) {
					sb.append(",\"fields\":{");
					int counter = 0;
					FormItem button;
					for (int i = 0; i < botForm.items.size(); ++i)
						if ((button = (FormItem) botForm.items.elementAt(i)).hasFlag(128L)
								&& button.getItemCount() >= 2) {
							final String token = button.getText();
							final FormItem field = button.getEditor();
							if (field.hasFlag(4L) == true) {
								String value;
								if ((value = field.getText()) != null
										&& value.length() > 0) {
									sb.append("\"" + token
											+ "\":\"" + escapeJson(value) + "\",");
									++counter;
								}
							} else if (field.hasFlag(8L) == true
									&& field.items != null && field.items.size() > 0) {
								sb.append("\"" + token
										+ "\":\"" 
										+ ((FormItem) field.items.elementAt(0)).getSelectedIndex()
										+ "\",");
								++counter;
							}
						}
					if (counter > 0) {
						sb.deleteCharAt(sb.length() - 1);
						sb.append("}");
						sb.append("}");
						message = new Message(chat, sb.toString(), chat.getUid(), false);
					} else {
						postpone = true;
					}
				} else {		// cancel sends empty form
					sb.append("}");
					message = new Message(chat, sb.toString(), chat.getUid(), false);
				}
			} else if (type.equals("richtext") == true) {
				sb.append("}");
				message = new Message(chat, sb.toString(), chat.getUid(), false);
			}
			
			if (message != null) {
				botForm.clear(this);
				botForm.items.addElement(FormItem.createSpacer(-1, (height - noticeBar.getHeight() - tabBar.getHeight() - contactsCommands.getHeight()) / 2, style));
				botForm.items.addElement(waitLabel);
				Toolkit.requestRepaint(true);
				context.sendMessage(chat, message);
			}
		}
		if (postpone == false) {
			botForm.clear(this);
			setCommands(botClosedCommands);
		}
		Toolkit.requestRepaint(true);
	}
	/**
	 * Escapes user input placed inside a JSON string
	 * @param value
	 * @return
	 */
	private static String escapeJson(final String value) {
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
		if (Toolkit.openLink(url) == false) {
			showMessage(AppConstants.linkErrorText);
		}
	}
	/**
	 * Lets the user choose an access point and reconnects
	 */
	private void chooseAccessPoint() {
		String sign = "nc";
		if (Toolkit.getMidlet().getAppProperty("MIDlet-Jar-RSA-SHA1") != null)
			sign = "c";
		final FormItem layout = FormItem.createList(0, 0L);
		final int xextra = width - (Toolkit.images[12].getWidth() << 1);
		for (int i = 0; i < AppConstants.accessPoints.length; ++i) {
			if (AppConstants.accessPoints[i][2].equals(sign) == true) {
				FormItem ap = FormItem.createLabel(AppConstants.accessPoints[i][0], xextra, itemHeight, 539492352L, 0);
				ap.setValue(i);
				layout.items.addElement(ap);
			}
		}
		Window nav = Window.createMenu(0, 0, -1, -1, layout, null);
		FormItem ap;
		if ((ap = Toolkit.showMenu(nav, getDefaultCommands(), 131072)) != null) {
			final String server = AppConstants.accessPoints[ap.getValue()][1];
			context.connection.setAccessPoint(server);
			final UserRecord account = context.getAccount();
			context.reconnect(account.getLoginId(), account.getDescription());
		}
	}
	/** {@inheritDoc} */
	public final void onSelect(final Object source, final int type, final Object v) {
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
					final Tokenizer st = new Tokenizer(text);
					st.skip();
					final int server = DateTextUtil.toInt(st.next());
					final int ox = DateTextUtil.toInt(st.next());
					Image image;
					if ((image = (Image) context.imageCache.get(server + "." + ox)) == null) {
						context.requestImage(chat.getUid(), text);
						break;
					}
					showImage(image);
					return;
				}
				break;
			}
			case 3:
				Toolkit.showText(text);
				break;
			default:
				break;
			}
		}
	}
}
