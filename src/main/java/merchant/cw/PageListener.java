/*
 * Adds page-selection and scroll-progress callbacks to the start and stop lifecycle.
 */
package merchant.cw;

public interface PageListener
extends Lifecycle
{
    public void onPageSelected(int position);
    public void onPageScrolled(int progress);
}
