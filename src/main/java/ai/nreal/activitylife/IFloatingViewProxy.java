/*
 * FloatingManager drives this: create once, then show or hide, destroy on swap.
 */
package ai.nreal.activitylife;

import android.view.View;

public interface IFloatingViewProxy {
    View CreateFloatingView();

    void Show();

    void Hide();

    void DestroyFloatingView();
}
