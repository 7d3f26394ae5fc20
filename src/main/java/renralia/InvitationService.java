/*
 * Sends contact invitations, either to a user number or to an email address, as queued form POSTs.
 * It also fetches a single invitation named by a notification, using a blocking GET. Both kinds of
 * URL start from the invitations base path read from user settings at construction. As a
 * RequestHandler it only marks POST bodies as form data, accepts replies to the queued posts
 * without acting on them, and never produces a follow-up request.
 */
package renralia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class InvitationService implements RequestHandler {
    private Session session;
    private String basePath;

    public InvitationService(Session context) {
        this.session = context;
        this.basePath = context.userSettings.getInvitations();
    }

    /**
     * Appends path after basePath plus "/invitations". With a base of "B", ".json" gives
     * "B/invitations.json" and "/user,7/id,x" gives "B/invitations/user,7/id,x".
     */
    private String buildUrl(String path) {
        return new StringBuffer().append(this.basePath).append("/invitations")
                .append(path).toString();
    }

    public final void sendInvitationToUser(int uin) {
        // A zero or negative number sends nothing and queues nothing.
        if (uin <= 0) {
            return;
        }
        StringBuffer b = new StringBuffer(40);
        // For uin 42 and current uin 7 the body becomes "recipient=user,42&context=contacts,7";
        // plain numbers need no URL encoding.
        b.append("recipient=user,").append(uin);
        b.append("&context=").append("contacts,").append(this.session.getCurrentUin());
        RequestDispatcher dispatcher = this.session.getRequestDispatcher();
        QueuedRequest r = dispatcher.preparePost(this, buildUrl(".json"),
                null, b.toString());
        // The request is only queued, so the caller is not told whether the invitation went
        // through.
        dispatcher.queue(1, r);
    }

    public final void sendEmailInvitation(String email, String userMsg) {
        // A null or empty email returns with nothing queued.
        if (email == null || email.length() == 0) {
            return;
        }
        StringBuffer b = new StringBuffer(40);
        // The email and the message are free text inside a form body, so each is URL-encoded; the
        // numeric context is not.
        b.append("recipient=user,email:").append(ByteCodec.urlEncode(email));
        b.append("&context=").append("contacts,").append(this.session.getCurrentUin());
        // The userMsg parameter is left out entirely when the message is null or empty.
        if (userMsg != null && userMsg.length() > 0) {
            b.append("&userMsg=").append(ByteCodec.urlEncode(userMsg));
        }
        RequestDispatcher dispatcher = this.session.getRequestDispatcher();
        QueuedRequest r = dispatcher.preparePost(this, buildUrl(".json"),
                null, b.toString());
        dispatcher.queue(1, r);
    }

    /**
     * Blocks the calling thread on httpClient.fetch. Returns null when the notification or its
     * args are null, when the reply is not 200, or when the reply does not hold exactly one
     * invitation with an id; zero and several both count as not found.
     */
    public final Invitation getInvitation(Notification n) {
        if (n == null || n.args == null) {
            return null;
        }
        StringBuffer b = new StringBuffer(40);
        // For current uin 7 and invitationId "x" the path is "/user,7/id,x".
        b.append("/user,").append(this.session.getCurrentUin());
        b.append("/id,").append(n.args.getString("invitationId"));
        RequestDispatcher dispatcher = this.session.getRequestDispatcher();
        HttpRequestBase r = dispatcher.newRequest(buildUrl(b.toString()));
        this.session.httpClient.fetch(r);
        if (r.getResponseCode() == 200) {
            Vector invitations = parseInvitations(RequestDispatcher.decodedStream(r));
            if (invitations.size() == 1) {
                return (Invitation) invitations.firstElement();
            }
        }
        return null;
    }

    /**
     * Reads only result.invitations, skipping every other key at both levels, and keeps only
     * invitations that carried an id.
     */
    private Vector parseInvitations(InputStream stream) {
        Vector out = new Vector(1);
        InputStreamReader streamReader = RequestDispatcher.utf8Reader(stream);
        JsonReader reader = new JsonReader(streamReader);
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("result")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equalsIgnoreCase("invitations")) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                Invitation invitation = parseInvitation(reader);
                                if (invitation.id != null) {
                                    out.addElement(invitation);
                                }
                            }
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (RuntimeException ioe) {
            // A broken reply counts as not found, not as the invitations read before the break.
            out.removeAllElements();
        }
        return out;
    }

    /**
     * Reads id, sender.id, sender.label and body.message and skips all other keys. "body" matches
     * in any letter case, while the other keys must match exactly. senderId stays 0 when the
     * sender has no id.
     */
    private static Invitation parseInvitation(JsonReader reader) {
        Invitation invitation = new Invitation();
        String message = null;
        String senderName = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                invitation.id = reader.nextString();
            } else if (name.equals("sender")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if (name.equals("id")) {
                        invitation.senderId = reader.nextInt();
                    } else if (name.equals("label")) {
                        senderName = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if (name.equalsIgnoreCase("body")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if (name.equals("message")) {
                        message = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // The text is the label, a space, then the message: label "Ann" and message "hi" give "Ann
        // hi". A missing label or message is appended by StringBuffer as the four letters null.
        invitation.text = new StringBuffer().append(senderName).append(" ")
            .append(message).toString();
        return invitation;
    }

    /**
     * Marks the request body as form-encoded, matching the bodies built by the two send methods.
     */
    public final void prepare(HttpRequestBase request) {
        request.setDefaultHeader("Content-Type",
                "application/x-www-form-urlencoded");
    }

    /**
     * Every path returns 0. For purpose 1, a 409 or 200 reply leads to no action, and neither does
     * any other code or purpose.
     */
    public final int handleResult(QueuedRequest queued) {
        int rvalue = 0;
        switch (queued.purpose) {
            case 1:
                HttpRequestBase request = queued.request;
                if (request.getResponseCode() == 409) {
                    // a conflict response needs no further handling
                } else if (request.getResponseCode() == 200) {
                }
                break;
            default:
        }
        return rvalue;
    }

    /**
     * No follow-up request is ever produced.
     */
    public final QueuedRequest nextRequest() {
        return null;
    }
}
