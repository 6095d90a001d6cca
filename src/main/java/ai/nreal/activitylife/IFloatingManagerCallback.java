/*
 * Receives the click, show and dismiss notices that FloatingManager forwards.
 */
package ai.nreal.activitylife;

public interface IFloatingManagerCallback {
    void onFloatingViewClicked();

    void onFloatingViewShown();

    void onFloatingViewDismissed();
}
