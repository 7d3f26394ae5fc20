/*
 * Moves protocol events onto one worker thread. Each enqueue method appends an Object[] to the
 * queue, with a Byte tag at index 0 followed by the event's fields, and then notifies. run sleeps
 * while the queue is empty, removes entries in arrival order, unpacks each one by its tag, and
 * calls the matching GaduListener method. Second timestamps become milliseconds at dispatch. An
 * Exception thrown by a listener is swallowed, so one failing handler does not stop the later
 * events. The thread must be started, and shutdown ends it after the current drain.
 */
package renralia;

import java.util.Vector;

final class EventDispatcher extends Thread {
    /**
     * Cleared only by shutdown; run checks it between drains, so entries already queued when it is
     * cleared are still delivered.
     */
    private boolean running;
    /**
     * Vector methods are synchronized, so producers add without holding this monitor and take the
     * monitor only to notify.
     */
    private Vector queue;
    private GaduListener listener;

    EventDispatcher(final GaduListener listener) {
        this.running = true;
        this.queue = new Vector();
        this.listener = listener;
    }

    /**
     * Tag 0. Layout: sender, time in seconds, class, text, attachments, links, id, duration, at
     * indexes 1 to 8.
     */
    final void enqueueMessage(final UnifiedUserId sender, final int time, final int messageClass, final String text, final Vector attachments, final NumberedText[] links, final long messageId, final long duration) {
        this.queue.addElement(new Object[] { new Byte((byte)0), sender, new Integer(time), new Integer(messageClass), text, attachments, links, new Long(messageId), new Long(duration) });
        // notify must hold the monitor. run checks for emptiness and waits under that same
        // monitor, so an element added just after the check still wakes the thread once it is
        // waiting.
        synchronized (this) {
            this.notify();
        }
    }

    final void enqueueDisconnected() {
        this.queue.addElement(new Object[] { new Byte((byte)1) });
        synchronized (this) {
            this.notify();
        }
    }

    final void enqueueEntry(final UserDescriptor userDescriptor) {
        this.queue.addElement(new Object[] { new Byte((byte)2), userDescriptor });
        synchronized (this) {
            this.notify();
        }
    }

    final void enqueueEntries(final UserDescriptor[] descriptors) {
        this.queue.addElement(new Object[] { new Byte((byte)3), descriptors });
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Tag 4, holding the lists array at index 1.
     */
    final void enqueueUserLists(final UnifiedUserId[][] lists) {
        this.queue.addElement(new Object[] { new Byte((byte)4), lists });
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Tag 5. Layout: kind, seq, messageId, name, data at indexes 1 to 5.
     */
    final void enqueueNotification(final int kind, final int seq, final long messageId, final String name, final byte[] data) {
        this.queue.addElement(new Object[] { new Byte((byte)5), new Integer(kind), new Integer(seq), new Long(messageId), name, data });
        synchronized (this) {
            this.notify();
        }
    }

    final void enqueueAttachmentLoaded(final UnifiedUserId sender, final int time, final Attachment attachment) {
        this.queue.addElement(new Object[] { new Byte((byte)7), sender, new Integer(time), attachment });
        synchronized (this) {
            this.notify();
        }
    }

    final void enqueueAttachment(final UnifiedUserId sender, final Attachment attachment) {
        this.queue.addElement(new Object[] { new Byte((byte)8), sender, attachment });
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Tag 10. Layout: recipient, seq, time, class, text, attachments, links, id, duration at
     * indexes 1 to 9, each one index later than in tag 0.
     */
    final void enqueueMessageDetailed(final UnifiedUserId recipient, final int seq, final int time, final int messageClass, final String text, final Vector attachments, final NumberedText[] links, final long messageId, final long duration) {
        this.queue.addElement(new Object[] { new Byte((byte)10), recipient, new Integer(seq), new Integer(time), new Integer(messageClass), text, attachments, links, new Long(messageId), new Long(duration) });
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * The flag is set before notify, so the woken thread drains what is left, sees false and
     * leaves the outer loop.
     */
    final void shutdown() {
        this.running = false;
        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public final void run() {
        while (this.running) {
            synchronized (this) {
                try {
                    // Waits only if nothing is queued and no shutdown has been requested; an
                    // interrupt is ignored and the loop checks again.
                    if (this.queue.isEmpty() && this.running)
                        this.wait();
                }
                catch (InterruptedException e) {}
            }
            // FIFO: the head is read and then removed at index 0. This thread is the only one that
            // removes entries.
            while (!this.queue.isEmpty()) {
                final Object[] array = (Object[])this.queue.firstElement();
                this.queue.removeElementAt(0);
                // Casting the Object element to byte unboxes the stored Byte tag.
                switch ((byte)array[0]) {
                    case 0: {
                        final UnifiedUserId unifiedUserId = (UnifiedUserId)array[1];
                        final int seconds = (int)array[2];
                        final int type = (int)array[3];
                        final String text = (String)array[4];
                        final Vector extras = (Vector)array[5];
                        final NumberedText[] items = (NumberedText[])array[6];
                        final long id = (long)array[7];
                        ((Long)array[8]).longValue();
                        try {
                            // seconds * 1000L is computed in long, so 3,000,000 s becomes
                            // 3,000,000,000 ms, which would overflow an int.
                            this.listener.onMessageReceived(unifiedUserId, seconds * 1000L, type, text, extras, items, id);
                        }
                        catch (Exception e) {}
                        break;
                    }
                    case 1: {
                        try {
                            this.listener.onDisconnected();
                        }
                        catch (Exception e) {}
                        break;
                    }
                    case 2: {
                        try {
                            this.listener.onEntryReceived((UserDescriptor)array[1]);
                        }
                        catch (Exception e) {}
                        break;
                    }
                    case 3: {
                        try {
                            this.listener.onEntriesReceived((UserDescriptor[])array[1]);
                        }
                        catch (Exception e) {}
                        break;
                    }
                    case 4: {
                        try {
                            final GaduListener listener = this.listener;
                        }
                        catch (Exception e) {}
                        break;
                    }
                    case 5: {
                        try {
                            final GaduListener target = this.listener;
                            final int type = (int)array[1];
                            ((Integer)array[2]).intValue();
                            target.onNotification(type, (long)array[3], (String)array[4], (byte[])array[5]);
                        }
                        catch (Exception e) {}
                        break;
                    }
                    case 7: {
                        ((Integer)array[2]).intValue();
                        final Attachment attachment = (Attachment)array[3];
                        try {
                            this.listener.onAttachmentLoaded(attachment);
                        }
                        catch (Exception e) {}
                        break;
                    }
                    case 8: {
                        try {
                            this.listener.onAttachmentReceived((UnifiedUserId)array[1], (Attachment)array[2]);
                        }
                        catch (Exception e) {}
                        break;
                    }
                    case 10: {
                        final UnifiedUserId unifiedUserId = (UnifiedUserId)array[1];
                        ((Integer)array[2]).intValue();
                        final int seconds = (int)array[3];
                        final int type = (int)array[4];
                        final String text = (String)array[5];
                        final NumberedText[] items = (NumberedText[])array[7];
                        final long id = (long)array[8];
                        ((Long)array[9]).longValue();
                        try {
                            // Same seconds-to-milliseconds conversion as for received messages.
                            this.listener.onMessageSent(unifiedUserId, seconds * 1000L, type, text, items, id);
                        }
                        catch (Exception e) {}
                        break;
                    }
                }
            }
        }
    }
}
