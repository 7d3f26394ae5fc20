package renralia;

final class InitThread extends Thread {

    private final PersonListener listener;
    private final PersonalDataPanel panel;

    InitThread(final PersonalDataPanel panel, final PersonListener listener) {
        this.panel = panel;
        this.listener = listener;
    }

    /**
     * Builds the panel's fields and requests the own person data.
     */
    public final void run() {
        // initFields runs on this thread, before the request, so onPersonLoaded never finds the
        // fields missing.
        PersonalDataPanel.initFields(panel);

        // build the fields, then request own data
        PersonClient client = PersonalDataPanel.getSession(panel).getPersonClient();
        client.requestPerson(listener, PersonalDataPanel.getSession(panel).getCurrentUin());
    }
}
