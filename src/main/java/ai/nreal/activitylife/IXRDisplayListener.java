/*
 * Takes a display ID, plus its width and height when added.
 */
package ai.nreal.activitylife;

public interface IXRDisplayListener {
    void onXRDisplayAdded(final int displayID, int width, int height);
    void onXRDisplayRemoved(final int displayID);
}
