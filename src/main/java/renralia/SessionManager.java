package renralia;

import java.util.Enumeration;
import java.util.Vector;

public final class SessionManager {
    private Session client;
    private Vector sessions;

    SessionManager(Session client) {
        this.client = client;
        sessions = new Vector(5);
    }

    public final Vector getSessions() {
        return sessions;
    }

    /**
     * Also drops cached contact data whose keys start with the uin and a dot.
     */
    public final boolean removeSession(long uin) {
        try {
            ChatSession session = findSession(uin);
            if (session == null) {
                return false;
            }
            removeCachedKeys(uin);
            sessions.removeElement(session);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void removeCachedKeys(long uin) {
        Enumeration keys = client.pendingByKey.keys();
        while (keys.hasMoreElements()) {
            try {
                String key = (String) keys.nextElement();
                // Matches the uin followed by a dot, so 12 does not remove keys of 123.
                if (key.startsWith(uin + ".")) {
                    client.pendingByKey.remove(key);
                }
            } catch (ClassCastException e) {
            }
        }
    }

    public final void clearSessions() {
        for (int i = 0; i < sessions.size(); i++) {
            removeCachedKeys(((ChatSession) sessions.elementAt(i)).getUin());
        }
        sessions.removeAllElements();
    }

    /**
     * Keyed by uin, so at most one session per contact is created here.
     */
    public final ChatSession getOrCreateSession(Contact contact) {
        ChatSession session = findSession(contact.getNumber());
        try {
            if (session == null) {
                session = new ChatSession(contact);
                sessions.addElement(session);
            }
        } catch (Exception e) {
        }
        return session;
    }

    private void addMessage(ChatSession session, Message message) {
        Contact contact = session.getContact();
        if (contact != null) {
            contact.lastActivity = Session.currentTimeOffset();
        }
        // Once above 50, the ten oldest are removed and event 50 is raised; for example 51 stored
        // becomes 42 after the add.
        if (session.messages.size() > 50) {
            // Drop the 10 oldest messages when the buffer exceeds 50
            for (int i = 0; i < 10; i++) {
                session.messages.removeElementAt(0);
            }
            session.messages.addElement(message);
            client.notifyUi(50, null);
        } else {
            session.messages.addElement(message);
        }
    }

    public final ChatSession addOutgoing(Message message) {
        try {
            ChatSession session = getOrCreateSession(message.contact);
            session.lastText = null;
            addMessage(session, message);
            return session;
        } catch (Exception e) {
            return null;
        }
    }

    public final ChatSession addReceived(Message message) {
        try {
            ChatSession session = getOrCreateSession(message.contact);
            addMessage(session, message);
            // Contacts with flag 1024 have their pending count reset instead of raised.
            if (message.contact.hasFlag(1024)) {
                session.resetPending();
            } else {
                session.markPending();
            }
            return session;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Marks only the first not-yet-acknowledged message with this sequence, in the first session
     * holding it, and lowers that session's pending count once.
     */
    public final void acknowledge(long sequence) {
        for (int i = 0; i < sessions.size(); i++) {
            ChatSession session = (ChatSession) sessions.elementAt(i);
            Message match = null;
            for (int j = 0; j < session.messages.size(); j++) {
                Message candidate = (Message) session.messages.elementAt(j);
                if (candidate.messageId == sequence) {
                    match = candidate;
                    break;
                }
            }
            // Flag 4 keeps a repeated acknowledgement from lowering the count twice.
            if (match != null && !match.hasFlag(4)) {
                match.addFlag(4);
                session.unmarkPending();
                break;
            }
        }
    }

    public final void updateContact(Contact contact) {
        try {
            if (contact == null) return;
            ChatSession session = findSession(contact.getNumber());
            if (session != null) {
                session.setContact(contact);
            }
        } catch (Exception e) {
        }
    }

    public final void clearContact(Contact contact) {
        try {
            ChatSession session = findSession(contact.getNumber());
            if (session != null) {
                session.setContact(null);
            }
        } catch (Exception e) {
        }
    }

    public final ChatSession findSession(long uin) {
        for (int i = 0; i < sessions.size(); i++) {
            ChatSession session = (ChatSession) sessions.elementAt(i);
            if (session.getUin() == uin) {
                return session;
            }
        }
        return null;
    }
}
