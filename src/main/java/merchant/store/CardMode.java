/*
 * Bit values for card modes and toolbar flags, combinable into one mask.
 */
package merchant.store;

public interface CardMode {
    Integer FLAG_SUBTITLE = 0x4;
    Integer MODE_DEFAULT = 0x0;
    Integer MODE_LIST = 0x1;
    Integer MODE_LINK = 0x2;
}
