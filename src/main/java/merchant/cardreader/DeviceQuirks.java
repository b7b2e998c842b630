/*
 * Reads Build.MANUFACTURER and Build.MODEL once, in the static initializer, and turns them into
 * boolean flags and small per-model values. CommandBuilder uses these for its delay tone and
 * encode arguments. Matching is by exact, case-insensitive name, so any model not listed gets the
 * default branch in each check. Some checks also read Samsung flags inherited from
 * DeviceModelFlags, whose values come from that class.
 */
package merchant.cardreader;

import android.os.Build;

import java.util.Locale;

final class DeviceQuirks extends DeviceModelFlags {
    private static final String manufacturer;
    private static final String model;
    static boolean isHtcLegacy = false;
    static boolean isHtcOneFamily = false;
    static boolean isHtcS720t = false;
    static boolean isHtcT528OrSt25 = false;
    static boolean isWildfireGroup = false;
    static boolean isZteN881E = false;

    static {
        // Stored upper-cased under Locale.US; every comparison below is case-insensitive, so the
        // mixed-case literals still match.
        String upperCase = Build.MANUFACTURER.toUpperCase(Locale.US);
        manufacturer = upperCase;
        String upperCase2 = Build.MODEL.toUpperCase(Locale.US);
        model = upperCase2;
        if ("ZTE N881E".equalsIgnoreCase(upperCase2)) {
            isZteN881E = true;
        }
        // isHtcLegacy covers every device whose manufacturer is HTC, plus five listed models from
        // other makers.
        if ("HTC".equalsIgnoreCase(upperCase) || "ZTE-U V880".equalsIgnoreCase(upperCase2) || "GT-I9100G".equalsIgnoreCase(upperCase2) || "GT-I8268".equalsIgnoreCase(upperCase2) || "Lenovo A60".equalsIgnoreCase(upperCase2) || "Lenovo A288t".equalsIgnoreCase(upperCase2)) {
            isHtcLegacy = true;
        }
        if ("HTC T528w".equalsIgnoreCase(upperCase2) || "ST25i".equalsIgnoreCase(upperCase2)) {
            isHtcT528OrSt25 = true;
        }
        if ("HTC S720t".equalsIgnoreCase(upperCase2)) {
            isHtcS720t = true;
        }
        // Groups overlap; HTC T528w, for example, sets both isHtcT528OrSt25 and this flag.
        if ("HTC One".equalsIgnoreCase(upperCase2) || "HTC One S".equalsIgnoreCase(upperCase2) || "HTC One X".equalsIgnoreCase(upperCase2) || "HTC Wildfire".equalsIgnoreCase(upperCase2) || "HTC T328w".equalsIgnoreCase(upperCase2) || "HTC T528w".equalsIgnoreCase(upperCase2) || "HTC S720t".equalsIgnoreCase(upperCase2) || "HTC Z560e".equalsIgnoreCase(upperCase2) || "HTC 603e".equalsIgnoreCase(upperCase2) || "HTC 802t".equalsIgnoreCase(upperCase2) || "HTC6435LVW".equalsIgnoreCase(upperCase2) || "GT-I9082i".equalsIgnoreCase(upperCase2)) {
            isHtcOneFamily = true;
        }
        if ("HTC Wildfire".equalsIgnoreCase(upperCase2) || "TOOKY T85".equalsIgnoreCase(upperCase2) || "TOOKY T1982".equalsIgnoreCase(upperCase2) || "HYUNDAI H6".equalsIgnoreCase(upperCase2) || "Lenovo A360".equalsIgnoreCase(upperCase2) || "Lenovo A690".equalsIgnoreCase(upperCase2) || "Lenovo S880".equalsIgnoreCase(upperCase2) || "HUAWEI C8800".equalsIgnoreCase(upperCase2) || "HUAWEI C8812".equalsIgnoreCase(upperCase2)) {
            isWildfireGroup = true;
        }
    }

    DeviceQuirks() {
    }

    /**
     * Always 1, whatever the device.
     */
    static int getProtocolVersion() {
        return 1;
    }

    /**
     * Returns i minus a per-model offset of 0 to 6. Manufacturer picks the branch first, so the
     * last three model checks apply only to makers other than Motorola, Samsung, HTC and Sony. A
     * Motorola MB525 turns 10 into 8, an unlisted Motorola turns it into 7, and an unmatched
     * Samsung keeps 10.
     */
    static int adjustForModel(int i) {
        if ("motorola".equalsIgnoreCase(manufacturer) || "moto".equalsIgnoreCase(manufacturer) || "mot".equalsIgnoreCase(manufacturer)) {
            // MT620 and MT680 keep the value unchanged
            if (!"MT620".equalsIgnoreCase(model) && !"MT680".equalsIgnoreCase(model)) {
                if ("milestone".equalsIgnoreCase(model) || "XT702".equalsIgnoreCase(model)) {
                    i -= 4;
                } else if ("MB525".equalsIgnoreCase(model) || "DROIDX".equalsIgnoreCase(model)) {
                    i -= 2;
                } else if ("MT870".equalsIgnoreCase(model)) {
                    i -= 2;
                } else {
                    i -= 3;
                }
            }
        } else if ("samsung".equalsIgnoreCase(manufacturer)) {
            // The first matching branch wins, so a model in two lists gets only the first offset.
            if (samsungMinusOneLegacy || samsungMinusOneFirst || samsungMinusOneSecond || samsungMinusOneThird || "GT-S7568".equalsIgnoreCase(model) || "SCH-R930".equalsIgnoreCase(model) || "GT-I9082i".equalsIgnoreCase(model)) {
                i--;
            } else if (samsungMinusTwo || "GT-I9103".equalsIgnoreCase(model) || "SGH-T759".equalsIgnoreCase(model)) {
                i -= 2;
            } else if ("GT-S5570I".equalsIgnoreCase(model) || samsungMinusThreeLegacy) {
                i -= 3;
            } else if ("Galaxy Nexus".equalsIgnoreCase(model)) {
                i -= 3;
            }
        } else if ("HTC".equalsIgnoreCase(manufacturer)) {
            if ("HTC One".equalsIgnoreCase(model)) {
                i -= 2;
            } else if ("HTC 603e".equalsIgnoreCase(model)) {
                i -= 3;
            }
        } else if ("Sony".equalsIgnoreCase(manufacturer)) {
            if ("S36H".equalsIgnoreCase(model)) {
                i--;
            }
        } else if ("T9200".equalsIgnoreCase(model) || "U9200".equalsIgnoreCase(model) || "U9500".equalsIgnoreCase(model)) {
            i -= 2;
        } else if ("7260A".equalsIgnoreCase(model)) {
            i -= 6;
        } else if ("Lenovo A288t".equalsIgnoreCase(model)) {
            i--;
        }
        return i;
    }

    /**
     * Returns 2 for HTC Wildfire and GT-I9082i, 0 for two Lenovo models, and 1 for every other
     * device.
     */
    static int getModelVariant() {
        if ("HTC Wildfire".equalsIgnoreCase(model) || "GT-I9082i".equalsIgnoreCase(model)) {
            return 2;
        }
        return ("Lenovo A789".equalsIgnoreCase(model) || "Lenovo P700I".equalsIgnoreCase(model)) ? 0 : 1;
    }

    /**
     * True for the listed models or when either inherited legacy Samsung flag is set.
     */
    static boolean isLegacyModel() {
        return "MB860".equalsIgnoreCase(model) || "MB855".equalsIgnoreCase(model) || "MT870".equalsIgnoreCase(model) || "DROID2".equalsIgnoreCase(model) || "ME722".equalsIgnoreCase(model) || "DROIDX".equalsIgnoreCase(model) || "DROID X2".equalsIgnoreCase(model) || "XT882".equalsIgnoreCase(model) || "U9200".equalsIgnoreCase(model) || "ST25i".equalsIgnoreCase(model) || "LT22i".equalsIgnoreCase(model) || "LG-LS970".equalsIgnoreCase(model) || samsungMinusThreeLegacy || samsungMinusOneLegacy;
    }
}
