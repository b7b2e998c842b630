/*
 * Builds the audio byte streams sent to a card reader for each command. Each public builder checks
 * the CommandCode and its required strings, and returns an empty array for any code it does not
 * handle or any missing input. Otherwise it assembles a char frame that starts with the code, a
 * length or marker entry, a flag taken from the boolean argument, and zero. Except for the
 * tone-only poll commands, frames go through AudioEncoder.encode with the same fixed arguments and
 * the two device values read at class load. The result is then handed to prependDelay, which
 * buildBatchCommand does only when asked.
 */
package merchant.cardreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import merchant.cardreader.types.PinEntryMode;

final class CommandBuilder {
    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Read once when the class loads and passed as the last two arguments of every
     * AudioEncoder.encode call here; the first is always 1, since getProtocolVersion returns a
     * constant.
     */
    private static final int deviceVariantA = DeviceQuirks.getProtocolVersion();
    private static final int deviceVariantB = DeviceQuirks.getModelVariant();

    /**
     * Several constants share a code: 7 for ENABLE_SWIPE_WITH_WK and ENABLE_SWIPE_BY_COMMAND, and
     * 144 for GET_KSN, ENABLE_SWIPE and PIN_ENTRY. The builders therefore dispatch by comparing
     * constants, not codes, and the code only goes into the frame.
     */
    enum CommandCode {
        GET_DEVICE_INFO(0),
        GET_MCU_ID(1),
        GET_KSN_BY_COMMAND(2),
        ENABLE_SWIPE_WITH_WK(7),
        GET_BATTERY_VOLTAGE(9),
        ENABLE_SWIPE_BY_COMMAND(7),
        ENCRYPT_EXTERNAL_DATA(26),
        EXCHANGE_APDU(27),
        BATCH_EXCHANGE_APDU(33),
        ENABLE_SWIPE_WITH_RANDOM_NUMBER(28),
        ENABLE_SWIPE_WITH_PIN_BY_COMMAND(29),
        ENABLE_SWIPE_WITH_WK_AND_AMOUNT(30),
        PIN_ENTRY_BY_COMMAND(16),
        SET_ALLINPAY_MASTER_KEY(31),
        SEND_PIN_KEY_LOCATION(32),
        EXCHANGE_DATA(34),
        SET_KEY(35),
        GET_KSN(144),
        ENABLE_SWIPE(144),
        PIN_ENTRY(144),
        ENABLE_SWIPE_WITH_PIN(128);

        private final int code;

        CommandCode(int i) {
            this.code = i;
        }

        final int getCode() {
            return this.code;
        }
    }

    CommandBuilder() {
    }

    /**
     * Poll commands are a single 0.2 tone with no data frame, and the third generateTone argument
     * depends on command and flag; for example, GET_KSN gives 3 when z is true and 2 otherwise.
     * Any other code returns the empty array without a delay tone.
     */
    static byte[] buildPollCommand(CommandCode commandCode, boolean z) {
        AudioEncoder.Phase phase = AudioEncoder.Phase.IN_PHASE;
        byte[] bArr = EMPTY_BYTES;
        if (commandCode == CommandCode.GET_KSN) {
            bArr = AudioEncoder.generateTone(0.2d, phase, z ? 3 : 2);
        } else if (commandCode == CommandCode.ENABLE_SWIPE) {
            bArr = AudioEncoder.generateTone(0.2d, phase, z ? 9 : 5);
        } else if (commandCode == CommandCode.PIN_ENTRY) {
            bArr = AudioEncoder.generateTone(0.2d, phase, z ? 8 : 7);
        } else {
            return EMPTY_BYTES;
        }
        return prependDelay(commandCode, bArr);
    }

    static byte[] buildSimpleCommand(CommandCode commandCode, boolean z) {
        int i = z ? 1 : 0;
        byte[] bArr = EMPTY_BYTES;
        // These three share the four-entry frame {code, 2, flag, 0}, so GET_BATTERY_VOLTAGE
        // encodes as {9, 2, flag, 0}.
        if (commandCode == CommandCode.GET_DEVICE_INFO || commandCode == CommandCode.GET_BATTERY_VOLTAGE || commandCode == CommandCode.GET_KSN_BY_COMMAND) {
            bArr = AudioEncoder.encode(new char[]{(char) commandCode.getCode(), 2, (char) i, 0}, 4000.0d, false, 16, deviceVariantA, deviceVariantB);
        } else if (commandCode == CommandCode.ENABLE_SWIPE_BY_COMMAND) {
            // A key table with zero keys: buildKeyTable then yields the five-entry frame {7, 3,
            // flag, 0, 0}.
            bArr = buildKeyTable(i, 0, null, null);
        } else {
            return EMPTY_BYTES;
        }
        return prependDelay(commandCode, bArr);
    }

    static byte[] buildExchangeDataCommand(CommandCode commandCode, boolean z, int i, String str, int i2) {
        // The hex payload is required; null or empty returns the empty array before the command
        // code is even checked.
        if (str == null || str.length() == 0) {
            return EMPTY_BYTES;
        }
        int i3 = z ? 1 : 0;
        if (commandCode != CommandCode.EXCHANGE_DATA) {
            return EMPTY_BYTES;
        }
        // i2 is the payload byte count, so the frame is an 8-entry header plus i2 bytes. The hex
        // string must decode to at most i2 bytes or System.arraycopy throws, and shorter payloads
        // leave trailing zeros.
        char[] cArr = new char[i2 + 8];
        cArr[0] = (char) commandCode.getCode();
        cArr[1] = 255;
        cArr[2] = (char) i3;
        cArr[3] = 0;
        // Entries 4 and 5 hold i2 + 2 big-endian and entries 6 and 7 hold i big-endian; for i2 =
        // 300, entries 4 and 5 are 0x01, 0x2E.
        int i4 = i2 + 2;
        cArr[4] = (char) ((i4 >> 8) & 255);
        cArr[5] = (char) (i4 & 255);
        cArr[6] = (char) ((i >> 8) & 255);
        cArr[7] = (char) (i & 255);
        if (str != null && str.length() > 0) {
            char[] hexToBytes = hexToBytes(str);
            System.arraycopy(hexToBytes, 0, cArr, 8, hexToBytes.length);
        }
        return prependDelay(commandCode, AudioEncoder.encode(cArr, 4000.0d, false, 16, deviceVariantA, deviceVariantB));
    }

    static byte[] buildApduWithData(CommandCode commandCode, boolean z, String str, int i) {
        if (str == null || str.length() == 0) {
            return EMPTY_BYTES;
        }
        byte[] buildApduCommand;
        int i2 = z ? 1 : 0;
        // Only these five codes are accepted; the two empty strings fill buildApduCommand's
        // batch-only arguments, which it ignores for these codes.
        if (commandCode == CommandCode.EXCHANGE_APDU || commandCode == CommandCode.SET_KEY || commandCode == CommandCode.SET_ALLINPAY_MASTER_KEY || commandCode == CommandCode.ENABLE_SWIPE_WITH_RANDOM_NUMBER || commandCode == CommandCode.ENCRYPT_EXTERNAL_DATA) {
            buildApduCommand = buildApduCommand(commandCode, i2, str, i, "", "");
        } else {
            return EMPTY_BYTES;
        }
        return prependDelay(commandCode, buildApduCommand);
    }

    static byte[] buildSwipeCommand(CommandCode commandCode, boolean z, String str, int i, int i2, String[] strArr, String[] strArr2) {
        byte[] buildSwipeWithKeysFrame;
        int i3 = z ? 1 : 0;
        byte[] bArr = EMPTY_BYTES;
        if (commandCode == CommandCode.ENABLE_SWIPE_WITH_WK) {
            buildSwipeWithKeysFrame = buildKeyTable(i3, i, strArr, strArr2);
        } else if (commandCode == CommandCode.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
            // The PIN variant gets an empty amount, which is never parsed because the amount block
            // is only written for ENABLE_SWIPE_WITH_WK_AND_AMOUNT.
            buildSwipeWithKeysFrame = buildSwipeWithKeysFrame(commandCode, i3, "", i, i2, strArr, strArr2);
        } else if (commandCode == CommandCode.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) {
            buildSwipeWithKeysFrame = buildSwipeWithKeysFrame(commandCode, i3, str, i, i2, strArr, strArr2);
        } else {
            return EMPTY_BYTES;
        }
        // The helpers return an empty array when key arrays don't match the count, a key is
        // missing, or the amount can't be parsed; that case gets no delay tone.
        if (buildSwipeWithKeysFrame.length == 0) {
            return EMPTY_BYTES;
        }
        return prependDelay(commandCode, buildSwipeWithKeysFrame);
    }

    static byte[] buildPinEntryCommand(CommandCode commandCode, boolean z, PinEntryMode mode) {
        int i = z ? 1 : 0;
        byte[] bArr = EMPTY_BYTES;
        if (commandCode == CommandCode.PIN_ENTRY_BY_COMMAND) {
            // Without a mode the frame is {16, 2, flag, 0}. With one it grows to five entries, the
            // length entry becomes 3, and the extra entry is the mode's ordinal, so reordering
            // PinEntryMode changes what is sent.
            bArr = AudioEncoder.encode(mode == null ? new char[]{(char) commandCode.getCode(), 2, (char) i, 0} : new char[]{(char) commandCode.getCode(), 3, (char) i, 0, (char) mode.ordinal()}, 4000.0d, false, 16, deviceVariantA, deviceVariantB);
        } else {
            return EMPTY_BYTES;
        }
        return prependDelay(commandCode, bArr);
    }

    static byte[] buildBatchCommand(CommandCode commandCode, boolean z, boolean z2, String str, String str2, String str3, int i) {
        // All three strings must be non-empty: str is packed into one byte, str2 into the run of
        // packed digits, and str3 is the hex payload.
        if (str3 == null || str3.length() == 0 || str2 == null || str2.length() == 0 || str == null || str.length() == 0) {
            return EMPTY_BYTES;
        }
        if (commandCode != CommandCode.BATCH_EXCHANGE_APDU) {
            return EMPTY_BYTES;
        }
        byte[] buildApduCommand = buildApduCommand(commandCode, z ? 1 : 0, str3, i, str, str2);
        // z2 decides whether the leading delay tone is added.
        return z2 ? prependDelay(commandCode, buildApduCommand) : buildApduCommand;
    }

    /**
     * Builds the ENABLE_SWIPE_WITH_WK frame for i2 key pairs; with i2 > 0, both arrays must have
     * exactly i2 entries, otherwise the empty array results.
     */
    private static byte[] buildKeyTable(int i, int i2, String[] strArr, String[] strArr2) {
        if (i2 > 0 && (strArr == null || strArr2 == null || strArr.length != i2 || strArr2.length != i2 || strArr.length != strArr2.length)) {
            return EMPTY_BYTES;
        }
        // Room is 25 entries per pair plus a 5-entry header, and the length entry is that total
        // minus 2; for two pairs the array is 55 long with length entry 53.
        int i3 = (i2 * 25) + 5;
        char[] cArr = new char[i3];
        cArr[0] = (char) CommandCode.ENABLE_SWIPE_WITH_WK.getCode();
        cArr[1] = (char) (i3 - 2);
        cArr[2] = (char) i;
        cArr[3] = 0;
        // The pair count sits at index 4 and entries start at 5. Each entry is its index followed
        // by both decoded keys, packed back to back, so pairs shorter than 24 key bytes leave
        // unused zeros at the end of the frame.
        int i4 = 4 + 1;
        cArr[4] = (char) i2;
        int i5 = i4;
        for (int i6 = 0; i6 < i2; i6++) {
            int i7 = i5 + 1;
            cArr[i5] = (char) i6;
            if (strArr[i6] == null || strArr[i6].length() == 0) {
                return EMPTY_BYTES;
            }
            // Keys here go through KeyDecoder.decode before being read as hex, unlike
            // buildSwipeWithKeysFrame, which reads its keys as hex directly. A null or empty key
            // aborts the whole frame.
            char[] hexToBytes = hexToBytes(new String(KeyDecoder.decode(strArr[i6])));
            System.arraycopy(hexToBytes, 0, cArr, i7, hexToBytes.length);
            i7 += hexToBytes.length;
            if (strArr2[i6] == null || strArr2[i6].length() == 0) {
                return EMPTY_BYTES;
            }
            char[] hexToBytes2 = hexToBytes(new String(KeyDecoder.decode(strArr2[i6])));
            System.arraycopy(hexToBytes2, 0, cArr, i7, hexToBytes2.length);
            i5 = i7 + hexToBytes2.length;
        }
        return AudioEncoder.encode(cArr, 4000.0d, false, 16, deviceVariantA, deviceVariantB);
    }

    private static byte[] buildApduCommand(CommandCode commandCode, int i, String str, int i2, String str2, String str3) {
        // Size starts at payload length i2 plus the 4-entry header. EXCHANGE_APDU adds two for a
        // 16-bit length, and BATCH_EXCHANGE_APDU adds ten for its length and packed decimal
        // fields.
        int i3 = i2 + 4;
        if (commandCode == CommandCode.EXCHANGE_APDU) {
            i3 += 2;
        } else if (commandCode == CommandCode.BATCH_EXCHANGE_APDU) {
            i3 += 10;
        }
        // The length entry is total minus 2 only for the other codes with payloads up to 253
        // bytes; EXCHANGE_APDU, BATCH_EXCHANGE_APDU and larger payloads put 255 there. SET_KEY
        // with i2 = 16 gives a 20-entry array and length entry 18.
        int i4 = (i2 <= 253 && commandCode != CommandCode.EXCHANGE_APDU && commandCode != CommandCode.BATCH_EXCHANGE_APDU) ? i3 - 2 : 255;
        char[] cArr = new char[i3];
        cArr[0] = (char) commandCode.getCode();
        cArr[1] = (char) i4;
        cArr[2] = (char) i;
        cArr[3] = 0;
        int i5;
        if (commandCode == CommandCode.EXCHANGE_APDU) {
            cArr[4] = (char) ((i2 >> 8) & 255);
            cArr[5] = (char) (i2 & 255);
            i5 = 6;
        } else if (commandCode == CommandCode.BATCH_EXCHANGE_APDU) {
            // Entries 4 and 5 carry i2 + 8 big-endian. str3 is then packed two decimal digits per
            // byte from index 7, so it must have even length and only digits, or substring or
            // parseInt throws.
            int i6 = i2 + 8;
            cArr[4] = (char) ((i6 >> 8) & 255);
            cArr[5] = (char) (i6 & 255);
            // two decimal digits packed into one byte
            if (str2.length() != 2) {
                // Any str2 that is not exactly two characters sends 0 instead of failing; "25"
                // becomes 0x25.
                cArr[6] = 0;
            } else {
                cArr[6] = (char) (((Integer.parseInt(str2.substring(0, 1)) << 4) & 240) | (Integer.parseInt(str2.substring(1, 2)) & 15));
            }
            i5 = 7;
            for (int i7 = 0; i7 < str3.length(); i7 += 2) {
                cArr[i5] = (char) (((Integer.parseInt(str3.substring(i7, i7 + 1)) << 4) & 240) | (Integer.parseInt(str3.substring(i7 + 1, i7 + 2)) & 15));
                i5++;
            }
        } else {
            i5 = 4;
        }
        // The hex payload follows whatever header the code needed: at index 4, at 6, or after the
        // packed digits.
        if (str != null && str.length() > 0) {
            char[] hexToBytes = hexToBytes(str);
            System.arraycopy(hexToBytes, 0, cArr, i5, hexToBytes.length);
        }
        return AudioEncoder.encode(cArr, 4000.0d, false, 16, deviceVariantA, deviceVariantB);
    }

    private static byte[] buildSwipeWithKeysFrame(CommandCode commandCode, int i, String str, int i2, int i3, String[] strArr, String[] strArr2) {
        // Accepts i2 <= 0 with any arrays, since no key is read then, or arrays that both have
        // exactly i2 entries; anything else returns the empty array.
        if (i2 <= 0 || (strArr != null && strArr2 != null && strArr.length == i2 && strArr2.length == i2 && strArr.length == strArr2.length)) {
            // Each key entry reserves i3 + 9 entries and the header 6, plus 4 for the amount. For
            // i3 = 16 and i2 = 1 under ENABLE_SWIPE_WITH_WK_AND_AMOUNT, that is 35 entries with
            // length entry 33.
            int i4 = ((i3 + 1 + 8) * i2) + 6;
            if (commandCode == CommandCode.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) {
                i4 += 4;
            }
            char[] cArr = new char[i4];
            cArr[0] = (char) commandCode.getCode();
            cArr[1] = (char) (i4 - 2);
            cArr[2] = (char) i;
            cArr[3] = 0;
            int i6 = 4;
            if (commandCode == CommandCode.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) {
                try {
                    DecimalFormat decimalFormat = new DecimalFormat("000000.00", DecimalFormatSymbols.getInstance(Locale.US));
                    double parseDouble = Double.parseDouble(str);
                    // The pattern gives six integer and two fraction digits under US symbols, and
                    // dropping the point leaves the digit string whose first eight characters are
                    // packed into four bytes.
                    String replace = decimalFormat.format(parseDouble).replace(".", "");
                    // amount as packed decimal digits; leading zero digits become 0xF
                    int i7 = 1;
                    for (int i8 = 0; i8 < 8; i8 += 2) {
                        int parseInt = Integer.parseInt(replace.substring(i8, i8 + 1));
                        int parseInt2 = Integer.parseInt(replace.substring(i8 + 1, i8 + 2));
                        // For "12.5" the digits are 00001250, giving 0xFF, 0xFF, 0x12, 0x50. Once
                        // a nonzero digit is seen, later zeros stay 0.
                        if (i7 != 0) {
                            i7 = parseInt != 0 ? 0 : 1;
                            if (parseInt == 0) {
                                parseInt = 255;
                            }
                        }
                        if (i7 != 0) {
                            i7 = parseInt2 != 0 ? 0 : 1;
                            if (parseInt2 == 0) {
                                parseInt2 = 255;
                            }
                        }
                        cArr[i6] = (char) (((parseInt << 4) & 240) | (parseInt2 & 15));
                        i6++;
                    }
                } catch (NumberFormatException e) {
                    // An amount that Double.parseDouble rejects yields the empty array, which
                    // buildSwipeCommand passes on without a delay tone.
                    return EMPTY_BYTES;
                }
            }
            // After the amount, or at index 4 without one, come i3 and the key count, then each
            // key's index and both hex keys. Empty keys are skipped rather than rejected, so later
            // entries move up and unused zeros stay at the end.
            int i9 = i6 + 1;
            cArr[i6] = (char) i3;
            cArr[i9] = (char) i2;
            int i10 = i9 + 1;
            for (int i11 = 0; i11 < i2; i11++) {
                int i12 = i10 + 1;
                cArr[i10] = (char) i11;
                char[] hexToBytes;
                if (strArr[i11] != null && strArr[i11].length() > 0) {
                    hexToBytes = hexToBytes(strArr[i11]);
                    System.arraycopy(hexToBytes, 0, cArr, i12, hexToBytes.length);
                    i12 += hexToBytes.length;
                }
                if (strArr2[i11] != null && strArr2[i11].length() > 0) {
                    hexToBytes = hexToBytes(strArr2[i11]);
                    System.arraycopy(hexToBytes, 0, cArr, i12, hexToBytes.length);
                    i12 += hexToBytes.length;
                }
                i10 = i12;
            }
            return AudioEncoder.encode(cArr, 4000.0d, false, 16, deviceVariantA, deviceVariantB);
        }
        return EMPTY_BYTES;
    }

    // Prefixes the frame with a leading tone whose length depends on the device model
    private static byte[] prependDelay(CommandCode commandCode, byte[] bArr) {
        // ZTE N881E devices get the bare frame. Otherwise the tone is 0.2 long, cut to 0.05 for
        // the three data-exchange commands unless isHtcLegacy or isHtcT528OrSt25 is set, then
        // multiplied by 1.5 or 2.5 for the flagged models. For example, ENABLE_SWIPE on an HTC
        // S720t gets 0.2 × 2.5 = 0.5.
        if (DeviceQuirks.isZteN881E) {
            return bArr;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        double d = 0.2d;
        try {
            if (commandCode == CommandCode.EXCHANGE_DATA || commandCode == CommandCode.EXCHANGE_APDU || commandCode == CommandCode.BATCH_EXCHANGE_APDU) {
                d = (DeviceQuirks.isHtcLegacy || DeviceQuirks.isHtcT528OrSt25) ? 0.2d : 0.05d;
            }
            if (DeviceQuirks.isHtcT528OrSt25) {
                d *= 1.5d;
            }
            if (DeviceQuirks.isHtcS720t) {
                d *= 2.5d;
            }
            byteArrayOutputStream.write(AudioEncoder.generateTone(d, AudioEncoder.Phase.IN_PHASE, 1));
            byteArrayOutputStream.write(bArr);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            return EMPTY_BYTES;
        }
    }

    private static char[] hexToBytes(String str) {
        // Whitespace is trimmed and an odd trailing digit dropped, so "A1F" gives the single value
        // 0xA1; each char holds 0 to 255 built from two hex digits.
        str = str.trim();
        int length = str.length();
        if (length % 2 != 0) {
            length--;
        }
        char[] cArr = new char[(length / 2)];
        for (int i = 0; i < length; i += 2) {
            cArr[i / 2] = (char) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return cArr;
    }
}
