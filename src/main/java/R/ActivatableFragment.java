/*
 * Declares the two hooks a tab page gets as it becomes, and stops being, the active tab.
 */
package R;

/**
 * A tab page that MainActivity activates while it is the shown tab of a resumed screen, and
 * deactivates when the tab is left or the screen pauses.
 */
public interface ActivatableFragment
{
   void activate();

   void deactivate();
}
