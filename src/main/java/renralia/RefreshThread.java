/*
 * Fills a ProfileEditForm off the calling thread. It shows the cancel-only bar and a loading
 * indicator, builds the fields, then clears the indicator and restores the save bar.
 */
package renralia;

final class RefreshThread
extends Thread {
    private final ProfileEditForm owner;

    RefreshThread(ProfileEditForm profileEditForm) {
        this.owner = profileEditForm;
    }

    public final void run() {
        this.owner.setMenu(ProfileEditForm.getCancelButton(this.owner));
        ProfileEditForm.getItemList(this.owner).setLoading(true, AppConstants.loadingText);
        ProfileEditForm.populateForm(this.owner);
        ProfileEditForm.getItemList(this.owner).setLoading(false, null);
        this.owner.setMenu(ProfileEditForm.getOkButton(this.owner));
    }
}
