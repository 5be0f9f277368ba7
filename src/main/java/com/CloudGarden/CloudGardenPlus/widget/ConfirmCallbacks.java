package com.CloudGarden.CloudGardenPlus.widget;

/** Callbacks of the message dialogs (UiHelper.showMessageDialog). */
public class ConfirmCallbacks {

    /** Runs when the dialog's confirm button is pressed. */
    public interface ActionListener {
        void onConfirm();
    }
}
